package com.zalratec.textclip.activity;

import android.view.View;

import com.zalratec.textclip.span.SelectionSpan;

// 스낵바 메모 클릭시
class BookActivity$ClipSelectionListener$SnackbarSelectionHandler$SnackbarClickListener implements View.OnClickListener {

    final SelectionSpan span;
    final BookActivity$ClipSelectionListener$SnackbarSelectionHandler handler;

    /**
     * Bound to the span whose note the snackbar shows, so a tap on the text reopens the memo
     * editor for that same span.
     */
    BookActivity$ClipSelectionListener$SnackbarSelectionHandler$SnackbarClickListener(
            BookActivity$ClipSelectionListener$SnackbarSelectionHandler handler,
            SelectionSpan span) {
        this.handler = handler;
        this.span = span;
    }

    @Override
    public void onClick(View v) {
        handler.onMemo(span);
    }
}
