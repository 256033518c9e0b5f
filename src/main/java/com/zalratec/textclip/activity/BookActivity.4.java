package com.zalratec.textclip.activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.s;
import androidx.recyclerview.widget.RecyclerView;

import app.database.DialogHelper;
import app.database.DisplayUtils;
import app.database.FileUtils;
import app.database.PageCacheHelper;
import app.database.ReaderSettings;
import app.view.PageViewHost;
import app.view.ReaderController;
import app.model.PdfDocumentWrapper;
import app.model.PdfThreadPool;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalratec.textclip.R;
import com.zalratec.textclip.FileType.EpubFile;
import com.zalratec.textclip.FileType.FileContent;
import com.zalratec.textclip.FileType.PageLayout;
import com.zalratec.textclip.FileType.PageLines;
import com.zalratec.textclip.FileType.PdfPageSource;
import com.zalratec.textclip.FileType.TextPager;
import com.zalratec.textclip.FileType.TextPaginator;
import com.zalratec.textclip.FileType.TextSource;
import com.zalratec.textclip.component.AppPreferences;
import com.zalratec.textclip.component.BaseDataStore;
import com.zalratec.textclip.component.ListDirItem;
import com.zalratec.textclip.etc.BookmarkStore;
import com.zalratec.textclip.etc.Timeout;
import com.zalratec.textclip.init.AppPaths;
import com.zalratec.textclip.init.AppStorage;
import com.zalratec.textclip.widget.MenuViewPager;
import com.zalratec.textclip.widget.TextSeekBar;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Reader screen for text, EPUB and PDF books.
 */
