/*
 * Replacement span that takes up scale pixels of width and draws its range's text with the given
 * paint. It then lays out a copy of the range with a transparent text color and draws it on top,
 * so the selection spans in the copy paint over the text. Copies of this span inside the range are
 * removed before layout so the overlay does not draw itself again.
 */
package com.zalratec.textclip.span;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ReplacementSpan;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.database.TextHelper;

public class ZoomedTextSpan extends ReplacementSpan {

    final float scale;
    final TextView textView;
    final CharSequence text;
    final boolean outlined;

    public ZoomedTextSpan(float scale, TextView textView, CharSequence text, boolean outlined) {
        this.scale = scale;
        this.textView = textView;
        this.text = text;
        this.outlined = outlined;
    }

    // Redraws the range's selection spans over the text, with the glyphs themselves transparent
    private void drawScaledText(Canvas canvas, CharSequence text, int start, int end, float x,
                                int top, int y, int bottom, Paint paint) {

        SpannableStringBuilder ssb;
        // Above API 19 the copy is taken from the text passed to draw; on older levels from the
        // text given to the constructor, with the same offsets.
        if (Build.VERSION.SDK_INT > 19) {
            ssb = new SpannableStringBuilder(text.subSequence(start, end));
        } else {
            ssb = new SpannableStringBuilder(this.text.subSequence(start, end));
        }
        SelectionSpan[] ss = ssb.getSpans(0, ssb.length(), SelectionSpan.class);
        // Without selection spans no layout is built and only the plain text from draw remains.
        if (ss.length == 0) {
            return;
        }

        ZoomedTextSpan[] ds = ssb.getSpans(0, ssb.length(), ZoomedTextSpan.class);
        for (int i = 0; i < ds.length; i++) {
            ssb.removeSpan(ds[i]);
        }

        TextPaint newPaint = new TextPaint(textView.getPaint());
        newPaint.setColor(Color.TRANSPARENT);

        StaticLayout tempLayout = TextHelper.buildStaticLayout(
                ssb, newPaint, (int) scale * 10, textView);

        canvas.save();
        canvas.translate(x, top);

        tempLayout.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Reported width is the scale truncated to an int, whatever the text; font metrics are not
        // changed.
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
