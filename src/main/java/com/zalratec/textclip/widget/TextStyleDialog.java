/*
 * Shows an undimmed, touch-outside-cancellable panel for text size, character spacing, line
 * spacing, font, bold and a selection flag, reporting each change live to a TextStyleListener. The
 * constructor copies the incoming values into working fields and builds the view and buttons. It
 * then attaches a dismiss listener that saves all six working values to SettingsStore. That
 * listener calls onDismissed when any value except the selection flag differs from the constructor
 * arguments. The neutral button, bound after show(), resets the stored style, reloads it, passes
 * it to the listener and rewrites the widgets. Font choice goes through FontActivity, which
 * reports back through a Messenger.
 */
package com.zalratec.textclip.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalratec.textclip.R;
import com.zalratec.textclip.activity.FontActivity;
import com.zalratec.textclip.component.SettingsStore;

public class TextStyleDialog extends AlertDialog.Builder {

	// 呼び出し元に渡すリスナー
	private final TextStyleListener listener;

  // 初期値
	private final int initCharSize;
	private final int initCharSpacing;
	private final int initLineSpacing;
	final String initFont;
	private final boolean initBold;
	private final boolean initSelection;

  // フィールド
	private int charSize;
	/**
	 * Working values are changed by the widgets, the font callback and the reset button, and are
	 * saved when the dialog closes.
	 */
	private int charSpacing;
	private int lineSpacing;
	private String fontName;
	private boolean bold;
	private boolean selection;

  /**
   * Assigned only after show(), when getButton can return it.
   */
  private Button neutralButton;

