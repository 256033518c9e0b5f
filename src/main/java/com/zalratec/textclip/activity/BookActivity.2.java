package com.zalratec.textclip.activity;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.database.DialogHelper;
import app.database.DisplayUtils;
import app.database.FileUtils;
import app.model.PdfThreadPool;
import app.model.TilePdfDrawable;
import app.view.PageViewHost;
import app.view.ReaderController;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalratec.textclip.R;
import com.zalratec.textclip.FileType.EpubFile;
import com.zalratec.textclip.FileType.FileContent;
import com.zalratec.textclip.FileType.PageInfo;
import com.zalratec.textclip.FileType.PageLayout;
import com.zalratec.textclip.FileType.PageLines;
import com.zalratec.textclip.component.BaseDataStore;
import com.zalratec.textclip.component.ListDirItem;
import com.zalratec.textclip.component.SettingsStore;
import com.zalratec.textclip.etc.Timeout;
import com.zalratec.textclip.init.AppStorage;
import com.zalratec.textclip.widget.MarginDialog;
import com.zalratec.textclip.widget.PaddingDialog;
import com.zalratec.textclip.widget.TextRecyclerView;
import com.zalratec.textclip.widget.TextSeekBar;
import com.zalratec.textclip.widget.ViewPager2Wrapper;
import com.shockwave.pdfium.PdfDocument;
import java.util.HashSet;
import java.util.Set;

public class BookActivity extends AppCompatActivity {

    int marginLeft;
    int marginRight2;
    int lastSeenIndex;
    int paddingBottom;


    int highlightColor2;
    int annotateIconOn;
    int activeIcon;
    public int brightnessLevel;
    public int brightnessLevel2;

    boolean immersiveMode = false;

    TextView contentView;
    TextView infoView;
    TextView bottomLabel;
    TextView headerView;
    boolean hasTwoPages = false;

    ReaderController pageAdapter;
    LinearLayout adContainer;
    LinearLayout bottomBar2;
    TabLayout tabLayout;
    PageViewHost pageView;

    private PdfThreadPool pdfThreadPool;
    private Timeout adScheduler;
    private AppStorage appStorage;

    private FileContent bookContent;
    private PageLayout bookContent2;
    private PageLines pageIndex2;
    int currentPage;
    int activeIconColor;

    float brightness = 0.0F;

    int backgroundColor = Color.DKGRAY;
    boolean hasCustomBackground = false;

    private Uri fileUri;
    private int savedPage;
    private int marginRight;
    public boolean autoAdvance = true;
    private HashSet<Long> bookmarkIds = new HashSet<Long>();
    private HashSet<Long> bookmarkIds2 = new HashSet<Long>();
    private HashSet<Long> highlightIds = new HashSet<Long>();
    private HashSet<Long> noteIds = new HashSet<Long>();
    private FirebaseAnalytics analytics;
    private HashSet<Long> noteidsState2 = new HashSet<Long>();

    ListDirItem currentItem;
    ImageButton directionButton;
    IndexFragment listener;

    TextView pageNumberText;
    TextView progressText;
    TextView pageNumberView;
    TextView chapterTitleView;
    TextSeekBar seekBar;

    boolean isLoadingContent;
    private int scrollState = 0;

    boolean brightnessEnabled = false;

    Set<String> excludedFiles;
    Set<String> bookmarkKeys;
    Set<String> hardKeysSecondary;
    Set<String> hardKeysTertiary;
    Set<String> hardKeysQuaternary;

    int direction = 0;
    boolean autoScroll = true;
    boolean isForward = true;
    boolean isVertical = false;
    boolean isDoublePage = false;
    boolean bookmarkOn = false;
    boolean autoScrollEnabled;
    boolean autoHide;
    boolean autoFlip;
    boolean menuVisible;
    boolean isFullScreen;
    boolean pendingReload;
    private boolean flagBookmark = false;
    private boolean flagNote = false;
    private boolean flagHighlight = false;
    private boolean flagUnderline = false;
    private boolean flagCustom = false;
    float zoomScale = 1.0f;
    int lastVisiblePos;
    private SettingsStore bookControls;


