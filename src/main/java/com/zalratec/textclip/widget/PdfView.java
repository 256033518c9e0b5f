/*
 * A PhotoView for PDF pages that adds double-tap zoom toggling, link hit-testing, clamped scaling
 * and swipe handling for zoomed pages. Double tap switches between the minimum scale and a target
 * chosen by the BookActivity's doubleTapMode. Every scale change goes through the overridden
 * setScale, which clamps it to the minimum and maximum. Taps are mapped through the image matrix
 * into drawable coordinates and looked up in the TilePdfDrawable: onSingleTapUp records link taps
 * in the set from setHashLinkEvent, and onSingleTapConfirmed opens the link through the gesture
 * listener. The owner wires the view up with setupGestures, setHashLinkEvent and
 * setPageOrientation.
 */
package com.zalratec.textclip.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.github.chrisbanes.photoview.OnSingleTapUpListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.zalratec.textclip.R;
import com.zalratec.textclip.activity.BookActivity;
import com.shockwave.pdfium.PdfDocument;

import app.database.FileUtils;
import app.model.TilePdfDrawable;

import java.util.HashSet;

public class PdfView extends PhotoView {
    /**
     * Shared set that receives the down time of each single tap that hit a link.
     */
    private HashSet<Long> linkTaps;
    /**
     * -1 until setPageOrientation is called. Only 0 and 1 enable swipe locking in
     * dispatchTouchEvent.
     */
    private int pageOrientation = -1;
    /**
     * Position of the last ACTION_DOWN, compared with each move to find the swipe direction.
     */
    private float downX = 0;
    private float downY = 0;

    public PdfView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * doubleTapMode 0 keeps s. 1 switches between the fit scale and the medium scale. 2
     * multiplies by doubleTapScale percent (for example, 150 turns 1.0 into 1.5). 3 does the
     * same as 2 inside the display rect and as 1 outside it.
     */
    private float computeTargetScale(BookActivity activity, float s, float x, float y) {
        Drawable drawable = getDrawable();
        // Without a drawable there is nothing to fit, so s is returned unclamped.
        if(drawable == null) return s;
        switch (activity.doubleTapMode) {
            case 0: return s;
            case 1:
                // The fit scale is used unless s already matches it, in which case the medium
                // scale is used.
                float v = computeFitScale(drawable);
                // if zoom is in fit image size
                s = FileUtils.isSameCentiValue(v, s) ? getMediumScale() : v;
                break;
            case 2: s *= activity.doubleTapScale / 100f; break;
            case 3:
                if (getDisplayRect().contains(x, y))
                    s *= activity.doubleTapScale / 100f;
                else {
                    v = computeFitScale(drawable);
                    // if zoom is in fit image size
                    s = FileUtils.isSameCentiValue(v, s) ? getMediumScale() : v;
                }
                break;
            default: break;
        }
        // Example: mode 2 with doubleTapScale 100 keeps 1.0, which is under 1.05, so the medium
        // scale is used instead. Modes 0 and default still pass through this clamp.
        if (Float.isInfinite(s) || s < 1.05f) s = getMediumScale();
        else if (s > getMaximumScale())
            s = getMaximumScale();
        return s;
    }

    /**
     * Ratio of the two aspect ratios, always at least 1. For example, a 1000x1500 drawable (0.667)
     * in a 1080x1920 view (0.5625) gives about 1.185. Zero sizes and ratios of 1 or less return
     * PhotoViewAttacher.DEFAULT_MIN_SCALE.
     */
    private float computeFitScale(Drawable d) {
        final float r_wdh = (float) d.getIntrinsicWidth()
                / d.getIntrinsicHeight();
        final float r_vw = (float) getMeasuredWidth() / getMeasuredHeight();
        final float scale;
        if (r_wdh > r_vw)
            scale = r_wdh / r_vw;
        else
            scale = r_vw / r_wdh;

        if (Float.isNaN(scale) || Float.isInfinite(scale) || scale <= 1)
            return PhotoViewAttacher.DEFAULT_MIN_SCALE;
        else
            return scale;
    }


    /**
     * Removes the image matrix translation and divides by its X scale to turn view coordinates
     * into drawable coordinates. Example: touch x 300 with offset 100 and scale 2 gives 100. The
     * drawable must be a TilePdfDrawable, or the cast throws.
     */
    private PdfDocument.Link findLinkAt(final PdfView v, final MotionEvent e) {
        final float x = e.getX();
        final float y = e.getY();

        Matrix m = v.getImageMatrix();
        float[] values = new float[9];
        m.getValues(values);
        float offsetX = values[Matrix.MTRANS_X];
        float offsetY = values[Matrix.MTRANS_Y];
        float scale = values[Matrix.MSCALE_X];
        TilePdfDrawable d = (TilePdfDrawable) v.getDrawable();
        return d.getLinkAt((x - offsetX) / scale, (y - offsetY) / scale);
    }


    /**
     * At the minimum scale this zooms to the computed target around the tap point; at any other
     * scale it returns to the minimum. Both paths animate through the clamping setScale.
     */
    private void toggleZoom(BookActivity activity, float x, float y) {
        float s = getScale();
        if (FileUtils.isSameCentiValue(s, getMinimumScale())) {
            float t = computeTargetScale(activity, s, x, y);
            setScale(t, x, y, true);
        } else {
            setScale(getMinimumScale(), x, y, true);
        }
    }


