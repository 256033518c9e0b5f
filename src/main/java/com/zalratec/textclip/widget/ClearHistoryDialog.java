/*
 * Shows a modal dialog where the user picks how much history to remove, then deletes it through a
 * HistoryDao on a newly opened database connection. The constructor inflates the radio-button
 * view, wires the buttons, and creates and shows the dialog itself, so constructing the object is
 * all a caller does. Every OK press ends by sending an empty message 0 to the handler so the
 * caller can refresh; Cancel only closes the dialog.
 */
package com.zalratec.textclip.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.database.DbConnection;
import app.database.HistoryDao;

import com.zalratec.textclip.R;
import com.zalratec.textclip.component.SettingsStore;

import java.util.Calendar;

/**
 * Extends the builder rather than a dialog, and calls show() at the end of its own constructor.
 */
public class ClearHistoryDialog extends AlertDialog.Builder {

	/**
	 * Assigned in buildView, which the constructor runs before the OK listener can fire, so these
	 * are set when read on click.
	 */
	private RadioGroup rangeGroup;
	private RadioButton hourOneButton;
	private RadioButton hourFiveButton;
	private RadioButton dayOneButton;
	private RadioButton weekOneButton;
	private RadioButton allButton;

	public ClearHistoryDialog(final Context context, final Handler handler) {
		super(context);
		this.setTitle(R.string.dialog_clearhistory_title);

		// オプション画面の組立
		this.buildView(context);
		this.setCancelable(false);

		// ボタン
		this.setPositiveButton(R.string.dialog_ok_msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SettingsStore settings = new SettingsStore(context);

				settings.resetStoragePath();

				// The checked id is compared against the inflated buttons' ids. If nothing is
				// checked the group returns -1 and no branch matches, so nothing is deleted, but
				// the connection is still closed and the handler still notified.
				int id = ClearHistoryDialog.this.rangeGroup.getCheckedRadioButtonId();
				int hourOne  = ClearHistoryDialog.this.hourOneButton.getId();
				int hourFive = ClearHistoryDialog.this.hourFiveButton.getId();
				int dayOne   = ClearHistoryDialog.this.dayOneButton.getId();
				int weekOne  = ClearHistoryDialog.this.weekOneButton.getId();
				int all      = ClearHistoryDialog.this.allButton.getId();

				// 基準日時
				Calendar cal = Calendar.getInstance();

				// A connection is opened for each OK press and closed after the chosen branch; the
				// boolean argument is passed to DbConnection as given.
				DbConnection conn = new DbConnection(context, true );
				HistoryDao dao = new HistoryDao( conn.getDb() );

				// Each time option moves the current time back and passes the result as a decimal
				// epoch-millisecond string. For example, at 15:00 the one-hour option passes the
				// instant for 14:00 and the five-hour option passes 10:00.
				if(id == hourOne) {
					cal.add(Calendar.HOUR, -1);
					dao.deleteNewerThan(String.valueOf( cal.getTimeInMillis() ) );
				}else if(id == hourFive) {
					cal.add( Calendar.HOUR, -5 );
					dao.deleteNewerThan( String.valueOf( cal.getTimeInMillis() ) );
				}else if(id == dayOne) {
     			// DATE steps whole calendar days and keeps the wall-clock time, so across a
     			// daylight-saving change the one-week cutoff is not exactly 168 hours back.
     			cal.add( Calendar.DATE, -1 );
     			dao.deleteNewerThan( String.valueOf( cal.getTimeInMillis() ) );
				}else if(id == weekOne) {
     			cal.add( Calendar.DATE, -7 );
     			dao.deleteNewerThan( String.valueOf( cal.getTimeInMillis() ) );
				}else if(id == all) {
					// This option uses no cutoff and empties the history through clearAll.
					dao.clearAll();
				}
				conn.close();

				// 表示更新
				handler.sendEmptyMessage(0);
			}
		});
		this.setNegativeButton(R.string.dialog_cancel_msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// ダイアログを閉じる
				dialog.cancel();
			}
		});


		// ダイアログを作成して表示
		final AlertDialog dialog = this.create();
		dialog.show();
	}


	/**
	 * オプション画面の構築
	 *
	 * @param context
	 */
	private void buildView(Context context) {
		View view = View.inflate(context, R.layout.item_dialog_clearhistory, null);

		// 削除範囲の選択肢
		this.rangeGroup = (RadioGroup) view.findViewById(R.id.pop_clearhistopry_rdgup);
		this.hourOneButton = (RadioButton) view.findViewById(R.id.pop_clearhistory_rdo_1h);
		this.hourFiveButton = (RadioButton) view.findViewById(R.id.pop_clearhistory_rdo_5h);
		this.dayOneButton = (RadioButton) view.findViewById(R.id.pop_clearhistory_rdo_1d);
		this.weekOneButton = (RadioButton) view.findViewById(R.id.pop_clearhistory_rdo_1w);
		this.allButton = (RadioButton) view.findViewById(R.id.pop_clearhistory_rdo_all);

		this.setView(view);
	}

}