public class BookActivity extends AppCompatActivity {
    private AdView adView;
    boolean fontSettingsChanged;
    private AdRequest adRequest;
    ImageButton lastFileButton;
    float[] cropRect;
    ActionMode actionMode;
    private Timeout adScheduler;
    int pageIndex;
    TextView contentView;
    int pageStyleAlt;
    TextView infoView;
    public int brightnessLevel;
    public int brightnessLevel2;
    boolean brightnessAuto;
    boolean brightnessManual;
    int bookmarkCount;
    boolean brightnessFlagA;
    boolean brightnessFlagB;
    int brightnessLevel3;
    private FileContent bookContent;
    boolean brightnessChanged;
    SpannableString highlightText;
    Set<String> bookmarkKeys;
    private PageLayout bookContent2;
    private boolean adEnabled;
    Set<String> hardKeysSecondary;
    private PageLines pageIndex2;
    private boolean isEncodingSet;
    Set<String> hardKeysTertiary;
    private int adIntervalSeconds;
    Set<String> hardKeysQuaternary;
    private PdfDocumentWrapper cacheManager;
    private int marginRight;
    Set<String> excludedFiles;
    private PdfThreadPool pdfThreadPool;
    private int marginTop;
    boolean autoHide;
    private AppPreferences bookControls;
    private int adSizeMode;
    boolean isLoadingContent;
    private int lineSpacing;
    boolean autoFlip;
    Intent bookIntent;
    int lastPageRead;
    Menu optionsMenu;
    private boolean autoEncoding;
    boolean hasTwoPages;
    IndexFragment listener;
    private String bookmarkLabel;
    boolean boldText;
    GalleryFragment galleryFragment;
    float fontScale;
    ListDirItem currentItem;
    boolean autoScroll;
    LinearLayout bottomBar;
    int lastVisiblePos;
    Toolbar toolbar;
    int pageHeight;
    boolean autoScrollEnabled;
    TabLayout tabLayout;
    TextView hintView;
    MenuViewPager menuPager;
    MenuPagerAdapter menuPagerAdapter;
    LinearLayout adContainer;
    PageViewHost pageView;
    ReaderController pageAdapter;
    ViewGroup contentContainer;
    int lastSeenIndex;
    int iconLevel0;
    TextView headerView;
    int marginLeft;
    int iconLevel1;
    TextView bottomLabel;
    int marginRight2;
    int iconLevel2;
    LinearLayout bottomBar2;
    int paddingBottom;
    int iconLevel3;
    LinearLayout menuLayout;
    int iconLevel4;
    RelativeLayout infoBar;
    int nightIconRes;
    TextView pageNumberText;
    int activeIcon;
    TextView progressText;
    Typeface readerTypeface;
    int bottomIcon;
    TextView pageNumberView;
    boolean boldText2;
    int bottomIcon2;
    TextView chapterTitleView;
    boolean isUnderlined;
    int bookmarkIconOn;
    private AppStorage appConfig;
    RecyclerView bookRecycler;
    int bookmarkIconOn2;
    private FirebaseAnalytics analytics;
    TextSeekBar seekBar;
    private int savedPage;
    private Uri fileUri;
    int bookmarkOffIcon;
    int bookmarkOffIcon2;
    boolean hasPendingOpen;
    private Thread loadingThread;
    private boolean initialized = false;
    private boolean isLoaded = false;
    private boolean isPaused = false;
    private boolean finishing = false;
    private final SpanFilter eventRouter = new SpanFilter();
    private final MenuHelper menuHelper = new MenuHelper();
    private final SearchController gestureListener = new SearchController();
    private final PageLogPanel adjustHandler = new PageLogPanel();
    private final ClipSelectionListener dialogHelper = new ClipSelectionListener();
    private final LayoutPadder scrollHelper = new LayoutPadder();
    private final ItemOpener actionHandler = new ItemOpener();
    public final SharedPageState fileController = new SharedPageState();
    private BookmarkStore bookmarks = new BookmarkStore();
    PageGestureListener pageGestureListener = new PageGestureListener();
    private int currentChapter = 0;
    /**
     * These defaults hold only until initUi, which overwrites each of them from ReaderSettings.
     */
    boolean immersiveMode = false;
    boolean isDoublePage = false;
    boolean bookmarkOn = false;
    int direction = 0;
    boolean autoScroll2 = true;
    boolean isForward = true;
    boolean isVertical = false;
    int highlightColor = -3355444;
    int backgroundColor = -12303292;
    boolean isImmersive = false;
    int fontSize = 15;
    int letterSpacing = 0;
    int lineSpacing2 = 0;
    boolean hasHighlight = false;
    boolean hasBookmark = false;
    boolean hasNote = false;
    int lineSpacingMode = 0;
    boolean hasCustomBackground = false;
    boolean brightnessEnabled = false;
    float brightness = 0.0F;
    private boolean flagBookmark = false;
    private boolean flagNote = false;
    private boolean flagHighlight = false;
    private boolean flagUnderline = false;
    private boolean flagCustom = false;
    public boolean autoAdvance = true;
    /**
     * Down times of touches on the page button wall, one entry per gesture.
     */
    private HashSet<Long> bookmarkIds = new HashSet<>();
    private HashSet<Long> highlightIds = new HashSet<>();
    private HashSet<Long> noteIds = new HashSet<>();
    private HashSet<Long> loadedPageIds = new HashSet<>();
    private boolean pendingRefresh = false;

    // File types: 0 = text, 10 = EPUB, 20 = PDF
    private void updateSeekBar(final int direction, final int step) {
        // Text, EPUB and PDF set the bar the same way, and any other type leaves it untouched.
        // step becomes the maximum and direction the progress, so callers pass a zero-based
        // position and the last index.
        int fileType = currentItem.fileType;
        if (fileType == 0) {
            seekBar.setMax(step);
            seekBar.setProgress(direction);
        } else if (fileType == 10) {
            seekBar.setMax(step);
            seekBar.setProgress(direction);
        } else if (fileType == 20) {
            seekBar.setMax(step);
            seekBar.setProgress(direction);
        }
    }