	public TextStyleDialog(final Activity activity, int charSize, int charSpacing, int lineSpacing, String fontName, boolean bold, boolean selection, final TextStyleListener listener) {
		super(activity);

    // 初期値
		this.initCharSize = charSize;
		this.initCharSpacing = charSpacing;
		this.initLineSpacing = lineSpacing;
		this.initFont = fontName;
		this.initBold = bold;
		this.initSelection = selection;

    // フィールド初期値
		this.charSize = charSize;
		this.charSpacing = charSpacing;
		this.lineSpacing = lineSpacing;
		this.fontName = fontName;
		this.bold = bold;
		this.selection = selection;
		this.listener = listener;

		initButtons(activity);

		final AlertDialog dialog = this.create();
		// Clearing the dim flag leaves the screen behind the dialog undimmed while it is open.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.setCanceledOnTouchOutside(true);

    /*
     * ダイアログが閉じられた時の処理
     */
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Runs for every way the dialog closes, including the Close button, a touch
				// outside and Back, and saves all six values each time even when nothing changed.
				final SettingsStore settings = new SettingsStore(activity);

				// 設定内容を保存
				settings.setTextSize(TextStyleDialog.this.charSize);
				settings.setTextCharSpacing(TextStyleDialog.this.charSpacing);
				settings.setTextLineSpacing(TextStyleDialog.this.lineSpacing);
				settings.setTextFontName(TextStyleDialog.this.fontName);
				settings.setTextBold(TextStyleDialog.this.bold);
				settings.setTextSelection(TextStyleDialog.this.selection);

        // 初期値から変更があった場合のみリスナーに通知する
        if ( ( charSize != TextStyleDialog.this.charSize ) ||
             ( charSpacing != TextStyleDialog.this.charSpacing ) ||
             ( lineSpacing != TextStyleDialog.this.lineSpacing ) ||
             ( !fontName.equals( TextStyleDialog.this.fontName ) ) ||
             ( bold != TextStyleDialog.this.bold ) ) {
				    // Reached when size, spacing, line spacing, font or bold differs from the
				    // constructor parameters. Selection is not compared, so toggling only that
				    // flag saves it without calling onDismissed. For example, opening at size 150,
				    // dragging to 180 and back to 150 gives no call.
				    listener.onDismissed();
				}
			}
		});

		dialog.show();

		// 既定値ボタン
		this.bindResetButton(activity, dialog);
	}

	private void initButtons(Activity activity)	{
		// オプションの組み立て
		this.buildView(activity);

		// ボタン
		this.setNeutralButton(R.string.dialog_default_msg, null);
		// Close cancels the dialog, which still passes through the dismiss listener and so saves.
		this.setPositiveButton(R.string.dialog_close_msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// ダイアログを閉じる
				dialog.cancel();
			}
		});

	}

	/**
	 * 端末の最小画面幅(dp)から文字サイズの最大値を取得
	 *
	 * @param context
	 * @return 文字サイズの最大値
	 */
	private int maxDialogWidth(Context context)	{
		int maxDps;

		// Picks the character-size seek bar's maximum from the smallest screen width in dp, with
		// each band inclusive at its upper bound. For example, 411 dp falls in the up-to-420 band
		// and gives 290, exactly 360 gives 250, and anything above 1000 gives 500.
		final int swdp = context.getResources().getConfiguration().smallestScreenWidthDp;
		if (swdp <= 360) {
			maxDps = 250;
		} else if (swdp <= 420) {
			maxDps = 290;
		} else if (swdp <= 550) {
			maxDps = 320;
		} else if (swdp <= 600) {
			maxDps = 340;
		} else if (swdp <= 780) {
			maxDps = 400;
		} else if (swdp <= 820) {
			maxDps = 420;
		} else if (swdp <= 1000) {
			maxDps = 460;
		} else {
			maxDps = 500;
		}

		return maxDps;
	}

	/**
	 * 既定値ボタンのlistener登録
	 *
	 * @param activity
	 * @param dialog
	 */
	private void bindResetButton(final Activity activity, final AlertDialog dialog) {
		// 表示後はボタンが存在するようになるのでそれから取得しないとnullになるので注意
		this.neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

		// デフォルト値にもどすボタン
		this.neutralButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// デフォルト値を設定
 				final SettingsStore settings = new SettingsStore(activity);
 				// resetTextStyle writes the defaults first, and the getters below read them back,
 				// so the working fields end up holding the store's default values.
 				settings.resetTextStyle();

 				// レイアウト系はデフォルト値を再取得
 				TextStyleDialog.this.charSize = settings.getTextSize();
 				TextStyleDialog.this.charSpacing = settings.getTextCharSpacing();
 				TextStyleDialog.this.lineSpacing = settings.getTextLineSpacing();
 				TextStyleDialog.this.fontName = settings.getTextFontName();
 				TextStyleDialog.this.bold = settings.isTextBold();
 				TextStyleDialog.this.selection = settings.isTextSelection();

 				// リスナーにデフォルトの設定値を渡す
        TextStyleDialog.this.listener.onSettingsApplied( TextStyleDialog.this.charSize,
                                                         TextStyleDialog.this.charSpacing,
                                                         TextStyleDialog.this.lineSpacing,
                                                         TextStyleDialog.this.fontName,
                                                         TextStyleDialog.this.bold,
                                                         TextStyleDialog.this.selection);

 				// GUIを書き換え
 				TextView  pop_charSize      = (TextView)dialog.findViewById(R.id.pop_char_size_value);
 				// Widgets are looked up through the dialog rather than kept as fields; the ids
 				// come from the layout inflated in buildView.
 				RangeSeekBar pop_charSize_seek = (RangeSeekBar)dialog.findViewById(R.id.pop_char_size_seek);

 				TextView  pop_charSpacing = (TextView)dialog.findViewById(R.id.pop_char_spacing_value);
 				SeekBar pop_charSpacing_seek  = (SeekBar)dialog.findViewById(R.id.pop_char_spacing_seek);

 				TextView  pop_lineSpacing = (TextView)dialog.findViewById(R.id.pop_line_spacing_value);
 				SeekBar pop_lineSpacing_seek  = (SeekBar)dialog.findViewById(R.id.pop_line_spacing_seek);

 				TextView  pop_fontName      = (TextView)dialog.findViewById(R.id.pop_text_font);

 				CheckBox pop_textBold      = (CheckBox)dialog.findViewById(R.id.pop_text_bold);
 				CheckBox pop_textSelection = (CheckBox)dialog.findViewById(R.id.pop_text_selection);

 				pop_charSize.setText(String.valueOf(TextStyleDialog.this.charSize));
 				pop_charSize_seek.setRngeProgress(TextStyleDialog.this.charSize);

 				pop_charSpacing.setText(String.valueOf(TextStyleDialog.this.charSpacing));
 				// setProgress called from code reports fromUser as false, so the spacing listeners
 				// do not send change callbacks a second time.
 				pop_charSpacing_seek.setProgress(TextStyleDialog.this.charSpacing);

 				pop_lineSpacing.setText(String.valueOf(TextStyleDialog.this.lineSpacing));
 				pop_lineSpacing_seek.setProgress(TextStyleDialog.this.lineSpacing);

 				pop_fontName.setText("  " + TextStyleDialog.this.fontName + "  ");

 				// The bold box uses a checked-change listener, so setChecked here calls
 				// onBoldChanged again when the value changes. The selection box reacts only to
 				// clicks, so setChecked does not notify it.
 				pop_textBold.setChecked(TextStyleDialog.this.bold);
 				pop_textSelection.setChecked(TextStyleDialog.this.selection);
			}
		});
	}

	/**
	 * オプション画面の構築
	 *
	 * @param activity アクティビティ
	 */
	private void buildView( final Activity activity ) {
		// オプション画面の組立
		View view = View.inflate(activity, R.layout.item_dialog_charmenu, null);

    {
      // 文字サイズ設定
      final TextView  charSizeValue = (TextView)view.findViewById(R.id.pop_char_size_value);
      final RangeSeekBar charSizeSeek  = (RangeSeekBar)view.findViewById(R.id.pop_char_size_seek);

      // 初期値設定
      charSizeValue.setText(String.valueOf(this.charSize + 0));

      // 横幅によって最大値を変更
      charSizeSeek.setMax(this.maxDialogWidth(activity));
      // The range is set before the stored size is applied, giving a scale from 100 up to the
      // width-based maximum, such as 100 to 290 on a 411 dp device.
      charSizeSeek.setMin( 100 );

      charSizeSeek.setRngeProgress(this.charSize);
      charSizeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          Log.d("debug char_size_seek", "fromUser:" + fromUser);
          // Only user drags update the working value and notify the listener; changes made from
          // code, such as the reset, are ignored here.
          if(fromUser){
            TextStyleDialog.this.charSize = progress;
            charSizeValue.setText(String.valueOf(TextStyleDialog.this.charSize + 0));
            TextStyleDialog.this.listener.onCharSizeChanged(TextStyleDialog.this.charSize);
          }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {}
        public void onStopTrackingTouch(SeekBar seekBar) {}
      });
    }

    {
      // 字間をAndroid 5.0以上で有効にする
      View charSpacingLayout = view.findViewById(R.id.pop_char_spacing_layout);
      // Below API 21 the whole spacing row is hidden, but its value is still loaded into the bar
      // and still saved on dismiss.
      if(android.os.Build.VERSION.SDK_INT < 21) {
        charSpacingLayout.setVisibility( View.GONE );
      }

      // 字間設定
      final TextView  charSpacingValue = (TextView)view.findViewById(R.id.pop_char_spacing_value);
      final SeekBar charSpacingSeek  = (SeekBar)view.findViewById(R.id.pop_char_spacing_seek);

      // 初期値設定
      charSpacingValue.setText(String.valueOf(this.charSpacing));
      charSpacingSeek.setProgress(this.charSpacing);
      charSpacingSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          Log.d("debug char_spacing_seek", "fromUser:" + fromUser);
          if(fromUser){
            TextStyleDialog.this.charSpacing = progress;
            charSpacingValue.setText(String.valueOf(progress));
            TextStyleDialog.this.listener.onCharSpacingChanged(progress);
          }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {}
        public void onStopTrackingTouch(SeekBar seekBar) {}
      });
    }

    {
      // 行間設定
      final TextView  lineSpacingValue = (TextView)view.findViewById( R.id.pop_line_spacing_value );
      final SeekBar lineSpacingSeek  = (SeekBar)view.findViewById(R.id.pop_line_spacing_seek);

      // 初期値設定
      lineSpacingValue.setText(String.valueOf(this.lineSpacing));
      lineSpacingSeek.setProgress(this.lineSpacing);
      lineSpacingSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          Log.d("debug line_spacing_seek", "fromUser:" + fromUser);
          if(fromUser){
            TextStyleDialog.this.lineSpacing = progress;
            lineSpacingValue.setText(String.valueOf(progress));
            TextStyleDialog.this.listener.onLineSpacingChanged(progress);
          }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {}
        public void onStopTrackingTouch(SeekBar seekBar) {}
      });
    }

		// フォント選択
		final TextView  fontName = (TextView)view.findViewById(R.id.pop_text_font);
		// Underlined and padded with two spaces on each side; the font callback and the reset
		// button write the same padding.
		fontName.setPaintFlags(fontName.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		fontName.setText( "  " + this.fontName + "  " );
		fontName.setOnClickListener( new View.OnClickListener( ) {
			@Override
			public void onClick(View v) {
			  // 選択されたフォント名を受け取るハンドラ
        Handler handler = new Handler( new Handler.Callback() {
          @Override
          public boolean handleMessage(Message msg) {
        	  // Takes the name from the "font" key of the message bundle. The handler is created
        	  // inside onClick on the UI thread, so this update also runs on that thread.
        	  String selectedFontName = msg.getData().getString("font");
        	  TextStyleDialog.this.fontName = selectedFontName;
            fontName.setText( "  " + selectedFontName + "  " );
            TextStyleDialog.this.listener.onFontChanged( selectedFontName );
            return true;
          }
        } );

        /*
         * フォント選択画面の起動
         */
        {
					// インテント生成＆データ渡し
					Intent intent = new Intent(activity, FontActivity.class);
					// Each tap creates a new handler and wraps it in a Messenger, so FontActivity
					// can send its choice back.
					intent.putExtra("handler", new Messenger( handler ) );
					// アクティビティ起動
					activity.startActivity(intent);
        }
			}
		});

    {
      // 太字チェックボックス
      final CheckBox textBold = (CheckBox)view.findViewById(R.id.pop_text_bold);

      // 初期値設定
      textBold.setChecked(this.bold);

      // クリック時のリスナー
      textBold.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          // Fires for clicks and also for setChecked calls made from code, including the reset
          // button.
          TextStyleDialog.this.bold = isChecked;
          TextStyleDialog.this.listener.onBoldChanged( isChecked );
        }
      });
    }

		// 選択チェックボックス
		final CheckBox textSelection = (CheckBox) view.findViewById(R.id.pop_text_selection);
		textSelection.setChecked(this.selection);

		// クリック時のリスナー
		textSelection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v){
				// The checked state is read 300 ms after the click, and the listener is told only
				// then.
				v.postDelayed(new Runnable() {
					public void run() {
						boolean ischeck = ( (CheckBox)v ).isChecked();
						if(ischeck) {
							TextStyleDialog.this.selection = true;
						} else {
							TextStyleDialog.this.selection = false;
						}
						Log.d("debug text_selection", "ischeck: " + ischeck);
						// リスナーに渡す
            TextStyleDialog.this.listener.onSelectionChanged( TextStyleDialog.this.selection );
					}
				}, 300L );		// 300msec遅延
			}
		});

		this.setView(view);
	}

	/**
	 * UI操作時のリスナー
	 */
	public interface TextStyleListener {
		void onBoldChanged(boolean isChecked);
		void onSelectionChanged(boolean isChecked);

		void onCharSizeChanged(int charSize);
		void onCharSpacingChanged(int charSpacing);
		void onLineSpacingChanged(int lineSpacing);

		void onFontChanged( String selectedFontName);

		/**
		 * Delivers all six values at once after a reset; the other callbacks fire one at a time as
		 * the user edits.
		 */
		void onSettingsApplied( int charSize, int charSpacing, int lineSpacing, String fontName, boolean bold, boolean selection);

		/**
		 * Called from the dismiss listener, and only when a compared value changed.
		 */
		void onDismissed();
	}
}
