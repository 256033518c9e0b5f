/*
 * Click handler for a history grid entry. It opens DialogHelper's save-items dialog with the
 * entry's size and name and hands it a ResultHandler bound to this listener on the main looper.
 * That handler later reads owner, item and position back from this object to act on the dialog's
 * outcome.
 */
package com.zalratec.textclip.activity;

import android.os.Looper;
import android.view.View;

import app.database.DialogHelper;

import com.zalratec.textclip.component.ListDirItem;

class ItemClickListener implements View.OnClickListener {
  final FileActivity.HistoryGridAdapter owner;
  
  final int position;
  
  final ListDirItem item;
  
  ItemClickListener(FileActivity.HistoryGridAdapter paramAdapter, ListDirItem paramListDirItem, int paramInt) {
    this.owner = paramAdapter;
    this.item = paramListDirItem;
    this.position = paramInt;
  }
  
  public void onClick(View paramView) {
    DialogHelper dialogHelper = this.owner.activity.dialogs;
    long l = this.item.fileSize;
    String str = this.item.fileName;
    FileActivity fileActivity = this.owner.activity;
    dialogHelper.showSaveItemsDialog(l, str, fileActivity, new ResultHandler(this, Looper.getMainLooper()));
  }
}
