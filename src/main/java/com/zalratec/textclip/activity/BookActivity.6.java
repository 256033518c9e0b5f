package com.zalratec.textclip.activity;

import android.animation.Animator;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.database.ExternalFileLauncher;
import app.model.PdfDocumentWrapper;
import app.model.PdfThreadPool;
import app.view.PageViewHost;
import app.view.ReaderController;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalratec.textclip.R;
import com.zalratec.textclip.FileType.LineTextToSpeech;
import com.zalratec.textclip.FileType.PageLines;
import com.zalratec.textclip.component.ListDirItem;
import com.zalratec.textclip.component.SettingsStore;
import com.zalratec.textclip.init.AppContext;
import com.zalratec.textclip.init.AppPaths;
import com.zalratec.textclip.init.AppStorage;
import com.zalratec.textclip.widget.DoubleTapDialog;
import com.zalratec.textclip.widget.HardkeyMapDialog;
import com.zalratec.textclip.widget.MenuViewPager;
import com.zalratec.textclip.widget.ReaderPageButtonDialog;
import com.zalratec.textclip.widget.ReadingLightDialog;
import com.zalratec.textclip.widget.ViewPager2Wrapper;
import java.util.HashSet;
import java.util.Set;

/**
 * Reader screen for a single file. fileType 0, 10 and 20 choose the text, EPUB or PDF menu and the
 * paging behavior.
 */
public class BookActivity extends AppCompatActivity {
    private AdView adView;
    boolean fontSettingsChanged;
    float[] cropRect;
    int pageIndex;
    int pageStyleAlt;
    public int brightnessLevel;
    boolean brightnessAuto;
    public int brightnessLevel2;
    boolean brightnessManual;
    int bookmarkCount;
    boolean brightnessFlagA;
    boolean brightnessFlagB;
    int brightnessLevel3;
    boolean brightnessChanged;
    Set<String> bookmarkKeys;
    Set<String> hardKeysSecondary;
    private PageLines pageIndex2;
    Set<String> hardKeysTertiary;
    Set<String> hardKeysQuaternary;
    private PdfDocumentWrapper cacheManager;
    Set<String> excludedFiles;
    private PdfThreadPool pdfThreadPool;
    private SettingsStore bookControls;
    boolean autoHide;
    boolean isLoadingContent;
    boolean autoFlip;
    Intent bookIntent;
    int lastPageRead;
    Menu optionsMenu;
    boolean hasTwoPages;
    boolean boldText;
    float fontScale;
    ListDirItem currentItem;
    boolean autoScroll;
    LinearLayout bottomBar;
    int lastVisiblePos;
    Toolbar toolbar;
    boolean autoScrollEnabled;
    TabLayout tabLayout;
    MenuViewPager menuPager;
    LinearLayout adContainer;
    PageViewHost pageView;
    ReaderController pageAdapter;
    ViewGroup contentContainer;
    int currentPage;
    TextView headerView;
    TextView bottomLabel;
    LinearLayout bottomBar2;
    LinearLayout menuLayout;
    int iconLevel3;
    RelativeLayout infoBar;
    TextView pageNumberText;
    int bookmarkIconOn;
    int highlightColor2;
    private AppStorage appConfig;
    int activeIcon;
    private FirebaseAnalytics analytics;
    private int savedPage;
    private Uri fileUri;
    int bookmarkOffIcon;
    int paddingOffIconRes;
    ImageButton autoScrollButton;
    int alternateIconOn;
    boolean hasPendingOpen;
    private Thread loadingThread;
    private boolean initialized;
    private boolean isPaused;
    private boolean hasNotes;
    private boolean finishing;
    private final MenuHelper menuHelper;
    private final SearchController gestureListener;
    private final PageLogPanel adjustHandler;
    private final LayoutPadder scrollHelper;
    private final ItemOpener actionHandler;
    public final SharedPageState fileController;
    private int currentChapter;
    boolean immersiveMode;
    boolean bookmarkOn;
    boolean autoScroll2;
    int highlightColor;
    int backgroundColor;
    boolean brightnessEnabled;
    private boolean flagHighlight;
    private boolean flagCustom;
    public boolean autoAdvance;
    private HashSet<Long> bookmarkIds2;
    private HashSet<Long> highlightIds;
    private HashSet<Long> noteIds;
    private boolean isLoaded;

