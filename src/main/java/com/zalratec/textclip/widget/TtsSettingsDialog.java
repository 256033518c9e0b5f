/*
 * Shows a text-to-speech settings dialog whose speed, pitch and special-character changes are
 * applied at once to the activity's running speech engine, while volume goes straight to the
 * device's music stream. The constructor loads stored values into fields, binds the controls,
 * shows the dialog and then takes over its buttons. Any dismissal writes the four fields back to
 * SettingsStore and copies the background flag to the activity's TTS state. The activity passed in
 * is cast to BookActivity throughout, so it has to be one.
 */
package com.zalratec.textclip.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalratec.textclip.FileType.LineTextToSpeech;
import com.zalratec.textclip.R;
import com.zalratec.textclip.activity.BookActivity;
import com.zalratec.textclip.component.SettingsStore;

public class TtsSettingsDialog extends AlertDialog.Builder {
   private SeekBar speedSeek, pitchSeek;
   private CheckBox backgroundCheck, specialCharCheck;
   private float speechRate, pitch;
   private boolean backgroundOn, specialCharOn;

   public TtsSettingsDialog(final Activity activity) {
      super(activity);
      final SettingsStore settings = new SettingsStore(activity);
      speechRate = settings.getSystemTtsSpeed();
      pitch = settings.getSystemTtsPitch();
      backgroundOn = settings.isSystemTtsBackground();
      specialCharOn = settings.isSystemTtsSpecialChar();

      bindControls(activity);

      // Listeners are null here and attached in setButtonListeners after show, so pressing these
      // buttons does not close the dialog.
      setNeutralButton(R.string.dialog_default_msg, null);
      setPositiveButton(R.string.dialog_system_msg, null);

      final AlertDialog dialog = create();
      dialog.setCanceledOnTouchOutside(true);
      // Runs however the dialog closes, including an outside touch or back, so changes persist
      // with no explicit save step.
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
         @Override
         public void onDismiss(DialogInterface dialog) {
            Log.d("debug DialogTTS", "onDismiss");
            settings.setSystemTtsSpeed(speechRate);
            settings.setSystemTtsPitch(pitch);
            settings.setSystemTtsBackground(backgroundOn);
            settings.setSystemTtsSpecialChar(specialCharOn);

            ((BookActivity)activity).ttsState.autoPitch = backgroundOn;
         }
      });
      dialog.show();
      setButtonListeners(activity, dialog);
   }

   private void setButtonListeners(final Activity activity, AlertDialog dialog) {
      // Opens the system TTS settings screen; the request code tells the activity whether speech
      // was active (301) or not (302) when it left.
      dialog.getButton(DialogInterface.BUTTON1).setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            Intent intent = new Intent();
            intent.setAction("com.android.settings.TTS_SETTINGS");
            TextToSpeech tts = ((BookActivity)activity).ttsState.tts;

            if(tts.isSpeaking()){
               activity.startActivityForResult(intent, 301);
            }else{
               activity.startActivityForResult(intent, 302);
            }

            // A shut-down TextToSpeech cannot be reused, so ttsState.tts must be replaced
            // before speaking again.
            tts.stop();
            tts.shutdown();
         }
      });
      // setProgress updates the percent labels but does not fire onStopTrackingTouch, so the
      // fields and the engine are set directly below.
      dialog.getButton(DialogInterface.BUTTON3).setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            speedSeek.setProgress(100);
            pitchSeek.setProgress(100);
            backgroundCheck.setChecked(false);
            specialCharCheck.setChecked(false);

            speechRate = 1.0f;
            pitch = 1.0f;
            backgroundOn = false;
            specialCharOn = false;

            LineTextToSpeech tts = ((BookActivity)activity).ttsState.tts;
            tts.setSpeechRate(speechRate);
            tts.setPitch(pitch);
            // Restarts the current text so the reset rate and pitch are heard right away.
            if(tts.isSpeaking()){
               tts.stop();
               tts.speakCurrent();
            }

         }
      });
   }

   /**
    * Each seek bar maps percent to a factor, so progress 150 means 1.5. Speed and pitch reach the
    * engine only when the user releases the bar, while the label follows every move.
    */
   private void bindControls(final Activity activity) {
      View dialogView = View.inflate(activity, R.layout.item_dialog_tts, null);
      setView(dialogView);

      speedSeek = (SeekBar)dialogView.findViewById(R.id.pop_tts_seek_speed);
      pitchSeek = (SeekBar)dialogView.findViewById(R.id.pop_tts_seek_pitch);
      SeekBar volumeSeek = (SeekBar)dialogView.findViewById(R.id.pop_tts_seek_volume);
      final TextView speedText = (TextView)dialogView.findViewById(R.id.pop_tts_txt_speed);
      final TextView pitchText = (TextView)dialogView.findViewById(R.id.pop_tts_txt_pitch);
      final TextView volumeText = (TextView)dialogView.findViewById(R.id.pop_tts_txt_volume);
      backgroundCheck = (CheckBox)dialogView.findViewById(R.id.pop_tts_background_chk);
      specialCharCheck = (CheckBox)dialogView.findViewById(R.id.pop_tts_special_char_chk);

      // Range 0 to 500 percent, a factor from 0 to 5.
      speedSeek.setMax(500);
      int progress = (int)(speechRate * 100);
      speedSeek.setProgress(progress);
      speedText.setText(progress + " %");

      speedSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
         public void onStopTrackingTouch(SeekBar seekBar) {
            float rate = seekBar.getProgress() / 100.0f;
            // A zero factor is raised to 0.01, so the bar's left end still gives a positive rate.
            if (rate == 0) rate = 0.01f;
            speechRate = rate;
            LineTextToSpeech tts = ((BookActivity)activity).ttsState.tts;
            tts.setSpeechRate(rate);
            if(tts.isSpeaking()){
               tts.stop();
               tts.speakCurrent();
            }
         }

         public void onStartTrackingTouch(SeekBar seekBar) {
         }

         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            speedText.setText(progress + " %");

         }
      });

      pitchSeek.setMax(500);
      progress = (int)(pitch * 100);
      pitchSeek.setProgress(progress);
      pitchText.setText(progress + " %");

      pitchSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
         public void onStopTrackingTouch(SeekBar seekBar) {
            float rate = seekBar.getProgress() / 100.0f;
            if (rate == 0) rate = 0.01f;
            pitch = rate;
            LineTextToSpeech tts = ((BookActivity)activity).ttsState.tts;
            tts.setPitch(rate);
            if(tts.isSpeaking()){
               tts.stop();
               tts.speakCurrent();
            }
         }

         public void onStartTrackingTouch(SeekBar seekBar) {
         }

         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            pitchText.setText(progress + " %");
         }
      });

      // Volume is not kept in settings; it is read from and written to the music stream directly.
      AudioManager audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
      int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
      int now = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
      volumeSeek.setMax(max);
      volumeSeek.setProgress(now);
      volumeText.setText(String.valueOf(now));

      volumeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
         @Override
         public void onStopTrackingTouch(SeekBar seekBar) {
         }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar) {
         }

         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags change the volume, so the initial setProgress above does not rewrite
            // it; flag 0 asks for no system volume UI.
            if(fromUser){
               volumeText.setText(String.valueOf(progress));
               audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }
         }
      });

      backgroundCheck.setChecked(backgroundOn);
      backgroundCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Kept only in the field and stored on dismiss; it is not sent to the engine here.
            backgroundOn = isChecked;
         }
      });
      specialCharCheck.setChecked(specialCharOn);
      specialCharCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            specialCharOn = isChecked;
            LineTextToSpeech tts = ((BookActivity)activity).ttsState.tts;
            // Applied to the engine at once, and speaking restarts so the change is heard.
            tts.setCleanText(isChecked);
            if(tts.isSpeaking()){
               tts.stop();
               tts.speakCurrent();
            }
         }
      });
   }
}
