/*
 * Adapts a ViewPager2 to the PageViewHost interface by forwarding paging, adapter and input calls
 * to the pager. getView and getViewPager2 both return the same pager, and getViewRecycler returns
 * null.
 */
package com.zalratec.textclip.widget;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.view.PageViewHost;

public class ViewPager2Wrapper implements PageViewHost {

    final ViewPager2 pager;

    public ViewPager2Wrapper(ViewPager2 pager) {
        this.pager = pager;
    }

    @Override
    public void scrollToPage(int i, boolean smooth) {
        pager.setCurrentItem(i, smooth);
    }

    @Override
    public int getCurrentItem() {
        return pager.getCurrentItem();
    }

    @Override
    public View getView() {
        return pager;
    }

    @Override
    public ViewPager2 getViewPager2() {
        return pager;
    }

    @Override
    public TextRecyclerView getViewRecycler() {
        return null;
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        pager.setAdapter(adapter);
    }

    /**
     * Jumps without animation; scrollToPage is the call that lets the caller choose smooth
     * scrolling.
     */
    @Override
    public void setCurrentItem(int i) {
        pager.setCurrentItem(i, false);
    }

    @Override
    public void setUserInputEnabled(boolean enabled) {
        pager.setUserInputEnabled(enabled);
    }


}