    private void setupPageButtons(boolean hasBookmark2, boolean isLoadingContent2, final boolean autoFlip2, int lastPageRead2, boolean hasTwoPages2, boolean boldText2) {
        FrameLayout viewContainer = findViewById(R.id.book_soft_layout);

        // The previous button layout is removed first, so switching modes never stacks two layouts
        // in the frame.
        if (contentContainer != null) {
            viewContainer.removeView(contentContainer);
        }
        View view = null;
        if (lastPageRead2 == 0) {
            view = View.inflate(this, R.layout.item_text_pagebtn_side_v, null);
            viewContainer.addView(view);
        }
        // 塊狀上(+)下(-)
        else if (lastPageRead2 == 1) {

            view = View.inflate(this, R.layout.item_text_pagebtn_block_h, null);
            // Only this block mode is added as full width with wrapped height. The other modes get
            // FrameLayout's default parameters, because inflating with a null root drops the
            // layout's own ones.
            viewContainer.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // 塊狀左(-)右(+)
        else if (lastPageRead2 == 2) {
            view = View.inflate(this, R.layout.item_text_pagebtn_block_v, null);
            viewContainer.addView(view);
        }
        // 左(-)右(+)
        else if (lastPageRead2 == 3) {
            view = View.inflate(this, R.layout.item_text_pagebtn_side_h, null);
            viewContainer.addView(view);
        }
        // contentContainer is assigned before the early return, since openBook hides it right
        // after this method.
        contentContainer = view.findViewById(R.id.pagebtn_layout);
        // When buttons are off, the wall listener, gravity and styles below are all skipped.
        if (!hasBookmark2) {
            return;
        }

        // Modes 0 and 1 attach the touch recorder to the wall. Mode 3 gets neither the recorder
        // nor a gravity change.
        if (lastPageRead2 == 0) {
            setupPageWall();
        }
        // 塊狀上(+)下(-)
        else if (lastPageRead2 == 1) {

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) contentContainer.getLayoutParams();
            View wallLayout = setupPageWall();

            // In mode 1 the buttons sit at the bottom with the wall shown, or at the top with the
            // wall gone.
            if (hasTwoPages2) {
                lp.gravity = Gravity.BOTTOM;
                wallLayout.setVisibility(View.VISIBLE);
            } else {
                lp.gravity = Gravity.TOP;
                wallLayout.setVisibility(View.GONE);
            }
            contentContainer.setLayoutParams(lp);
        }
        // 塊狀左(-)右(+)
        else if (lastPageRead2 == 2) {

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) contentContainer.getLayoutParams();
            // In mode 2, boldText2 picks the side the button block hugs.
            if (boldText2) {
                lp.gravity = Gravity.LEFT;
            } else {
                lp.gravity = Gravity.RIGHT;
            }
            contentContainer.setLayoutParams(lp);
        }

