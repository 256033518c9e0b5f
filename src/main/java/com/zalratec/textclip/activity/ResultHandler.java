/*
 * Applies the outcome of the save-items dialog to the history entry captured by its
 * ItemClickListener. Message code 0 replaces the entry with one rebuilt from the returned
 * SaveItem, 1 deletes it from the database and the list, and 2 opens the entry's parent directory
 * and selects it there; any other code is ignored.
 */
package com.zalratec.textclip.activity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.database.DbConnection;
import app.database.HistoryDao;

import com.zalratec.textclip.component.ListDirItem;
import com.zalratec.textclip.etc.SaveItem;

class ResultHandler extends Handler {
  final ItemClickListener itemClickListener;
  
  ResultHandler(ItemClickListener paramItemClickListener, Looper paramLooper) {
    super(paramLooper);
    this.itemClickListener = paramItemClickListener;
  }
  
  public void handleMessage(Message paramMessage) {
    if (paramMessage.what == 0) {
      SaveItem saveItem = (SaveItem)paramMessage.getData().getParcelable("SaveItem");
      ListDirItem listDirItem = new ListDirItem(this.itemClickListener.owner.activity, saveItem);
      // The rebuilt item goes back into the slot the listener recorded when the click happened.
      this.itemClickListener.owner.activity.updateSaveItem(listDirItem, this.itemClickListener.position);
      return;
    } 
    if (paramMessage.what == 1) {
      // The item's fileSize is passed as the only key to deleteBySizes.
      long[] arrayOfLong = new long[1];
      arrayOfLong[0] = this.itemClickListener.item.fileSize;
      // The connection is opened just for this delete and closed right after it.
      DbConnection dbConnection = new DbConnection(this.itemClickListener.owner.activity, true);
      (new HistoryDao(dbConnection.getDb())).deleteBySizes(arrayOfLong);
      dbConnection.close();
      // After the row is gone, the in-memory list, grid, action mode and state text are all
      // brought in line, with the state text fed the reduced count.
      this.itemClickListener.owner.activity.histItems.remove(this.itemClickListener.item);
      this.itemClickListener.owner.activity.histAdapter.notifyDataSetChanged();
      this.itemClickListener.owner.activity.finishActionMode();
      FileActivity fileActivity = this.itemClickListener.owner.activity;
      fileActivity.setStateText(fileActivity.histStateText, this.itemClickListener.owner.activity.histItems.size(), -1);
      return;
    } 
    if (paramMessage.what == 2) {
      // The search is cleared first so the load shows the plain directory. ScrollToSelectedTask
      // then selects the entry once loading finishes.
      this.itemClickListener.owner.activity.clearSearch();
      ScrollToSelectedTask scrollToSelectedTask = new ScrollToSelectedTask(this);
      this.itemClickListener.owner.activity.loadLocalDir(this.itemClickListener.item.parentPath, true, true, false, scrollToSelectedTask);
    } 
  }
}
