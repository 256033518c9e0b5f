/*
 * Builds and shows a dialog for configuring on-screen page-turn buttons, with a live preview drawn
 * inside the dialog's own root frame. The constructor copies each stored soft-key setting into a
 * field, pushes those fields into the controls, wires the listeners, then creates and shows the
 * dialog. The preview itself is built only in a posted runnable, after the views have been
 * measured. Every control listener updates its field and redraws the affected part of the preview,
 * so the fields are the single working copy. Only the OK button writes them back to SettingsStore
 * and notifies the OnSaveListener; cancelling or dismissing discards them.
 */
package com.zalratec.textclip.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalratec.textclip.R;
import com.zalratec.textclip.component.SettingsStore;

/**
 * Constructing an instance is enough to display it, because the constructor already creates and
 * shows the dialog.
 */
public class ReaderPageButtonDialog extends AlertDialog.Builder {

   AlertDialog dialog;
   final Context context;
   final SettingsStore settings;
   View dialogView;
   /**
    * The preview panel currently attached under rootLayout; it is null until the first
    * rebuildPageButton and is replaced each time the type changes.
    */
   ViewGroup pageBtnLayout;
   FrameLayout rootLayout;
   CheckBox useCheck, plplCheck, reverseCheck;
   RadioButton type0Radio, type1Radio, type2Radio, type3Radio;
   RadioGroup typeGroup;
   RadioButton topRadio, bottomRadio;
   RadioGroup verticalPositionGroup;
   RadioButton leftRadio, rightRadio;
   RadioGroup horizontalPositionGroup;
   SeekBar thickSeek;
   /**
    * minText and plsText are the two halves of the preview, looked up in rebuildPageButton, so
    * they stay null until that has run.
    */
   TextView thickValue, minText, plsText;
   CheckBox smoothCheck;
   SeekBar offsetSeek;
   TextView offsetValue;

   boolean useEnabled, plplEnabled, reverseEnabled;
   /**
    * Layout type from 0 to 3; it selects one of four preview layouts and decides how updateSize
    * scales it.
    */
   int pageBtnType;
   boolean bottomPosition, leftPosition;
   /**
    * Fraction of the preview frame the buttons take, set as seek progress divided by 100, so
    * progress 50 gives 0.5.
    */
   float thickness;
   boolean smoothEnabled;
   /**
    * Saved as the soft-key offset; the offset seek bar shows it inverted, as max minus progress.
    */
   int screenSize;

