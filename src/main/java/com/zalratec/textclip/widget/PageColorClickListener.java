/*
 * Opens a color picker for the reading dialog's page color when its view is clicked. Each click
 * builds a fresh ColorPickerDialog seeded with the dialog's current pageColor and ten preset
 * swatches. The result goes to a new PageColorPickerListener, which writes it back into the shared
 * ReadingLightDialog and notifies the LightDialogListener kept here.
 */
package com.zalratec.textclip.widget;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.zalratec.textclip.R;
import com.zalratec.textclip.widget.ReadingLightDialog.LightDialogListener;

class PageColorClickListener implements View.OnClickListener {
    /**
     * Package-private so the picker listener can reach the dialog, activity and callback through
     * this owner.
     */
    final ReadingLightDialog dialog;
    final Activity activity;
    final LightDialogListener listener;

    PageColorClickListener(ReadingLightDialog dialog, Activity activity, LightDialogListener listener) {
        this.dialog = dialog;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        final int[] colors = new int[]{
                Color.parseColor("#ffffff"),
                Color.parseColor("#CCCCCC"),
                Color.parseColor("#5F5F5F"),
                Color.parseColor("#303030"),
                Color.parseColor("#000000"),

                Color.parseColor("#BBBEA4"),
                Color.parseColor("#877974"),
                Color.parseColor("#D0B6B6"),
                Color.parseColor("#A095A3"),
                Color.parseColor("#90a4ae"),
        };

        final PageColorPickerListener pageColorPickerListener = new PageColorPickerListener(this);
        ColorPickerDialog.Builder builder = ColorPickerDialog.newBuilder();
        builder
                .setDialogId(0)
                .setAllowPresets(true)
                .setPresets(colors)
                .setShowAlphaSlider(false)
                .setColor(dialog.pageColor).setDialogTitle(0)
                .setSelectedButtonText(R.string.dialog_color_apply)
                .setPresetsButtonText(R.string.dialog_color_presets)
                .setCustomButtonText(R.string.dialog_color_custom)
                .setShowAlphaSlider(true);

        // This local shadows the dialog field; the setColor call above runs before this
        // declaration, so it still reads the field's pageColor.
        final ColorPickerDialog dialog = builder.create();

        dialog.setColorPickerDialogListener(pageColorPickerListener);
        // The activity must be a FragmentActivity, or this cast throws ClassCastException.
        dialog.show(((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager(), "color-picker-dialog");
    }
}
