package com.zalratec.textclip.activity;

import android.text.TextUtils;
import android.view.MenuItem;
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
  
  /**
   * Collapsing brings back the header and lets the path wrap. An active search is cancelled, its
   * results dropped and the list reloaded. Returning true lets the collapse proceed.
   */
  public boolean onMenuItemActionCollapse(MenuItem paramMenuItem) {
    this.activity.headerView.setVisibility(0);
    this.activity.pathView.setSingleLine(false);
    this.activity.pathView.setEllipsize(null);
    if (this.activity.searchResult != null) {
      this.activity.cancelSearch();
      this.activity.clearSearchResults();
      this.activity.searchResult = null;
      FileActivity fileActivity = this.activity;
      fileActivity.reloadList(fileActivity.typeface, fileActivity.textSize, true, false, false, null);
      this.searchView.clearFieldError();
      this.searchView.setQuery("", false);
    } 
    return true;
  }
  
  public boolean onMenuItemActionExpand(MenuItem paramMenuItem) {
    if (this.searchView.isIconified())
      this.searchView.setIconified(false); 
    String query = this.searchView.getQuery().toString();
    // An empty field with a live search result means the keyword is gone from the view; it is
    // restored in a posted task, after the expansion is done.
    if (this.activity.searchResult != null && query.isEmpty())
      this.searchView.post(new SearchRestoreTask(this)); 
    this.activity.headerView.setVisibility(8);
    this.activity.pathView.setSingleLine(true);
    // Truncating at the start keeps the end of the path visible on one line.
    this.activity.pathView.setEllipsize(TextUtils.TruncateAt.START);
    return true;
  }
}