   public ReaderPageButtonDialog(Context context, OnSaveListener listener) {
      super(context);
      this.context = context;
      this.settings = new SettingsStore(context);
      useEnabled = settings.isSoftkeyUse();
      plplEnabled = settings.isSoftkeyPlpl();
      reverseEnabled = settings.isSoftkeyReserve();
      pageBtnType = settings.getSoftkeyType();
      bottomPosition = settings.isSoftkeyBottom();
      leftPosition = settings.isSoftkeyLeft();
      thickness = settings.getSoftkeyThick();
      smoothEnabled = settings.isSoftkeySmooth();
      screenSize = settings.getSoftkeyOffset();
      setCancelable(true);
      bindViews(context);
      // loadSettings runs before setupListeners, so its setChecked and check calls change the
      // controls without firing listeners that would touch the still-null preview views.
      loadSettings();
      setupListeners(listener);
      // Buttons and content view must be on the builder before create, which bindViews and
      // setupListeners have done above.
      dialog = create();
      dialog.setCanceledOnTouchOutside(true);
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
         @Override
         public void onDismiss(DialogInterface dialog) {
         }
      });
      // setupResetButton runs after show because it fetches the neutral button from the shown
      // dialog.
      dialog.show();
      setupResetButton();
      // Posted so the preview is built after the layout pass; updateSize reads rootLayout's height
      // and width, which are zero before that.
      dialogView.post(new Runnable() {
         @Override
         public void run() {
            rebuildPageButton();
            updateLabels();
            updateGravity();
            updateSize();
            applySmooth();
            setControlsEnabled(useEnabled);
         }
      });
   }

   /**
    * Registers the builder buttons and every control listener; it has to run before create so the
    * buttons are part of the dialog.
    */
   private void setupListeners(final OnSaveListener listener) {
      // Persists all working fields together, marks the soft keys visible, then notifies the
      // caller; the dialog closes on its own after this handler.
      setPositiveButton(R.string.dialog_ok_msg, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
            settings.setSoftkeyUse(useEnabled);
            settings.setSoftkeyPlpl(plplEnabled);
            settings.setSoftkeyReserve(reverseEnabled);
            settings.setSoftkeyType(pageBtnType);
            settings.setSoftkeyBottom(bottomPosition);
            settings.setSoftkeyLeft(leftPosition);
            settings.setSoftkeyThick(thickness);
            settings.setSoftkeySmooth(smoothEnabled);
            settings.setSoftkeyOffset(screenSize);
            settings.setSoftkeyVisible(true);
            listener.onSave();
         }
      });

      setNegativeButton(R.string.dialog_cancel_msg, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
            dialog.cancel();
         }
      });

      // Registered without a listener only so the button exists; setupResetButton then gives it
      // its own click handling.
      setNeutralButton(R.string.dialog_default_msg, null);

      useCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            useEnabled = isChecked;
            setControlsEnabled(isChecked);
         }
      });

      plplCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            plplEnabled = isChecked;
            updateLabels();
         }
      });

      reverseCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            reverseEnabled = isChecked;
            updateLabels();
         }
      });

      // A type change rebuilds the preview from scratch, so labels, gravity and size all have to
      // be reapplied to the newly inflated views.
      typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == type0Radio.getId()) {
               pageBtnType = 0;
            } else if (checkedId == type1Radio.getId()) {
               pageBtnType = 1;
            } else if (checkedId == type2Radio.getId()) {
               pageBtnType = 2;
            } else if (checkedId == type3Radio.getId()) {
               pageBtnType = 3;
            }

            rebuildPageButton();
            updateLabels();
            updateGravity();
            updateSize();
         }
      });

      // Only gravity changes here; this group is shown only for type 1, the one case where
      // updateGravity reads bottomPosition.
      verticalPositionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == bottomRadio.getId()) {
               bottomPosition = true;
            } else if (checkedId == topRadio.getId()) {
               bottomPosition = false;
            }
            updateGravity();
         }
      });

      horizontalPositionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == leftRadio.getId()) {
               leftPosition = true;
            } else if (checkedId == rightRadio.getId()) {
               leftPosition = false;
            }
            updateGravity();
         }
      });

      thickSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
         @Override
         public void onStopTrackingTouch(SeekBar seekBar) {
         }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar) {
         }

         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            thickValue.setText(progress + "%");
            // Converts percent to a fraction, so progress 30 gives thickness 0.3, and the preview
            // resizes at once.
            thickness = progress / 100.0f;
            updateSize();
         }
      });

      smoothCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            smoothEnabled = isChecked;
            applySmooth();
         }
      });

      offsetSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
         @Override
         public void onStopTrackingTouch(SeekBar seekBar) {
         }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar) {
         }

         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The bar runs reversed: with a max of 50 and progress 20, screenSize becomes 30, so
            // dragging right lowers the value.
            int value = seekBar.getMax() - progress;
            offsetValue.setText("ScreenSize - " + value);
            screenSize = value;
         }
      });
   }

   /**
    * Inflates the dialog content and caches the controls; the preview buttons are found later,
    * since the preview is rebuilt whenever the type changes.
    */
   private void bindViews(Context context) {
      dialogView = View.inflate(context, R.layout.item_dialog_pagebtn, null);
      useCheck = (CheckBox)dialogView.findViewById(R.id.pop_pagebtn_use_chk);
      plplCheck = (CheckBox)dialogView.findViewById(R.id.pop_pagebtn_plpl_chk);
      reverseCheck = (CheckBox)dialogView.findViewById(R.id.pop_pagebtn_reverse_chk);
      typeGroup = (RadioGroup)dialogView.findViewById(R.id.pop_pagebtn_rdgp_type);
      type0Radio = (RadioButton)dialogView.findViewById(R.id.pop_pagebtn_rdo_type0);
      type1Radio = (RadioButton)dialogView.findViewById(R.id.pop_pagebtn_rdo_type1);
      type2Radio = (RadioButton)dialogView.findViewById(R.id.pop_pagebtn_rdo_type2);
      type3Radio = (RadioButton)dialogView.findViewById(R.id.pop_pagebtn_rdo_type3);
      verticalPositionGroup = (RadioGroup)dialogView.findViewById(R.id.pop_pagebtn_rdgp_position1);
      bottomRadio = (RadioButton)dialogView.findViewById(R.id.pop_pagebtn_rdo_position_bottom);
      topRadio = (RadioButton)dialogView.findViewById(R.id.pop_pagebtn_rdo_position_top);
      horizontalPositionGroup = (RadioGroup)dialogView.findViewById(R.id.pop_pagebtn_rdgp_position2);
      leftRadio = (RadioButton)dialogView.findViewById(R.id.pop_pagebtn_rdo_position_left);
      rightRadio = (RadioButton)dialogView.findViewById(R.id.pop_pagebtn_rdo_position_right);
      thickSeek = (SeekBar)dialogView.findViewById(R.id.pop_pagebtn_thick_seek);
      thickValue = (TextView)dialogView.findViewById(R.id.pop_pagebtn_thick_value);
      smoothCheck = (CheckBox)dialogView.findViewById(R.id.pop_pagebtn_smooth);
      offsetSeek = (SeekBar)dialogView.findViewById(R.id.pop_pagebtn_offset_seek);
      offsetValue = (TextView)dialogView.findViewById(R.id.pop_pagebtn_offset_value);
      // The checkbox label is the next-page label twice, joined by a comma, matching the two
      // labels updateLabels shows when plplEnabled is set.
      String plpl = getContext().getString(R.string.page_next_label) + "," + getContext().getString(R.string.page_next_label);
      plplCheck.setText(plpl);
      setView(dialogView);
   }

   /**
    * Enables or disables every setting except useCheck itself and hides the preview buttons while
    * disabled; it needs rebuildPageButton to have set minText and plsText.
    */
   private void setControlsEnabled(boolean enabled) {
      plplCheck.setEnabled(enabled);
      reverseCheck.setEnabled(enabled);
      typeGroup.setEnabled(enabled);
      type0Radio.setEnabled(enabled);
      type1Radio.setEnabled(enabled);
      type2Radio.setEnabled(enabled);
      type3Radio.setEnabled(enabled);
      verticalPositionGroup.setEnabled(enabled);
      bottomRadio.setEnabled(enabled);
      topRadio.setEnabled(enabled);
      horizontalPositionGroup.setEnabled(enabled);
      leftRadio.setEnabled(enabled);
      rightRadio.setEnabled(enabled);
      thickSeek.setEnabled(enabled);
      if (enabled) {
         minText.setVisibility(View.VISIBLE);
         plsText.setVisibility(View.VISIBLE);
      } else {
         // INVISIBLE rather than GONE keeps the buttons' space, so the preview frame does not
         // reflow.
         minText.setVisibility(View.INVISIBLE);
         plsText.setVisibility(View.INVISIBLE);
      }
      smoothCheck.setEnabled(enabled);
      offsetSeek.setEnabled(enabled);
   }

   /**
    * Replaces the preview with the layout for pageBtnType (values 0 to 3 are handled), then finds
    * the panel and its two buttons again inside the new layout.
    */
   private void rebuildPageButton() {
      rootLayout = (FrameLayout)dialogView.findViewById(R.id.pop_pagebtn_root_layout);
      View layout = null;
      // Drops the panel from the previous build, if there is one, so only one preview is shown.
      if (pageBtnLayout != null) {
         rootLayout.removeView(pageBtnLayout);
      }
      if (pageBtnType == 0) {
         layout = View.inflate(context, R.layout.item_text_pagebtn_side_v, null);
         rootLayout.addView(layout);
      } else if (pageBtnType == 1) {
         layout = View.inflate(context, R.layout.item_text_pagebtn_block_h, null);
         // Type 1 spans the frame's full width with wrapped height; the other types use their
         // layout's own parameters.
         ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         rootLayout.addView(layout, params);
      } else if (pageBtnType == 2) {
         layout = View.inflate(context, R.layout.item_text_pagebtn_block_v, null);
         rootLayout.addView(layout);
      } else if (pageBtnType == 3) {
         layout = View.inflate(context, R.layout.item_text_pagebtn_side_h, null);
         rootLayout.addView(layout);
      }
      pageBtnLayout = (ViewGroup)layout.findViewById(R.id.pagebtn_layout);
      minText = (TextView)pageBtnLayout.findViewById(R.id.pagebtn_min);
      plsText = (TextView)pageBtnLayout.findViewById(R.id.pagebtn_pls);

      // vertical, horizontal position visible
      if (pageBtnType == 1) {
         verticalPositionGroup.setVisibility(View.VISIBLE);
         horizontalPositionGroup.setVisibility(View.GONE);
      } else if (pageBtnType == 2) {
         verticalPositionGroup.setVisibility(View.GONE);
         horizontalPositionGroup.setVisibility(View.VISIBLE);
      } else {
         verticalPositionGroup.setVisibility(View.GONE);
         horizontalPositionGroup.setVisibility(View.GONE);
      }
   }

   /**
    * Resets size and text color on both buttons, then chooses text and background. By default
    * minText gets the previous-page label and plsText the next-page label. plplEnabled makes both
    * labels next-page and changes minText's color, and reverseEnabled swaps which side gets which
    * text and color.
    */
   private void updateLabels() {
      minText.setTextSize(12f);
      plsText.setTextSize(12f);
      minText.setTextColor(Color.WHITE);
      plsText.setTextColor(Color.WHITE);
      String m = getContext().getString(R.string.page_prev_label);
      String p = getContext().getString(R.string.page_next_label);
      int mc = Color.parseColor("#CC355B93");
      int pc = Color.parseColor("#CC99375F");
      if (plplEnabled) {
         m = getContext().getString(R.string.page_next_label);
         p = getContext().getString(R.string.page_next_label);
         mc = Color.parseColor("#CC9E7457");
         pc = Color.parseColor("#CC99375F");
      }
      if (reverseEnabled) {
         minText.setText(p);
         minText.setBackgroundColor(pc);
         plsText.setText(m);
         plsText.setBackgroundColor(mc);
      } else {
         minText.setText(m);
         minText.setBackgroundColor(mc);
         plsText.setText(p);
         plsText.setBackgroundColor(pc);
      }
   }

   /**
    * Only types 1 and 2 have a position choice: type 1 pins the panel to top or bottom, type 2 to
    * left or right, and the other types keep their layout's gravity. The cast relies on the
    * panel's parent being a FrameLayout.
    */
   private void updateGravity() {
      if (pageBtnType == 1) {
         FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)pageBtnLayout.getLayoutParams();
         if (bottomPosition) {
            params.gravity = Gravity.BOTTOM;
         } else {
            params.gravity = Gravity.TOP;
         }
         pageBtnLayout.setLayoutParams(params);
      } else if (pageBtnType == 2) {
         FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)pageBtnLayout.getLayoutParams();
         if (leftPosition) {
            params.gravity = Gravity.LEFT;
         } else {
            params.gravity = Gravity.RIGHT;
         }
         pageBtnLayout.setLayoutParams(params);
      }
   }

   private void applySmooth() {
      smoothCheck.setChecked(smoothEnabled);
   }


   /**
    * Scales the preview from rootLayout's measured size. With height 800 and thickness 0.5, type 0
    * gives (int)(400) / 2 = 200 pixels to each button and type 1 gives each 400. Type 2 sets the
    * whole panel's width to the share, and type 3 splits the width share between the two buttons.
    */
   private void updateSize() {
      if (pageBtnType == 0) {
         int h = (int)(rootLayout.getHeight() * thickness) / 2;
         ViewGroup.LayoutParams mp = minText.getLayoutParams();
         mp.height = h;
         minText.setLayoutParams(mp);
         ViewGroup.LayoutParams pp = plsText.getLayoutParams();
         pp.height = h;
         plsText.setLayoutParams(pp);
      } else if (pageBtnType == 1) {
         int h = (int)(rootLayout.getHeight() * thickness);
         ViewGroup.LayoutParams mp = minText.getLayoutParams();
         mp.height = h;
         minText.setLayoutParams(mp);
         ViewGroup.LayoutParams pp = plsText.getLayoutParams();
         pp.height = h;
         plsText.setLayoutParams(pp);
      } else if (pageBtnType == 2) {
         int w = (int)(rootLayout.getWidth() * thickness);
         ViewGroup.LayoutParams params = pageBtnLayout.getLayoutParams();
         params.width = w;
         pageBtnLayout.setLayoutParams(params);
      } else if (pageBtnType == 3) {
         int w = (int)((rootLayout.getWidth() * thickness)) / 2;
         ViewGroup.LayoutParams mp = minText.getLayoutParams();
         mp.width = w;
         minText.setLayoutParams(mp);
         ViewGroup.LayoutParams pp = plsText.getLayoutParams();
         pp.width = w;
         plsText.setLayoutParams(pp);
      }
   }

   /**
    * Setting the click listener directly on the button replaces the dialog's own handler, so
    * pressing reset leaves the dialog open.
    */
   private void setupResetButton() {
      Button reset = dialog.getButton(AlertDialog.BUTTON3);
      reset.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // Restores the default working values; nothing is stored until OK is pressed.
            useEnabled = true;
            plplEnabled = false;
            reverseEnabled = false;
            pageBtnType = 0;
            bottomPosition = true;
            leftPosition = true;
            thickness = 0.5f;
            smoothEnabled = false;
            screenSize = 23;
            // Listeners are attached by now, so loadSettings' check calls also fire them, for
            // example rebuilding through typeGroup when the type actually changes; the explicit
            // calls below refresh the preview in every case.
            loadSettings();
            rebuildPageButton();
            updateLabels();
            updateGravity();
            updateSize();
         }
      });
   }


   private void loadSettings() {
      useCheck.setChecked(useEnabled);
      plplCheck.setChecked(plplEnabled);
      reverseCheck.setChecked(reverseEnabled);
      if (pageBtnType == 0) {
         typeGroup.check(type0Radio.getId());
      } else if (pageBtnType == 1) {
         typeGroup.check(type1Radio.getId());
      } else if (pageBtnType == 2) {
         typeGroup.check(type2Radio.getId());
      } else if (pageBtnType == 3) {
         typeGroup.check(type3Radio.getId());
      }
      if (bottomPosition) {
         verticalPositionGroup.check(bottomRadio.getId());
      } else {
         verticalPositionGroup.check(topRadio.getId());
      }
      if (leftPosition) {
         horizontalPositionGroup.check(leftRadio.getId());
      } else {
         horizontalPositionGroup.check(rightRadio.getId());
      }
      // Seek progress is thickness in percent, truncated, so 0.5 gives 50.
      thickSeek.setProgress((int)(thickness * 100));
      thickValue.setText(((int)(thickness * 100)) + "%");
      smoothCheck.setChecked(smoothEnabled);
      // Inverse of the offset listener: screenSize 23 on a bar with max 50 sets progress 27.
      offsetSeek.setProgress(offsetSeek.getMax() - screenSize);
      offsetValue.setText("ScreenSize - " + screenSize);
   }

   /**
    * Called after OK has written all settings.
    */
   public interface OnSaveListener {
      public void onSave();
   }
}
