/*
 * Background span that paints a fixed background and text color with no underline; a static helper
 * picks a darker or lighter blend of one fixed color depending on whether a given background is
 * light.
 */
package com.zalratec.textclip.span;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;

import androidx.core.graphics.ColorUtils;

import app.database.FileUtils;

public class BgColorSpan extends BackgroundColorSpan {

    final int backgroundColor;
    final int textColor;

    public BgColorSpan(int bgColor, int textColor) {
        super(bgColor);
        this.backgroundColor = bgColor;
        this.textColor = textColor;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.bgColor = backgroundColor;
        ds.setUnderlineText(false);
        ds.setColor(textColor);
        super.updateDrawState(ds);
    }

    /**
     * Light backgrounds get the fixed color moved 35% toward black, others 65% toward white.
     */
    public static int getBlendedColor(int bgColor) {
        if (FileUtils.isLightColor(bgColor)) {
            return ColorUtils.blendARGB(-10194498, Color.BLACK, 0.35f);
        }
        return ColorUtils.blendARGB(-10194498, Color.WHITE, 0.65f);
    }
}