        // 向前
        headerView = contentContainer.findViewById(R.id.pagebtn_min);
        // 向後
        bottomLabel = contentContainer.findViewById(R.id.pagebtn_pls);
        // With isLoadingContent2 both buttons share the normal style. Otherwise autoFlip2 decides
        // which button gets the alternate style.
        if (isLoadingContent2) {
            stylePageButton(headerView);
            stylePageButton(bottomLabel);
        } else {
            if (autoFlip2) {
                styleAltPageButton(bottomLabel);
                stylePageButton(headerView);
            } else {
                styleAltPageButton(headerView);
                stylePageButton(bottomLabel);
            }
        }

    }

    // Records the down time of every touch on the page button wall
    private View setupPageWall() {
        View wallLayout = contentContainer.findViewById(R.id.pagebtn_wall);
        wallLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event of one gesture carries the same ACTION_DOWN time, so the set keeps
                // one entry per gesture.
                bookmarkIds.add(event.getDownTime());
                // Returning false leaves the event unconsumed, so it still reaches the page's
                // normal touch handling.
                return false;
            }

        });
        return wallLayout;
    }

    /**
     * 是否為最後一頁
     *
     * @return
     */
    private boolean isLastPage() {

        // Books of five pages or fewer never count as being on their last page. With 6 pages,
        // current item 5 (zero-based) is the last.
        return pageAdapter.getPageCount() > 5 && (pageAdapter.getPageCount() == (pageView.getCurrentItem() + 1));
    }

    // Delays the ad load by two minutes when more than two loads happened within the last two minutes
    private final void loadAdWithDelay(BaseDataStore dataStore, AdRequest request, AdView view) {
        // recentLoad is true when the last recorded load was under 120000 ms (two minutes) ago.
        // For example, a load 90 s ago gives 120000 > 90000, so it counts as recent.
        boolean recentLoad = 120000L > System.currentTimeMillis() - dataStore.getLastLoadTime();
        int loadCount = dataStore.getLoadCount();
        // Throttling needs both a recent load and three or more counted loads, and either alone
        // loads at once. The delayed load is posted to the main looper, so it runs on the UI
        // thread and keeps the view and request for the full two minutes.
        if (recentLoad && loadCount > 2) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.loadAd(request);
                }
            }, 120000L);
        } else {
            view.loadAd(request);
        }
        Bundle bundle = new Bundle();
        // This test must stay the same as the one above, so the logged key matches what was
        // actually done.
        if (recentLoad && loadCount > 2) {
            bundle.putInt("load_delay", 1);
        } else {
            bundle.putInt("load", 1);
        }
        // One event is logged on every call, whether the load was delayed or not.
        analytics.logEvent("ad_load_book_prevent", bundle);
    }

    /**
     * Order matters here. The item must be known before ReaderSettings is built for its file type,
     * and the theme must be set before setContentView for it to apply.
     */
    private void initUi(Bundle savedInstanceState) {
        initialized = true;
        brightnessChanged = bookIntent.getBooleanExtra("isUpdated", false);
        if (savedInstanceState == null) {
            currentItem = bookIntent.getParcelableExtra("ListDirItem");
        } else {
            currentItem = savedInstanceState.getParcelable("ListDirItem");
        }
        setTheme(FileUtils.getThemeRes(bookControls.isMenuTheme()));
        applyWindowSettings();
        BaseDataStore a = new BaseDataStore(this);
        adEnabled = a.isAdEnabled();
        isEncodingSet = a.isEncodingSet();
        adIntervalSeconds = a.getAdIntervalSeconds();
        marginRight = a.getMarginRight();
        marginTop = a.getMarginTop();
        adSizeMode = a.getAdSizeMode();
        lineSpacing = a.getLineSpacing();
        ReaderSettings s = new ReaderSettings(this, 1, currentItem.fileType);
        immersiveMode = AppPaths.applyWindowFlags(this, 1, s.twoPageMode, s.columnWidth);
        AppPaths.applyBarColors(this, bookControls.isMenuTheme(), s.twoPageMode,
                s.columnWidth);
        isDoublePage = s.verticalText;
        brightnessManual = s.fullScreen;
        brightnessAuto = s.hideStatusBar;
        bookmarkCount = s.brightness;
        brightnessFlagA = s.showPageNumber;
        brightnessFlagB = s.showClock;
        brightnessLevel3 = s.pageMargin;

        autoEncoding = s.nightMode;

        bookmarkLabel = s.fontName;

        bookmarkOn = s.tapToTurn;

        pageHeight = s.lineSpacing;

        direction = s.paragraphSpacing;

        autoScroll2 = s.justifyText;

        isForward = s.hyphenate;

        isVertical = s.keepScreenOn;
        highlightColor = s.rightPadding;
        backgroundColor = s.columnWidth;

        fontSize = s.topPadding;

        letterSpacing = s.bottomPadding;

        lineSpacing2 = s.leftPadding;

        readerTypeface = s.typeface;

        boldText2 = s.volumeKeyTurn;
        isUnderlined = s.autoBrightness;
        hasHighlight = s.showBattery;
        hasBookmark = s.showTime;

        hasNote = s.showProgress;

        lineSpacingMode = s.progressStyle;

        hasCustomBackground = s.showChapterTitle;

        flagBookmark = s.highlightBold;

        flagNote = s.highlightItalic;

        flagHighlight = s.highlightUnderline;

        flagUnderline = s.highlightStrike;

        flagCustom = s.highlightBackground;
        brightnessEnabled = s.wordWrap;
        brightness = s.textScale;
        hasPendingOpen = s.enableSearch;
        fontSettingsChanged = s.enableSelection;
        cropRect = s.margins;
        pageIndex = s.marginLeft;

        pageStyleAlt = s.marginRight;

        brightnessLevel = s.marginTop;

        brightnessLevel2 = s.marginBottom;
        isImmersive = s.useCustomColors;
        lastSeenIndex = s.colorMode;

        marginLeft = s.textColor;
        marginRight2 = s.shadowColor;
        paddingBottom = s.dimLevel;
        bookmarkKeys = s.bookmarks;
        hardKeysSecondary = s.highlights;

        hardKeysTertiary = s.notes;
        hardKeysQuaternary = s.tags;
        excludedFiles = s.excludedWords;
        autoHide = s.showFooter;
        isLoadingContent = s.showHeader;
        autoFlip = s.autoScroll;
        lastPageRead = s.scrollSpeed;
        hasTwoPages = s.pageFlip;
        boldText = s.animatePages;

        fontScale = s.animationSpeed;
        autoScroll = s.tapZones;
        lastVisiblePos = s.pageTurnDirection;
        autoScrollEnabled = s.firstPageCover;
        setContentView(R.layout.activity_book);
        DisplayUtils.applyDimLayer(this, s.hideStatusBar, s.brightness);
        bottomBar = findViewById(R.id.text_toolbar_layout);
        toolbar = findViewById(R.id.text_toolbar);
        menuPager = findViewById(R.id.text_menu_pager);
        contentView = findViewById(R.id.paint_view);
        infoView = findViewById(R.id.paint_pageno);

        adContainer = findViewById(R.id.fragment_gallery_layout);
        bottomBar2 = findViewById(R.id.text_side_layout);
        menuLayout = findViewById(R.id.bottom_layout);
        infoBar = findViewById(R.id.bottom_pageno_box);
        pageNumberView = findViewById(R.id.bottom_pageno_guide_txt);
        pageNumberText = findViewById(R.id.bottom_pageno_txt);
        progressText = findViewById(R.id.bottom_pagesum_txt);
        chapterTitleView = findViewById(R.id.bottom_percent_txt);
        bookRecycler = findViewById(R.id.bottom_rollback_listview);
        seekBar = findViewById(R.id.bottom_seekbar);
        lastFileButton = findViewById(R.id.btn_next);
        lastFileButton.setVisibility(View.GONE);
        LinearLayout ad_layout_linearLayout = findViewById(R.id.bottom_layout_ad);
        setupAdLayout(ad_layout_linearLayout);
        setupControls(bookControls);
        setupToolbar();
        setupMenuPager();
        setupIcons();
        setupSelectionMenu(contentView);
        setupContentTouch(contentView);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            seekBar.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Jump to the saved offset, or to the top when opened from a search
        int prevPage = currentItem.prevOffset;
        // A search jump starts from offset 0. Saved state below overrides both the search fields
        // and the offset, so a recreated activity keeps its own position.
        if (bookIntent.hasExtra("searchWord")) {
            gestureListener.query = bookIntent.getStringExtra("searchWord");
            gestureListener.matchOffsets = bookIntent.getIntegerArrayListExtra("searchList");
            // -1 marks that no match is selected.
            gestureListener.currentMatch = bookIntent.getIntExtra("searchIndex", -1);
            prevPage = 0;
        }
        if (savedInstanceState != null) {
            currentItem = savedInstanceState.getParcelable("ListDirItem");
            // If the file can no longer be opened after a restore, the screen closes before any
            // loading starts.
            if (!checkFileAccess(currentItem.title, currentItem.path)) {
                // 開啟檔案失敗.
                Toast.makeText(this, R.string.error_msg16, Toast.LENGTH_SHORT).show();
                closeBook();
                return;
            }
            gestureListener.query = savedInstanceState.getString("searchWord");
            gestureListener.matchOffsets = savedInstanceState.getIntegerArrayList("searchList");
            gestureListener.currentMatch = savedInstanceState.getInt("searchIndex", -1);
            prevPage = savedInstanceState.getInt("prevOffSet", 0);
        }

        currentChapter = prevPage;

        int fileType = currentItem.fileType;
        // Each file type is opened through startLoading. EPUB and PDF first check or open the
        // file, and on failure they close the screen without calling openBook.
        if (fileType == 0) {
            final int page = prevPage;
            startLoading(new Runnable() {

                @Override
                public void run() {
                    openBook(page);
                }

            });
        } else if (fileType == 10) {
            final int page = prevPage;
            startLoading(new Runnable() {
                @Override
                public void run() {
                    ListDirItem item = currentItem;
                    if (!PageCacheHelper.canLoadPage(BookActivity.this, item.size, item.title, item.path)) {
                        Toast.makeText(BookActivity.this, R.string.error_msg12, Toast.LENGTH_SHORT).show();
                        closeBook();
                        return;
                    }
                    openBook(page);
                }

            });
        } else if (fileType == 20) {
            final int page = prevPage;
            startLoading(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (false) {
                            throw (IOException) null;
                        }
                        ListDirItem item = currentItem;
                        // size selects how the PDF is opened: 1 opens it by the title field, and 4
                        // parses path as a Uri.
                        if (item.size == 1) {
                            cacheManager = new PdfDocumentWrapper(item.title);
                        } else if (item.size == 4) {
                            Uri uri = Uri.parse(item.path);
                            cacheManager = new PdfDocumentWrapper(uri);
                        }
                        pdfThreadPool = new PdfThreadPool(cacheManager);
                        // The password has to be set before open, and page sizes are built only
                        // once the document is open.
                        if (currentItem.extra != null) {
                            cacheManager.setPassword(currentItem.extra);
                        }
                        cacheManager.open(BookActivity.this);
                        cacheManager.buildPageSizes();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(BookActivity.this, R.string.error_msg14, Toast.LENGTH_SHORT).show();
                        closeBook();
                        return;
                    }
                    openBook(page);
                }
            });
        }

    }

    /**
     * 根據提供檔案路徑產生底層pageAdapter
     */
    private void loadContent(int prevChapter) {
        // Called from the first runnable given to runInBackground in openBook, so UI work here is
        // posted to the main looper.
        boolean hasBookmark = menuHelper.isPagedWithFlag(autoScroll2);
        int fileType = currentItem.fileType;
        if (fileType == 0) {
            if (autoEncoding) {
                // bookmarkLabel is replaced by the value read from the file before TextSource uses
                // it, and the options menu is rebuilt to reflect it.
                bookmarkLabel = FileUtils.readPreviewText(this, currentItem.size, currentItem.title,
                        currentItem.path, currentItem.time);

                invalidateOptionsMenu();
            }
            TextSource b = new TextSource(currentItem.size, currentItem.title, currentItem.path,
                    bookmarkLabel);
            b.applyFormatting(flagBookmark, flagNote, flagHighlight, flagUnderline,
                    flagCustom);
            TextPaginator p = new TextPaginator(b.getText().toString());
            // Character widths are measured with the view's own paint before layout, so the pages
            // match what contentView draws.
            p.measureCharWidths(contentView.getPaint());
            p.layout(this, contentView.getPaint(), contentView, hasBookmark, prevChapter,
                    false);

            bookContent = b;
            highlightText = new SpannableString(bookContent.getText());
            bookContent2 = p;

        } else if (fileType == 10) {

            PageCacheHelper.invalidateStaleCache(this, currentItem.title);
            EpubFile b = new EpubFile(this, contentView, currentItem.size, currentItem.title, currentItem.path);
            // Empty content means the file could not be read
            if (b.getText().length() == 0) {
                // Toast and closeBook need the UI thread, hence the post to the main looper.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(BookActivity.this, R.string.error_msg12, Toast.LENGTH_SHORT).show();
                        closeBook();
                    }
                });
            }

            b.linkifySpans(new EpubFile.LinkClickListener() {

                @Override
                public void onTagOffset(int tagOffset) {
                    // With autoAdvance, a link click only reloads the current page. Otherwise the
                    // current page is added to the page log first, and then the view moves to the
                    // link's offset.
                    if (autoAdvance) {
                        reloadPage(Boolean.FALSE, pageView.getCurrentItem());
                    } else {
                        adjustHandler.addCurrentPageToLog();
                        menuHelper.setPageSilently(tagOffset);
                    }
                }

                @Override
                public void onLinkHref(String href) {
                    Log.d("debug ClickableSpan", "onClinckImage:" + href);
                    DialogHelper dialog = new DialogHelper();
                    dialog.showImagePopup(BookActivity.this, href, pageView.getView(), backgroundColor);
                }
            });
            b.applyFormatting(flagBookmark, flagNote, flagHighlight, flagUnderline,
                    flagCustom);

            TextPager p = new TextPager(b.getText(), b.getToc(), currentItem.time,
                    currentItem.fileName, bookmarks);
            p.layout(this, contentView.getPaint(), contentView, hasBookmark, prevChapter,
                    true);

            bookContent = b;
            // SpannableString copies the text, so spans later added to highlightText leave
            // bookContent's text unchanged.
            highlightText = new SpannableString(bookContent.getText());

            bookContent2 = p;

        } else if (fileType == 20) {
            // For PDF, the wrapper opened in initUi is both the content and the document behind
            // the page source.
            bookContent = cacheManager;
            PdfPageSource b = new PdfPageSource((PdfDocumentWrapper) bookContent);
            bookContent2 = b;
            b.layout(this, contentView.getPaint(), contentView, hasBookmark, prevChapter,
                    false);
        }
    }

    /**
     * Loads the book content in the background and builds the pages once it is done.
     *
     * @param prevPage offset to open the book at
     */
    private void openBook(final int prevPage) {
        resetTtsBar();
        prepareLoading();
        // Read once on the calling thread and captured, so both runnables use the same paging
        // flag.
        final boolean hasBookmark = menuHelper.isPagedWithFlag(autoScroll2);
        runInBackground(new Runnable() {
                   @Override
                   public void run() {
                       // Status 2 lays out from offset 0, yet the page to show is still looked up
                       // from prevPage below.
                       if (currentItem.status == 2) {
                           loadContent(0);
                       } else {
                           loadContent(prevPage);
                       }
                       dialogHelper.restoreMemos();

                   }
               },
                new Runnable() {
                    @Override
                    public void run() {
                        // pageIndex2 must exist before the gallery, page view, seek bar and
                        // rollback list are set up.
                        pageIndex2 = new PageLines(currentItem.fileType, bookContent.getText());
                        pageIndex2.updateText(hasBookmark, bookContent2.getTitles());
                        initGalleryFragment();
                        scrollHelper.updatePadding();

                        setupPageView();
                        setupSeekBar();

                        setupRollbackList();

                        pageAdapter.setPage(pageIndex2.getLineCount());
                        final int target = pageIndex2.findLineAt(prevPage);
                        pageView.setCurrentItem(target);

                        // The maximum is the last index. For example, 200 pages give a 0..199
                        // range with the thumb at target.
                        updateSeekBar(target, pageAdapter.getPageCount() - 1);

                        restorePendingPage();

                        // setupPageButtons assigns contentContainer, which is hidden right after,
                        // so it must run first. autoHide decides whether the buttons get styles
                        // and listeners.
                        setupPageButtons(autoHide, isLoadingContent, autoFlip, lastPageRead, hasTwoPages,
                                boldText);

                        applyPageButtonStyle(autoHide, lastPageRead, fontScale);

                        setupTopBar();
                        infoBar.setVisibility(View.VISIBLE);
                        contentContainer.setVisibility(View.GONE);
                        // Re-apply search highlights for text and EPUB books
                        if (currentItem.fileType == 0
                                || currentItem.fileType == 10) {
                            // Highlights are applied only when a search query came in through the
                            // intent or saved state.
                            if (gestureListener.query != null) {
                                gestureListener.applyHighlights();
                            }
                        }
                        adjustHandler.setupPageLog();
                        if (!bookControls.isTutorialComplete()) {
                            showTutorial();
                        }
                        updateReadStatus();
                    }
                });
        s.k(currentItem.title);
        s.n(this, currentItem.time);

    }
}
