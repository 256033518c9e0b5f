// Stands in for com.edmodo.cropper.CropImageView (com.edmodo:cropper 1.0.1 lacks the members the app calls: an initial
// window and a result in image fractions). An ImageView showing the image with a crop window that can be moved and
// resized by touch, held in fractions of the image, optionally with a fixed aspect ratio.
package com.edmodo.cropper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {
    private static final int LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8, MOVE = 16;

    /** The crop window as left, top, right, bottom fractions of the image. */
    private final RectF window = new RectF(0.1f, 0.1f, 0.9f, 0.9f);
    /** x, y, width, height fractions given by setInitRect, or null. */
    private RectF initRect;
    /** 0 = no guidelines, 1 = while touching, 2 = always. */
    private int guidelines = 1;
    private boolean fixAspectRatio;
    private int aspectRatioX = 1, aspectRatioY = 1;
    private int dragEdges;
    private float lastX, lastY;
    private final float handleRadius, minSize;
    private final Paint borderPaint = new Paint(), guidelinePaint = new Paint(), shadePaint = new Paint();

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        handleRadius = 24 * density;
        minSize = 40 * density;
        setScaleType(ScaleType.FIT_CENTER);
        borderPaint.setColor(0xAAFFFFFF);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3 * density);
        guidelinePaint.setColor(0xAAFFFFFF);
        guidelinePaint.setStrokeWidth(1);
        shadePaint.setColor(0xB0000000);
    }

    public void setGuidelines(int guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    /** Sets the window to fractions of the image given as (x, y, width, height) in the RectF's four slots. */
    public void setInitRect(RectF rect) {
        initRect = new RectF(rect);
        window.set(rect.left, rect.top, rect.left + rect.right, rect.top + rect.bottom);
        invalidate();
    }

    /** Window from setInitRect if one was given, else the starting window. */
    public void initCropWindow() {
        if (initRect != null) {
            setInitRect(initRect);
        } else {
            resetCropWindow();
        }
    }

    /** Starting window: 10% in from each side, or with a fixed ratio the largest centred window of that ratio. */
    public void resetCropWindow() {
        if (fixAspectRatio) {
            float ratio = fractionRatio();
            float w = ratio >= 1 ? 1 : ratio;
            float h = ratio >= 1 ? 1 / ratio : 1;
            window.set((1 - w) / 2, (1 - h) / 2, (1 + w) / 2, (1 + h) / 2);
        } else {
            window.set(0.1f, 0.1f, 0.9f, 0.9f);
        }
        invalidate();
    }

    public void setFixedAspectRatio(boolean fixAspectRatio) {
        this.fixAspectRatio = fixAspectRatio;
        resetCropWindow();
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        if (fixAspectRatio) resetCropWindow();
    }

    /** The window in fractions of the image: x, y, width, height, right, bottom. */
    public float[] getCroppedImageRectF() {
        return new float[]{window.left, window.top, window.width(), window.height(), window.right, window.bottom};
    }

    /** Window width:height as a ratio of image fractions. */
    private float fractionRatio() {
        Drawable d = getDrawable();
        float ratio = (float) aspectRatioX / aspectRatioY;
        return d == null ? ratio : ratio * d.getIntrinsicHeight() / d.getIntrinsicWidth();
    }

    /** Where the image is drawn, in view pixels. */
    private RectF imageRect() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return null;
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        getImageMatrix().mapRect(r);
        r.offset(getPaddingLeft(), getPaddingTop());
        return r;
    }

    private RectF windowRect(RectF img) {
        return new RectF(img.left + window.left * img.width(), img.top + window.top * img.height(),
                img.left + window.right * img.width(), img.top + window.bottom * img.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF img = imageRect();
        if (img == null) return;
        RectF c = windowRect(img);
        canvas.drawRect(img.left, img.top, img.right, c.top, shadePaint);
        canvas.drawRect(img.left, c.bottom, img.right, img.bottom, shadePaint);
        canvas.drawRect(img.left, c.top, c.left, c.bottom, shadePaint);
        canvas.drawRect(c.right, c.top, img.right, c.bottom, shadePaint);
        if (guidelines == 2 || (guidelines == 1 && dragEdges != 0)) {
            for (int i = 1; i < 3; i++) {
                float x = c.left + c.width() * i / 3, y = c.top + c.height() * i / 3;
                canvas.drawLine(x, c.top, x, c.bottom, guidelinePaint);
                canvas.drawLine(c.left, y, c.right, y, guidelinePaint);
            }
        }
        canvas.drawRect(c, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        RectF img = imageRect();
        if (img == null || !isEnabled()) return false;
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                RectF c = windowRect(img);
                dragEdges = 0;
                if (y > c.top - handleRadius && y < c.bottom + handleRadius) {
                    if (Math.abs(x - c.left) < handleRadius) dragEdges |= LEFT;
                    else if (Math.abs(x - c.right) < handleRadius) dragEdges |= RIGHT;
                }
                if (x > c.left - handleRadius && x < c.right + handleRadius) {
                    if (Math.abs(y - c.top) < handleRadius) dragEdges |= TOP;
                    else if (Math.abs(y - c.bottom) < handleRadius) dragEdges |= BOTTOM;
                }
                if (dragEdges == 0 && c.contains(x, y)) dragEdges = MOVE;
                if (dragEdges == 0) return false;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragEdges == 0) return false;
                drag((x - lastX) / img.width(), (y - lastY) / img.height(), minSize / img.width(), minSize / img.height());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragEdges = 0;
                break;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    private void drag(float dx, float dy, float minW, float minH) {
        RectF w = window;
        if (dragEdges == MOVE) {
            w.offset(Math.max(-w.left, Math.min(dx, 1 - w.right)), Math.max(-w.top, Math.min(dy, 1 - w.bottom)));
            return;
        }
        if ((dragEdges & LEFT) != 0) w.left = Math.max(0, Math.min(w.left + dx, w.right - minW));
        if ((dragEdges & RIGHT) != 0) w.right = Math.min(1, Math.max(w.right + dx, w.left + minW));
        if ((dragEdges & TOP) != 0) w.top = Math.max(0, Math.min(w.top + dy, w.bottom - minH));
        if ((dragEdges & BOTTOM) != 0) w.bottom = Math.min(1, Math.max(w.bottom + dy, w.top + minH));
        if (fixAspectRatio) {
            // The dragged side sets the size; the other side follows the ratio from the opposite edge.
            float ratio = fractionRatio();
            float width = w.width(), height = w.height();
            if ((dragEdges & (LEFT | RIGHT)) != 0) height = width / ratio;
            else width = height * ratio;
            float maxH = (dragEdges & TOP) != 0 ? w.bottom : 1 - w.top;
            float maxW = (dragEdges & LEFT) != 0 ? w.right : 1 - w.left;
            if (height > maxH) { height = maxH; width = height * ratio; }
            if (width > maxW) { width = maxW; height = width / ratio; }
            if ((dragEdges & LEFT) != 0) w.left = w.right - width; else w.right = w.left + width;
            if ((dragEdges & TOP) != 0) w.top = w.bottom - height; else w.bottom = w.top + height;
        }
    }
}
