/*
 * Recycler view that can zoom and pan its whole content: when zooming is enabled, it draws the
 * children through a single scale-and-translate matrix. Pinch gestures go through
 * ScaleGestureDetector to ScaleListener, and one-finger drags while zoomed in move the matrix in
 * onTouchEvent. Releasing below scale 1 starts a ZoomAnimator back to 1. Each matrix change is
 * followed by clamping or recentering, a redraw and invalidatePdfPages for the visible pages,
 * while the list's own scroll offsets are divided by the scale whenever it is above 1.
 */
package com.zalratec.textclip.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalratec.textclip.R;

import app.model.TilePdfDrawable;

public class ZoomableRecyclerView extends RecyclerView {

    /**
     * Pinch limits: ScaleListener stops shrinking once the scale is below 0.2 and stops growing
     * once it is above 3. The check comes before each step, so a step can overshoot slightly.
     */
    private final float maxScale = 3.0f;
    private final float minScale = 0.2f;
    private ScaleGestureDetector scaleDetector;
    private boolean zoomable;
    /**
     * Only uniform scaling and translation are applied to this matrix, so MSCALE_X is the scale on
     * both axes.
     */
    private Matrix scaleMatrix;
    private Interpolator interpolator = new AccelerateDecelerateInterpolator();
    /**
     * downTime is the current gesture's start and lastEventTime its latest pointer-up;
     * lastEventTime < downTime means no extra finger has lifted during this gesture.
     */
    private long lastEventTime, downTime;
    /**
     * -1 marks that there is no previous drag point, so the next move starts from its own
     * position.
     */
    private float lastX = -1, lastY = -1;

