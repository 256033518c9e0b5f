/*
 * Puts the stored search id back into the search field and submits it. The query listener is
 * detached during setQuery so the submit does not reach it, then reattached.
 */
package com.zalratec.textclip.activity;

class SearchRestoreTask implements Runnable {
  final SearchExpandListener owner;
  
  SearchRestoreTask(SearchExpandListener paramSearchExpandListener) {
    this.owner = paramSearchExpandListener;
  }
  
  public void run() {
    this.owner.searchView.setOnQueryTextListener(null);
    this.owner.searchView.setQuery(this.owner.activity.searchState.getId(), true);
    this.owner.searchView.clearFocus();
    this.owner.searchView.setOnQueryTextListener(this.owner.listener);
  }
}
