/*
 * Edits two settings, a double-tap mode code and a scale percentage. When OK is pressed it writes
 * them to the SettingsStore passed in and sends message 0 to the handler. The constructor inflates
 * the view, creates the dialog, and loads the stored mode and scale into the widgets before
 * showing it. It then attaches the reset behaviour to the neutral button, which exists only after
 * show(). Choosing either zoom mode enables the scale controls; the other modes disable them.
 */
package com.zalratec.textclip.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalratec.textclip.R;
import com.zalratec.textclip.component.SettingsStore;

public class DoubleTapDialog extends AlertDialog.Builder {
  private AlertDialog dialog;
  private RadioGroup modeGroup;
  private RadioButton offOption;
  private RadioButton fitOption;
  private RadioButton zoomOption;
  private RadioButton zoomFitOption;
  private LinearLayout scaleLayout;
  private TextView scaleLabel;
  private RangeSeekBar scaleSeek;
  private TextView scaleText;

  public DoubleTapDialog(Context context, SettingsStore initStore, Handler handler) {
    super(context);
    setTitle(R.string.dialog_doubletap_title);
    buildView(context);
    setCancelable(false);

    // Copied to a final local so the anonymous OK listener can capture it.
    final SettingsStore store = initStore;
    setPositiveButton(
      R.string.dialog_ok_msg,
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Values are read from the widgets when OK is clicked, so whatever the user or the
          // Default button last set is what gets stored.
          store.setTextDoubleTapMode(checkedMode());
          store.setTextDoubleTapScale(scaleValue());
          handler.sendEmptyMessage(0);
        }
      });
    // The listener is null here and is replaced on the shown button in bindResetButton, so
    // pressing Default does not close the dialog.
    setNeutralButton(R.string.dialog_default_msg, null);
    setNegativeButton(
      R.string.dialog_cancel_msg,
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.cancel();
        }
      });

    // selectMode and setScale run after buildView has attached the widget listeners, so a mode
    // applied here goes through the enable/disable logic like a user choice.
    dialog = this.create();
    selectMode(initStore.getTextDoubleTapMode());
    setScale(initStore.getTextDoubleTapScale());
    dialog.show();
    bindResetButton(dialog);
  }

  // 0:オフ 1:フィット 2:ズーム 3:ズーム＋フィット
  private int checkedMode() {
    // Off, and the case where no button is checked, both give 0.
    int checkedId = modeGroup.getCheckedRadioButtonId();
    if(checkedId == fitOption.getId()) {
      return 1;
    } else if(checkedId == zoomOption.getId()) {
      return 2;
    } else if(checkedId == zoomFitOption.getId()) {
      return 3;
    }
    return 0;
  }

  private int scaleValue() {
    // Reads the custom seek bar's range progress, the counterpart of setRngeProgress used in
    // setScale.
    return scaleSeek.getRngeProgress();
  }

  private void bindResetButton(final AlertDialog dialog) {
    Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
    neutralButton.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // 既定値: オフ, 180%
          selectMode(0);
          // The defaults are only shown, not saved; they reach the store only if OK is pressed
          // afterwards.
          setScale(180);
        }
      });
  }

  private void buildView(Context context) {
    View view = View.inflate(context, R.layout.item_dialog_doubletap, null);
    modeGroup = (RadioGroup) view.findViewById(R.id.pop_doubletap_rdgup);
    offOption = (RadioButton) view.findViewById(R.id.pop_doubletap_rdo_off);
    fitOption = (RadioButton) view.findViewById(R.id.pop_doubletap_rdo_fit);
    zoomOption = (RadioButton) view.findViewById(R.id.pop_doubletap_rdo_zoom);
    zoomFitOption = (RadioButton) view.findViewById(R.id.pop_doubletap_rdo_zoomfit);
    scaleLayout = (LinearLayout) view.findViewById(R.id.pop_doubletap_scale_layout);
    scaleLabel = (TextView) view.findViewById(R.id.pop_doubletap_scale_label);
    scaleSeek = (RangeSeekBar) view.findViewById(R.id.pop_doubletap_scale_seek);
    scaleText = (TextView) view.findViewById(R.id.pop_doubletap_scale_txt);
    bindListeners();
    setView(view);
  }

  private void bindListeners() {
    modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        // For example, switching to fit greys out the scale row, its label, the bar and the value
        // text together.
        if(checkedId == zoomOption.getId() || checkedId == zoomFitOption.getId()) {
          scaleLayout.setEnabled(true);
          scaleLabel.setEnabled(true);
          scaleSeek.setEnabled(true);
          scaleText.setEnabled(true);
        } else {
          scaleLayout.setEnabled(false);
          scaleLabel.setEnabled(false);
          scaleSeek.setEnabled(false);
          scaleText.setEnabled(false);
        }
      }
    });
    // The minimum is set before the constructor applies any stored scale.
    scaleSeek.setMin(120);
    scaleSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Rewrites the percentage text on every change, whether it comes from the user or from
        // code.
        scaleText.setText(String.valueOf(progress) + "%");
      }
      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });
  }

  private void selectMode(int mode) {
    // A code outside 0 to 3 leaves the group's current selection unchanged.
    switch(mode) {
      case 0:
        modeGroup.check(offOption.getId());
        break;
      case 1:
        modeGroup.check(fitOption.getId());
        break;
      case 2:
        modeGroup.check(zoomOption.getId());
        break;
      case 3:
        modeGroup.check(zoomFitOption.getId());
        break;
    }
  }

  private void setScale(int scale) {
    scaleSeek.setRngeProgress(scale);
    // The text is written directly as well, so it shows exactly the value passed in.
    scaleText.setText(String.valueOf(scale) + "%");
  }

}
