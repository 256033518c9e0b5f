/*
 * Callback run once loadLocalDir has finished. It finds, by exact file name, the first entry in
 * the current adapter that matches the clicked history item and moves the file list's selection to
 * it.
 */
package com.zalratec.textclip.activity;

import com.zalratec.textclip.component.ListDirItem;

import java.util.ArrayList;

// Selects the clicked item in the directory list once the directory has loaded.
class ScrollToSelectedTask implements FileActivity.OnLoadedListener {
  final ResultHandler resultHandler;
  
  ScrollToSelectedTask(ResultHandler paramResultHandler) {
    this.resultHandler = paramResultHandler;
  }
  
  @Override
  public void onLoaded() {
    ArrayList<ListDirItem> arrayList = (ArrayList)this.resultHandler.itemClickListener.owner.activity.currentAdapter.getItems();
    int i;
    int index;
    for (index = 0, i = -1; index < arrayList.size(); index++) {
      ListDirItem listDirItem = arrayList.get(index);
      if (this.resultHandler.itemClickListener.item.fileName.equals(listDirItem.fileName)) {
        i = index;
        break;
      } 
    } 
    // i stays -1 when no name matches, for example if the file was removed, and then the selection
    // is left unchanged. With items a, b, c and a click on b, setSelection(1) runs.
    if (i >= 0)
      this.resultHandler.itemClickListener.owner.activity.fileList.setSelection(i); 
  }
}
