package app.view;

import com.zalratec.textclip.activity.BookActivity;

/**
 * Calls the reader makes on its page adapter: redraw, page count, adapter kind, binding pause.
 */
public interface ReaderController {
    void refreshPages();

    void setPageCount(int count);

    BookActivity.ScrollPageAdapter asScrollAdapter();

    int getPageCount();

    BookActivity.PageAdapter asPagerAdapter();

    void setBindingPaused(boolean paused);
}
