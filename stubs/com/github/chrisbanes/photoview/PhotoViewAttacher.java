// Stands in for com.github.chrisbanes.photoview.PhotoViewAttacher (PhotoView 2.x, not on Maven Central): pinch zoom,
// drag and animated zoom of an ImageView through a base matrix (fit by scale type) and a zoom matrix on top of it.
package com.github.chrisbanes.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;

public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {
    public static final float DEFAULT_MIN_SCALE = 1.0f;
    private static final float DEFAULT_MID_SCALE = 1.75f;
    private static final float DEFAULT_MAX_SCALE = 3.0f;
    private static final int EDGE_NONE = -1, EDGE_START = 0, EDGE_END = 1, EDGE_BOTH = 2;

    private final ImageView imageView;
    private final Matrix baseMatrix = new Matrix(), suppMatrix = new Matrix(), drawMatrix = new Matrix();
    private final float[] values = new float[9];
    private final Interpolator interpolator = new AccelerateDecelerateInterpolator();
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private float minScale = DEFAULT_MIN_SCALE, midScale = DEFAULT_MID_SCALE, maxScale = DEFAULT_MAX_SCALE;
    private int zoomDuration = 200;
    private boolean allowParentInterceptOnEdge = true;
    private int horizontalEdge = EDGE_BOTH, verticalEdge = EDGE_BOTH;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
    private OnScaleChangedListener scaleChangeListener;
    private OnSingleTapUpListener singleTapUpListener;
    private float lastX, lastY;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);
        // Unlike the real attacher, whose gesture listener also flings the image on a fast drag,
        // this detector only forwards single taps to singleTapUpListener, so there is no fling.
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return singleTapUpListener != null && singleTapUpListener.onSingleTapUp(e);
            }
        });
        scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                if (Float.isNaN(factor) || Float.isInfinite(factor)) return false;
                if (getScale() < maxScale || factor < 1f) {
                    PhotoViewAttacher.this.onScale(factor, detector.getFocusX(), detector.getFocusY());
                }
                return true;
            }
        });
    }

    void setOnSingleTapUpListener(OnSingleTapUpListener listener) {
        singleTapUpListener = listener;
    }

    /**
     * The real attacher installs a default double-tap listener that steps the zoom through medium
     * and maximum scale; this stub sets none, so a double tap does nothing until the app gives one
     * here.
     */
    void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        gestureDetector.setOnDoubleTapListener(listener);
    }

    void setOnScaleChangeListener(OnScaleChangedListener listener) {
        scaleChangeListener = listener;
    }

    void setZoomTransitionDuration(int milliseconds) {
        zoomDuration = milliseconds;
    }

    public void setAllowParentInterceptOnEdge(boolean allow) {
        allowParentInterceptOnEdge = allow;
    }

    float getMinimumScale() {
        return minScale;
    }

    float getMediumScale() {
        return midScale;
    }

    float getMaximumScale() {
        return maxScale;
    }

    float getScale() {
        suppMatrix.getValues(values);
        return (float) Math.sqrt(values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X] + values[Matrix.MSKEW_Y] * values[Matrix.MSKEW_Y]);
    }

    int getHorizontalScrollEdge() {
        return horizontalEdge;
    }

    int getVerticalScrollEdge() {
        return verticalEdge;
    }

    void setScaleType(ImageView.ScaleType type) {
        // The real attacher throws IllegalStateException for MATRIX; this stub silently ignores
        // it.
        if (type != ImageView.ScaleType.MATRIX && type != scaleType) {
            scaleType = type;
            update();
        }
    }

    /** Fits the drawable to the view again (for a new drawable or size) and drops any zoom. */
    public void update() {
        Drawable d = imageView.getDrawable();
        float viewW = viewWidth(), viewH = viewHeight();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || viewW <= 0 || viewH <= 0) return;
        RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        RectF dst = new RectF(0, 0, viewW, viewH);
        // Only the FIT_ types get their own fit here; CENTER, CENTER_CROP and CENTER_INSIDE all
        // fall to a centred fit. The real attacher leaves CENTER unscaled and scales CENTER_CROP
        // to fill the view.
        Matrix.ScaleToFit fit = scaleType == ImageView.ScaleType.FIT_START ? Matrix.ScaleToFit.START
                : scaleType == ImageView.ScaleType.FIT_END ? Matrix.ScaleToFit.END
                : scaleType == ImageView.ScaleType.FIT_XY ? Matrix.ScaleToFit.FILL : Matrix.ScaleToFit.CENTER;
        baseMatrix.setRectToRect(src, dst, fit);
        suppMatrix.reset();
        checkAndDisplayMatrix();
    }

    RectF getDisplayRect() {
        Drawable d = imageView.getDrawable();
        if (d == null) return null;
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        getDrawMatrix().mapRect(rect);
        return rect;
    }

    /**
     * The real attacher throws IllegalArgumentException when scale lies outside the minimum to
     * maximum range; this stub accepts any value.
     */
    void setScale(float scale, float focalX, float focalY, boolean animate) {
        if (animate) {
            imageView.post(new AnimatedZoom(getScale(), scale, focalX, focalY));
        } else {
            suppMatrix.setScale(scale, scale, focalX, focalY);
            checkAndDisplayMatrix();
        }
    }

    /** Keeps the image inside the view (centred or aligned by scale type when smaller) and shows the matrix. */
    public void checkAndDisplayMatrix() {
        RectF rect = getDisplayRect();
        if (rect == null) return;
        float dx, dy;
        float viewW = viewWidth(), viewH = viewHeight();
        if (rect.height() <= viewH) {
            dy = scaleType == ImageView.ScaleType.FIT_START ? -rect.top
                    : scaleType == ImageView.ScaleType.FIT_END ? viewH - rect.height() - rect.top
                    : (viewH - rect.height()) / 2 - rect.top;
            verticalEdge = EDGE_BOTH;
        } else if (rect.top >= 0) {
            dy = -rect.top;
            verticalEdge = EDGE_START;
        } else if (rect.bottom <= viewH) {
            dy = viewH - rect.bottom;
            verticalEdge = EDGE_END;
        } else {
            dy = 0;
            verticalEdge = EDGE_NONE;
        }
        if (rect.width() <= viewW) {
            dx = scaleType == ImageView.ScaleType.FIT_START ? -rect.left
                    : scaleType == ImageView.ScaleType.FIT_END ? viewW - rect.width() - rect.left
                    : (viewW - rect.width()) / 2 - rect.left;
            horizontalEdge = EDGE_BOTH;
        } else if (rect.left >= 0) {
            dx = -rect.left;
            horizontalEdge = EDGE_START;
        } else if (rect.right <= viewW) {
            dx = viewW - rect.right;
            horizontalEdge = EDGE_END;
        } else {
            dx = 0;
            horizontalEdge = EDGE_NONE;
        }
        suppMatrix.postTranslate(dx, dy);
        imageView.setImageMatrix(getDrawMatrix());
    }

    private Matrix getDrawMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        return drawMatrix;
    }

    private int viewWidth() {
        return imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
    }

    private int viewHeight() {
        return imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
    }

    private void onScale(float factor, float focusX, float focusY) {
        if (scaleChangeListener != null) scaleChangeListener.onScaleChange(factor, focusX, focusY);
        suppMatrix.postScale(factor, factor, focusX, focusY);
        checkAndDisplayMatrix();
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) update();
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (imageView.getDrawable() == null) return false;
        ViewParent parent = v.getParent();
        boolean wasScaling = scaleDetector.isInProgress();
        scaleDetector.onTouchEvent(ev);
        // Drag follows the mean of the pointers that stay down.
        int action = ev.getActionMasked();
        int skip = action == MotionEvent.ACTION_POINTER_UP ? ev.getActionIndex() : -1;
        float x = 0, y = 0;
        int n = 0;
        for (int i = 0; i < ev.getPointerCount(); i++) {
            if (i == skip) continue;
            x += ev.getX(i);
            y += ev.getY(i);
            n++;
        }
        x /= Math.max(n, 1);
        y /= Math.max(n, 1);
        if (action == MotionEvent.ACTION_DOWN && parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        } else if (action == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress() && !wasScaling) {
            float dx = x - lastX, dy = y - lastY;
            suppMatrix.postTranslate(dx, dy);
            checkAndDisplayMatrix();
            if (parent != null) {
                boolean atEdge = horizontalEdge == EDGE_BOTH
                        || (horizontalEdge == EDGE_START && dx >= 1f) || (horizontalEdge == EDGE_END && dx <= -1f)
                        || (verticalEdge == EDGE_START && dy >= 1f) || (verticalEdge == EDGE_END && dy <= -1f);
                parent.requestDisallowInterceptTouchEvent(!(allowParentInterceptOnEdge && atEdge));
            }
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && getScale() < minScale) {
            RectF rect = getDisplayRect();
            if (rect != null) imageView.post(new AnimatedZoom(getScale(), minScale, rect.centerX(), rect.centerY()));
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && getScale() > maxScale) {
            RectF rect = getDisplayRect();
            if (rect != null) imageView.post(new AnimatedZoom(getScale(), maxScale, rect.centerX(), rect.centerY()));
        }
        lastX = x;
        lastY = y;
        gestureDetector.onTouchEvent(ev);
        return true;
    }

    private class AnimatedZoom implements Runnable {
        private final float zoomStart, zoomEnd, focalX, focalY;
        private final long startTime = SystemClock.uptimeMillis();

        AnimatedZoom(float zoomStart, float zoomEnd, float focalX, float focalY) {
            this.zoomStart = zoomStart;
            this.zoomEnd = zoomEnd;
            this.focalX = focalX;
            this.focalY = focalY;
        }

        @Override
        public void run() {
            float t = interpolator.getInterpolation(
                    Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) Math.max(zoomDuration, 1)));
            onScale((zoomStart + t * (zoomEnd - zoomStart)) / getScale(), focalX, focalY);
            if (scaleChangeListener != null) scaleChangeListener.onScaleProgress(imageView, t);
            if (t < 1f) imageView.postOnAnimation(this);
        }
    }
}
