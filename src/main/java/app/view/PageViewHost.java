/*
 * Gives the reader one set of calls over its page views: the ViewPager2 and TextRecyclerView
 * themselves, the current item, scrolling to a page, the adapter, and whether user input is
 * enabled.
 */
package app.view;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.zalratec.textclip.widget.TextRecyclerView;

public interface PageViewHost {
    View getView();

    void setCurrentItem(int i);

    ViewPager2 getViewPager2();

    TextRecyclerView getViewRecycler();

    void scrollToPage(int i, boolean smooth);

    void setAdapter(RecyclerView.Adapter adapter);

    int getCurrentItem();

    void setUserInputEnabled(boolean enabled);
}