    private final SpanFilter eventRouter = new SpanFilter();
    private final MenuHelper menuHelper = new MenuHelper();
    private final SearchController gestureListener = new SearchController();
    private final PageLogPanel adjustHandler = new PageLogPanel();
    private final ClipSelectionListener dialogHelper = new ClipSelectionListener();
    private final LayoutPadder scrollHelper = new LayoutPadder();
    GestureListener gestureListener2 = new GestureListener();


    /**
     * Wires page-change tracking to whichever view setupViewOrientation chose, so it must run
     * after that method has set pageView.
     */
    private void setupPageListeners() {
        if (pageView instanceof ViewPager2Wrapper) {
            ViewPager2 pager = pageView.getViewPager2();
            pager.setOffscreenPageLimit(1);
            pager.g(new ViewPager2.i() {
                private int pageBeforeDrag;

                // Seeded from the current item so a drag that starts before any page change still
                // has a page to compare against.
                private int selectedPage = pageView.getCurrentItem();

                @Override
                public void a(int state) {
                    // Remembers the page at drag start. A drag that settles on that same page
                    // while it is the last page means the reader tried to go past the end, which
                    // opens the menu.
                    if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                        pageBeforeDrag = selectedPage;
                    } else if (state == ViewPager2.SCROLL_STATE_IDLE
                            && pageBeforeDrag == selectedPage
                            && pageBeforeDrag == pageIndex2.getLineCount() - 1) {
                        showMenuButton();
                    }
                }

                @Override
                public void b(int position, float positionOffset, int positionOffsetPixels) {
                    super.b(position, positionOffset, positionOffsetPixels);
                }

                @Override
                public void c(int page) {
                    // Every page change refreshes the page label, the percent text and the seek
                    // bar, so all three stay in step with the pager.
                    selectedPage = page;
                    updatePageNumber(page);
                    updatePercentText(page);
                    updateSeekProgress(page);
                }
            });
        } else {
            TextRecyclerView recycler = pageView.getViewRecycler();
            // Type 0 and 10 pages are spaced by the text's extra line spacing. Type 20 gets a 1dp
            // gap only in double page mode. Other types keep the recycler's default spacing.
            switch (currentItem.fileType) {
                case 0:
                case 10:
                    recycler.setPageSpacing( contentView.getLineSpacingExtra());
                    break;
                case 20:
                    if (isDoublePage) {
                        recycler.setPageSpacing(FileUtils.dpToPx(this, 1.0F));
                    }
                    break;
            }
            recycler.v();
            recycler.m(new RecyclerView.OnScrollListener() {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recycler.getLayoutManager();
                private int lastFirstVisible = -1;
                private int lastFirstCompletelyVisible = -1;
                private int lastLastVisible = -1;
                private int lastLastCompletelyVisible = -1;

                @Override
                public void onScrollStateChanged(RecyclerView view, int newState) {
                    scrollState = newState;
                    // Checked only once scrolling is idle. The last visible item must be the final
                    // one and the list must be unable to scroll further in direction 1, so the
                    // menu does not open while a last page is still partly shown.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        LinearLayoutManager lm = (LinearLayoutManager) view.getLayoutManager();
                        if (lm.c2() + 1 == lm.Y()
                                && !pageView.getViewRecycler().canScrollInDirection(1)) {
                            showMenuButton();
                        }
                    }
                }
                @Override
                public void onScrolled(RecyclerView view, int dx, int dy) {
                    // The labels are refreshed only when one of the four visible positions
                    // changes, not on every pixel scrolled. The -1 starting values make the first
                    // scroll always refresh.
                    if (lastFirstVisible != layoutManager.Z1()
                            || lastFirstCompletelyVisible != layoutManager.V1()
                            || lastLastVisible != layoutManager.c2()
                            || lastLastCompletelyVisible != layoutManager.a2()) {
                        lastFirstVisible = layoutManager.Z1();
                        lastFirstCompletelyVisible = layoutManager.V1();
                        lastLastVisible = layoutManager.c2();
                        lastLastCompletelyVisible = layoutManager.a2();
                        updatePageNumber(pageView.getCurrentItem());
                        updatePercentText(pageView.getCurrentItem());
                        updateSeekProgress(pageView.getCurrentItem());
                        setPageLabel(infoView, pageView.getCurrentItem());
                    }
                    if (currentItem.fileType == 20){ // PDF
                        // Redraw the visible tiled PDF pages while scrolling
                        LinearLayoutManager lm = (LinearLayoutManager)
                                view.getLayoutManager();
                        int first = lm.Z1();
                        int last = lm.c2();
                        // -1 means nothing is laid out yet, so there is no holder to look up.
                        if (first == -1) return;

                        View fv = view.b0(first)
                                .c_4.findViewById(R.id.page_pdf);
                        if (fv != null && fv instanceof ImageView) {
                            Drawable d = ((ImageView) fv)
                                    .getDrawable();
                            // Only tiled PDF drawables are invalidated; other images are left
                            // alone.
                            if (d instanceof TilePdfDrawable)
                                fv.invalidate();
                        }

                        // When only one page is visible, last equals first, and this check keeps
                        // that view from being invalidated twice.
                        if (last > first) {
                            View lv = view.b0(last).c_4
                                    .findViewById(R.id.page_pdf);
                            if (lv != null && lv instanceof ImageView) {
                                Drawable d = ((ImageView) lv)
                                        .getDrawable();
                                if (d instanceof TilePdfDrawable)
                                    lv.invalidate();
                            }
                        }
                    }
                }
            });
            if (currentItem.fileType == 20) {
                GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent event) {
                        if (!autoAdvance) {
                            if (recycler.getLinkAt(event) != null) {
                                // Stores the down time of a tap that lands on a link, but only
                                // while autoAdvance is off.
                                noteIds.add(event.getDownTime());
                            }
                        }
                        return true;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent event) {
                        // A double tap inside the menu tap zone is consumed without zooming.
                        if (gestureListener2.isInMenuTapZone(pageView.getView(), event)) {
                            return true;
                        }
                        recycler.zoomAt(event,brightnessLevel,brightnessLevel2);
                        return true;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent event) {
                        if (!autoAdvance) {
                            PdfDocument.Link link = recycler.getLinkAt(event);
                            if (link != null) {
                                gestureListener2.handleLink(link);
                            }
                        }
                        return true;
                    }
                };
                GestureDetector detector = new GestureDetector(this, gestureListener);
                pageView.getView().setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        detector.onTouchEvent(event);

                        // Returning false passes the touch on to the recycler so it still scrolls
                        // and flings. The detector only observes the events.
                        return false;
                    }
                });
            }
        }
    }


    /**
     * Toggles the side drawer: an open drawer is closed and the method returns, otherwise the
     * lists are refreshed and the drawer is opened.
     */
    private void loadBook() {
        getSideMenuFragment();

        // Turn off the drawer if it's open
        if (listener.isDrawerOpen()) {
            listener.closeDrawer();
            return;
        }
        // Turn on the drawer if it's off
        bottomBar2.post(new Runnable() {
            @Override
            public void run() {
                bottomBar2.setVisibility(LinearLayout.VISIBLE);
                if (currentItem.fileType == 10){
                    listener.refreshIndexPages((EpubFile) bookContent, bookContent2);
                }if (currentItem.fileType == 0 || currentItem.fileType == 10){
                    listener.refreshBookmarkPages(bookContent2);
                }
                if (currentItem.fileType == 20){
                    listener.refreshBookmarks();
                }
                listener.openDrawer();
            }
        });
    }

    private void setupViewOrientation() {
        // autoScroll selects the paged view, otherwise the recycler is used. The unused one is set
        // INVISIBLE rather than GONE, so it keeps its place in the layout.
        if (autoScroll) {
            ViewPager2 pager = findViewById(R.id.book_pager2);
            pageView = new ViewPager2Wrapper(pager);
        } else {
            pageView = (TextRecyclerView) findViewById(R.id.book_recycler);
        }

        if (pageView instanceof ViewPager2Wrapper) {
            findViewById(R.id.book_pager2).setVisibility(View.VISIBLE);
            findViewById(R.id.book_recycler).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.book_pager2).setVisibility(View.INVISIBLE);
            findViewById(R.id.book_recycler).setVisibility(View.VISIBLE);
        }

        if (pageView instanceof ViewPager2Wrapper) {
            if (isVertical) {
                pageView.getViewPager2().setOrientation(
                        ViewPager2.ORIENTATION_VERTICAL);
                pageView.getView().setLayoutDirection(
                        View.LAYOUT_DIRECTION_LTR);
                seekBar.setRotationY(0);
            } else if (isForward) {
                pageView.getViewPager2().setOrientation(
                        ViewPager2.ORIENTATION_HORIZONTAL);
                pageView.getView().setLayoutDirection(
                        View.LAYOUT_DIRECTION_LTR);
                seekBar.setRotationY(0);
            } else {
                pageView.getViewPager2().setOrientation(
                        ViewPager2.ORIENTATION_HORIZONTAL);
                pageView.getView().setLayoutDirection(
                        View.LAYOUT_DIRECTION_RTL);
                // In right-to-left mode the seek bar is mirrored so its progress runs the same way
                // as the pages.
                seekBar.setRotationY(180);
            }
        } else {
            if (isVertical) {
                pageView.getViewRecycler().setOrientation(
                        LinearLayout.VERTICAL);
                pageView.getView().setLayoutDirection(
                        View.LAYOUT_DIRECTION_LTR);
                seekBar.setRotationY(0);
            } else if (isForward) {
                pageView.getViewRecycler().setOrientation(
                        LinearLayout.HORIZONTAL);
                pageView.getView().setLayoutDirection(
                        View.LAYOUT_DIRECTION_LTR);
                seekBar.setRotationY(0);
            } else {
                pageView.getViewRecycler().setOrientation(
                        LinearLayout.HORIZONTAL);
                pageView.getView().setLayoutDirection(
                        View.LAYOUT_DIRECTION_RTL);
                seekBar.setRotationY(180);
            }
        }


        if (isGalleryShown()) {
            // The gallery's direction is read from the seek bar rotation, so this block must stay
            // after the orientation branches above.
            boolean reverse = seekBar.getRotationY() == 180;
            getOrCreateGallery().setReverse(reverse);
        }



        // Pinch zoom is enabled only for type 20 in the recycler. The pager never has it set here.
        if (pageView instanceof TextRecyclerView){
            if (currentItem.fileType == 20) {
                pageView.getViewRecycler().setZoomable(true);
            }else{
                pageView.getViewRecycler().setZoomable(false);
            }
        }
    }

    private void showOptionsDialog() {
        DialogHelper dialogHelper = new DialogHelper();
        dialogHelper.showLineCorrectionDialog(this, currentItem.fileType,
                flagBookmark, flagNote, flagHighlight, flagUnderline, flagCustom,
                bookControls, new DialogHelper.DoneListener() {
                    @Override
                    public void onDone() {
                        // All five flags are read back from the store after the dialog, not taken
                        // from the dialog itself.
                        flagBookmark = bookControls.isIndentLineCorrected(currentItem.fileType);
                        flagNote = bookControls.isPeriodLineCorrected(currentItem.fileType);
                        flagHighlight = bookControls.isRemoveLineCorrected(currentItem.fileType);
                        flagUnderline = bookControls.isTwoLineCorrected(currentItem.fileType);
                        flagCustom = bookControls.isEmptyLineCorrected(currentItem.fileType);
                        if (flagBookmark || flagNote || flagHighlight || flagUnderline || flagCustom) {
                            // The icon shows activeIcon while any correction is on.
                            directionButton.setImageResource(activeIcon);
                        } else {
                            directionButton.setImageResource(highlightColor2);
                        }
                        bookContent.applyFormatting(flagBookmark, flagNote, flagHighlight,
                                flagUnderline, flagCustom);
                        menuHelper.reopenBook();
                        // Reformatting changes where pages break, so the saved page log no longer
                        // matches and is cleared.
                        adjustHandler.clearPageLog();
                    }
                });

    }


    private void applyBackground(SettingsStore store) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        FileUtils.isBrightColor(backgroundColor);

        View pager = findViewById(R.id.book_pager2);
        View list = findViewById(R.id.book_recycler);
        pager.setBackgroundColor(backgroundColor);
        list.setBackgroundColor(backgroundColor);
    }

    private void showSettingsDialog() {
        MarginDialog.MarginChangeListener marginChangeListener = new MarginDialog.MarginChangeListener() {
            @Override
            public void onMarginChanged(int v1, int v2, int vv, int vvv) {

                lastSeenIndex = v1;
                marginLeft = v2;
                marginRight2 = vv;
                paddingBottom = vvv;

                bookControls.setTextMarginLeft(v1);
                bookControls.setTextMarginRight(v2);
                bookControls.setTextMarginTop(vv);
                bookControls.setTextMarginBottom(vvv);

                applyPadding( contentView);
                menuHelper.rebuildContent();
                adjustHandler.clearPageLog();
            }
        }
        ;
        // The dialog's two-page option applies only to the paged view with bookmarkOn set.
        boolean isTwoPage2 = pageView instanceof ViewPager2Wrapper && bookmarkOn;
        new MarginDialog( this, isTwoPage2, lastSeenIndex, marginLeft, marginRight2, paddingBottom, marginChangeListener);
    }

    /**
     * Moves back one screen. In the recycler the distance is one viewport less the header offset
     * or the content inset. For example, height 2000 with offset 100 scrolls up 1900.
     */
    private void turnToPrevPage(final boolean fls) {
        if (pageView instanceof RecyclerView) {
            int a;
            int b;
            if (isVertical) {
                a = 0;
                b = getHeaderOffset();
                b = pageView.getView().getMeasuredHeight() - b;
            } else {
                a = computeContentInset();
                a = pageView.getView().getMeasuredWidth() - a;
                b = 0;
            }

            // With fls the move is posted to the view and done through t1. Without it, scrollBy
            // jumps at once.
            if (fls) {
                final int a2 = a;
                final int b2 = b;
                pageView.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        pageView.getViewRecycler().t1(-a2, -b2);
                    }
                });

            } else {
                pageView.getViewRecycler().scrollBy(-a, -b);
                // When zoomed in, the layout is requested again after the jump.
                if (pageView.getViewRecycler().getCurrentScale() > 1.0f) {
                    pageView.getViewRecycler().requestLayout();
                }
            }
        } else if (fls) {
            pageView.getViewPager2().j(pageView.getCurrentItem() - 1, true);
        } else {
            pageView.setCurrentItem(pageView.getCurrentItem() - 1);
        }

        // Turning a page by hand stops auto scrolling, saves that state and clears both status
        // labels.
        if (autoScrollEnabled) {
            bookControls.setSoftkeyVisible( false);
            autoScrollEnabled = false;
            if (bottomLabel != null) {
                bottomLabel.setText("");
                bottomLabel.setBackgroundColor(0);
            }
            if (headerView != null) {
                headerView.setText("");
                headerView.setBackgroundColor(0);
            }

        }
    }

    private void updateOrientation() {
        DisplayUtils.setOrientation(this, getResources()
                .getConfiguration().orientation);
    }

    private void updatePageNumber(int page) {
        // Negative positions, such as -1 from an empty list, are ignored.
        if (page < 0) {
            return;
        }

        final String label;

        PageInfo pageInfo = pageIndex2.getLine(page);
        // Positions are shown one-based, and a second page is added only when the end index is not
        // -1. For example, start 4 and end 5 give "5,6"; start 4 and end -1 give "5".
        label = String.valueOf(pageInfo.getStartIndex() + 1) + ""
                + (pageInfo.getEndIndex() == -1 ? "" : (","
                + (pageInfo.getEndIndex() + 1)));

        progressText.setText(String.valueOf(bookContent2.getCount()));
        pageNumberText.post(new Runnable() {
            @Override
            public void run() {
                pageNumberText.setText(label);
            }
        });
    }

    private void showDisplayDialog() {

        PaddingDialog.PaddingChangeListener listener = new PaddingDialog.PaddingChangeListener(){

            // Applied live while the dialog is open. The values are saved only when it is
            // dismissed.
            public void onPaddingChanged(boolean isEnabled, float ratio) {
                brightnessEnabled = isEnabled;
                brightness = ratio;
                scrollHelper.updatePadding();
                invalidateOptionsMenu();
            }
            public void onPaddingDismissed(boolean isEnabled, float ratio) {
                pageAdapter.hideMenu();
                SettingsStore controls = new SettingsStore(BookActivity.this);
                controls.setTextPaddingEnabled(brightnessEnabled);
                controls.setTextPaddingRatio(brightness);
            }
        };
        new PaddingDialog(BookActivity.this, brightnessEnabled, brightness, listener);
    }




    private void updatePercentText(int page) {
        final String pointsUsed;
        if (pageAdapter.getPageCount() != 1) {
            // Integer percent of the last page index. Page 3 of 7 gives 3*100/6 = 50. A single
            // page skips the division and shows 100.
            pointsUsed = String.valueOf(page * 100
                    / (pageAdapter.getPageCount() - 1));
        } else {
            pointsUsed = String.valueOf(100);
        }

        chapterTitleView.post(new Runnable() {
            @Override
            public void run() {
                chapterTitleView.setText(pointsUsed + "%");
            }
        });
    }



    private void setCrashReporter() {
        final Thread.UncaughtExceptionHandler exceptionHandler = Thread
                .getDefaultUncaughtExceptionHandler();
        // setup handler for uncaught exception
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            // Adds reader state to a crash report, then always hands the crash to the previous
            // handler so normal crash handling still happens.
            public void uncaughtException(Thread thread, Throwable ex) {
                // handle crash
                try {
                    // Each field is put in front of the string, so the report reads page count,
                    // length, opt_text_2page, direction, doctype.
                    String info = "";
                    info += "doctype:" + currentItem.fileType + ", ";
                    info = "direction:" + direction + ", " + info;
                    info = "opt_text_2page:" + bookmarkOn + ", " + info;
                    if (bookContent.getText() != null) {
                        info = "length:" + bookContent.getText().length() + ", "
                                + info;
                    }
                    info = "page count:" + pageAdapter.getPageCount() + ", "
                            + info;
                    FileUtils.reportCrash("catchException", "current page:"
                            + pageView.getCurrentItem() + ", " + info);
                } catch (Exception throwable) {
                    throwable.printStackTrace();
                }
                exceptionHandler.uncaughtException(thread, ex);
            }

        });
    }


    private void updateSeekProgress(int page) {
        seekBar.setProgress(page);
    }

    private final void restoreSettings() {
        BaseDataStore config = new BaseDataStore(this);
        int expirationCode = config.getRemoteLicenceExpireCode();
        int blockCode = config.getRemoteLicenceBlockCode();
        int mode = config.getRemoteLicenceUpdateCode();
        boolean showDialog = config.isRemoteLicenceChanged();
        String title = config.getRemoteLicenceChangeMsg();
        String message = config.getRemoteLicenceChangeUrl();

        // Remote codes are compared with this app's version code. Expire and update codes match at
        // or above it, the block code only on equality. Several dialogs can show at once.
        int code = FileUtils.getVersionCode(this);
        if (showDialog) {
            DialogHelper dialog = new DialogHelper();
            dialog.showUpdateDialog(this, title, message);
        }

        if (expirationCode >= code) {
            DialogHelper dialog = new DialogHelper();
            dialog.showUpdateNoticeDialog(this, true);
        }
        if (blockCode == code) {
            DialogHelper dialog = new DialogHelper();
            dialog.showUpdateNoticeDialog(this, true);
        }
        if (mode >= code) {
            DialogHelper dialog = new DialogHelper();
            dialog.showUpdateNoticeDialog(this, false);
        }

    }

    private void applyTheme() {
        LinearLayout bottomBar = findViewById(R.id.bottom_background);
        // Tinting and text style follow what FileUtils.isDarkColor returns for the background.
        // When it is true, the bar is darkened by 20% and the text is light and normal weight.
        // Otherwise the bar is darkened by 5% and the text is dark grey and bold.
        boolean isLightColor = FileUtils.isDarkColor(backgroundColor);
        int colored = backgroundColor;
        if (isLightColor) {
            bottomBar.setBackgroundColor(ColorUtils.blendARGB(
                    colored, Color.BLACK, 0.2f));
        } else {
            bottomBar.setBackgroundColor(ColorUtils.blendARGB(
                    colored, Color.BLACK, 0.05f));
        }
        int textColor = isLightColor ? Color.parseColor("#EEEEEE") :
                Color.parseColor("#616161");
        pageNumberText.setTextColor(textColor);
        progressText.setTextColor(textColor);
        pageNumberView.setTextColor(textColor);
        chapterTitleView.setTextColor(textColor);
        int typefaceStyle;
        if (isLightColor) {
            typefaceStyle = Typeface.NORMAL;
        } else {
            typefaceStyle = Typeface.BOLD;
        }
        pageNumberText.setTypeface(null, typefaceStyle);
        progressText.setTypeface(null, typefaceStyle);
        pageNumberView.setTypeface(null, typefaceStyle);
        chapterTitleView.setTypeface(null, typefaceStyle);

        // Apply the correct seekbar style for dark/light backgrounds
        if (isLightColor) {
            // The seek bar is replaced only when its style differs. The returned view replaces the
            // seekBar field, so older references to the old bar go stale.
            if (seekBar.getCurrentStyle() != R.style.AppSeekDarkTheme) {
                seekBar = replaceSeekBarStyle(isLightColor, R.style.AppSeekDarkTheme,
                        bottomBar, seekBar);
            }
        } else {
            if (seekBar.getCurrentStyle() != R.style.AppSeekLightTheme) {
                seekBar = replaceSeekBarStyle(isLightColor, R.style.AppSeekLightTheme,
                        bottomBar,seekBar);
            }
        }
    }



    /**
     * marginRight acts as a mode here: 0 means never, 1 means only in immersive mode without a
     * navigation bar, 2 means always. Any other value means never.
     */
    private final boolean shouldShowTwoPages() {
        int ratioIndex = marginRight;
        if (ratioIndex == 0) {
            return false;
        } else if (ratioIndex == 1) {
            return immersiveMode && !FileUtils.hasNavigationBar(this);
        } else if (ratioIndex == 2) {
            return true;
        } else {
            return false;
        }
    }

    private void setSeekBarListener() {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int person, boolean fromUser) {
                // Only user drags move the page. updateSeekProgress also sets the progress, and
                // reacting to that would start another page change.
                if (fromUser) {
                    if ((currentItem.fileType == 0) || (currentItem.fileType == 10)){
                        pageView.setCurrentItem(person);
                    }else if (currentItem.fileType == 20) {
                        // For type 20 the bar position is mapped through getLineStart before the
                        // gallery scrolls.
                        int index = pageIndex2.getLineStart(person);
                        getOrCreateGallery().scrollToPage(index, getPageWidth());
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if ((currentItem.fileType == 0) || (currentItem.fileType == 10)){
                    // For text, the page before the drag is logged when tracking starts.
                    adjustHandler.addCurrentPageToLog();
                } else if (currentItem.fileType == 20) {
                    adContainer.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }




}
