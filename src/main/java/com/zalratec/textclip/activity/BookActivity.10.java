package com.zalratec.textclip.activity;

import android.animation.Animator;
import android.graphics.Rect;
import android.net.Uri;
import android.text.SpannableString;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.database.FileUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalratec.textclip.R;
import com.zalratec.textclip.FileType.FileContent;
import com.zalratec.textclip.FileType.PageLayout;
import com.zalratec.textclip.FileType.PageLines;
import com.zalratec.textclip.FileType.TextPager;
import com.zalratec.textclip.FileType.TextPaginator;
import com.zalratec.textclip.FileType.TextSource;
import com.zalratec.textclip.component.ListDirItem;
import com.zalratec.textclip.etc.Counter;
import com.zalratec.textclip.etc.Timeout;
import com.zalratec.textclip.init.AppStorage;
import com.zalratec.textclip.widget.MenuViewPager;
import com.zalratec.textclip.widget.ViewPager2Wrapper;
import app.model.PdfThreadPool;
import app.view.PageViewHost;
import app.view.ReaderController;
import java.util.HashSet;

public class BookActivity extends AppCompatActivity {

    private AppStorage appConfig;
    private FirebaseAnalytics analytics;
    private int savedPage;
    private Uri fileUri;
    private boolean isPaused = false;
    private boolean hasNotes = false;
    private boolean finishing = false;

    // Ads
    private AdView adView;
    private AdRequest adRequest;
    private Timeout adScheduler;

    private final SpanFilter eventRouter = new SpanFilter();
    private final MenuHelper menuHelper = new MenuHelper();
    private final SearchController gestureListener = new SearchController();
    private final PageLogPanel adjustHandler = new PageLogPanel();
    private final ClipSelectionListener dialogHelper = new ClipSelectionListener();
    private final LayoutPadder scrollHelper = new LayoutPadder();
    private final ItemOpener actionHandler = new ItemOpener();
    public final SharedPageState fileController = new SharedPageState();

    private TextSource bookContent;
    SpannableString highlightText;        // 선택된 텍스트
    private PageLayout bookContent2;
    private PageLines pageIndex2;
    private Counter bookmarks = new Counter();
    private PdfThreadPool pdfThreadPool;

    ListDirItem currentItem;
    Toolbar toolbar;
    TabLayout tabLayout;
    MenuViewPager menuPager;
    PageViewHost pageView;      // 페이지 뷰
    ReaderController pageAdapter;   // 페이지 어댑터
    TextView contentView;

    boolean hasPendingOpen;
    boolean isLoadingContent;
    boolean loaderRequested;
    boolean bookmarkOn = false;
    boolean autoScroll2 = true;

    private boolean autoEncoding;
    private String bookmarkLabel;

    private HashSet<Long> bookmarkIds = new HashSet<>();
    private HashSet<Long> bookmarkIds2 = new HashSet<>();
    private HashSet<Long> highlightIds = new HashSet<>();
    private HashSet<Long> noteIds = new HashSet<>();
    private HashSet<Long> loadedPageIds = new HashSet<>();

    int chapterIndex;
    int bookmarkIndex;
    int iconLevel0;
    int iconLevel1;
    int iconLevel3;
    int iconLevel4;
    int nightIconRes;
    int iconLevel2;
    int currentPage;
    float zoomScale = 1.0F;

    private Thread loadingThread;
    private boolean isLoaded = false;

    /**
     * Every reload path follows the same pattern. It records the first character of the current
     * page, lays the text out again in the first runnable, then repaginates and restores that
     * character's page in the second. Both runnables go to runLoadingTask.
     */
    private class MenuHelper {
        /**
         * The argument is a character offset. The page jumps without any re-layout or update of
         * the page number, percent and seek bar.
         */
        private void setPageSilently(int index) {
            int p1 = BookActivity.this.pageIndex2.getPageForChar(index);       // 페이지 번호 반환
            BookActivity.this.pageView.setCurrentItem(p1);
        }

