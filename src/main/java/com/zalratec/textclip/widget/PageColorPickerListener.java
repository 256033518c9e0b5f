/*
 * Applies the page color chosen in the picker: it updates the ReadingLightDialog's pageColor,
 * repaints its swatch and border, and passes the callback the new page color with the unchanged
 * text color.
 */
package com.zalratec.textclip.widget;

import android.util.Log;

import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

class PageColorPickerListener implements ColorPickerDialogListener {
    final PageColorClickListener owner;

    PageColorPickerListener(PageColorClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onDialogDismissed(int dialogId) {
        Log.d("debug ColorPickerDialog", "-----onDialogDismissed-----");
    }

    @Override
    public void onColorSelected(int dialogId, int color) {
        Log.d("debug ColorPickerDialog", "-----onColorSelected-----");
        // page
        owner.dialog.pageColor = color;
        owner.dialog.tintColorView(owner.activity, owner.dialog.pageColorView, color);
        owner.listener.onColorChanged(owner.dialog.pageColor, owner.dialog.textColor);
    }
}
