/*
 * Shows a non-dimming dialog with a checkbox that turns padding on or off and a seek bar that sets
 * its amount, reporting every change to the listener at once so the caller can preview it. The
 * current enabled flag and padding fraction live in fields that the checkbox and seek bar update.
 * OK reports them through onPaddingChanged, and any dismissal reports them through
 * onPaddingDismissed.
 */
package com.zalratec.textclip.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalratec.textclip.R;

public class PaddingDialog extends AlertDialog.Builder {
    private boolean enabled;
    /**
     * Padding as a fraction, where seek bar progress p maps to p / 1000.
     */
    private float padding;

    private TextView valueText;
    private CheckBox checkBox;
    private SeekBar seekBar;

    AlertDialog dialog;

    public PaddingDialog(Context context, boolean isEnabled, float currentPadding, final PaddingChangeListener listener) {
        super(context);

        this.enabled = isEnabled;
        this.padding = currentPadding;

        initView(context, isEnabled, currentPadding);
        // Listeners are bound only after initView has set the initial checkbox state and progress,
        // so that setup does not fire onPaddingChanged.
        bindListeners(listener);

        setCancelable(false);
        setPositiveButton(R.string.dialog_ok_msg, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.onPaddingChanged(enabled, padding);
            }
        });

        dialog = create();
        // Dimming is removed so the content behind stays visible while the seek bar is moved.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onPaddingDismissed(enabled, padding);
            }
        });

        dialog.show();
    }

    private void initView(Context context, boolean isEnabled, float padding) {
        View view = View.inflate(context, R.layout.item_dialog_padding, null);

        checkBox = (CheckBox) view.findViewById(R.id.pop_padding_chk);
        valueText = (TextView) view.findViewById(R.id.pop_padding_value);
        seekBar = (SeekBar) view.findViewById(R.id.pop_padding_seek);

        checkBox.setChecked(isEnabled);
        if (!isEnabled) seekBar.setEnabled(false);

        // The cast truncates: 0.025 gives progress 25 and the label "- 2.5 %", and 0.0259 also
        // gives 25.
        int progress = (int) (padding * 1000);
        if (progress == 0) valueText.setText("0 %");
        else {
            String pad = String.valueOf(((float) progress / 10));
            valueText.setText("- " + pad + " %");
        }
        seekBar.setProgress(progress);

        setView(view);
    }

    private void bindListeners(final PaddingChangeListener listener) {
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                enabled = isChecked;
                // Unchecking only disables the seek bar; the stored padding is kept and is still
                // reported, with enabled set to false.
                seekBar.setEnabled(isChecked);
                listener.onPaddingChanged(enabled, padding);
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress == 0) valueText.setText("0 %");
                else {
                    String pad = String.valueOf(((float) progress / 10));
                    valueText.setText("- " + pad + " %");
                }
                // Example: progress 37 shows "- 3.7 %" and stores padding 0.037, the inverse of
                // the conversion in initView.
                padding = (float) progress / 1000;
                listener.onPaddingChanged(enabled, padding);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public interface PaddingChangeListener {
        void onPaddingChanged(boolean isPadding, float padding);

        void onPaddingDismissed(boolean isPadding, float padding);
    }
}