        private void reloadWithAutoEncoding() {
            int restorePageNum = BookActivity.this.pageView.getCurrentItem();     // 페이지 번호
            final boolean newMode = BookActivity.this.menuHelper.isPagedMode();
            // The position is kept as a character offset, not a page number. Page numbers change
            // with each re-layout, but the offset maps back to the same text through
            // getPageForChar afterwards.
            final int CHAR = BookActivity.this.pageIndex2.getCharForPage(restorePageNum);   // 페이지의 첫 글자
            Runnable load = new Runnable() { public void run() {
                // Type 0 builds a fresh paginator from the current text. Type 10 re-lays out the
                // existing bookContent2. Any other type skips layout, but the second step still
                // repaginates the existing bookContent2.
                switch (BookActivity.this.currentItem.type) {
                    case 0:
                        TextPaginator textPage = new TextPaginator(BookActivity.this.bookContent.getText().toString());
                        textPage.measureCharWidths(BookActivity.this.contentView.getPaint());
                        textPage.layout(BookActivity.this, BookActivity.this.contentView.getPaint(), BookActivity.this.contentView, newMode, CHAR,false);
                        BookActivity.this.bookContent2 = textPage;
                        break;
                    case 10:
                        BookActivity.this.bookContent2.layout(BookActivity.this, BookActivity.this.contentView.getPaint(), BookActivity.this.contentView, newMode, CHAR,false);
                        break;
                    default: break;
                }
            }};
            Runnable a = new Runnable() { public void run() {
                // Order matters here: paginate first, then hand the pages to the adapter. Only
                // then look up the page, so setCurrentItem and the limit of count - 1 refer to the
                // new page list. refresh runs last.
                BookActivity.this.pageIndex2.paginate(newMode,BookActivity.this.bookContent2.getTitles());         // 페이지 세분화
                BookActivity.this.pageAdapter.setPage(BookActivity.this.pageIndex2.getPages());
                int newPage = BookActivity.this.pageIndex2.getPageForChar(CHAR);       // 페이지 번호 반환
                BookActivity.this.pageView.setCurrentItem(newPage); setPageAndLimit(newPage, BookActivity.this.pageAdapter.getCount() - 1);
                updatePageNumber(newPage); updatePercentText(newPage); updateSeekProgress(newPage);
                BookActivity.this.pageAdapter.refresh();}};
            BookActivity.this.runLoadingTask(load, a);
        }
        private void reloadWithDefaults() {
            reloadWithFlags();
        }
        private void reloadWithFlags() {
            int restorePageNum = BookActivity.this.pageView.getCurrentItem();     // 페이지 번호
            // This holds a character offset, not a page. It is read before the setup steps below
            // replace the pager's listeners and adapter.
            int savedCurrentPage2 = BookActivity.this.pageIndex2.getCharForPage(restorePageNum);

            Runnable load = new Runnable() { public void run() {
                // flag1 describes the pager as it is now and flag2 the mode that autoScroll2 asks
                // for. Both are false whenever bookmarkOn is false, so no re-layout happens then.
                boolean flag1 = BookActivity.this.menuHelper.isPagedAdapter(BookActivity.this.pageView);
                boolean flag2 = BookActivity.this.menuHelper.isPagedWithFlag(BookActivity.this.autoScroll2);
                // 페이징 여부가 바뀐 경우에만 다시 배치
                if (flag1 != flag2) {
                    BookActivity.this.bookContent2.layout(BookActivity.this, BookActivity.this.contentView.getPaint(), BookActivity.this.contentView, flag2, savedCurrentPage2, false);
                    BookActivity.this.pageIndex2.paginate(flag2, BookActivity.this.bookContent2.getTitles());
                }
            }};
            Runnable a = new Runnable() { public void run() {
                // The pager is set up again before the pages are handed over, so setPage and
                // setCurrentItem act on the rebuilt adapter. The page is looked up in pageIndex2
                // whether or not it was repaginated.
                BookActivity.this.setupViewOrientation();
                BookActivity.this.scrollHelper.reset();
                BookActivity.this.setupPageAdapter();
                BookActivity.this.setupPageListeners();
                BookActivity.this.setupNextArrowAnimation();

                BookActivity.this.pageAdapter.setPage(BookActivity.this.pageIndex2.getPages());

                int newPage = BookActivity.this.pageIndex2.getPageForChar(savedCurrentPage2);       // 페이지 번호 반환
                BookActivity.this.pageView.setCurrentItem(newPage); setPageAndLimit(newPage, BookActivity.this.pageAdapter.getCount() - 1);
                updatePageNumber(newPage); updatePercentText(newPage); updateSeekProgress(newPage);
            }};
            BookActivity.this.runLoadingTask(load, a);
        }

