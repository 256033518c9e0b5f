/*
 * A text view that draws a small label above each RubyAnnotationSpan, can stretch a range to a
 * line width by giving each character its own ZoomedTextSpan, and supplies a selection action menu
 * for color highlights, strike, notes and copy. When restoreOnDestroy is set, opening the menu
 * snapshots the text and re-justifies every ScaledTextSpan at the current content width. Closing
 * the menu without a reported annotation puts the snapshot back after a short delay. The chosen
 * annotation is not applied here; it is passed to an AnnotationListener together with the position
 * given to setSelectionCallback and the selection bounds.
 */
package com.zalratec.textclip.widget;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalratec.textclip.R;
import com.zalratec.textclip.span.AnnotationListener;
import com.zalratec.textclip.span.RubyAnnotationSpan;
import com.zalratec.textclip.span.ScaledTextSpan;
import com.zalratec.textclip.span.SelectionSpan;
import com.zalratec.textclip.span.ZoomedTextSpan;
import app.database.FileUtils;
import app.database.TextHelper;

public class LineTextView extends LinkTextView {

    public LineTextView(Context context, AttributeSet attrs){
        super(context, attrs);
        // Runs in the constructor so the break strategy is in place before any text is laid out.
        applyBreakStrategy();
    }

    /*
     * Draws the text spans' labels over the span's line (TextView.onDraw()).
     */
    private void drawSpanLabels(Canvas canvas){
        final Layout layout = getLayout();
        // A copy of the view's paint at half the text size, so the labels are half height and the
        // view's own paint is left unchanged.
        final TextPaint p = new TextPaint(getPaint());
        p.setTextSize((float) getTextSize() / 2f);
        final CharSequence text = getText();
        final SpannedString s = new SpannedString(text);
        final RubyAnnotationSpan[] spans = s.getSpans(0, s.length(), RubyAnnotationSpan.class);

        for(int i = 0; i < spans.length; i++){
            final RubyAnnotationSpan span = spans[i];
            final int start = s.getSpanStart(span);
            final int end = s.getSpanEnd(span);
            // Skips any span that reports no position.
            if(start == -1 || end == -1) continue;
            final float startX = layout.getPrimaryHorizontal(start);
            final float endX = layout.getPrimaryHorizontal(end);
            // Each label sits at the top of its start line, lowered by a fourteenth of that line's
            // ascent. Ascent is negative, so subtracting it moves y down.
            final float spanTopY = layout.getLineTop(layout.getLineForOffset(start)) -
                    layout.getLineAscent(layout.getLineForOffset(start))/14;
            // The width is measured with the half-size label paint. Example: at text size 40 the
            // label paint is 20, and a range measuring 60 px with it moves the label 30 px to the
            // right.
            float x;
            if(startX < endX && (end - start >= span.getRubyText().length()))
                // When the span is at least as long as the label, the label is
                // shifted by half of the span's text width.
                x = startX + (p.measureText(text, start, end)*0.5f);
            else x = startX;

            // Layout coordinates exclude padding, so padding is added to map them into view
            // coordinates. y is used as the label's baseline.
            x += getPaddingLeft();
            final float y = spanTopY + getPaddingTop();
            canvas.drawText(span.getRubyText(), x, y, p);
        }
    }

    private void applyBreakStrategy(){
        final int sdk = android.os.Build.VERSION.SDK_INT;
        // setBreakStrategy exists from API 23, so older devices keep their default line breaking.
        if(sdk < 23)
            return;
        setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
    }

