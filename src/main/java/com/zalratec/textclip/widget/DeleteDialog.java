/*
 * Asks the user how to delete the items checked in a list view, then deletes them on a background
 * thread while a progress bar shows. The constructor builds the view, shows the dialog, and then
 * replaces the OK button's click handling with a DeleteClickListener. That listener reads the
 * radio choice, hides OK and Cancel, reveals the Hide button, and starts a DeleteRunnable that
 * calls deleteChecked. deleteChecked walks the checked positions and picks a FileUtils call from
 * the view mode and the chosen option. It then sends message 0 to the handler and dismisses the
 * dialog. Widgets and buttons are package-private fields that the outer builder shares with its
 * nested listener.
 */
package com.zalratec.textclip.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.database.FileUtils;

import com.zalratec.textclip.R;
import com.zalratec.textclip.component.ListDirItem;

import java.util.ArrayList;

public class DeleteDialog extends AlertDialog.Builder {
	// ダイアログの部品達
	RadioGroup optionGroup;
	RadioButton fileOption;
	RadioButton prevMarkOption;
	ProgressBar progressBar;
	TextView messageText;

	/**
	 * The caller only constructs the object: building, showing and wiring all happen here.
	 */
	public DeleteDialog(final Activity activity, final int viewMode, final AbsListView listView, final ArrayList<ListDirItem> items, final Handler handler) {
		super(activity);
		this.setTitle(R.string.dialog_delete_title);

		// オプション画面の組立
		this.buildView(activity);
		this.setCancelable(false);

		// ボタン
		this.setPositiveButton(R.string.dialog_ok_msg, null);
		this.setNegativeButton(R.string.dialog_cancel_msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// ダイアログを閉じる
				dialog.cancel();
			}
		});
		// The Hide button stays hidden until deletion starts. Pressing it closes the dialog
		// through the default button handling and asks the caller to reload, while the deletion
		// thread keeps running.
		this.setNeutralButton(R.string.dialog_hide_msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 表示を再取得
				handler.sendEmptyMessage(0);
			}
		});

		// ダイアログを作成して表示
		this.dialog = this.create();
		this.dialog.show();

		// OKボタンのリスナーを登録
		this.positiveButton = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		// getButton returns the buttons only after show() has run, which is why these lookups come
		// after dialog.show().
		this.negativeButton = this.dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		this.neutralButton = this.dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		// 非表示ボタンは最初は隠しておく
		this.neutralButton.setVisibility(View.GONE);

		// A listener set directly on the shown button replaces the builder's default handling, so
		// pressing OK does not dismiss the dialog. It stays open with the progress bar until
		// deleteChecked dismisses it.
		this.positiveButton.setOnClickListener(new DeleteClickListener(this, activity, viewMode, listView, items, handler));
	}

	/**
	 * A static nested class that carries every argument deleteChecked needs, so the work can be
	 * handed to a separate thread.
	 */
	static class DeleteClickListener implements View.OnClickListener {
		final DeleteDialog owner;
		final Activity activity;
		final int viewMode;
		final AbsListView listView;
		final ArrayList items;
		final Handler handler;

		DeleteClickListener(DeleteDialog deleteDialog, Activity activity, int viewMode,	AbsListView listView, ArrayList items, Handler handler) {
			this.owner = deleteDialog;
			this.activity = activity;
			this.viewMode = viewMode;
			this.listView = listView;
			this.items = items;
			this.handler = handler;
		}

		/**
		 * The radio choice is read once, before the controls are disabled. Only the file option
		 * counts as a real delete; the other option and an empty selection both give false.
		 */
		@Override
		public void onClick(View v) {
			// 最低限のオプション（実ファイル削除するかどうか）を取得
			boolean isRealDelete = ((this.owner.optionGroup.getCheckedRadioButtonId() == this.owner.fileOption.getId()) ? true : false);

			// 残りのボタンとラジオボタンを無効に
			this.owner.positiveButton.setVisibility(View.GONE);
			// With OK and Cancel hidden, a second deletion cannot be started while the first
			// thread runs, and Hide is the only button left.
			this.owner.negativeButton.setVisibility(View.GONE);
			this.owner.neutralButton.setVisibility(View.VISIBLE);
			this.owner.messageText.setEnabled(false);
			this.owner.optionGroup.setEnabled(false);
			this.owner.fileOption.setEnabled(false);
			this.owner.prevMarkOption.setEnabled(false);

			// プログレスバーを表示
			this.owner.progressBar.setVisibility(View.VISIBLE);

			// 削除スレッドの起動
			(new Thread(new DeleteRunnable(this, isRealDelete))).start();
		}

		static class DeleteRunnable implements Runnable {
			final DeleteClickListener listener;
			final boolean isRealDelete;

			DeleteRunnable(DeleteClickListener listener, boolean isRealDelete) {
				this.listener = listener;
				this.isRealDelete = isRealDelete;
			}

			@Override
			public void run() {
				// Runs on the new thread, so the file operations in deleteChecked do not block the
				// dialog's UI.
				this.listener.owner.deleteChecked(
						this.listener.activity,
						this.listener.viewMode,
						this.listener.listView,
						this.listener.items,
						this.isRealDelete,
						this.listener.handler);
			}
		}

	}

	// ボタン系
	AlertDialog dialog;
	Button positiveButton;
	Button negativeButton;
	Button neutralButton;

	/**
	 * チェックされた項目を削除する
	 *
	 * @param activity アクティビティ
	 * @param viewMode 表示モード
	 * @param listView　AbsListViewオブジェクト
	 * @param items  ListDirItemリスト
	 * @param isRealDelete 実際にファイルを削除するかどうか
	 * @param handler コールバックハンドラ
	 */
	final void deleteChecked(
			final Activity activity,
			final int viewMode,
			AbsListView listView,
			final ArrayList<ListDirItem> items,
			final boolean isRealDelete,
			final Handler handler){

		// 選択されている項目を取得
		final SparseBooleanArray ckd = listView.getCheckedItemPositions();
		// getCheckedItemPositions returns null when the list is not in a choice mode. In that case
		// no file is touched, but the handler is still messaged and the dialog dismissed.
		if (ckd != null) {
			if (isRealDelete) {
				// 選択された項目のファイルを削除する
				for (int i = 0; i < ckd.size(); i++) {
					// チェックされている場合のみ処理
					if (ckd.valueAt(i) == true) {
						// The array maps list positions to flags and can hold positions whose flag
						// is false, so only true entries are acted on, with keyAt giving the index
						// into items. Only view modes 1 and 4 are handled; any other mode deletes
						// nothing.
						if(viewMode == 1) {
							// With the file option, mode 1 goes through deleteEntry and mode 4
							// goes through deleteFileAndRecords.
							FileUtils.deleteEntry( activity, items.get(ckd.keyAt(i)).path );
						} else if (viewMode == 4) {
							FileUtils.deleteFileAndRecords(activity, items.get(ckd.keyAt(i)).path );
						}
					}
				}
			}else{

				// ファイル削除以外のオプションが選択された場合
				for (int i = 0; i < ckd.size(); i++) {
					// チェックされている場合のみ処理
					if (ckd.valueAt(i) == true) {
						// With the other option, mode 1 uses deleteFileRecursive and mode 4 uses
						// deleteDocumentRecursive. The latter runs only from API 21, so below that
						// mode 4 entries are skipped.
						if(viewMode == 1) {
							FileUtils.deleteFileRecursive(activity, items.get(ckd.keyAt(i)).path);
						} else if (viewMode == 4) {
							if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
								FileUtils.deleteDocumentRecursive(activity, items.get(ckd.keyAt(i)).path);
							}
						}
					}
				}
			}
		}

		// 再表示
		handler.sendEmptyMessage(0);

		// ダイアログを閉じる
		this.dialog.dismiss();
	}

	/**
	 * オプション画面の構築
	 * @param activity
	 */
	private void buildView(Activity activity) {
		View view = View.inflate(activity, R.layout.item_dialog_delete, null);

		this.messageText = (TextView) view.findViewById(R.id.pop_delete_txt);

		// 削除方法の選択肢
		this.optionGroup = (RadioGroup) view.findViewById(R.id.pop_delete_rdgup);
		this.fileOption = (RadioButton) view.findViewById(R.id.pop_delete_rdo_file);
		this.prevMarkOption = (RadioButton) view.findViewById(R.id.pop_delete_rdo_prevmark);
		// The file option starts checked, so pressing OK straight away takes the real-delete path.
		this.optionGroup.check(this.fileOption.getId());

		// 削除中に表示するインジケータ
		this.progressBar = (ProgressBar) view.findViewById(R.id.pop_delete_progress);

		this.setView(view);
	}

}
