// Stands in for com.github.chrisbanes.photoview.PhotoView (PhotoView 2.x, not on Maven Central; the app used a
// modified copy that also exposes the scroll edges and a single-tap-up listener): an ImageView zoomed and panned
// through a matrix by PhotoViewAttacher.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    private PhotoViewAttacher attacher;
    private ScaleType pendingScaleType;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        attacher = new PhotoViewAttacher(this);
        super.setScaleType(ScaleType.MATRIX);
        if (pendingScaleType != null) {
            setScaleType(pendingScaleType);
            pendingScaleType = null;
        }
    }

    public PhotoViewAttacher getAttacher() {
        return attacher;
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        if (attacher == null) pendingScaleType = scaleType;
        else attacher.setScaleType(scaleType);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (attacher != null) attacher.update();
    }

    public float getScale() {
        return attacher.getScale();
    }

    public float getMinimumScale() {
        return attacher.getMinimumScale();
    }

    public float getMediumScale() {
        return attacher.getMediumScale();
    }

    public float getMaximumScale() {
        return attacher.getMaximumScale();
    }

    public RectF getDisplayRect() {
        return attacher.getDisplayRect();
    }

    public void setScale(float scale, float focalX, float focalY, boolean animate) {
        attacher.setScale(scale, focalX, focalY, animate);
    }

    /** -1 none, 0 left, 1 right, 2 both: which horizontal edges of the image are on screen. */
    public int getHorizontalScrollEdge() {
        return attacher.getHorizontalScrollEdge();
    }

    /** -1 none, 0 top, 1 bottom, 2 both: which vertical edges of the image are on screen. */
    public int getVerticalScrollEdge() {
        return attacher.getVerticalScrollEdge();
    }

    public void setOnSingleTapUpListener(OnSingleTapUpListener listener) {
        attacher.setOnSingleTapUpListener(listener);
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        attacher.setOnDoubleTapListener(listener);
    }

    public void setOnScaleChangeListener(OnScaleChangedListener listener) {
        attacher.setOnScaleChangeListener(listener);
    }

    public void setZoomTransitionDuration(int milliseconds) {
        attacher.setZoomTransitionDuration(milliseconds);
    }
}
