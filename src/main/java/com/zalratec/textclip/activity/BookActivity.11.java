package com.zalratec.textclip.activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextPaint;
import android.text.method.ArrowKeyMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.ActionMode;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalratec.textclip.FileType.LazyImageDrawable;
import com.zalratec.textclip.component.ListDirItem;
import com.zalratec.textclip.etc.SaveItem;
import com.zalratec.textclip.etc.SavedState;
import com.zalratec.textclip.span.AnnotationListener;
import com.zalratec.textclip.span.SelectionActionListener;
import com.zalratec.textclip.span.SelectionCallback;
import com.zalratec.textclip.span.SelectionCallback2;
import com.zalratec.textclip.span.SelectionSpan;
import com.zalratec.textclip.widget.LineTextView;
import app.database.DbConnection;
import app.database.MemoDao;
import app.view.PageViewHost;
import app.view.ReaderController;
import app.files.LineBoundsMovementMethod;
import java.util.HashSet;

public class BookActivity extends AppCompatActivity {
    ReaderController pageAdapter;
    IndexFragment listener;
    ListDirItem currentItem;
    int currentPage;
    PageViewHost pageView;
    boolean hasPendingOpen;
    int bookmarkIconOn;
    int iconLevel0;
    int activeIcon;
    SpannableString highlightText;
    boolean bookmarkUpdated;
    ActionMode actionMode;

    private final SearchController gestureListener = new SearchController();
    private final ClipSelectionListener dialogHelper = new ClipSelectionListener();
    private final ItemOpener actionHandler = new ItemOpener();
    public final TtsState fileController = new TtsState();
    int highlightColor = -3355444;
    private HashSet<Long> selectedIds = new HashSet<>();
    float scale = 1.0F;

    class ClipSelectionListener {

        AnnotationListener listener;
        SelectionActionListener actionCallback;

        private ClipSelectionListener() {
            listener = new AnnotationListener() {

                @Override
                public void onDismiss() {
                    // Posted to the view's queue so the menu is hidden after the current dismiss
                    // callback returns, not during it.
                    pageView.getView().post(new Runnable() {

                        @Override
                        public void run() {
                            pageAdapter.hideMenu();
                        }
                    });
                }

                @Override
                public void onHighlight(int offset, int start, int end,
                              int color, boolean strike, String memo) {

                    // start and end are relative to offset, so the span and the stored record both
                    // use absolute positions in highlightText.
                    SelectionSpan span = createSelectionSpan();
                    span.setHighlightColor(color);
                    span.setStrikethrough(strike);
                    span.setNote(memo);
                    highlightText.setSpan(span, offset + start, offset + end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    pageAdapter.hideMenu();

                    insertMemo(span, offset + start, offset + end);
                }
            };

            actionCallback = new SnackbarSelectionHandler(this);
        }

        private SelectionSpan createSelectionSpan() {
            return new SelectionSpan() {

                @Override
                public void onSelected(View v, SelectionSpan span) {
                    // Only one selection action mode is open at a time; a previous one is closed
                    // before the new one starts.
                    if (actionMode != null) {
                        actionMode.finish();
                        actionMode = null;
                    }
                    FirebaseCrashlytics.getInstance().log("D/SelectionCallback: SelectionCallback 1,2");

                    // TYPE_FLOATING needs API 23, so older devices get the default action mode.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        SelectionCallback2 mActionModeCallback = new SelectionCallback2(getActivity(),
                                span,
                                actionCallback);
                        actionMode = v.startActionMode(mActionModeCallback, ActionMode.TYPE_FLOATING);

                    } else {
                        SelectionCallback mActionModeCallback =
                                new SelectionCallback(getActivity(), span, actionCallback);
                        actionMode = v.startActionMode(mActionModeCallback);
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    super.applyColor(ds, BookActivity.this.highlightColor);
                    super.applyStrikethrough(ds);
                }
            };
        }

        final void saveMemo(SelectionSpan span) {
            Log.d("debug SelectionCallback", "onMemo seq:" + span.originalIndex);

            DbConnection helper = new DbConnection(BookActivity.this, true);
            MemoDao dao = new MemoDao(helper.getDb());
            dao.deleteSpan(span);
            helper.close();

            // The index list is only refreshed when one is attached, but bookmarkUpdated is set
            // either way.
            if (BookActivity.this.listener != null)
                BookActivity.this.listener.loadBookmarks(currentItem.time, currentItem.fileName);
            bookmarkUpdated = true;
        }

        private void insertMemo(SelectionSpan span, int start, int end) {
            SaveItem item = buildSaveItem();
            item.startOffset = start;
            item.text = highlightText.subSequence(start, end).toString();

            SavedState mark = SavedState.create(item, span, start, end);

            DbConnection helper = new DbConnection(BookActivity.this, true);
            MemoDao dao = new MemoDao(helper.getDb());
            long result = dao.insertItem(mark);
            helper.close();

            // Keeps the inserted row id on the span so later save and delete calls can address the
            // same row. The cast keeps only the low 32 bits of the id.
            span.originalIndex = (int) result;

            if (BookActivity.this.listener != null)
                BookActivity.this.listener.loadBookmarks(currentItem.time, currentItem.fileName);
            bookmarkUpdated = true;
        }

        final void deleteMemo(SelectionSpan span) {
            Log.d("debug SelectionCallback", "onMemo seq:" + span.originalIndex);

            DbConnection helper = new DbConnection(BookActivity.this, true);
            MemoDao dao = new MemoDao(helper.getDb());
            dao.updateSpan(span);
            helper.close();

            if (BookActivity.this.listener != null)
                BookActivity.this.listener.loadBookmarks(currentItem.time, currentItem.fileName);

            bookmarkUpdated = true;
        }

