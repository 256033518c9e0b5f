/*
 * Replacement span that reserves a fixed width of scale pixels for its range and draws the range's
 * text with the given paint. It then lays out a copy of the range with a transparent text color
 * and draws that on top, so the selection and background spans in the copy paint over the text.
 * Copies of this span inside the range are removed before layout so the overlay does not draw
 * itself again.
 */
package com.zalratec.textclip.span;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;
import android.text.style.ReplacementSpan;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.database.TextHelper;

public class ScaledTextSpan extends ReplacementSpan {

    final float scale;
    final TextView textView;
    final CharSequence text;

    public ScaledTextSpan(float scale, TextView textView, CharSequence text) {
        this.scale = scale;
        this.textView = textView;
        this.text = text;
    }

    // Redraws the range's selection and background spans over the text, with the glyphs themselves transparent
    private void drawScaledText(Canvas canvas, CharSequence text, int start, int end, float x,
                                int top, int y, int bottom, Paint paint) {

        SpannableStringBuilder ssb;
        // Above API 19 the copy comes from the text passed to draw; on older levels from the text
        // given to the constructor, with the same offsets.
        if (Build.VERSION.SDK_INT > 19) {
            ssb = new SpannableStringBuilder(text.subSequence(start, end));
        } else {
            ssb = new SpannableStringBuilder(this.text.subSequence(start, end));
        }
        SelectionSpan[] ss = ssb.getSpans(0, ssb.length(), SelectionSpan.class);
        BackgroundColorSpan[] bs = ssb.getSpans(0, ssb.length(), BackgroundColorSpan.class);
        // No highlight spans means nothing to overlay, so no layout is built.
        if (ss.length == 0 && bs.length == 0) {
            return;
        }

        ScaledTextSpan[] ds = ssb.getSpans(0, ssb.length(), ScaledTextSpan.class);
        for (int i = 0; i < ds.length; i++) {
            ssb.removeSpan(ds[i]);
        }

        // A copy is made so the view's own paint keeps its color.
        TextPaint newPaint = new TextPaint(textView.getPaint());
        newPaint.setColor(Color.TRANSPARENT);

        StaticLayout tempLayout = TextHelper.buildStaticLayout(
                ssb, newPaint, (int) scale * 5, textView);

        canvas.save();
        canvas.translate(x, top);

        tempLayout.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end,
                       Paint.FontMetricsInt fm) {
        // Width is the scale truncated to an int, whatever the text; font metrics are left
        // unchanged.
        int width = (int)scale;
        return width;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                     int top, int y, int bottom, Paint paint) {

        canvas.drawText(text, start, end, x, y, paint);
        drawScaledText(canvas, text, start, end, x, top, y, bottom, paint);
    }
}
