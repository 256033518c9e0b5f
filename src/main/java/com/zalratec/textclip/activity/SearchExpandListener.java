/*
 * Switches the file screen between its browsing and search layouts as the search action view
 * expands and collapses.
 */
package com.zalratec.textclip.activity;

import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;

import com.zalratec.textclip.widget.BookSearchView;

class SearchExpandListener implements MenuItem.OnActionExpandListener {
  final SearchView.OnQueryTextListener listener;
  
  final BookSearchView searchView;
  
  final FileActivity activity;
  
  SearchExpandListener(FileActivity paramFileActivity, BookSearchView paramBookSearchView, SearchView.OnQueryTextListener paramOnQueryTextListener) {
    this.activity = paramFileActivity;
    this.searchView = paramBookSearchView;
    this.listener = paramOnQueryTextListener;
  }
  
  public boolean onMenuItemActionCollapse(MenuItem paramMenuItem) {
    // Collapse restores the toolbar and a full multi-line path. If a search was active, it also
    // advances both sequence counters, drops the search state, reloads the current directory and
    // empties the field without submitting.
    this.activity.normalBar.setVisibility(View.VISIBLE);
    this.activity.pathText.setSingleLine(false);
    this.activity.pathText.setEllipsize(null);
    if (this.activity.searchState != null) {
      this.activity.bumpNameSeq();
      this.activity.bumpContentSeq();
      this.activity.searchState = null;
      FileActivity fileActivity = this.activity;
      fileActivity.navigateTo(fileActivity.storageType, fileActivity.currentPath, true, false, false, null);
      this.searchView.clearFieldError();
      this.searchView.setQuery("", false);
    } 
    // Returning true lets the menu item actually collapse.
    return true;
  }
  
  public boolean onMenuItemActionExpand(MenuItem paramMenuItem) {
    if (this.searchView.isIconified())
      this.searchView.setIconified(false); 
    String query = this.searchView.getQuery().toString();
    // Expanding with an empty field while a search state remains reposts the previous query once
    // the view has expanded.
    if (this.activity.searchState != null && query.isEmpty())
      this.searchView.post(new SearchRestoreTask(this)); 
    this.activity.normalBar.setVisibility(View.GONE);
    this.activity.pathText.setSingleLine(true);
    // Truncating at the start keeps the end of a long path visible on one line.
    this.activity.pathText.setEllipsize(TextUtils.TruncateAt.START);
    return true;
  }
}