        public void restoreMemos() {
            DbConnection helper = new DbConnection(BookActivity.this, false);
            MemoDao dao = new MemoDao(helper.getDb());
            SavedState[] hits = dao.findByFileAndName(currentItem.time, currentItem.fileName);
            helper.close();

            for (int i = 0; i < hits.length; i++) {
                SavedState hit = hits[i];

                if (hit.format != 1) {
                    SelectionSpan span = createSelectionSpan();
                    span.setHighlightColor(hit.startOffset);
                    span.setStrikethrough(hit.bookmarked);
                    span.setNote(hit.text);
                    span.originalIndex = hit.flags;

                    // Stored fields are read back in these roles: startOffset is the color,
                    // bookmarked the strike flag, text the note, flags the row id, and position to
                    // pageIndex the span range. Records with format 1 are skipped.
                    highlightText.setSpan(span, hit.position, hit.pageIndex,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        final BookActivity getActivity() {
            return BookActivity.this;
        }
    }

    private class SpanFilter {

        /**
         * Each slice needs start + org.length() to lie within the source text, or subSequence
         * throws. A null org is returned unchanged.
         */
        private CharSequence sliceFileText(int start, CharSequence org) {
            // text_select 검색상태인경우
            if (gestureListener.query != null && gestureListener.highlightedText != null && org != null) {
                return gestureListener.highlightedText.subSequence(start, start + org.length());
            }

            return org;
        }

        private CharSequence sliceSearchText(int start, CharSequence org) {
            // tts 검색상태인 경우
            if (fileController.ttsActive && org != null) {
                return fileController.ttsText.subSequence(start, start + org.length());
            }

            return org;
        }

        private CharSequence keepSelectedSpans(int start, CharSequence org) {
            // 형광펜을 가진 경우에는 SelectionSpan을 전달한다
            if (org != null && highlightText.getSpans(start, start + org.length(), SelectionSpan.class).length > 0) {
                return highlightText.subSequence(start, start + org.length());
            }

            return org;
        }

        private void updateLineView(TextView view, int index, boolean text_block) {
            if (!view.isTextSelectable())
                return;

            // Assumes every selectable line view is a LineTextView; any other selectable TextView
            // would fail this cast.
            LineTextView item = (LineTextView) view;

            item.setSelectionCallback(BookActivity.this,
                    index, text_block, dialogHelper.listener);
        }

        private void setLinkMovement(TextView view, CharSequence text) {
            Spanned spanned = new SpannedString(text);
            ClickableSpan[] us = spanned.getSpans(0, text.length(), ClickableSpan.class);
            // A link-aware movement method is used only when the text has clickable spans.
            // Otherwise the arrow-key method keeps text selection working.
            if (us.length > 0) {
                view.setMovementMethod(new LineBoundsMovementMethod());
            } else {
                view.setMovementMethod(ArrowKeyMovementMethod.getInstance());
            }
        }

        private CharSequence stripTrailingNewline(CharSequence charSequence) {
            // 마지막 줄바꿈 문자를 '\0'으로 바꾼다
            if (charSequence.length() > 0 && charSequence.charAt(charSequence.length() - 1) == '\n') {
                SpannableStringBuilder sb = new SpannableStringBuilder();
                sb.append(charSequence.subSequence(0, charSequence.length() - 1));
                sb.append('\0');
                charSequence = sb;
            }
            return charSequence;
        }

        private CharSequence collectImageSpans(TextView view) {
            CharSequence src = view.getText();

            // The copy shares the span objects, so the color filter changes the view's own
            // drawables.
            SpannableString result = new SpannableString(src);
            ImageSpan[] spans = result.getSpans(0, result.length(), ImageSpan.class);

            if (spans.length > 0) {
                for (int i = 0; i < spans.length; i++) {
                    ImageSpan span = spans[i];
                    Drawable drawable = span.getDrawable();
                    if (drawable instanceof LazyImageDrawable) {
                        LazyImageDrawable lazy = (LazyImageDrawable) drawable;
                        actionHandler.applyColorFilter(lazy);
                    }
                }
            }

            return result;
        }

        /**
         * Replaces each lazy image with a decoded drawable of the same bounds at the same range.
         * If there are no image spans, src is returned as is. Otherwise a copy is returned, even
         * when none of its images were lazy.
         */
        private CharSequence replaceImageSpans(CharSequence src) {
            SpannableString result = new SpannableString(src);
            ImageSpan[] spans = result.getSpans(0, result.length(), ImageSpan.class);

            if (spans.length > 0) {
                for (int i = 0; i < spans.length; i++) {
                    ImageSpan span = spans[i];
                    Drawable drawable = span.getDrawable();
                    if (drawable instanceof LazyImageDrawable) {
                        LazyImageDrawable lazy = (LazyImageDrawable) drawable;
                        lazy.ensureCached(BookActivity.this);
                        LazyImageDrawable real = LazyImageDrawable.decodeScaled(BookActivity.this, lazy.getCachePath(), lazy.getBounds());
                        actionHandler.applyColorFilter(real);
                        ImageSpan newSpan = new ImageSpan(real);
                        int start = result.getSpanStart(span);
                        int end = result.getSpanEnd(span);
                        // Removing spans here is fine because the loop walks the array returned by
                        // getSpans, not the live span list.
                        result.removeSpan(span);
                        result.setSpan(newSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                return result;
            }

            return src;
        }
    }
}