    public ZoomableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleMatrix = new Matrix();
    }

    /**
     * Applies only at scale 1 or more, shifting the matrix so the scaled content covers the view
     * edge to edge. For example, width 1000 at scale 2 with translation -1200 ends at 800, so it
     * moves 200 right to -1000, and a translation of 100 moves back to 0. Below scale 1 this
     * method changes nothing, and scaleAt centers the content instead.
     */
    private void clampTranslation() {
        float[] values = new float[9];
        scaleMatrix.getValues(values);
        float scale = values[Matrix.MSCALE_X];
        float contentWidth = getMeasuredWidth();
        float contentHeight = getMeasuredHeight();
        // Content origin
        float contentOriginX = values[Matrix.MTRANS_X];
        float contentEndX = contentOriginX + contentWidth * scale;
        float contentOriginY = values[Matrix.MTRANS_Y];
        float contentEndY = contentOriginY + contentHeight * scale;
        if (scale >= 1) {
            if (0 < contentOriginX) {
                scaleMatrix.postTranslate(-contentOriginX, 0);
            }
            if (contentEndX < contentWidth) {
                scaleMatrix.postTranslate(contentWidth - contentEndX, 0);
            }
            if (0 < contentOriginY) {
                scaleMatrix.postTranslate(0, -contentOriginY);
            }
            if (contentEndY < contentHeight) {
                scaleMatrix.postTranslate(0, contentHeight - contentEndY);
            }
        }
    }

    /**
     * Force cached views to repaint
     */
    private void invalidatePdfPages() {
        // Requires a LinearLayoutManager; only visible positions are walked, and only ImageViews
        // with id page_pdf that hold a TilePdfDrawable are invalidated.
        LinearLayoutManager llm = (LinearLayoutManager) getLayoutManager();
        int current = llm.findFirstVisibleItemPosition();
        int last = llm.findLastVisibleItemPosition();
        while (current <= last) {
            RecyclerView.ViewHolder holder = this.findViewHolderForAdapterPosition(current);
            View view = holder != null ? holder.itemView.findViewById(R.id.page_pdf) : null;

            if (view != null && view instanceof ImageView) {
                Drawable imageView = ((ImageView) view).getDrawable();
                if (imageView instanceof TilePdfDrawable) {
                    view.invalidate();
                }
            }
            current++;
        }
    }

    /**
     * Scales the scroll amount down while zoomed in
     *
     * @param dx amount to scroll
     */
    @Override
    public void offsetChildrenHorizontal(int dx) {
        // Above scale 1, the offset is divided by the scale twice and rounded away from zero: at
        // scale 2, dx 10 becomes ceil(2.5) = 3 and dx -10 becomes floor(-2.5) = -3. Offsets of at
        // most one pixel pass through unchanged.
        if (1 < this.getCurrentScale()) {
            if (Math.abs(dx) <= 1) {
                super.offsetChildrenHorizontal(dx);
            } else {
                float fixedSpeed = getCurrentScale();
                float correctedScrollSpeed = (dx / fixedSpeed) / fixedSpeed;
                super.offsetChildrenHorizontal(dx > 0 ? (int) Math.ceil(correctedScrollSpeed) : (int) Math.floor(correctedScrollSpeed));
            }
        } else {
            super.offsetChildrenHorizontal(dx);
        }
    }

    /**
     * Scales the scroll amount down while zoomed in
     *
     * @param dy amount to scroll
     */
    @Override
    public final void offsetChildrenVertical(int dy) {
        // Vertical offsets are divided by the scale only once: at scale 2, dy 10 becomes 5 and dy
        // -7 becomes floor(-3.5) = -4.
        if (1 < this.getCurrentScale()) {
            if (Math.abs(dy) <= 1) {
                super.offsetChildrenVertical(dy);
            } else {
                float fixedSpeed = getCurrentScale();
                float correctedScrollSpeed = dy / fixedSpeed;
                super.offsetChildrenVertical(dy > 0 ? (int) Math.ceil(correctedScrollSpeed) : (int) Math.floor(correctedScrollSpeed));
            }
        } else {
            super.offsetChildrenVertical(dy);
        }
    }

    /**
     * When the drawable is relatively wider than the view, returns the ratio of the two aspect
     * ratios: a 2000x1000 image in a 1000x2000 view gives 2 / 0.5 = 4. Otherwise, or when that
     * result is NaN, infinite or at most 1 (as zero sizes can produce), returns zoomLevel / 100,
     * so 150 gives 1.5.
     */
    public float computeFitScale(Drawable drawable, float zoomLevel) {
        float imageWidth = drawable.getIntrinsicWidth();
        float imageHeight = drawable.getIntrinsicHeight();
        float imageRatio = imageWidth / imageHeight;
        float screenWidth = getMeasuredWidth();
        float screenHeight = getMeasuredHeight();
        float screenRatio = screenWidth / screenHeight;
        float fitScale = imageRatio > screenRatio ? imageRatio / screenRatio : zoomLevel / 100;

        if (Float.isNaN(fitScale) || Float.isInfinite(fitScale) || fitScale <= 1.0f) {
            fitScale = zoomLevel / 100;
        }

        return fitScale;
    }

    /**
     * Called by ZoomAnimator when an animation back to scale 1 has finished.
     */
    public void centerContent() {
        RectF content = new RectF();
        scaleMatrix.mapRect(content);
        RectF viewport = new RectF(0, 0, getWidth(), getHeight());
        scaleMatrix.setRectToRect(content, viewport, Matrix.ScaleToFit.CENTER);
    }

    /**
     * Animates from the current scale to the given one around the focus point over 200 ms,
     * starting on a later turn of the message loop.
     */
    public void zoomTo(float scale, float focusX, float focusY) {
        ZoomableRecyclerView.ZoomAnimator zoomAnimator = new ZoomableRecyclerView.ZoomAnimator(getCurrentScale(), scale, focusX, focusY);
        post(zoomAnimator);
    }

    /**
     * Draws the children through the zoom matrix when zooming is enabled
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Translating before scaling reproduces the matrix's mapping for a scale-and-translate
        // matrix; save and restore keep it from affecting later drawing.
        if (!zoomable) {
            super.dispatchDraw(canvas);
        } else {
            float[] values = new float[9];
            scaleMatrix.getValues(values);
            canvas.save();
            canvas.translate(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
            canvas.scale(values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y]);
            super.dispatchDraw(canvas);
            canvas.restore();
        }
    }

    public float getCurrentScale() {
        float[] values = new float[9];
        scaleMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    public Matrix getScaleMatrix() {
        return scaleMatrix;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scaleDetector = new ScaleGestureDetector(getContext(), new ZoomableRecyclerView.ScaleListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without zooming, the list behaves as usual; otherwise this method always returns true
        // and keeps the whole gesture.
        if (!zoomable) {
            return super.onTouchEvent(event);
        }

        // Only multi-finger events reach the scale detector.
        if (event.getPointerCount() > 1) {
            scaleDetector.onTouchEvent(event);
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                downTime = event.getDownTime();
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // A finger lifting during a multi-finger gesture marks the gesture, so for the
                // rest of it the list no longer scrolls and drags pan on both axes. The last point
                // resets so the remaining finger does not cause a jump.
                lastEventTime = event.getEventTime();
                lastX = -1;
                lastY = -1;
                break;
            }

            case MotionEvent.ACTION_UP: {
                // Releasing below scale 1 animates back to 1 about the view center, and that
                // animation ends with centerContent.
                if (getCurrentScale() < 1) {
                    post(new ZoomAnimator(getCurrentScale(), 1, getMeasuredWidth() / 2, getMeasuredHeight() / 2));
                }
                lastX = -1;
                lastY = -1;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Panning happens only while zoomed in with one finger, and movement is damped by
                // 1.25, so 10 px of finger travel pans 8 px.
                if (1 < getCurrentScale()
                        && event.getPointerCount() == 1) {
                    float currentX = event.getX();
                    float currentY = event.getY();
                    if (lastX == -1)
                        lastX = currentX;

                    if (lastY == -1)
                        lastY = currentY;
                    float dx = currentX - lastX;
                    float dy = currentY - lastY;

                    int scrollDir = signOf(dy);

                    dx = dx / 1.25f;
                    dy = dy / 1.25f;


                    // Before any finger has lifted, a drag that the list can still scroll in its
                    // direction pans only horizontally and leaves the vertical part to the list;
                    // at the list's end, the matrix takes both axes. For example, dragging down
                    // gives scrollDir 1, so canScrollVertically(-1) asks whether the list can
                    // still scroll up.
                    if (lastEventTime < downTime) {
                        if (canScrollVertically(-scrollDir)) {
                            scaleMatrix.postTranslate(dx, 0);
                        } else {
                            scaleMatrix.postTranslate(dx, dy);
                        }
                    } else {
                        scaleMatrix.postTranslate(dx, dy);
                    }
                    // Clamping after each step keeps the zoomed content covering the view.
                    clampTranslation();
                    lastX = currentX;
                    lastY = currentY;
                    invalidate();
                    invalidatePdfPages();
                }
                break;
            }
        }
        // The list sees only single-finger events, and only while no finger has lifted since the
        // gesture began.
        if (1 >= event.getPointerCount()) {
            if (lastEventTime < downTime) {
                super.onTouchEvent(event);
            }
        }
        return true;
    }

    public void setZoomable(boolean zoom) {
        zoomable = zoom;
    }

    private int signOf(float f) {
        if (0 < f) return 1;
        if (f < 0) return -1;
        return 0;
    }

    /**
     * Animates the scale from a start value to a target value
     */
    private class ZoomAnimator implements Runnable {
        /**
         * Absolute start and end scales and a fixed pivot; each frame converts the target into a
         * relative step.
         */
        private final float startScale, endScale, pivotX, pivotY;
        private final long startTime;
        private final int frameDelay = 16;

        public ZoomAnimator(float start, float end, float focusX, float focusY) {
            pivotX = focusX;
            pivotY = focusY;
            this.startTime = System.currentTimeMillis();
            this.startScale = start;
            this.endScale = end;
        }

        private float progress() {
            long currTime = System.currentTimeMillis();
            // Linear fraction of a 200 ms run, capped at 1 and shaped by the accelerate-decelerate
            // interpolator.
            float fraction = Math.min(1f, (float) (currTime - startTime) / 200);
            return interpolator.getInterpolation(fraction);
        }

        @Override
        public void run() {
            float progress = progress();
            // scaleAt multiplies the current matrix, so the target is divided by the current
            // scale: going from 0.5 to 1, at progress 0.5 the target is 0.75 and, from a current
            // 0.6, the step is 1.25.
            float newScale = startScale + progress * (endScale - startScale);
            float zoomScale = newScale / getCurrentScale();
            scaleAt(zoomScale, pivotX, pivotY);
            if (progress < 1f) {
                // We haven't hit our target scale yet, so post ourselves again
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    postOnAnimation(this);
                } else {
                    postDelayed(this, frameDelay);
                }
            } else if (progress == 1 && endScale == 1) {
                centerContent();
            }
        }
    }

    /**
     * Scales about the focus point, then clamps the edges above scale 1 and otherwise moves the
     * content's midpoint to the view's midpoint. Example: width 1000, scale 0.5 and translation
     * 100 span 100 to 600 with midpoint 350, so the content shifts 150 to span 250 to 750.
     */
    private void scaleAt(float dScale, float focusX, float focusY) {
        scaleMatrix.postScale(dScale, dScale, focusX, focusY);

        if (1 < getCurrentScale()) {
            clampTranslation();
        } else {
            float[] values = new float[9];
            scaleMatrix.getValues(values);
            float contentWidth = getMeasuredWidth();
            float contentHeight = getMeasuredHeight();
            float scale = values[Matrix.MSCALE_X];
            // Content origin
            float contentOriginX = values[Matrix.MTRANS_X];
            float contentEndX = contentOriginX + contentWidth * scale;
            float contentOriginY = values[Matrix.MTRANS_Y];
            float contentEndY = contentOriginY + contentHeight * scale;

            float offsetX = getMeasuredWidth() / 2 - (contentOriginX + contentEndX) / 2;
            float offsetY = getMeasuredHeight() / 2 - (contentOriginY + contentEndY) / 2;

            scaleMatrix.postTranslate(offsetX, offsetY);

        }
        invalidate();
        invalidatePdfPages();
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float currentScale = getCurrentScale();
            // Steps that would shrink below the lower limit or grow past the upper one are
            // dropped. Returning true still marks the event as handled, so that movement is not
            // carried into the next step.
            if (currentScale < minScale && detector.getScaleFactor() < 1.0f) {
                return true;
            }
            if (maxScale < currentScale && 1.0f < detector.getScaleFactor()) {
                return true;
            }

            // Damps the pinch: a factor of 1.27 becomes 1.2 and 0.73 becomes 0.8.
            float dScale = (detector.getScaleFactor() - 1.0f) / 1.35f + 1.0f;

            // When zoomed in, the pinch pivots at the fingers and is clamped; at scale 1 or less
            // it pivots at the view center, so that point stays fixed.
            if (1 < currentScale) {
                scaleMatrix.postScale(dScale, dScale, detector.getFocusX(), detector.getFocusY());
                clampTranslation();
            } else {
                scaleMatrix.postScale(dScale, dScale, getMeasuredWidth() / 2, getMeasuredHeight() / 2);
            }

            invalidate();
            invalidatePdfPages();
            return true;
        }
    }
}