        private void openBook() {
            // An unavailable source only shows a toast. The current content, index and page stay
            // as they are.
            if (!BookActivity.this.isSourceAvailable(BookActivity.this.currentItem.title, BookActivity.this.currentItem.path)) {
                Toast.makeText(BookActivity.this, R.string.error_msg16, Toast.LENGTH_SHORT).show();
                return;
            }
            int restorePageNum = BookActivity.this.pageView.getCurrentItem();     // 페이지 번호
            final boolean newMode = BookActivity.this.menuHelper.isPagedMode();
            final int CHAR = BookActivity.this.pageIndex2.getCharForPage(restorePageNum);   // 페이지의 첫 글자

            Runnable load = new Runnable() { public void run() {
                FileContent textClip2 = new FileContent(BookActivity.this.currentItem.size, BookActivity.this.currentItem.title,BookActivity.this.currentItem.path,BookActivity.this.bookmarkLabel);
                TextPaginator textPage = new TextPaginator(textClip2.getText().toString());
                textPage.measureCharWidths(BookActivity.this.contentView.getPaint());
                textPage.layout(BookActivity.this, BookActivity.this.contentView.getPaint(), BookActivity.this.contentView, newMode, CHAR,false);
                // The fields are assigned only after reading and layout finish. If FileContent or
                // layout throws, the old content stays in place.
                BookActivity.this.bookContent = textClip2;
                BookActivity.this.highlightText = FileUtils.copySpans(BookActivity.this.highlightText, textClip2.getText());
                BookActivity.this.bookContent2 = textPage;
            }};
            Runnable a = new Runnable() { public void run() {
                // The index is rebuilt from the new text because the old one maps offsets of the
                // previous text. CHAR was computed from the old index before this point.
                BookActivity.this.pageIndex2 = new PageLines(BookActivity.this.currentItem.type,BookActivity.this.bookContent.getText());
                BookActivity.this.pageIndex2.paginate(newMode,BookActivity.this.bookContent2.getTitles());
                BookActivity.this.pageAdapter.setPage(BookActivity.this.pageIndex2.getPages());

                int newPage = BookActivity.this.pageIndex2.getPageForChar(CHAR);       // 페이지 번호 반환
                BookActivity.this.pageView.setCurrentItem(newPage); setPageAndLimit(newPage, BookActivity.this.pageAdapter.getCount() - 1);
                updatePageNumber(newPage); updatePercentText(newPage); updateSeekProgress(newPage);
                BookActivity.this.pageAdapter.refresh();}};
            BookActivity.this.runLoadingTask(load, a);
        }

        private void gotoPdfPage(int page){
            Log.d("debug menuUtil","resetPager_goto_pdf:"+page);
            // The argument goes through getPageForChar, so it is treated as a character offset
            // rather than a page number.
            int newPage = BookActivity.this.pageIndex2.getPageForChar(page);       // 페이지 번호 반환
            BookActivity.this.pageView.setCurrentItem(newPage);
        }
        private void reopenBook() {
            int restorePageNum = BookActivity.this.pageView.getCurrentItem();     // 페이지 번호
            final boolean newMode = BookActivity.this.menuHelper.isPagedMode();
            final int CHAR = BookActivity.this.pageIndex2.getCharForPage(restorePageNum);   // 페이지의 첫 글자
            Runnable load = new Runnable() { public void run() {
                // Only types 0 and 10 replace bookContent2. For other types the index below is
                // rebuilt, but the old bookContent2 and its titles are reused.
                switch (BookActivity.this.currentItem.type) {
                    case 0:
                        TextPaginator textPage = new TextPaginator(BookActivity.this.bookContent.getText().toString());
                        textPage.measureCharWidths(BookActivity.this.contentView.getPaint());
                        textPage.layout(BookActivity.this, BookActivity.this.contentView.getPaint(), BookActivity.this.contentView, newMode, CHAR,false);
                        BookActivity.this.bookContent = BookActivity.this.bookContent;
                        BookActivity.this.highlightText = FileUtils.copySpans(BookActivity.this.highlightText, BookActivity.this.bookContent.getText());
                        BookActivity.this.bookContent2 = textPage;
                        break;
                    case 10:
                        // The type 10 pager is rebuilt with the table of contents, time, file name
                        // and the shared bookmarks counter.
                        TextPager textPager = new TextPager(BookActivity.this.bookContent.getText(),BookActivity.this.bookContent.getToc(),BookActivity.this.currentItem.time, BookActivity.this.currentItem.fileName, BookActivity.this.bookmarks);
                        textPager.layout(BookActivity.this, BookActivity.this.contentView.getPaint(), BookActivity.this.contentView, newMode, CHAR,false);
                        BookActivity.this.bookContent = BookActivity.this.bookContent;
                        BookActivity.this.highlightText = FileUtils.copySpans(BookActivity.this.highlightText, BookActivity.this.bookContent.getText());
                        BookActivity.this.bookContent2 = textPager;
                        break;
                    default: break;
                }
            }};
            Runnable a = new Runnable() { public void run() {
                BookActivity.this.pageIndex2 = new PageLines(BookActivity.this.currentItem.type,BookActivity.this.bookContent.getText());
                BookActivity.this.pageIndex2.paginate(newMode,BookActivity.this.bookContent2.getTitles());
                BookActivity.this.pageAdapter.setPage(BookActivity.this.pageIndex2.getPages());
                int newPage = BookActivity.this.pageIndex2.getPageForChar(CHAR);
                BookActivity.this.pageView.setCurrentItem(newPage); setPageAndLimit(newPage, BookActivity.this.pageAdapter.getCount() - 1);
                updatePageNumber(newPage); updatePercentText(newPage); updateSeekProgress(newPage);
                BookActivity.this.pageAdapter.refresh();}};
            BookActivity.this.runLoadingTask(load, a);
        }

