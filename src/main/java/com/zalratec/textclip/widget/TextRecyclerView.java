/*
 * Recycler-based page host that lays pages out in a line, either vertically or horizontally. Pages
 * hold text (page_txt) or a PDF image (page_pdf). It maps logical forward and back onto physical
 * scrolling, so horizontal right-to-left layouts move the other way. setOrientation installs a
 * PageLayoutManager and setPageSpacing installs a PageSpacingDecoration; most methods cast
 * getLayoutManager() to LinearLayoutManager, so setOrientation has to run before they are used.
 * Page requests record their target in currentIndex, and getCurrentItem falls back on it when
 * nothing is laid out. Link lookup and zoom use the scale matrix and zoom helpers of the
 * ZoomableRecyclerView base.
 */
package com.zalratec.textclip.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.model.TilePdfDrawable;
import app.view.PageViewHost;

import com.zalratec.textclip.R;
import com.shockwave.pdfium.PdfDocument;

@SuppressWarnings("WeakerAccess")
public class TextRecyclerView extends ZoomableRecyclerView implements PageViewHost {
    private boolean userInputEnabled = true;
    /**
     * Last page requested through scrollToPage or setCurrentItem.
     */
    int currentIndex;

    public TextRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setItemAnimator(null);
    }

    /**
     * Direction 1 means forward; in a horizontal right-to-left layout the sign is flipped, so
     * forward checks canScrollHorizontally(-1).
     */
    public boolean canScrollInDirection(int direction) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        if (layoutManager.getOrientation() == RecyclerView.VERTICAL) {
            return canScrollVertically(direction);
        } else if(layoutManager.getLayoutDirection() == RecyclerView.LAYOUT_DIRECTION_LTR){
            return canScrollHorizontally(direction);
        } else {
            return canScrollHorizontally(-direction);
        }
    }

    @Nullable
    public PdfDocument.Link getLinkAt(MotionEvent event) {
        // Matrix value indices 0, 2 and 5 hold the x scale and the x and y translation; the x
        // scale is used for both axes.
        Matrix matrix = getScaleMatrix();
        final float[] values = new float[9];
        matrix.getValues(values);
        final float translationX = values[2];
        final float translationY = values[5];
        float scale = values[0];
        Log.d("debug GestureDetector", "getX:" + event.getX());
        Log.d("debug GestureDetector", "getY:" + event.getY());
        Log.d("debug GestureDetector", "translationX:" + translationX);
        Log.d("debug GestureDetector", "translationY:" + translationY);
        Log.d("debug GestureDetector", "scale:" + scale);

        // Undoes the zoom: a touch at x 300 with translation -100 and scale 2 maps to (300 + 100)
        // / 2 = 200 in unzoomed coordinates.
        float posX = (event.getX() - translationX) / scale;
        float posY = (event.getY() - translationY) / scale;
        Log.d("debug GestureDetector", "posX:" + posX);
        Log.d("debug GestureDetector", "posY:" + posY);

        View view = findChildViewUnder(posX, posY);
        if (view == null) {
            return null;
        }
        Log.d("debug GestureDetector", "index:" + indexOfChild(view));

        // Converts to coordinates inside the page view, which the drawable expects.
        float childX = posX - view.getLeft();
        float childY = posY - view.getTop();

        Log.d("debug GestureDetector", "child view.top:"+view.getTop());
        Log.d("debug GestureDetector", "childX:" + childX);
        Log.d("debug GestureDetector", "childY:" + childY);

        // Expects the page to hold a page_pdf ImageView whose drawable is a TilePdfDrawable; that
        // drawable finds the link.
        TilePdfDrawable drawable = (TilePdfDrawable) ((ImageView) view.findViewById(R.id.page_pdf)).getDrawable();
        return drawable.getLinkAt(childX, childY);
    }

    public boolean isLeftToRight() {
        return getLayoutDirection() == LAYOUT_DIRECTION_LTR;
    }

    public boolean isVertical() {
        LinearLayoutManager manager = (LinearLayoutManager) getLayoutManager();
        return manager.getOrientation() == RecyclerView.VERTICAL;
    }

    public void zoomAt(MotionEvent event, int touchMode, float targetScale) {
        // When already zoomed past 1, any zoom request resets the view to 1 at the touch point.
        if(1f < getCurrentScale()) {
            zoomTo(1f, event.getX(), event.getY());
        } else {
            switch (touchMode) {
                // Mode 1 fits the PDF page under the touch; without a page or image it falls back
                // to the plain percent.
                case 1:
                    View view = findChildViewUnder(event.getX(), event.getY());
                    if(view == null){
                        // targetScale is a percent: 150 becomes a scale of 1.5.
                        zoomTo(targetScale / 100f, event.getX(), event.getY());
                        return;
                    }
                    ImageView image = view.findViewById(R.id.page_pdf);
                    if(image == null){
                        zoomTo(targetScale / 100f, event.getX(), event.getY());
                        return;
                    }
                    zoomTo(computeFitScale(image.getDrawable(), targetScale), event.getX(), event.getY());
                    break;
                // Modes 2 and 3 zoom straight to the percent; any other mode does nothing.
                case 2:
                case 3:
                    zoomTo(targetScale / 100f, event.getX(), event.getY());
                    break;
            }
        }
    }

    public void scrollToLineOffset(int page, int offset){
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        View view = layoutManager.findViewByPosition(page);
        if(view == null){ // page not laid out: scroll to the page itself
            scrollToPage(page, true);
            return;
        }
        TextView textView = view.findViewById(R.id.page_txt);

        // How far the page top sits above the viewport top, e.g. 200 when the decorated top is
        // -200.
        int offsetY = layoutManager.getDecoratedTop(view) * -1;
        int offsetLine = textView.getLayout().getLineForOffset(offset);
        int offsetTop = textView.getLayout().getLineTop(offsetLine);

        // Line position relative to the viewport top: a line top of 1000 on a page at -200 gives
        // 800.
        offsetY = offsetTop - offsetY;
        // Scrolls only when the line lies below two thirds of the height: with height 900 the
        // baseline is 600, so 800 scrolls down by 200; lines higher up cause no scroll.
        int baseline = getHeight() * 2 / 3;
        if(offsetY > baseline){
            smoothScrollBy(0, offsetY - baseline);
        }
    }

    @Override
    public void scrollToPage(int pageIndex, boolean smooth) {
        // Recorded before scrolling so getCurrentItem has an answer before layout finishes.
        currentIndex = pageIndex;
        if (smooth) {
            smoothScrollToPosition(pageIndex);
        } else {
            scrollToPosition(pageIndex);
        }
    }

    @Override
    public int getCurrentItem() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        // Nothing laid out yet, so the last requested page is returned.
        if (layoutManager.findFirstVisibleItemPosition() == RecyclerView.NO_POSITION)
            return currentIndex;
        // While forward scrolling is still possible, the first visible position is used; at the
        // end the result comes from findLastVisibleItemPosition().
        return canScrollInDirection(1) ? layoutManager.findFirstVisibleItemPosition() : layoutManager.findLastVisibleItemPosition();
    }

    /**
     * Returns the character offset of the line at the viewport top in the first visible page; with
     * the page top 300 px above the viewport, it is the start of the line at y 300. Needs a
     * laid-out first page with a page_txt view.
     */
    public int getVisibleOffset() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        View view = layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition());
        int offsetY = layoutManager.getDecoratedTop(view) * -1;

        TextView textView = view.findViewById(R.id.page_txt);
        int offsetLine = textView.getLayout().getLineForVertical(offsetY);
        return textView.getLayout().getLineStart(offsetLine);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When input is disabled, every touch is consumed without calling super, so neither
        // scrolling nor zoom handling sees it.
        if (userInputEnabled) {
            return super.onTouchEvent(event);
        } else {
            return true;
        }
    }

    // horizontal right-to-left layouts scroll the opposite way
    @Override
    public void scrollBy(int x, int y) {
        super.scrollBy(((LinearLayoutManager) getLayoutManager()).getOrientation() == RecyclerView.HORIZONTAL
                && getLayoutDirection() == LAYOUT_DIRECTION_RTL ? -x : x, y);
    }

    @Override
    public void setCurrentItem(int item) {
        // Jumps without animation and puts the item's start at the viewport start.
        currentIndex = item;
        ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(item, 0);
    }

    /**
     * Sets the paging orientation, VERTICAL or HORIZONTAL.
     *
     * @param orientation the orientation to layout pages
     */
    public void setOrientation(@RecyclerView.Orientation int orientation) {
        if (orientation != VERTICAL && orientation != HORIZONTAL)
            throw new RuntimeException("Invalid RecyclerView orientation must be VERTICAL, HORIZONTAL");
        // A new manager is created on each call; reverseLayout is false, so right-to-left order
        // comes only from the layout direction.
        setLayoutManager(new PageLayoutManager(getContext(), orientation, false));
    }

    public void setPageSpacing(float pageSpacing) {
        // Whatever decoration is at index 0 is removed, which keeps at most one spacing decoration
        // when only this method adds them; the float is truncated, e.g. 12.7 gives 12.
        if (getItemDecorationCount() > 0)
            removeItemDecorationAt(0);
        addItemDecoration(new PageSpacingDecoration((int) pageSpacing));
    }

    /**
     * Sets whether touch input is handled.
     */
    @Override
    public void setUserInputEnabled(boolean userInputEnabled) {
        this.userInputEnabled = userInputEnabled;
    }

    // horizontal right-to-left layouts scroll the opposite way
    @Override
    public void smoothScrollBy(int dx, int dy) {
        super.smoothScrollBy(((LinearLayoutManager) getLayoutManager()).getOrientation() == RecyclerView.HORIZONTAL
                && getLayoutDirection() == LAYOUT_DIRECTION_RTL ? -dx : dx, dy);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public ViewPager2 getViewPager2() {
        // No ViewPager2 backs this host, so callers get null.
        return null;
    }

    @Override
    public TextRecyclerView getViewRecycler() {
        return this;
    }

    /**
     * LinearLayoutManager that ignores requests to bring a child rectangle on screen
     * and keeps one page of extra layout space.
     */
    private class PageLayoutManager extends LinearLayoutManager {

        private PageLayoutManager(Context context, @RecyclerView.Orientation int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        @Override
        public boolean requestChildRectangleOnScreen(final RecyclerView parent, View
                child, Rect rect, boolean immediate) {
            // Returning false stops RecyclerView from scrolling on its own to bring a focused or
            // requested child into view.
            return false;
        }

        @Override
        public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate, boolean focusedChildVisible) {
            return false;
        }

        @Override
        protected void calculateExtraLayoutSpace(RecyclerView.State recyclerViewState, int[] outDimensions) {
            // Lays out one extra viewport of pages on the forward side only. Slot 0 is the top or
            // left and slot 1 is the bottom or right, so right-to-left puts the space on the left.
            if (getOrientation() == RecyclerView.VERTICAL) {
                // getMeasuredHeight here is the outer TextRecyclerView's own height, so one page
                // means one viewport.
                int pageHeight = getMeasuredHeight();
                outDimensions[0] = 0;
                outDimensions[1] = pageHeight;
            }
            if (getOrientation() == RecyclerView.HORIZONTAL) {
                int pageWidth = getMeasuredWidth();
                if(getLayoutDirection() == RecyclerView.LAYOUT_DIRECTION_LTR){
                    outDimensions[0] = 0;
                    outDimensions[1] = pageWidth;
                } else {
                    outDimensions[0] = pageWidth;
                    outDimensions[1] = 0;
                }
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    private class PageSpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        private PageSpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Spacing goes on each page's forward side: right for left-to-right, left for
            // right-to-left, bottom when vertical.
            LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
            if (layoutManager.getOrientation() == RecyclerView.HORIZONTAL) {
                if(layoutManager.getLayoutDirection() == RecyclerView.LAYOUT_DIRECTION_LTR){
                    outRect.right = spacing;
                } else {
                    outRect.left = spacing;
                }
            } else {
                outRect.bottom = spacing;
            }
        }
    }
}