    // Clamps the scale to the allowed range before applying it.
    @Override
    public void setScale(float s, float x, float y, boolean animate) {

        // Does nothing until the attacher exists. Otherwise the scale is clamped to [minimum,
        // maximum] before super.setScale().
        if (getAttacher() != null) {
            if (s > getMaximumScale())
                s = getMaximumScale();
            else if (s < getMinimumScale()) {
                s = getMinimumScale();

            }
            super.setScale(s, x, y, animate);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        }

        // Only zoomed-in pages (scale above 1) act on move events. Calling
        // requestDisallowInterceptTouchEvent(true) keeps the parent from taking the rest of the
        // gesture. Horizontal moves block the parent when the edge value is -1, when it is 0 for
        // leftward moves, or when it is 1 for rightward moves; vertical moves follow the same rule
        // with the vertical edge.
        if(getScale() > 1 && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // horizontal page orientation
            if(pageOrientation == 0) {

                // swipe left
                boolean movingLeft = event.getX() < downX;
                if (movingLeft && (getHorizontalScrollEdge() == -1 || getHorizontalScrollEdge() == 0))
                    getParent().requestDisallowInterceptTouchEvent(true);
                // swipe right
                boolean movingRight = event.getX() > downX;
                if (movingRight && (getHorizontalScrollEdge() == -1 || getHorizontalScrollEdge() == 1))
                    getParent().requestDisallowInterceptTouchEvent(true);

            }// vertical page orientation
            else if(pageOrientation == 1) {

                // swipe up
                boolean movingUp = event.getY() < downY;
                if (movingUp && (getVerticalScrollEdge() == -1 || getVerticalScrollEdge() == 0))
                    getParent().requestDisallowInterceptTouchEvent(true);
                // swipe down
                boolean movingDown = event.getY() > downY;
                if (movingDown && (getVerticalScrollEdge() == -1 || getVerticalScrollEdge() == 1))
                    getParent().requestDisallowInterceptTouchEvent(true);
            }
        }

        // The event always reaches PhotoView; this method only changes whether the parent may
        // intercept.
        return super.dispatchTouchEvent(event);
    }

    public void setupGestures(BookActivity activity, BookActivity.GestureListener gestureListener) {
        setOnSingleTapUpListener(new OnSingleTapUpListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Link lookup is skipped while the menu is shown.
                if (!gestureListener.isMenuShown()) {
                    PdfDocument.Link link = findLinkAt(PdfView.this, e);
                    if (link != null) linkTaps.add(e.getDownTime());
                }
                // Always returns true, so every single tap counts as handled whether or not it hit
                // a link.
                return true;
            }
        });

        // add tap and double tap handler
        setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double taps inside the menu tap zone do nothing. Elsewhere they toggle zoom at
                // the tap point.
                if(gestureListener.isInMenuTapZone(PdfView.this, e)) {

                } else toggleZoom(activity, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (!gestureListener.isMenuShown()) {
                    PdfDocument.Link link = findLinkAt(PdfView.this, e);
                    if (link != null) {
                        // A confirmed tap on a link is handed to the gesture listener to open.
                        gestureListener.handleLink(link);
                        return true;
                    }
                }
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                // Returning false leaves the events inside a double tap to default handling.
                return false;
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach sets the zoom animation to 150 ms.
        setZoomTransitionDuration(150);
    }

    public void setHashLinkEvent(HashSet<Long> link) {
        linkTaps = link;
    }

    /**
     * A page tagged with side position 1 or 2 is pinned to one side when the view is
     * proportionally wider than the page, or when the view has no width yet. In left-to-right
     * layouts, 1 aligns the page to the end and 2 to the start; right-to-left layouts mirror this.
     * Example: a 2000x1000 view (2.0) with a 1000x1400 page (about 0.71) is pinned. Pinned pages
     * also let the parent intercept at the edges. The drawable is always set afterwards.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        if (drawable != null) {
            Object sidePosition = getTag(R.id.tag_side_position);
            if (sidePosition != null) {
                float viewProportion = (float) getWidth() / (float) getHeight();
                float drawableProportion = (float) drawable.getIntrinsicWidth() / (float) drawable.getIntrinsicHeight();
                if (getWidth() == 0 || viewProportion > drawableProportion) {
                    getAttacher().setAllowParentInterceptOnEdge(true);
                    int direction = getLayoutDirection();
                    if (direction == View.LAYOUT_DIRECTION_LTR) {
                        if (sidePosition.equals(1)) {
                            setScaleType(ImageView.ScaleType.FIT_END);
                        } else if (sidePosition.equals(2)) {
                            setScaleType(ImageView.ScaleType.FIT_START);
                        }
                    } else {
                        if (sidePosition.equals(1)) {
                            setScaleType(ImageView.ScaleType.FIT_START);
                        } else if (sidePosition.equals(2)) {
                            setScaleType(ImageView.ScaleType.FIT_END);
                        }
                    }
                }
            }
        }
        super.setImageDrawable(drawable);
    }

    public void setPageOrientation(int pageOrientation) {
        this.pageOrientation = pageOrientation;
    }
}
