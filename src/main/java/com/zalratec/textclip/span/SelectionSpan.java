/*
 * Clickable span holding a selection's highlight color, note, strikethrough flag and index,
 * painting only its background and no underline. Strikethrough and text color helpers are left for
 * callers to apply to a paint; clicks go to an overridable hook.
 */
package com.zalratec.textclip.span;

import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;

public class SelectionSpan extends ClickableSpan {

    /**
     * Each highlight color has alpha 0xbb, so it is partly transparent over the text.
     */
    public static final int COLOR_BLUE = Color.parseColor("#bb90CAF9");
    public static final int COLOR_PINK = Color.parseColor("#bbF06292");
    public static final int COLOR_LIME = Color.parseColor("#bbDCE775");
    public static final int COLOR_ORANGE = Color.parseColor("#bbFFCC80");
    public static final int COLOR_PURPLE = Color.parseColor("#bbB39DDB");

    /**
     * Stays -1 until a caller assigns it.
     */
    public int originalIndex = -1;

    /**
     * Zero means no highlight, as hasHighlight checks.
     */
    public int highlightColor;
    public String note;
    public boolean strikethrough;

    public String getNote() {
        return note;
    }

    public boolean hasHighlight() {
        return highlightColor != 0;
    }

    public boolean isStrikethrough() {
        return strikethrough;
    }

    public void setHighlightColor(int color) {
        // -1 is ignored and keeps the previous color.
        if (color != -1) {
            this.highlightColor = color;
        }
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setStrikethrough(boolean b) {
        this.strikethrough = b;
    }

    public void applyStrikethrough(TextPaint ds) {
        if (strikethrough) {
            ds.setFlags(ds.getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            ds.setFlags(ds.getFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        }
    }

    public static int getContrastTextColor(int color) {
        // Luminance above 0.5 blends 55% toward white, otherwise 55% toward black.
        if (ColorUtils.calculateLuminance(color) > 0.5) {
            return ColorUtils.blendARGB(color, Color.WHITE, 0.55f);
        }
        return ColorUtils.blendARGB(color, Color.BLACK, 0.55f);
    }

    public void applyColor(TextPaint ds, int color) {
        // With no background color on the paint the color is used as is; otherwise its contrast
        // variant is used.
        if (ds.bgColor == 0) {
            ds.setColor(color);
        } else {
            ds.setColor(getContrastTextColor(color));
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The parent is not called, so no link color is set and the text keeps its normal color.
        ds.bgColor = highlightColor;
        ds.setUnderlineText(false);
    }

    @Override
    public void onClick(@NonNull View widget) {
        onSpanClick(widget, this);
    }

    public void onSpanClick(View v, SelectionSpan span) {}

}
