package app.view;

import com.zalratec.textclip.activity.BookActivity;

/**
 * Calls a reader view makes on its host: menu, paging, modes, full screen.
 */
public interface ReaderController {
    void hideMenu();

    void setPage(int i);

    BookActivity.PageAdapter2 getReaderSettings();

    int getPageCount();

    BookActivity.PageAdapter getDisplayMode();

    void setFullScreen(boolean toggleFullScreen);
}
