/*
 * Lets the user adjust four text margins in a preview and hands the chosen values to a
 * MarginChangeListener when OK is pressed. The constructor inflates the layout, seeds the preview
 * and the four number labels from the passed margins, wires eight step buttons that edit the
 * preview's margin fields directly, and then shows the dialog. Those preview fields are the only
 * copy of the working values: the step buttons, the Default reset and the OK handler all read or
 * write them, and each change is mirrored into the matching label. Cancelling reports nothing to
 * the listener.
 */
package com.zalratec.textclip.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.database.DisplayUtils;
import com.zalratec.textclip.R;
import com.zalratec.textclip.component.SettingsStore;

/**
 * layout setting.
 */
public class MarginDialog extends AlertDialog.Builder {

    /**
     * Called once, with left, right, top and bottom taken from the preview at the moment OK is
     * pressed.
     */
    public interface MarginChangeListener {
        void onMarginChanged(int left, int right, int top, int bottom);
    }

    Activity activity;
    /**
     * True when the device reports landscape orientation; it controls the title and whether the
     * preview ratio is changed.
     */
    boolean aspectLocked;
    TextView previewLabel;
    /**
     * Holds the working margins in its leftMargin, rightMargin, topMargin and bottomMargin fields.
     */
    DottedView preview;
    Button leftUpButton;
    Button leftDownButton;
    Button rightUpButton;
    Button rightDownButton;
    Button topUpButton;
    Button topDownButton;
    Button bottomUpButton;
    Button bottomDownButton;
    TextView leftText;
    TextView rightText;
    TextView topText;
    TextView bottomText;

