/*
 * Touch-aware text view that decides, on each finger-down, whether the press falls on a link.
 * getRectLinkSpan turns every ClickableSpan into padded on-screen rectangles, and hasLinkAt tests
 * the touch point against them. dispatchTouchEvent uses the answer either to record the press's
 * down time in the set shared through setHashLinkEvent or to refuse the gesture. setHashLinkEvent
 * has to be called before a press lands on a link, because the set is assigned only there. When
 * the text is selectable, double taps are consumed before the view sees them.
 */
package com.zalratec.textclip.widget;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatTextView;

import app.database.FileUtils;
import app.database.TextHelper;

import java.util.ArrayList;
import java.util.HashSet;

public class LinkTextView extends AppCompatTextView {

    /**
     * Down times of presses that started on a link; the set belongs to the caller and is shared by
     * reference.
     */
    private HashSet<Long> hashLinkSet;
    /**
     * onDoubleTap returns true, so onTouchEvent reports the second down of a double tap as
     * handled.
     */
    private final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }
    });

    public LinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Rebuilds every link rectangle on each call and stops at the first one containing the touch
     * point, which is in view coordinates as getX and getY report it.
     */
    private boolean hasLinkAt(MotionEvent event) {
        boolean found = false;
        RectF[] rectLinks = getRectLinkSpan();
        for (int i = 0; i < rectLinks.length; i++) {
            if (rectLinks[i].contains(event.getX(), event.getY())){
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Walks the layout line by line and adds a rectangle for each span found in that line's text,
     * so the result can hold several rectangles for one link.
     */
    private RectF[] getRectLinkSpan(){
        Layout layout = getLayout();
        final CharSequence text = getText();
        final SpannableString spannable = new SpannableString(text);
        final ClickableSpan[] spans = spannable.getSpans(0, spannable.length(), ClickableSpan.class);
        final ArrayList<RectF> rectList = new ArrayList<>();

        for (int i = 0; i < layout.getLineCount(); i++) {
            int start = layout.getLineStart(i);
            int end = layout.getLineEnd(i);

            // Look up the spans within this line only
            final SpannableString spanString = new SpannableString(TextHelper.trimSequence(text.subSequence(start, end)));

            for (int j = 0; j < spans.length; j++) {
                ClickableSpan clickSpan = spans[j];
                int spanStart = spanString.getSpanStart(clickSpan);
                int spanEnd = spanString.getSpanEnd(clickSpan);

                // Span can be on another line! We'll skip this potential position
                if (spanStart == -1 || spanEnd == -1) {
                    continue;
                }

                Path linkPath = new Path();
                RectF linkRect = new RectF();
                // Span offsets are relative to the line string, so the line start is added back to
                // get positions in the full text; the selection path's bounds give the link's box
                // in layout coordinates.
                layout.getSelectionPath(spanStart + start, spanEnd + start, linkPath);
                linkPath.computeBounds(linkRect, true);
                // Each box grows by 12 dp on every side, which widens the area that counts as a
                // hit.
                float dp12 = FileUtils.dpToPx(getContext(), 12);
                linkRect.set(linkRect.left - dp12, linkRect.top - dp12, linkRect.right + dp12, linkRect.bottom + dp12);
                // Layout coordinates exclude padding while touch coordinates include it, so the
                // box is shifted by the left and top padding.
                linkRect.set(linkRect.left + getPaddingLeft(), linkRect.top + getPaddingTop(), linkRect.right + getPaddingLeft(), linkRect.bottom + getPaddingTop());
                rectList.add(linkRect);
            }
        }
        RectF[] rectLinkSpan= new RectF[rectList.size()];
        rectList.toArray(rectLinkSpan);
        return rectLinkSpan;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // While text is selectable, the detector sees every event first; a double-tap down that it
        // claims never reaches the superclass.
        if (isTextSelectable()) {
            if (gestureDetector.onTouchEvent(event)) {
                return true;
            }
        }

        // The link decision is made only on the down event; returning false there gives up the
        // whole gesture, so its later events are not delivered to this view.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            final CharSequence text = getText();
            final SpannedString spannableString = new SpannedString(text);
            final ClickableSpan[] spans = spannableString.getSpans(0, spannableString.length(), ClickableSpan.class);
            Boolean hasText = isTextSelectable();
            // Without links, only selectable text keeps the gesture; with links, a press on one is
            // recorded by down time, and a press elsewhere keeps the gesture only if text is
            // selectable.
            if (spans.length == 0) {
                if (!hasText) {
                    return false;
                }
            } else {
                Boolean hasLinkAt = hasLinkAt(event);
                if (hasLinkAt){
                    hashLinkSet.add(event.getDownTime());
                } else if(!hasLinkAt && !hasText) {
                    return false;
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Stores the caller's set itself, so the caller sees every down time added here.
     */
    public void setHashLinkEvent(HashSet<Long> hashLinkEvent) {
        hashLinkSet = hashLinkEvent;
    }

}