        private void rebuildContent() {
            final int page = BookActivity.this.pageView.getCurrentItem();
            final boolean newmode = BookActivity.this.menuHelper.isPagedMode();
            final int CHAR = BookActivity.this.pageIndex2.getCharForPage(page);              // 페이지의 첫 글자 위치
            Runnable load = new Runnable() {public void run() {
                BookActivity.this.bookContent2.layout(BookActivity.this, BookActivity.this.contentView.getPaint(), BookActivity.this.contentView, newmode, CHAR,false);
            }};
            Runnable a = new Runnable() { public void run() {
                BookActivity.this.pageIndex2.paginate(newmode,BookActivity.this.bookContent2.getTitles());         // 페이지 세분화
                BookActivity.this.pageAdapter.setPage(BookActivity.this.pageIndex2.getPages());
                int newPage = BookActivity.this.pageIndex2.getPageForChar(CHAR);       // 페이지 번호 반환
                BookActivity.this.pageView.setCurrentItem(newPage); setPageAndLimit(newPage, BookActivity.this.pageAdapter.getCount() - 1);
                updatePageNumber(newPage); updatePercentText(newPage); updateSeekProgress(newPage);
                BookActivity.this.pageAdapter.refresh();}};
            BookActivity.this.runLoadingTask(load, a);
        }
        private void jumpToPage(int page_guide) {
            applyPageChange(page_guide);
        }
        /**
         * newPage is a page of the current index. It is turned into its first character before
         * layout and found again in the new pages.
         */
        private void applyPageChange(int newPage) {
            final int page = newPage;
            final boolean newmode = isPagedMode();
            final int CHAR = BookActivity.this.pageIndex2.getCharForPage(page);              // 페이지의 첫 글자 위치
            Runnable load = new Runnable() {public void run() {
                BookActivity.this.bookContent2.layout(BookActivity.this, BookActivity.this.contentView.getPaint(), BookActivity.this.contentView, newmode, CHAR,false);
            }};
            Runnable a = new Runnable() { public void run() {
                BookActivity.this.pageIndex2.paginate(newmode,BookActivity.this.bookContent2.getTitles());         // 페이지 세분화
                BookActivity.this.pageAdapter.setPage(BookActivity.this.pageIndex2.getPages());
                int newPage = BookActivity.this.pageIndex2.getPageForChar(CHAR);       // 페이지 번호 반환
                BookActivity.this.pageView.setCurrentItem(newPage); setPageAndLimit(newPage, BookActivity.this.pageAdapter.getCount() - 1);
                updatePageNumber(newPage); updatePercentText(newPage); updateSeekProgress(newPage);
                BookActivity.this.pageAdapter.refresh();}};
            BookActivity.this.runLoadingTask(load, a);

        }
        private void updateEncodingMenu(Menu menu) {
            MenuItem item_encoding = menu.findItem(R.id.menu_text_encoding);
            // In auto mode, a null or empty label shows "unknown" in brackets. In manual mode the
            // label is appended as is, and Java string concatenation would print a null label as
            // "null".
            if(autoEncoding){
                if( BookActivity.this.bookmarkLabel==null || BookActivity.this.bookmarkLabel.isEmpty()) {
                    item_encoding.setTitle(getResources().getString(R.string.set_menu_encode_title)+"  Auto [unknown]");
                }else{
                    item_encoding.setTitle(getResources().getString(R.string.set_menu_encode_title)+"  Auto ["+ BookActivity.this.bookmarkLabel+"]");
                }
            }else{
                item_encoding.setTitle(getResources().getString(R.string.set_menu_encode_title)+"  "+ BookActivity.this.bookmarkLabel);
            }
        }
        private void showPagerView(){
            // Clearing first stops a pending view animation from competing with the scale back to
            // full height.
            BookActivity.this.pageView.getView().clearAnimation();
            BookActivity.this.pageView.getView().animate().setDuration(200).scaleY(1).start();

            // ViewPropertyAnimator keeps its listener across later animations, so each call sets
            // its own. Without this, a fade-in started after a hide would still run the hide
            // listener and end INVISIBLE.
            BookActivity.this.menuPager.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The pager is made visible when the fade-in starts, so the alpha change from
                    // the hidden state can be seen.
                    BookActivity.this.menuPager.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAnimationEnd(Animator animation) {

                }
                @Override
                public void onAnimationCancel(Animator animation) {

                }
                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).setDuration(200).alpha(1.0f).start();
        }
        private void hidePagerView(){
            Rect windowFrame = new Rect();
            BookActivity.this.toolbar.getGlobalVisibleRect(windowFrame);
            int y1  = windowFrame.bottom;
            int height = pageView.getView().getHeight();
            pageView.getView().setPivotY( (float) height);
            // 툴바 아래까지만 남도록 아래쪽 기준으로 축소
            BookActivity.this.pageView.getView().animate().setDuration(200).scaleY( (height - y1)/(float) height ).start();

            // Visibility changes only when the fade ends, so the pager stays laid out and visible
            // while its alpha drops to 0.
            BookActivity.this.menuPager.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    BookActivity.this.menuPager.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).setDuration(200).alpha(0.0f).start();
            // The tab bar disappears at once, without waiting for the 200 ms fade.
            if(BookActivity.this.tabLayout.getVisibility()==View.VISIBLE){
                BookActivity.this.tabLayout.setVisibility(View.GONE);
            }
        }
        /**
         * Paged mode needs both bookmarkOn and a ViewPager2Wrapper host. Either one alone gives
         * false.
         */
        private boolean isPagedMode() {
            return BookActivity.this.bookmarkOn && BookActivity.this.pageView instanceof ViewPager2Wrapper;
        }
        private boolean isPagedAdapter(PageViewHost currentPager) {
            return BookActivity.this.bookmarkOn && currentPager instanceof ViewPager2Wrapper;
        }
        /**
         * This matches isPagedMode, but with a given flag in place of the host type check.
         * reloadWithFlags compares the two.
         */
        private boolean isPagedWithFlag(boolean flag) {
            return BookActivity.this.bookmarkOn && flag;
        }
        private void refreshLayout() { refreshAll();}
        private void refreshAll() {
            final int page = BookActivity.this.pageView.getCurrentItem();
            final boolean newmode = BookActivity.this.menuHelper.isPagedMode();
            final int CHAR = BookActivity.this.pageIndex2.getCharForPage(page);              // 페이지의 첫 글자 위치
            Runnable load = new Runnable() {public void run() {
                BookActivity.this.bookContent2.layout(BookActivity.this, BookActivity.this.contentView.getPaint(), BookActivity.this.contentView, newmode, CHAR,false);
            }};
            Runnable a = new Runnable() { public void run() {
                BookActivity.this.pageIndex2.paginate(newmode,BookActivity.this.bookContent2.getTitles());         // 페이지 세분화
                BookActivity.this.pageAdapter.setPage(BookActivity.this.pageIndex2.getPages());
                int newPage = BookActivity.this.pageIndex2.getPageForChar(CHAR);       // 페이지 번호 반환
                BookActivity.this.pageView.setCurrentItem(newPage); setPageAndLimit(newPage, BookActivity.this.pageAdapter.getCount() - 1);
                updatePageNumber(newPage); updatePercentText(newPage); updateSeekProgress(newPage);
                BookActivity.this.pageAdapter.refresh();}};
            BookActivity.this.runLoadingTask(load, a);
        }
        private void gotoPageIndex(int i) {
            setPageSilently(i);
        }

    }
}
