/*
 * Applies the text color chosen in the picker: it updates the ReadingLightDialog's textColor,
 * repaints its swatch and border, and passes the callback the current page color with the new text
 * color.
 */
package com.zalratec.textclip.widget;

import android.util.Log;

import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

class TextColorPickerListener implements ColorPickerDialogListener {
    final TextColorClickListener owner;

    TextColorPickerListener(TextColorClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onDialogDismissed(int dialogId) {
        Log.d("debug ColorPickerDialog", "-----onDialogDismissed-----");
    }

    @Override
    public void onColorSelected(int dialogId, int color) {
        Log.d("debug ColorPickerDialog", "-----onColorSelected-----");
        // text
        owner.dialog.textColor = color;
        owner.dialog.tintColorView(owner.activity, owner.dialog.textColorView, color);
        owner.listener.onColorChanged(owner.dialog.pageColor, owner.dialog.textColor);
    }
}
