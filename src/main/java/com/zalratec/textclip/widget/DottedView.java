/*
 * Draws up to four dashed guide lines, one per margin, in the color returned for the theme
 * attribute txt_margin_line_color. Each margin is a dp value converted to pixels and scaled by the
 * ratio of the view's size to the screen size, so a view smaller than the screen places its lines
 * proportionally closer to its edges. A line is drawn only when its offset lies strictly inside
 * the view.
 */
package com.zalratec.textclip.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.zalratec.textclip.R;

public class DottedView extends View {

    int leftMargin = 0;
    int rightMargin = 0;
    int topMargin = 0;
    int bottomMargin = 0;
    int lineColor;

    public DottedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getLineColor();
    }

    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private void getLineColor() {
        lineColor = app.database.FileUtils.getThemeAttrData(getContext(), R.attr.txt_margin_line_color);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Each dash is 8 px long with an 8 px gap, starting at phase 0.
        float[] dashPattern = {8.0f, 8.0f};
        DashPathEffect dashPathEffect = new DashPathEffect(dashPattern, 0.0f);

        Paint paint;
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(dashPathEffect);
        paint.setStrokeWidth(5.0f);
        paint.setColor(lineColor);


        int width = getWidth();
        int height = getHeight();
        // Example: a 540 px wide view on a 1080 px screen gives 0.5, so a 20 dp margin at density
        // 2 (40 px) lands 20 px in.
        float widthScale = (float) width/app.database.FileUtils.getScreenWidth(getContext());
        float heightScale = (float) height/app.database.FileUtils.getScreenHeight(getContext());
        float left = dpToPx(leftMargin)*widthScale;
        float right = dpToPx(rightMargin)*widthScale;
        float top = dpToPx(topMargin)*heightScale;
        float bottom = dpToPx(bottomMargin)*heightScale;

        Path path1 = new Path();
        path1.moveTo(left, 0);
        path1.lineTo(left, getHeight());

        Path path2 = new Path();
        path2.moveTo(width - right, 0);
        path2.lineTo(width - right, getHeight());

        Path path3 = new Path();
        path3.moveTo(0, top);
        path3.lineTo(width, top);

        Path path4 = new Path();
        path4.moveTo(0, height - bottom);
        path4.lineTo(width, height - bottom);

        // A margin of zero, or one at or beyond the view's size, skips its line. The right and
        // bottom lines are measured inward from the far edges.
        if(0 < left && left < width) canvas.drawPath(path1, paint);
        if(0 < right && right < width) canvas.drawPath(path2, paint);
        if(0 < top && top < height) canvas.drawPath(path3, paint);
        if(0 < bottom && bottom < height) canvas.drawPath(path4, paint);
    }
}