    public MarginDialog(final Activity a, boolean aspect, int left, int right, int top, int bottom, final MarginChangeListener listener) {
        super(a);

        activity = a;
        aspectLocked = DisplayUtils.isLandscape(DisplayUtils.getOrientation(a));

        // Only the landscape case gets a title.
        if (aspectLocked) setTitle(R.string.dialog_margin_title);
        setCancelable(true);

        // bindViews must fill the view fields before initPreview and bindButtons use them.
        bindViews(a);

        initPreview(aspect, left, right, top, bottom);

        bindButtons(listener);

        // Registered with a null listener so the button exists; its real handler is attached after
        // show below.
        setNeutralButton(R.string.dialog_default_msg, null);

        final AlertDialog dialog = create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {

            }
        });
        dialog.show();

        // Replacing the button's View.OnClickListener after show bypasses the dialog's own click
        // handling, so Default resets the margins without closing the dialog; getButton returns
        // null before show, which is why this comes last.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The same stored default goes to all four sides; a stored 10 gives 10, 10, 10, 10
                // in the preview and the labels.
                int val = new SettingsStore(a).getDefaultTextMargin();
                updatePreview(val, val, val, val);
            }
        });
    }

    private void initPreview(boolean aspect, int left, int right, int top, int bottom) {

        updatePreview(left, right, top, bottom);

        // reflect app screen aspect ratio
        if (!aspectLocked && !aspect) {
            // Runs only when not landscape and aspect is false; the label and the preview get the
            // same fixed ratio, and both casts require that their parent is a ConstraintLayout.
            ViewGroup.LayoutParams v = previewLabel.getLayoutParams();
            ((ConstraintLayout.LayoutParams)v).dimensionRatio = "364:257";
            // Passing the params back through setLayoutParams makes the changed ratio take effect.
            previewLabel.setLayoutParams(v);

            v = preview.getLayoutParams();
            ((ConstraintLayout.LayoutParams)v).dimensionRatio = "364:257";
            preview.setLayoutParams(v);
        }
    }

    private void bindButtons(final MarginChangeListener listener) {
        setPositiveButton(R.string.dialog_ok_msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Values come straight from the preview, so they include every step and Default
                // reset made since the dialog opened.
                listener.onMarginChanged(preview.leftMargin, preview.rightMargin, preview.topMargin, preview.bottomMargin);
            }
        });

        setNegativeButton(R.string.dialog_cancel_msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        leftUpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                int val = preview.leftMargin;
                // Step buttons move a margin by 2 and refuse to go up once it is 60 or more; from
                // an even start such as 58, one click gives 60 and the next click does nothing.
                if (val >= 60) return;

                preview.leftMargin = val + 2;
                // requestLayout asks for a new layout pass after the field change, and the label
                // is then set from the stored field.
                preview.requestLayout();

                leftText.setText(String.valueOf(preview.leftMargin));
            }
        });

        leftDownButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                int val = preview.leftMargin;
                // The down check mirrors the up check: at 2, one click gives 0 and the next click
                // is ignored.
                if (val <= 0) return;

                preview.leftMargin = val - 2;
                preview.requestLayout();

                leftText.setText(String.valueOf(preview.leftMargin));
            }
        });

        // The right, top and bottom pairs repeat the same limits and step, each on its own field
        // and label.
        rightUpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                int val = preview.rightMargin;
                if (val >= 60) return;

                preview.rightMargin = val + 2;
                preview.requestLayout();

                rightText.setText(String.valueOf(preview.rightMargin));
            }
        });

        rightDownButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                int val = preview.rightMargin;
                if (val <= 0) return;

                preview.rightMargin = val - 2;
                preview.requestLayout();

                rightText.setText(String.valueOf(preview.rightMargin));
            }
        });

        topUpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                int val = preview.topMargin;
                if (val >= 60) return;

                preview.topMargin = val + 2;
                preview.requestLayout();

                topText.setText(String.valueOf(preview.topMargin));
            }
        });

        topDownButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                int val = preview.topMargin;
                if (val <= 0) return;

                preview.topMargin = val - 2;
                preview.requestLayout();

                topText.setText(String.valueOf(preview.topMargin));
            }
        });

        bottomUpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                int val = preview.bottomMargin;
                if (val >= 60) return;

                preview.bottomMargin = val + 2;
                preview.requestLayout();

                bottomText.setText(String.valueOf(preview.bottomMargin));
            }
        });

        bottomDownButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                int val = preview.bottomMargin;
                if (val <= 0) return;

                preview.bottomMargin = val - 2;
                preview.requestLayout();

                bottomText.setText(String.valueOf(preview.bottomMargin));
            }
        });
    }

    /**
     * Looks up every view the dialog touches and keeps it in a field; setView hands the layout to
     * the builder, so this must run before create.
     */
    private void bindViews(Activity a) {
        View v = View.inflate(a, R.layout.item_dialog_margin, null);
        previewLabel = v.findViewById(R.id.pop_margin_txt);
        preview = v.findViewById(R.id.pop_margin_line);
        leftUpButton = v.findViewById(R.id.pop_margin_left_up);
        leftDownButton = v.findViewById(R.id.pop_margin_left_dn);
        rightUpButton = v.findViewById(R.id.pop_margin_right_up);
        rightDownButton = v.findViewById(R.id.pop_margin_right_dn);
        topUpButton = v.findViewById(R.id.pop_margin_top_up);
        topDownButton = v.findViewById(R.id.pop_margin_top_dn);
        bottomUpButton = v.findViewById(R.id.pop_margin_bottom_up);
        bottomDownButton = v.findViewById(R.id.pop_margin_bottom_dn);
        leftText = v.findViewById(R.id.pop_margin_left_txt);
        rightText = v.findViewById(R.id.pop_margin_right_txt);
        topText = v.findViewById(R.id.pop_margin_top_txt);
        bottomText = v.findViewById(R.id.pop_margin_bottom_txt);
        setView(v);
    }

    /**
     * Sets all four margins at once and refreshes the preview and every label; it is used for the
     * initial values and the Default button, and applies values as given without the 0 to 60 step
     * limits.
     */
    private void updatePreview(int left, int right, int top, int bottom) {
        preview.leftMargin = left;
        preview.rightMargin = right;
        preview.topMargin = top;
        preview.bottomMargin = bottom;
        preview.requestLayout();
        leftText.setText(String.valueOf(preview.leftMargin));
        rightText.setText(String.valueOf(preview.rightMargin));
        topText.setText(String.valueOf(preview.topMargin));
        bottomText.setText(String.valueOf(preview.bottomMargin));
    }
}