    public BookActivity() {
        this.initialized = false;
        this.isPaused = false;
        this.hasNotes = false;
        this.finishing = false;
        this.menuHelper = new MenuHelper();
        this.gestureListener = new SearchController();
        this.adjustHandler = new PageLogPanel();
        this.scrollHelper = new LayoutPadder();
        this.actionHandler = new ItemOpener();
        this.fileController = new SharedPageState();
        this.currentChapter = 0;
        this.immersiveMode = false;
        this.bookmarkOn = false;
        this.autoScroll2 = true;
        // These are ARGB ints: -3355444 is 0xFFCCCCCC and -12303292 is 0xFF444444, both opaque
        // greys.
        this.highlightColor = -3355444;
        this.backgroundColor = -12303292;
        this.brightnessEnabled = false;
        this.flagHighlight = false;
        this.flagCustom = false;
        this.autoAdvance = true;
        this.bookmarkIds2 = new HashSet<>();
        this.highlightIds = new HashSet<>();
        this.noteIds = new HashSet<>();
        this.isLoaded = false;
    }

    public void animateBottomBar(boolean slideToTop) {
        if (slideToTop) {
            // VISIBLE (0) is set at the start so the fade-in is seen. Each branch sets its own
            // listener, replacing the other's, because the view's animator keeps the last listener
            // set.
            this.bottomBar.animate().translationY(0.0f).alpha(1.0f).setDuration(200L).setInterpolator(new DecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    BookActivity.this.bottomBar.setVisibility(0);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        } else {
            // The bar slides up by toolbar bottom plus pager bottom; for example, 56 + 120 gives
            // -176 px. It ends INVISIBLE (4), so the bar keeps its layout space.
            this.bottomBar.animate().translationY(-(this.toolbar.getBottom() + this.menuPager.getBottom())).alpha(0.0f).setDuration(300L).setInterpolator(new DecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    BookActivity.this.bottomBar.setVisibility(4);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationStart(Animator animation) {
                }
            });
        }
    }

