/*
 * Opens a color picker for the reading dialog's text color when its view is clicked. It mirrors
 * the page-color listener but seeds the picker with the dialog's textColor and offers sixteen gray
 * presets from white to black. The chosen color flows through a new TextColorPickerListener back
 * into the shared ReadingLightDialog and on to the LightDialogListener.
 */
package com.zalratec.textclip.widget;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.zalratec.textclip.R;
import com.zalratec.textclip.widget.ReadingLightDialog.LightDialogListener;

class TextColorClickListener implements View.OnClickListener {
    /**
     * Package-private so TextColorPickerListener can reach the dialog, activity and callback
     * through this owner.
     */
    final ReadingLightDialog dialog;
    final Activity activity;
    final LightDialogListener listener;

    TextColorClickListener(ReadingLightDialog dialog, Activity activity, LightDialogListener listener) {
        this.dialog = dialog;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        final int[] colors = new int[]{
                Color.parseColor("#FFFFFF"),
                Color.parseColor("#EEEEEE"),
                Color.parseColor("#DDDDDD"),
                Color.parseColor("#CCCCCC"),
                Color.parseColor("#BBBBBB"),
                Color.parseColor("#AAAAAA"),
                Color.parseColor("#999999"),
                Color.parseColor("#888888"),
                Color.parseColor("#777777"),
                Color.parseColor("#666666"),
                Color.parseColor("#555555"),
                Color.parseColor("#444444"),
                Color.parseColor("#333333"),
                Color.parseColor("#222222"),
                Color.parseColor("#111111"),
                Color.parseColor("#000000"),
        };

        final TextColorPickerListener textColorPickerListener = new TextColorPickerListener(this);
        ColorPickerDialog.Builder builder = ColorPickerDialog.newBuilder();
        // Same chain as the page picker, except that it does not end with the second .setShowAlphaSlider(true)
        // call.
        builder
                .setDialogId(0)
                .setAllowPresets(true)
                .setPresets(colors)
                .setShowAlphaSlider(false)
                .setColor(dialog.textColor).setDialogTitle(0)
                .setSelectedButtonText(R.string.dialog_color_apply)
                .setPresetsButtonText(R.string.dialog_color_presets)
                .setCustomButtonText(R.string.dialog_color_custom);

        // This local shadows the dialog field; the setColor call above runs before this
        // declaration, so it reads the ReadingLightDialog's textColor.
        final ColorPickerDialog dialog = builder.create();
        dialog.setColorPickerDialogListener(textColorPickerListener);
        // Requires the activity to be a FragmentActivity, or the cast throws ClassCastException;
        // the fragment tag is the same one the page picker uses.
        dialog.show(((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager(), "color-picker-dialog");
    }
}
