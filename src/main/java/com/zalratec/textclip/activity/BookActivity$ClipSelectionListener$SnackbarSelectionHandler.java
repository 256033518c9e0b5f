package com.zalratec.textclip.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.widget.TextView;

import app.database.FileUtils;

import com.google.android.material.snackbar.Snackbar;
import com.zalratec.textclip.R;
import com.zalratec.textclip.span.SelectionActionListener;
import com.zalratec.textclip.span.SelectionSpan;
import com.zalratec.textclip.widget.EditDialog;

// 문구 선택시 이펙트
class BookActivity$ClipSelectionListener$SnackbarSelectionHandler implements SelectionActionListener {

    final BookActivity.ClipSelectionListener selectionListener;

    /**
     * Null whenever no note is on screen. Every path that drops the snackbar resets this field.
     * The null check decides whether onSave updates the text or builds a new snackbar.
     */
    Snackbar snackbar;

    BookActivity$ClipSelectionListener$SnackbarSelectionHandler(
            BookActivity.ClipSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    final void showSnackbar(SelectionSpan span) {
        String note = span.getNote();
        // A null note and an empty note both mean no snackbar.
        if(note == null || note.isEmpty()) {
            // 메모 없음
            snackbar = null;
        } else {
            // 메모 있음
            snackbar = Snackbar.make(selectionListener.activity.pageView.getView(), note, Snackbar.LENGTH_INDEFINITE);
            // Colors are overridden only when the page background is not light.
            if(!FileUtils.isLightColor(selectionListener.activity.backgroundColor)) {
                snackbar.h0(Color.WHITE);
                snackbar.k0(Color.BLACK);
            }
            // The snackbar is made with LENGTH_INDEFINITE, so it stays up; this field is the only
            // reference kept to it.
            TextView textView = (TextView) snackbar.F().findViewById(R.id.snackbar_text);
            // Long notes are capped at five lines, and tapping the text opens the memo editor for
            // this span.
            textView.setMaxLines(5);
            textView.setClickable(true);
            textView.setOnClickListener(
                    new BookActivity$ClipSelectionListener$SnackbarSelectionHandler$SnackbarClickListener(this, span));
            snackbar.R();
        }
    }

    @Override
    public void onActionModeCreated(SelectionSpan span) {
        showSnackbar(span);
    }

    // 문구 클립보드에 복사
    @Override
    public void onCopy(SelectionSpan span) {
        // Every action first ends the selection's action mode and clears the field, so other code
        // sees no active mode.
        if(selectionListener.activity.actionMode != null) {
            selectionListener.activity.actionMode.finish();
            selectionListener.activity.actionMode = null;
        }
        // The span must still be attached to highlightText. A detached span gives -1 from
        // getSpanStart, and subSequence then throws.
        CharSequence text = selectionListener.activity.highlightText.subSequence(
                selectionListener.activity.highlightText.getSpanStart(span),
                selectionListener.activity.highlightText.getSpanEnd(span));
        Log.d("debug SelectionCallback", "Clip text:"+text);
        ClipboardManager clipboard = (ClipboardManager) selectionListener.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", text);
        clipboard.setPrimaryClip(clip);
    }
    // 형광펜
    @Override
    public void onHighlight(int color, SelectionSpan span) {
        if(selectionListener.activity.actionMode != null) {
            selectionListener.activity.actionMode.finish();
            selectionListener.activity.actionMode = null;
        }
        span.setHighlightColor(color);
        selectionListener.activity.pageAdapter.c();
        selectionListener.deleteMemo(span);
    }
    @Override
    public void onActionModeDestroyed(SelectionSpan span) {
        if(snackbar != null) {
            snackbar.v();
            snackbar = null;
        }
    }
    // 취소선
    @Override
    public void onStrikethrough(SelectionSpan span) {
        if(selectionListener.activity.actionMode != null) {
            selectionListener.activity.actionMode.finish();
            selectionListener.activity.actionMode = null;
        }
        // Removing only the strike from a span with no highlight would leave it with no effect, so
        // the whole span is removed instead.
        if(span.isStrikethrough()) {
            if(span.hasHighlight()) {
                span.setStrikethrough(false);
            } else {
                selectionListener.activity.highlightText.removeSpan(span);
            }
        } else {
            span.setStrikethrough(true);
        }
        selectionListener.activity.pageAdapter.c();
        selectionListener.deleteMemo(span);
    }
    // 하이라이트 취소
    @Override
    public void onClearHighlight(SelectionSpan span) {
        if(selectionListener.activity.actionMode != null) {
            selectionListener.activity.actionMode.finish();
            selectionListener.activity.actionMode = null;
        }

        selectionListener.activity.highlightText.removeSpan(span);
        selectionListener.activity.pageAdapter.c();
        selectionListener.saveMemo(span);
    }
    // 메모
    @Override
    public void onMemo(SelectionSpan span) {
        BookActivity$ClipSelectionListener$SnackbarSelectionHandler$ClipPopupCallback listener =
                new BookActivity$ClipSelectionListener$SnackbarSelectionHandler$ClipPopupCallback(this, span);
        new EditDialog(selectionListener.activity, span, listener);
    }
}