    /*
     * Sets a ZoomedTextSpan on each character of the range so that the range
     * fills the given line width.
     */
    public static void justifyRange(Spannable text, int start, int end,
                                    float lineWidth, TextView textView, boolean constraint) {
        final CharSequence sub = text.subSequence(start, end);
        // Lays the range out on its own at the target width so that character advances can be read
        // from horizontal offsets.
        final StaticLayout line = TextHelper.buildStaticLayout(sub, textView.getPaint(), (int) lineWidth, textView);
        final float[] mWidths = new float[sub.length()];
        // mWidths[k] is the offset step from character k to k+1. The last entry stays 0, but the
        // last character always takes the remaining width below instead.
        for(int k = 0; k < sub.length() - 1; ++k)
            mWidths[k] = line.getPrimaryHorizontal(k + 1) - line.getPrimaryHorizontal(k);

        // Example with widths 30, 30, 30: a 100 px line gives 30, 30 and then 40 for the last
        // character, and a 70 px line gives 30, 30, 10. With widths 50, 50, 50 and 70 px, the
        // results are 50, then 20 once the line overflows, then 0. An empty range sets no spans.
        int i = start;
        float width = 0f;
        while(i < end) {
            float charWidth;
            if(width >= lineWidth) charWidth = 0f;
            else {
                charWidth = mWidths[i - start];
                if(i == end - 1 || width + charWidth > lineWidth)
                    // The last or overflowing character takes the remaining width.
                    charWidth = lineWidth - width;
            }
            width += charWidth;
            // ++i both ends this one-character span and advances the loop.
            text.setSpan(new ZoomedTextSpan(charWidth, textView, text, constraint),
                    i, ++i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    public void rejustifySpan(Spannable text, ScaledTextSpan span,
                                     int width, TextView textView){
        final int start = text.getSpanStart(span);
        final int end = text.getSpanEnd(span);
        // A span that is not attached reports -1 for both ends, so it also returns here.
        if(end - start < 3)
            // Spans shorter than three characters are left as they are.
            return;
        // The old span is removed first, so only the new per-character ZoomedTextSpans remain on
        // the range. constraint is passed as false.
        text.removeSpan(span);
        justifyRange(text, start, end, width, textView, false);
    }

    /**
     * The position is passed back unchanged in every onAnnotate call. restoreOnDestroy decides
     * whether opening the menu snapshots and re-justifies the text and whether closing it restores
     * the snapshot.
     */
    public void setSelectionCallback(Activity activity, int position,
                                     boolean restoreOnDestroy, AnnotationListener callback){
        super.setCustomSelectionActionModeCallback(new SelectionCallback(activity, position, restoreOnDestroy, callback));
    }

    private class SelectionCallback implements ActionMode.Callback {
        private final Activity activity;
        private final int position;
        private final boolean restoreOnDestroy;
        private final AnnotationListener listener;
        /**
         * Snapshot taken in onCreateActionMode when restoreOnDestroy is set, and cleared in
         * onDestroyActionMode.
         */
        private SpannedString savedText;
        /**
         * Set once an annotation has been reported, so closing the menu does not restore the
         * snapshot over the annotated text.
         */
        private boolean itemClicked;

        private SelectionCallback(Activity activity, int position, boolean restoreOnDestroy, AnnotationListener listener){
            this.activity = activity;
            this.position = position;
            this.restoreOnDestroy = restoreOnDestroy;
            this.listener = listener;
        }

        private void restoreTextLater(final SpannedString text){
            // The restore is posted 50 ms later instead of being applied directly inside
            // onDestroyActionMode.
            postDelayed(new Runnable(){
                @Override
                public void run(){
                    setText(text, BufferType.SPANNABLE);
                }
            }, 50);
        }

        /**
         * Replaces a color item's title with six spaces on a background of that color, in bold at
         * 1.2 times size, so the item shows as a swatch. On API 23 and 24 the title is left as it
         * is.
         */
        private void styleColorItem(final MenuItem item, final int color){
            final int sdk = Build.VERSION.SDK_INT;
            if(sdk == 23 || sdk == 24)
                return;

            // Forces alpha to 255 so the swatch is opaque even when the stored color is
            // translucent.
            final int c = ColorUtils.setAlphaComponent(color, 255);
            final SpannableString text = new SpannableString("      ");
            text.setSpan(new BackgroundColorSpan(c), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new RelativeSizeSpan(1.2f), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            item.setTitle(text);
        }

        private void setIconItem(MenuItem item, int iconRes){
            final SpannableString text = new SpannableString(item.getTitle());
            // The image span covers the whole existing title, so the icon is shown in place of the
            // title text.
            text.setSpan(new ImageSpan(activity, iconRes), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            item.setTitle(text);
        }

        /*
         * Re-justifies every ScaledTextSpan of the text and keeps the
         * current selection.
         */
        private void highlightSelection(){
            // The selection bounds are read before setText, which replaces the text, and are
            // applied again afterwards.
            final int start = getSelectionStart();
            final int end = getSelectionEnd();

            final int width = getWidth() - getPaddingLeft() - getPaddingRight();
            // Works on a mutable copy because rejustifySpan removes and adds spans.
            final SpannableStringBuilder ssb = new SpannableStringBuilder(getText());
            final ScaledTextSpan[] spans = ssb.getSpans(0, ssb.length(), ScaledTextSpan.class);
            for(int i = 0; i < spans.length; i++)
                rejustifySpan(ssb, spans[i], width, LineTextView.this);
            setText(ssb, BufferType.SPANNABLE);
            Selection.setSelection((Spannable)getText(), start, end);
        }

        /**
         * Returns the whole text when the view is not focused. Otherwise it returns the ordered
         * selection bounds, with negative values (no selection) clamped to 0. Example: selStart 12
         * and selEnd 5 give {5, 12}.
         */
        public int[] getSelectionRange(){
            final TextView textView = LineTextView.this;
            int start = 0;
            int end = textView.getText().length();
            if(textView.isFocused()) {
                final int selStart = textView.getSelectionStart();
                final int selEnd = textView.getSelectionEnd();
                start = Math.max(0, Math.min(selStart, selEnd));
                end = Math.max(0, Math.max(selStart, selEnd));
            }
            return new int[]{start, end};
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item){
            final int itemId = item.getItemId();
            if(itemId == R.id.menu_selection_0) {
                // Item 0 is reported as handled without any action.
                return true;
            }

            // The range is read once here. The memo callback captures it, so the note is saved
            // against the selection that was current when the item was tapped.
            final int[] selectionRange = getSelectionRange();
            final int start = selectionRange[0];
            final int end = selectionRange[1];

            if(itemId == R.id.menu_selection_1){
                // Selection 1 was clicked; get start and end positions and color.
                itemClicked = true;
                listener.onAnnotate(position, start, end, SelectionSpan.COLOR_BLUE, false, null);
                return true;
            } else if(itemId == R.id.menu_selection_2){
                itemClicked = true;
                listener.onAnnotate(position, start, end, SelectionSpan.COLOR_PINK, false, null);
                return true;
            } else if(itemId == R.id.menu_selection_3){
                itemClicked = true;
                listener.onAnnotate(position, start, end, SelectionSpan.COLOR_LIME, false, null);
                return true;
            } else if(itemId == R.id.menu_selection_4){
                itemClicked = true;
                listener.onAnnotate(position, start, end, SelectionSpan.COLOR_ORANGE, false, null);
                return true;
            } else if(itemId == R.id.menu_selection_5){
                itemClicked = true;
                listener.onAnnotate(position, start, end, SelectionSpan.COLOR_PURPLE, false, null);
                return true;
            } else if(itemId == R.id.menu_selection_6){ // strike
                itemClicked = true;
                // Strike passes color 0 with the strike flag set and no note.
                listener.onAnnotate(position, start, end, 0, true, null);
                return true;
            } else if(itemId == R.id.menu_selection_7){ // memo
                // A fresh SelectionSpan is handed to EditDialog for editing. Only onSave reports
                // an annotation, using blue and the entered note; onDelete does nothing.
                final SelectionSpan memo = new SelectionSpan();
                final EditDialog.EditDialogCallback callback = new EditDialog.EditDialogCallback() {
                    @Override
                    public void onSave(SelectionSpan edit) {
                        // For notes, itemClicked is set only when the dialog saves, not when the
                        // item is tapped.
                        itemClicked = true;
                        final String text = edit.getNote();
                        listener.onAnnotate(position, start, end, SelectionSpan.COLOR_BLUE, false, text);
                    }
                    @Override
                    public void onDelete() {
                    }
                };
                new EditDialog(activity, memo, callback);
                return true;
            } else if(itemId == android.R.id.copy){
                final ClipboardManager clipboard = (ClipboardManager)getContext()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the chosen range as plain text, then closes the menu.
                final CharSequence text = getText().subSequence(start, end);
                final ClipData clip = ClipData.newPlainText("text", text);
                clipboard.setPrimaryClip(clip);
                mode.finish();
                return true;
            } else if(itemId == android.R.id.selectAll){
                // selectAll is only logged and falls through to false, leaving the text view's own
                // handling to run.
                FirebaseCrashlytics.getInstance().log("D/SelectionCallback: selectAll");
            }
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu){
            FirebaseCrashlytics.getInstance().log("D/SelectionCallback: SelectionCallback 0 onCreateActionMode");
            // Inflates the custom menu, then turns the five color items into swatches and gives
            // strike and memo icons from the theme.
            mode.getMenuInflater().inflate(R.menu.menu_textview_selection, menu);
            styleColorItem(menu.findItem(R.id.menu_selection_1), SelectionSpan.COLOR_BLUE);
            styleColorItem(menu.findItem(R.id.menu_selection_2), SelectionSpan.COLOR_PINK);
            styleColorItem(menu.findItem(R.id.menu_selection_3), SelectionSpan.COLOR_LIME);
            styleColorItem(menu.findItem(R.id.menu_selection_4), SelectionSpan.COLOR_ORANGE);
            styleColorItem(menu.findItem(R.id.menu_selection_5), SelectionSpan.COLOR_PURPLE);
            setIconItem(menu.findItem(R.id.menu_selection_6), FileUtils.getThemeAttrResourceId(activity, R.attr.ic_ac_strike));
            setIconItem(menu.findItem(R.id.menu_selection_7), FileUtils.getThemeAttrResourceId(activity, R.attr.ic_ac_memo));

            if(restoreOnDestroy){ // restoring text is enabled
                // The snapshot is taken before highlightSelection rewrites the spans, so a later
                // restore brings back the unmodified text.
                savedText = new SpannedString(getText());
                highlightSelection();
            }
            return true;
        }

        /*
         * Restores the saved text when no item was handled.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode){
            if(!itemClicked && restoreOnDestroy) {
                // A null snapshot here means none was taken, and the listener is told the menu was
                // dismissed instead.
                if(savedText == null)
                    listener.onDismiss();
                else
                    restoreTextLater(new SpannedString(savedText));
            }
            // Clearing the snapshot means the next menu starts without one until
            // onCreateActionMode takes a new one.
            savedText = null;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu){
            // Runs before the menu is shown, removing item 0 and the platform's assist and share
            // items.
            menu.removeItem(R.id.menu_selection_0);
            menu.removeItem(android.R.id.textAssist);
            menu.removeItem(android.R.id.shareText);
            return true;
        }
    }


    // Scrolling is disabled.
    @Override
    public void scrollTo(int x, int y) {
    }

    @Override
    protected void onDraw(Canvas canvas){
        // The labels are drawn after the text so they appear on top of it.
        super.onDraw(canvas);
        drawSpanLabels(canvas); // Draw the span labels.
    }

    @Override
    public boolean performLongClick(float x, float y){
        // An IllegalStateException from the platform long-press handling is printed and reported
        // as handled (true) instead of propagating.
        try{
            return super.performLongClick(x, y);
        } catch (IllegalStateException e){
            e.printStackTrace();
            return true;
        }
    }

    @Override
    public boolean performLongClick(){
        // Applies the same guard to the variant without coordinates.
        try{
            return super.performLongClick();
        } catch (IllegalStateException e){
            e.printStackTrace();
            return true;
        }
    }
}