    @Override 
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both 301 and 302 rebuild the speech engine and copy the previous engine's state into the
        // one in place after startSpeaking. Only 301 resumes speaking, 600 ms later.
        if (requestCode == 301 || requestCode == 302) {
            LineTextToSpeech oldTts = this.fileController.tts;
            SharedPageState ttsHelper = this.fileController;
            ttsHelper.startSpeaking();
            this.fileController.tts.copyStateFrom(oldTts);
            if (requestCode == 301) {
                this.pageView.getView().postDelayed(new Runnable() {
                    @Override 
                    public void run() {
                        BookActivity.this.fileController.tts.speakCurrent();
                    }
                }, 600L);
            }
        }
        // Request 103 re-reads every text-crop setting. When cropping is on, the button icon
        // changes and the reader menu is hidden; either view is skipped if null.
        if (requestCode == 103) {
            this.hasPendingOpen = this.bookControls.isTextCropYn();
            this.fontSettingsChanged = this.bookControls.isTextCropAuto();
            this.cropRect = this.bookControls.getTextCropRatios();
            this.pageIndex = this.bookControls.getTextCropAutoPadV();
            this.pageStyleAlt = this.bookControls.getTextCropAutoPadH();
            if (this.hasPendingOpen) {
                ImageButton imageButton = this.autoScrollButton;
                if (imageButton != null) {
                    imageButton.setImageResource(this.bookmarkOffIcon);
                }
                ReaderController readerController = this.pageAdapter;
                if (readerController != null) {
                    readerController.hideMenu();
                }
            }
        }
    }

    @Override 
    public void onBackPressed() {
        // This is set before anything else so that onDestroy skips its own save. The first press
        // only hides a visible ad container; a later press reaches saveAndExit.
        this.isPaused = true;
        LinearLayout linearLayout = this.adContainer;
        if (linearLayout != null && linearLayout.getVisibility() == 0) {
            this.adContainer.setVisibility(8);
        } else {
            saveAndExit();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Full-screen is forced on before the super call and switched off again in the listener,
        // once the new layout has been measured.
        ReaderController readerController = this.pageAdapter;
        if (readerController != null) {
            readerController.setFullScreen(true);
        }
        super.onConfigurationChanged(newConfig);
        invalidateOptionsMenu();
        if (!this.initialized) {
            return;
        }
        // With no page host yet, the current chapter is reopened instead of being relaid out.
        if (this.pageView == null) {
            goToChapter(this.currentChapter);
            return;
        }
        final View content = findViewById(android.R.id.content);
        final ViewTreeObserver observer = content.getViewTreeObserver();
        // The item is captured now, before relayout, so the listener below restores the same page.
        final int pageItem = this.pageView.getCurrentItem();
        // Re-layout the pages once the new configuration has been measured
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first pass, so it runs once per configuration
                // change. removeOnGlobalLayoutListener exists from API 16; older releases only
                // have the deprecated name.
                if (Build.VERSION.SDK_INT >= 16) {
                    content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    content.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                PageViewHost pageView = BookActivity.this.pageView;
                if (pageView instanceof RecyclerView) {
                    pageView.getViewRecycler().P1();
                }
                BookActivity.this.pageAdapter.setFullScreen(false);
                BookActivity.this.scrollHelper.updatePadding();
                int adapterIndex = BookActivity.this.currentItem.fileType;
                // fileType 0 and 10 map the saved item through applyPageChange, and 20 through
                // jumpToPage. Any other type keeps whatever position the relayout leaves.
                if (adapterIndex == 0 || adapterIndex == 10) {
                    BookActivity.this.menuHelper.applyPageChange(pageItem);
                } else if (adapterIndex == 20) {
                    BookActivity.this.menuHelper.jumpToPage(pageItem);
                }
                BookActivity.this.adjustHandler.clearPageLog();
                BookActivity bookActivity = BookActivity.this;
                bookActivity.applyViewSize(bookActivity.autoHide, bookActivity.lastPageRead, bookActivity.fontScale);
            }
        });
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContext.initContext(getApplicationContext());
        this.appConfig = AppStorage.getInstance();
        this.analytics = FirebaseAnalytics.getInstance(this);
        this.bookControls = new SettingsStore(this);
        setCrashReporter();
        this.bookIntent = new Intent(getIntent());
        // A fresh launch reads from the intent. A recreation reads the "callActivity" and
        // "uriData" keys written in onSaveInstanceState.
        if (savedInstanceState == null) {
            this.savedPage = this.bookIntent.getIntExtra("callActivity", -1);
            this.fileUri = this.bookIntent.getData();
        } else {
            this.savedPage = savedInstanceState.getInt("callActivity", -1);
            this.fileUri = (Uri) savedInstanceState.getParcelable("uriData");
        }
        // A value of -1 means no caller page came from the intent or the bundle.
        // ExternalFileLauncher resolves the file first and calls restoreState from its callback,
        // so the return below keeps restoreState from running twice.
        if (this.savedPage == -1) {
            ExternalFileLauncher.IntentCallback cb = new ExternalFileLauncher.IntentCallback() {
                @Override 
                public void onReady(Intent resolvedIntent) {
                    BookActivity.this.restoreState(savedInstanceState);
                }
            };
            new ExternalFileLauncher(this, this.bookIntent, this.fileUri, cb);
            return;
        }
        restoreState(savedInstanceState);
    }

    @Override 
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // fileType selects the menu resource: 0 for text, 10 for EPUB, 20 for PDF. The same codes
        // drive the branches below.
        int adapterIndex = this.currentItem.fileType;
        if (adapterIndex == 0) {
            getMenuInflater().inflate(R.menu.menu_book_text, menu);
        } else if (adapterIndex == 10) {
            getMenuInflater().inflate(R.menu.menu_book_epub, menu);
        } else if (adapterIndex == 20) {
            getMenuInflater().inflate(R.menu.menu_book_pdf, menu);
        }
        this.optionsMenu = menu;
        MenuItem cropItem = this.optionsMenu.findItem(R.id.menu_text_2page);
        // The two-page item is enabled only when autoScroll2 is set. It also gets a light-blue
        // background when bookmarkOn is set as well.
        if (!this.autoScroll2) {
            cropItem.setEnabled(false);
        } else {
            cropItem.setEnabled(true);
        }
        if (this.autoScroll2 && this.bookmarkOn) {
            SpannableString s = new SpannableString(cropItem.getTitle());
            s.setSpan(new BackgroundColorSpan(Color.parseColor("#90CAF9")), 0, s.length(), 0);
            cropItem.setTitle(s);
        }
        int adapterIndex2 = this.currentItem.fileType;
        if (adapterIndex2 == 0 || adapterIndex2 == 10) {
            this.gestureListener.bindSearchMenu(menu);
            this.fileController.bindTtsActionExpand(menu);
            this.fileController.bindTtsControls(menu);
        }
        if (this.currentItem.fileType == 0) {
            this.menuHelper.updateEncodingMenu(menu);
        }
        // The padding item is handled only for the PDF menu. It is shown when extra padding is
        // needed, and its icon follows brightnessEnabled.
        if (this.currentItem.fileType == 20) {
            MenuItem allPagesItem = menu.findItem(R.id.menu_text_padding);
            if (this.scrollHelper.needsExtraPadding()) {
                allPagesItem.setVisible(true);
            } else {
                allPagesItem.setVisible(false);
            }
            if (this.brightnessEnabled) {
                allPagesItem.setIcon(this.alternateIconOn);
            } else {
                allPagesItem.setIcon(this.paddingOffIconRes);
            }
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // Before initialization, or before page lines exist, there is nothing to save or release,
        // so only the superclass is called.
        if (!this.initialized) {
            super.onDestroy();
            return;
        }
        PageLines pageIndex = this.pageIndex2;
        if (pageIndex == null) {
            super.onDestroy();
            return;
        }
        // The position is saved here only if there was no back press (isPaused), no
        // onSaveInstanceState since the last pause (hasNotes), and finishing is false. Otherwise
        // another path has already written it.
        if (!this.isPaused && !this.hasNotes && !this.finishing) {
            saveReadingPosition(false);
        }
        PdfDocumentWrapper readerViewModel = this.cacheManager;
        if (readerViewModel != null) {
            readerViewModel.markLoaded();
        }
        PdfThreadPool pdfRepository = this.pdfThreadPool;
        if (pdfRepository != null) {
            pdfRepository.shutdownExecutor();
        }
        PdfDocumentWrapper readerViewModel2 = this.cacheManager;
        // The document is closed only if isTerminated() is already true right after the shutdown
        // request. If a task is still running, close is skipped here.
        if (readerViewModel2 != null && this.pdfThreadPool.isTerminated()) {
            this.cacheManager.close();
        }
        BaseAdView baseAdView = this.adView;
        if (baseAdView != null) {
            baseAdView.destroy();
        }
        super.onDestroy();
    }

    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 82 is KEYCODE_MENU and is always swallowed. 4 is KEYCODE_BACK and goes to the default
        // handling, so onBackPressed still runs.
        if (keyCode == 82) {
            return true;
        }
        if (keyCode == 4) {
            return super.onKeyDown(keyCode, event);
        }
        // Keys mapped to reader actions are consumed
        String key = String.valueOf(keyCode);
        // The sets hold key codes as decimal strings, so for example code 24 is looked up as "24".
        if (this.bookmarkKeys.contains(key) || this.hardKeysSecondary.contains(key) || this.hardKeysTertiary.contains(key) || this.hardKeysQuaternary.contains(key) || this.excludedFiles.contains(key)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override 
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == 82) {
            return true;
        }
        if (keyCode == 4) {
            return super.onKeyUp(keyCode, event);
        }
        // This must check the same five sets as onKeyDown, so a mapped key's up event is consumed
        // along with its down event.
        String key = String.valueOf(keyCode);
        if (this.bookmarkKeys.contains(key) || this.hardKeysSecondary.contains(key) || this.hardKeysTertiary.contains(key) || this.hardKeysQuaternary.contains(key) || this.excludedFiles.contains(key)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override 
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_file_search:
                return true;

            case R.id.menu_text_encoding:
                // Each action below does nothing until the book is loaded, but still reports the
                // item as handled.
                if (!this.isLoaded) {
                    return true;
                }
                updateMenuState();
                return true;
            case R.id.menu_text_tts:
                if (!this.isLoaded) {
                    return true;
                }
                // Expansion is deferred by 300 ms and skipped if the action view is already
                // expanded.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!item.isActionViewExpanded()) {
                            item.expandActionView();
                        }
                    }
                }, 300L);
                return true;
            case R.id.menu_text_softkey:
                if (!this.isLoaded) {
                    return true;
                }
                new ReaderPageButtonDialog(this, new ReaderPageButtonDialog.OnSaveListener() {
                    @Override
                    public void onSave() {
                        BookActivity bookActivity = BookActivity.this;
                        // Every softkey setting is copied into the fields first, because
                        // applySoftkeys and applyViewSize read the fields rather than the store.
                        bookActivity.autoHide = bookActivity.bookControls.isSoftkeyUse();
                        BookActivity bookActivity2 = BookActivity.this;
                        bookActivity2.isLoadingContent = bookActivity2.bookControls.isSoftkeyPlpl();
                        BookActivity bookActivity3 = BookActivity.this;
                        bookActivity3.autoFlip = bookActivity3.bookControls.isSoftkeyReserve();
                        BookActivity bookActivity4 = BookActivity.this;
                        bookActivity4.lastPageRead = bookActivity4.bookControls.getSoftkeyType();
                        BookActivity bookActivity5 = BookActivity.this;
                        bookActivity5.hasTwoPages = bookActivity5.bookControls.isSoftkeyBottom();
                        BookActivity bookActivity6 = BookActivity.this;
                        bookActivity6.boldText = bookActivity6.bookControls.isSoftkeyLeft();
                        BookActivity bookActivity7 = BookActivity.this;
                        bookActivity7.fontScale = bookActivity7.bookControls.getSoftkeyThick();
                        BookActivity bookActivity8 = BookActivity.this;
                        bookActivity8.autoScroll = bookActivity8.bookControls.isSoftkeySmooth();
                        BookActivity bookActivity9 = BookActivity.this;
                        bookActivity9.lastVisiblePos = bookActivity9.bookControls.getSoftkeyOffset();
                        BookActivity bookActivity10 = BookActivity.this;
                        bookActivity10.autoScrollEnabled = bookActivity10.bookControls.isSoftkeyVisible();
                        BookActivity bookActivity11 = BookActivity.this;
                        bookActivity11.applySoftkeys(bookActivity11.autoHide, bookActivity11.isLoadingContent, bookActivity11.autoFlip, bookActivity11.lastPageRead, bookActivity11.hasTwoPages, bookActivity11.boldText);
                        BookActivity bookActivity12 = BookActivity.this;
                        bookActivity12.applyViewSize(bookActivity12.autoHide, bookActivity12.lastPageRead, bookActivity12.fontScale);
                        if (BookActivity.this.autoAdvance) {
                            BookActivity.this.contentContainer.setVisibility(8);
                        }
                    }
                });
                return true;
            case R.id.menu_text_2page:
                if (!this.isLoaded) {
                    return true;
                }
                toggleNightMode();
                return true;
            case R.id.menu_text_padding:
                if (!this.isLoaded) {
                    return true;
                }
                showDisplayDialog();
                return true;
            case R.id.menu_text_bright:
                if (!this.isLoaded) {
                    return true;
                }
                new ReadingLightDialog(this, this.currentItem.fileType, new ReadingLightDialog.LightDialogListener() {
                    @Override
                    public void onDimSettingsChanged(boolean toggle1, boolean toggle2, int level) {
                        BookActivity bookActivity = BookActivity.this;
                        bookActivity.brightnessFlagA = toggle1;
                        bookActivity.brightnessFlagB = toggle2;
                        bookActivity.brightnessLevel3 = level;
                        // Only fileType 10 and 20 pages are redrawn while dimming is adjusted;
                        // text files (0) are not.
                        if (BookActivity.this.currentItem.fileType == 10 || BookActivity.this.currentItem.fileType == 20) {
                            PageViewHost pageView = BookActivity.this.pageView;
                            // With a ViewPager2Wrapper only the current item is redrawn. Otherwise
                            // every index in the layout manager's range is.
                            if (pageView instanceof ViewPager2Wrapper) {
                                BookActivity.this.pageAdapter.getDisplayMode().r(BookActivity.this.pageView.getCurrentItem(), 2);
                                return;
                            }
                            // Refresh every page currently on screen
                            LinearLayoutManager llm = (LinearLayoutManager) pageView.getViewRecycler().getLayoutManager();
                            for (int i = llm.Z1(); i <= llm.c2(); i++) {
                                BookActivity.this.pageAdapter.getReaderSettings().r(i, 2);
                            }
                        }
                    }

                    @Override
                    public void onLightSettingsSaved(boolean toggle1, boolean toggle2, int level) {
                        BookActivity bookActivity = BookActivity.this;
                        bookActivity.brightnessAuto = toggle1;
                        bookActivity.brightnessManual = toggle2;
                        bookActivity.bookmarkCount = level;
                        // This only records the values and marks brightness as changed; nothing is
                        // applied to the screen here.
                        bookActivity.brightnessChanged = true;
                    }

                    @Override
                    public void onColorChanged(int bgColor, int fgColor) {
                        // The colors are stored first because the bar colors set below are taken
                        // from backgroundColor.
                        BookActivity bookActivity = BookActivity.this;
                        bookActivity.backgroundColor = bgColor;
                        bookActivity.highlightColor = fgColor;
                        bookActivity.applyBackground(bookActivity.bookControls);
                        BookActivity.this.applyTheme();
                        BookActivity.this.setSeekBarListener();
                        BookActivity.this.pageAdapter.hideMenu();
                        BookActivity.this.adjustHandler.refreshPageLog();
                        BookActivity bookActivity2 = BookActivity.this;
                        AppPaths.applyBarColors(bookActivity2, bookActivity2.bookControls.isMenuTheme(), BookActivity.this.immersiveMode, BookActivity.this.backgroundColor);
                    }

                    @Override
                    public void onDimSettingsSaved(boolean toggle1, boolean toggle2, int level) {
                        BookActivity bookActivity = BookActivity.this;
                        bookActivity.brightnessFlagA = toggle1;
                        bookActivity.brightnessFlagB = toggle2;
                        bookActivity.brightnessLevel3 = level;
                        if (BookActivity.this.currentItem.fileType == 10 || BookActivity.this.currentItem.fileType == 20) {
                            BookActivity.this.pageAdapter.hideMenu();
                        }
                    }
                });
                return true;
            case R.id.menu_text_doubletap:
                if (!this.isLoaded) {
                    return true;
                }
                // The handler is bound to the main looper, so these fields are updated on the UI
                // thread whichever thread the dialog posts from.
                new DoubleTapDialog(this, this.bookControls, new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message message) {
                        BookActivity.this.brightnessLevel = BookActivity.this.bookControls.getTextDoubleTapMode();
                        BookActivity.this.brightnessLevel2 = BookActivity.this.bookControls.getTextDoubleTapScale();
                    }
                });
                return true;
            case R.id.menu_text_hardkey:
                if (!this.isLoaded) {
                    return true;
                }
                new HardkeyMapDialog(this, new HardkeyMapDialog.DismissListener() {
                    @Override
                    public void onDismissed() {
                        // onKeyDown and onKeyUp consult these five sets, so new mappings take
                        // effect as soon as the dialog closes.
                        BookActivity bookActivity = BookActivity.this;
                        bookActivity.bookmarkKeys = bookActivity.bookControls.getHardkeyNext();
                        BookActivity bookActivity2 = BookActivity.this;
                        bookActivity2.hardKeysSecondary = bookActivity2.bookControls.getHardkeyPrev();
                        BookActivity bookActivity3 = BookActivity.this;
                        bookActivity3.hardKeysTertiary = bookActivity3.bookControls.getHardkeyForward();
                        BookActivity bookActivity4 = BookActivity.this;
                        bookActivity4.hardKeysQuaternary = bookActivity4.bookControls.getHardkeyBack();
                        BookActivity bookActivity5 = BookActivity.this;
                        bookActivity5.excludedFiles = bookActivity5.bookControls.getHardkeyNvol();
                    }
                });
                return true;
            case android.R.id.home:
                if (!this.isLoaded) {
                    return true;
                }
                // Home does nothing until page lines exist.
                if (this.pageIndex2 != null) {
                    loadBook();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override 
    public void onPause() {
        // A pause after a state save re-arms the position save in onDestroy.
        this.hasNotes = false;
        BaseAdView baseAdView = this.adView;
        if (baseAdView != null) {
            baseAdView.pause();
        }
        super.onPause();
        SharedPageState ttsHelper = this.fileController;
        // Speech keeps running while paused only when autoPitch is set.
        if (!ttsHelper.autoPitch) {
            LineTextToSpeech textToSpeech = ttsHelper.tts;
            if (textToSpeech != null) {
                textToSpeech.stop();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        BaseAdView baseAdView = this.adView;
        if (baseAdView != null) {
            baseAdView.resume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Before initialization nothing is stored, so a recreation reads -1 and a null URI from
        // the bundle.
        if (!this.initialized) {
            return;
        }
        // This flag is cleared again in onPause, so it only suppresses the save in a destroy that
        // follows this save without a new pause.
        this.hasNotes = true;
        outState.putParcelable("ListDirItem", this.currentItem);
        outState.putInt("callActivity", this.savedPage);
        outState.putParcelable("uriData", this.fileUri);
        outState.putString("searchWord", this.gestureListener.query);
        outState.putIntegerArrayList("searchList", this.gestureListener.matchOffsets);
        outState.putInt("searchIndex", this.gestureListener.currentMatch);
        // Without page lines no offset is written, so "prevOffSet" is absent from the bundle.
        if (this.pageIndex2 == null) {
            return;
        }
        // saveReadingPosition(true) writes the position as a side effect. Because hasNotes was set
        // above, onDestroy will not save it a second time.
        outState.putInt("prevOffSet", saveReadingPosition(true).offset);
        final int pageItem = this.pageView.getCurrentItem();
        // 1100 ms later the controls are shown for the saved item unless autoAdvance is set. A
        // NullPointerException from that call is only printed.
        this.toolbar.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!BookActivity.this.autoAdvance) {
                        BookActivity.this.setControlsVisibility(Boolean.TRUE, pageItem);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }, 1100L);
    }
}
