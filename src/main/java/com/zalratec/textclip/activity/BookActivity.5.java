package com.zalratec.textclip.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import app.database.DbConnection;
import app.database.DialogHelper;
import app.database.FileDao;
import app.database.FileItemFactory;
import app.database.FileUtils;
import app.database.HistoryDao;
import app.database.ReaderSettings;
import app.model.PdfDocumentWrapper;
import app.model.PdfThreadPool;
import app.view.PageViewHost;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalratec.textclip.R;
import com.zalratec.textclip.FileType.PdfUtil;
import com.zalratec.textclip.component.AdPrefs;
import com.zalratec.textclip.component.FileEntry;
import com.zalratec.textclip.component.ListDirItem;
import com.zalratec.textclip.component.SettingsStore;
import com.zalratec.textclip.etc.SaveItem;
import com.zalratec.textclip.etc.Timeout;
import com.zalratec.textclip.init.AppStorage;
import com.zalratec.textclip.widget.TextSeekBar;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class BookActivity extends AppCompatActivity {

    private AdView adView;
    ImageButton textActionButton;
    ImageButton lastFileButton;
    private Timeout timeout;
    int pendingIndex;
    TextView contentView;
    boolean bookmarkUpdated;
    Set<String> bookmarkKeys;
    Set<String> hardKeysSecondary;
    Set<String> hardKeysTertiary;
    private int adIntervalSeconds;
    Set<String> hardKeysQuaternary;
    private PdfDocumentWrapper cacheManager;
    Set<String> excludedFiles;
    private PdfThreadPool threadPool;
    private SettingsStore bookControls;
    boolean hasTwoPages;
    boolean autoFlip;
    GalleryFragment galleryFragment;
    ListDirItem currentItem;
    boolean showTapZones;
    MenuPagerAdapter menuPagerAdapter;
    LinearLayout adContainer;
    PageViewHost pageView;
    ViewGroup contentContainer;
    int menuIconRes;
    TextView firstTapZone;
    int directionPagerRightIconRes;
    TextView secondTapZone;
    int directionPagerLeftIconRes;
    int directionPagerBottomIconRes;
    int directionScrollRightIconRes;
    int directionScrollLeftIconRes;
    int directionScrollBottomIconRes;
    int twoPageOffIconRes;
    int twoPageOnIconRes;
    int indentOffIconRes;
    private AppStorage appConfig;
    int indentOnIconRes;
    private FirebaseAnalytics analytics;
    TextSeekBar seekBar;
    int filterOffIconRes;
    private int savedPage;
    int filterOnIconRes;
    int cropAreaOffIconRes;
    int cropAreaOnIconRes;
    int paddingOffIconRes;
    int paddingOnIconRes;
    ImageButton actionButton;
    boolean autoScrollEnabled;
    private Thread loadingThread;
    private boolean finishing = false;
    private final SpanFilter eventRouter = new SpanFilter();
    private final MenuHelper menuHelper = new MenuHelper();
    private final SearchController gestureListener = new SearchController();
    private final PageLogPanel adjustHandler = new PageLogPanel();
    private final ClipSelectionListener dialogHelper = new ClipSelectionListener();
    private final LayoutPadder scrollHelper = new LayoutPadder();
    private final ItemOpener actionHandler = new ItemOpener();
    int direction = 0;
    boolean autoScroll2 = true;
    boolean isForward = true;
    boolean isVertical = false;
    int lineSpacingMode = 0;
    private boolean flagNote = false;
    public boolean autoAdvance = true;
    private HashSet<Long> bookmarkIds = new HashSet<>();
    private HashSet<Long> bookmarkIds2 = new HashSet<>();
    private HashSet<Long> highlightIds = new HashSet<>();
    private HashSet<Long> noteIds = new HashSet<>();
    private HashSet<Long> loadedPageIds = new HashSet<>();
    private int scrollState = 0;
    float zoomScale = 1.0f;
    private boolean isLoaded = false;

    /**
     * Only fires when Ctrl and Shift are both held; a true result tells dispatchKeyEvent the key
     * was consumed.
     */
    private boolean handleShortcutKey(KeyEvent event){
        int meta = event.getMetaState();
        boolean ctrl = (meta & android.view.KeyEvent.META_CTRL_ON) != 0;
        boolean shift = (meta & android.view.KeyEvent.META_SHIFT_ON) != 0;
        if (!ctrl || !shift) return false;
        int code = event.getKeyCode();
        if (code == android.view.KeyEvent.KEYCODE_N) {
            scrollPage(false);
            return true;
        } else if (code == android.view.KeyEvent.KEYCODE_P) {
            turnToPrevPage(false);
            return true;
        } else if (code == android.view.KeyEvent.KEYCODE_V) {
            // Same as tapping the next-file button, so the same no-next-file toast applies.
            if (lastFileButton != null) lastFileButton.performClick();
            return true;
        } else if (code == android.view.KeyEvent.KEYCODE_PAGE_UP) {
            scrollPage(true);
            return true;
        } else if (code == android.view.KeyEvent.KEYCODE_PAGE_DOWN) {
            turnToPrevPage(true);
            return true;
        }
        return false;
    }

    /**
     * A style is only read when a view is built, so the bar is rebuilt under a themed context.
     * Rotation, max, progress, layout params and child index are copied so the swap doesn't show,
     * and callers must keep the returned bar because the old one is detached.
     */
    private TextSeekBar replaceSeekBarStyle(boolean rightToLeft, int styleResId, LinearLayout container, TextSeekBar current) {
        LinearLayout.LayoutParams params =  (LinearLayout.LayoutParams) current.getLayoutParams();
        float rotation = current.getRotationY();
        int max = current.getMax();
        int progress = current.getProgress();
        int index = container.indexOfChild(current);

        final ContextThemeWrapper wrapper = new ContextThemeWrapper(this, styleResId);
        final TextSeekBar newSeekBar = new TextSeekBar(wrapper);
        newSeekBar.setCurrentStyle(styleResId);
        newSeekBar.setRotationY(rotation);
        newSeekBar.setMax(max);
        newSeekBar.setProgress(progress);
        container.removeView(current);
        container.addView(newSeekBar, index, params);

        return newSeekBar;
    }

    /**
     * Shows the spinner, then runs task off the main thread. Page input is off and isLoaded is
     * false until the newest task finishes, so the action buttons ignore clicks meanwhile.
     */
    private void runLoadingTask(final Runnable task, final Runnable postTask) {
        final ProgressBar progressBar =  findViewById(R.id.book_loading);
        scrollHelper.tintProgressBar(progressBar);
        progressBar.setVisibility(android.view.View.VISIBLE);
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                if (pageView != null) {
                    pageView.setUserInputEnabled(false);
                }
                isLoaded = false;
                task.run();
                // a newer task has replaced this one
                if (loadingThread != Thread.currentThread()) return;
                // Both runnables go to the main looper in order, so postTask runs before the
                // spinner is hidden and input comes back.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(postTask);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(android.view.View.INVISIBLE);
                        pageView.setUserInputEnabled(true);
                        isLoaded = true;
                    }
                });
            }
        });
        t.start();
        loadingThread = t;
    }

    /**
     * Runs once the content view has a width. The post lets a pending layout pass finish first; if
     * the width is still 0, a one-shot layout listener runs it after the next pass.
     */
    private void runWhenLaidOut(final Runnable runnable){
        contentView.post(new Runnable() {
            @Override
            public void run() {
                if (contentView.getWidth() != 0) {
                    runnable.run();
                } else {
                    contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Removed before running so later layout passes don't run the task
                            // again.
                            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            runnable.run();
                        }
                    });
                }
            }
        });
    }

    /**
     * Stores the position in a preferences file per book (root path plus name), then in the
     * database, then tells the list screen. It returns the saved item even when the database or
     * the messenger step fails.
     */
    private SaveItem saveReadingPosition(boolean sendResult) {
        final SaveItem st = buildSaveItem();
        String fileName  = FileUtils.buildPrefsName(currentItem.rootPath, currentItem.name);
        SharedPreferences.Editor prefEditor = getSharedPreferences(fileName, MODE_PRIVATE).edit();
        prefEditor.putInt("prevOffSet", st.prevOffset);
        prefEditor.putFloat("prevPercent", st.prevPercent);
        prefEditor.putInt("prevPage", st.prevPage);
        prefEditor.putInt("viewPage", st.viewPage);
        prefEditor.putInt("fullPage", st.fullPage);
        prefEditor.putString("prevDay", st.prevDay);
        prefEditor.putString("prevText", st.prevText);
        // commit writes synchronously, so the position is on disk before the database work and
        // before the activity can go away.
        prefEditor.commit();
        // Database errors are only logged, so the thumbnail, last-file and result steps still run.
        try {
            DbConnection dbHelper = new DbConnection(this, true);
            final HistoryDao saveDao = new HistoryDao(dbHelper.getDb());
            saveDao.insert(st);

            final FileDao fileDao = new FileDao(dbHelper.getDb());
            // A file row is added only when the book has memos and no row exists yet, so saving
            // twice doesn't create a duplicate.
            if (fileDao.countMemos(st.rootPath, st.name, st.directory) > 0 && fileDao.countFiles(st.rootPath, st.name, st.directory) == 0) {
                fileDao.insert(st);
            }

            dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only viewType 20 gets a thumbnail. A prevPage of -1 deletes it, a page above 0 renders
        // it off the main thread, and page 0 leaves it alone.
        if (st.viewType == 20) {

            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // One third of the page view in each dimension, e.g. a 1080x1920 view
                        // gives a 360x640 thumbnail.
                        int width = pageView.getView().getWidth() / 3;
                        int height = pageView.getView().getHeight() / 3;
                        PdfUtil.writeThumbnail(BookActivity.this, currentItem.sourceType, currentItem.uri, currentItem.filePath, currentItem.thumbnailPath, st.prevPage, width, height);

                        String thumbPath = "file://" + currentItem.thumbnailPath;
                        c.e.a.c.d_2.c(thumbPath, c.e.a.b.d_2.j().k());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            int page = st.prevPage;
            if (page == -1) {
                File thumb = new File(currentItem.thumbnailPath);
                thumb.delete();
            } else if (page > 0) {
                t.start();
            }
        }

        bookControls.saveLastFile(st.sourceType, st.name, st.directory, st.uri, st.filePath, st.rootPath);

        Messenger msg = null;
        Message message = null;
        // The reply goes through the Messenger passed in the launching intent as "ListHandler";
        // without one, nothing is sent.
        if (sendResult) {
            Intent intent = new Intent(getIntent());
            msg = intent.getParcelableExtra("ListHandler");
            message = new Message();
            Bundle data = message.getData();
            data.putParcelable("SaveItem",st);
            data.putBoolean("isLastPage", isLastPage());
            data.putBoolean("isBookmarkUpdate", bookmarkUpdated);
            message.setData(data);
        }

        if (msg != null) {
            try {
                msg.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return st;
    }

    private final void setupAdListener(final AdPrefs adPrefs, final LinearLayout container, AdView view) {
        view.setAdListener(new AdListener() {
            private long openedAt;
            private long closedAt;
            private int clickCount;

            {
                // Starts from the persisted count, so repeated quick returns add up across screens
                // and restarts.
                clickCount = adPrefs.getClickCount();
            }

            @Override
            public void onAdClosed() {
                closedAt = System.currentTimeMillis();
                // With no onAdOpened yet, openedAt is 0, so shortBack stays false.
                long minInterval = adIntervalSeconds * 1000;
                // clicked within six minutes of the stored start time
                boolean shortTerm = closedAt - adPrefs.getStartTime() < 360000L;
                // came back from the ad sooner than the allowed interval
                boolean shortBack = closedAt - openedAt < minInterval;
                if (shortBack) {
                    clickCount++;
                    adPrefs.setClickCount(clickCount);
                    adPrefs.save();
                }
                if (shortTerm && shortBack && clickCount > 2) {
                    // hide the ad for a time that grows with repeated quick clicks
                    long delay = (long) (Math.pow(clickCount, 5.0) * 100.0);
                    container.setVisibility(View.INVISIBLE);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            container.setVisibility(View.VISIBLE);
                        }
                    }, delay);
                }
                // One event per close; each flag is counted as 1 so the totals add up across
                // events.
                Bundle bundle = new Bundle();
                bundle.putInt("click_count", 1);
                if (shortTerm) {
                    bundle.putInt("short_term_count", 1);
                }
                if (shortBack) {
                    bundle.putInt("short_back_count", 1);
                }
                if (shortTerm && shortBack && clickCount > 2) {
                    bundle.putInt("invalid_count", 1);
                }
                analytics.logEvent("ad_click_book_prevent", bundle);
            }

            @Override
            public void onAdOpened() {
                openedAt = System.currentTimeMillis();
            }
        });
    }

    private void setupNextFileButton() {
        lastFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int sourceType = currentItem.sourceType;
                FileEntry next;
                // Only source types 1 and 4 can look up a next file, each in its own way. Other
                // types always show the last-file toast.
                if (sourceType == 1) {
                    next = new FileItemFactory().findNext(currentItem.directory, bookControls.getSortOrder(), currentItem.name);
                } else if (sourceType == 4) {
                    next = new FileItemFactory().findNextDocument(BookActivity.this, currentItem.directory, bookControls.getSortOrder(), currentItem.name);
                } else {
                    next = null;
                }
                if (next != null && next.getPath() != null) {
                    actionHandler.open(next);
                    return;
                }
                Toast.makeText(BookActivity.this, R.string.info_msg_lastfile, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void setupActionButtons() {
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isLoaded) {
                    return;
                }
                onActionButtonClick();
            }
        });
        int viewType = currentItem.viewType;
        // The text action button is wired only for the text view types 0 and 10.
        if (viewType == 0 || viewType == 10) {
            textActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isLoaded) {
                        return;
                    }
                    onTextActionButtonClick();
                }
            });
        }
    }

    public void showDirectionDialog() {
        DialogHelper.DirectionCallback callback = new DialogHelper.DirectionCallback() {
            @Override
            public void onCallback(int value) {
                // Mapping: 0 to 2 are pager mode and 3 to 5 are scroll mode. Within each group the
                // order is left-to-right, right-to-left, vertical. Any other value still stores
                // direction but leaves the three flags as they were.
                direction = value;
                Log.d("debug btn_direction", "onCallback:" + value);
                if (value == 0) {
                    autoScroll2 = true;
                    isForward = true;
                    isVertical = false;
                } else if (value == 1) {
                    autoScroll2 = true;
                    isForward = false;
                    isVertical = false;
                } else if (value == 2) {
                    autoScroll2 = true;
                    isForward = true;
                    isVertical = true;
                } else if (value == 3) {
                    autoScroll2 = false;
                    isForward = true;
                    isVertical = false;
                } else if (value == 4) {
                    autoScroll2 = false;
                    isForward = false;
                    isVertical = false;
                } else if (value == 5) {
                    autoScroll2 = false;
                    isForward = true;
                    isVertical = true;
                }
                bookControls.setDirection(value);
                bookControls.setPagerMode(autoScroll2);
                bookControls.setLeftToRight(isForward);
                bookControls.setVertical(isVertical);
                invalidateOptionsMenu();
                menuPagerAdapter.k();
                // Text types (0, 10) and the PDF type (20) have their pages rebuilt; other types
                // are left as they are.
                int viewType = currentItem.viewType;
                if (viewType != 0 && viewType != 10) {
                    if (viewType == 20) {
                        menuHelper.refreshPdfPages();
                    }
                } else {
                    menuHelper.refreshTextPages();
                }
            }
        };
        new DialogHelper().show(this, callback);
    }

    public void setupPrevZone(TextView view) {
        if (showTapZones) {
            view.setText(R.string.page_prev);
            // -1 is the color int for opaque white.
            view.setTextColor(-1);
            view.setBackgroundColor(Color.parseColor("#CC355B93"));
        }
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event in one gesture has the same down time, so the set holds one entry
                // per tap. Returning false lets the zone's own click handling still run.
                bookmarkIds2.add(event.getDownTime());
                return false;
            }
        });
    }

    public void setupNextZone(TextView view) {
        if (showTapZones) {
            view.setText(R.string.page_next);
            view.setTextColor(-1);
            view.setBackgroundColor(Color.parseColor("#CC99375F"));
        }
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Like the previous-page zone: one entry per gesture, and the touch is not
                // consumed.
                highlightIds.add(event.getDownTime());
                return false;
            }
        });
    }

    public boolean hasGalleryFragment() {
        return galleryFragment != null;
    }

    public boolean isSettingEnabled() {
        return ReaderSettings.isEnabled(ReaderSettings.getSetting(this));
    }

    /**
     * ratio is a fraction of the screen. Modes 0 and 1 set zone heights, 3 sets zone widths, 2
     * resizes the content container instead, and any other mode does nothing.
     */
    public void applyTapZoneSize(boolean enabled, int mode, float ratio) {
        if (!enabled) {
            return;
        }
        if (mode == 0) {
            // Truncated, then halved with integer division, e.g. height 2001 and ratio 0.3 give
            // 600, so each zone gets 300 px.
            int size = (int) (getScreenHeight() * ratio) / 2;
            ViewGroup.LayoutParams firstParams = firstTapZone.getLayoutParams();
            firstParams.height = size;
            firstTapZone.setLayoutParams(firstParams);
            ViewGroup.LayoutParams secondParams = secondTapZone.getLayoutParams();
            secondParams.height = size;
            secondTapZone.setLayoutParams(secondParams);
            adjustTapZones(mode, ratio);
        } else if (mode == 1) {
            int size = (int) (getScreenHeight() * ratio);
            ViewGroup.LayoutParams firstParams = firstTapZone.getLayoutParams();
            firstParams.height = size;
            firstTapZone.setLayoutParams(firstParams);
            ViewGroup.LayoutParams secondParams = secondTapZone.getLayoutParams();
            secondParams.height = size;
            secondTapZone.setLayoutParams(secondParams);
            adjustTapZones(mode, ratio);
        } else if (mode == 2) {
            int size = (int) (getScreenWidth() * ratio);
            ViewGroup.LayoutParams params = contentContainer.getLayoutParams();
            params.width = size;
            contentContainer.setLayoutParams(params);
        } else if (mode == 3) {
            int size = (int) (getScreenWidth() * ratio) / 2;
            ViewGroup.LayoutParams firstParams = firstTapZone.getLayoutParams();
            firstParams.width = size;
            firstTapZone.setLayoutParams(firstParams);
            ViewGroup.LayoutParams secondParams = secondTapZone.getLayoutParams();
            secondParams.width = size;
            secondTapZone.setLayoutParams(secondParams);
        }
    }

    @Override
    protected void attachBaseContext(Context context) {
        // The wrapped context is what every later resource lookup in this activity goes through.
        super.attachBaseContext(ReaderSettings.wrapContext(context));
    }

    public GalleryFragment getGalleryFragment() {
        // Built once and reused. Reading direction comes from the seek bar being mirrored
        // (rotationY 180).
        if (galleryFragment == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            boolean rightToLeft = seekBar.getRotationY() == 180.0F;
            ListDirItem item = currentItem;
            galleryFragment = GalleryFragment.newInstance(item.sourceType, item.uri, item.filePath, cacheManager.getDocument(), rightToLeft);
            galleryFragment.setOnPageSelectedListener(new GalleryFragment.OnPageSelectedListener() {
                @Override
                public void onPageSelected(int page) {
                    adjustHandler.dismiss();
                    menuHelper.moveToPage(page);
                    updateMenuState(Boolean.FALSE, -1);
                }
            });
            transaction.n(R.id.fragment_gallery_layout, galleryFragment);
            transaction.h();
            getSupportFragmentManager().f0();
        }
        return galleryFragment;
    }

    public void loadThemeIcons() {
        TypedArray array = obtainStyledAttributes(new int[]{R.attr.ic_ac_menu,
                R.attr.ic_direction_pager_right, R.attr.ic_direction_pager_left,
                R.attr.ic_direction_pager_bottom,
                R.attr.ic_direction_scroll_right,
                R.attr.ic_direction_scroll_left,
                R.attr.ic_direction_scroll_bottom, R.attr.ic_2page_off,
                R.attr.ic_2page_on, R.attr.ic_indent_off,
                R.attr.ic_indent_on, R.attr.ic_filter_off,
                R.attr.ic_filter_on, R.attr.ic_crop_area_off,
                R.attr.ic_crop_area_on, R.attr.ic_ac_padding_off,
                R.attr.ic_ac_padding_on});
        // Indices must match the order of the attribute array above. A theme without one of these
        // attributes gives 0.
        menuIconRes = array.getResourceId(0, 0);
        directionPagerRightIconRes = array.getResourceId(1, 0);
        directionPagerLeftIconRes = array.getResourceId(2, 0);
        directionPagerBottomIconRes = array.getResourceId(3, 0);
        directionScrollRightIconRes = array.getResourceId(4, 0);
        directionScrollLeftIconRes = array.getResourceId(5, 0);
        directionScrollBottomIconRes = array.getResourceId(6, 0);
        twoPageOffIconRes = array.getResourceId(7, 0);
        twoPageOnIconRes = array.getResourceId(8, 0);
        indentOffIconRes = array.getResourceId(9, 0);
        indentOnIconRes = array.getResourceId(10, 0);
        filterOffIconRes = array.getResourceId(11, 0);
        filterOnIconRes = array.getResourceId(12, 0);
        cropAreaOffIconRes = array.getResourceId(13, 0);
        cropAreaOnIconRes = array.getResourceId(14, 0);
        paddingOffIconRes = array.getResourceId(15, 0);
        paddingOnIconRes = array.getResourceId(16, 0);
        // The TypedArray must not be read after recycle.
        array.recycle();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Until all five key sets are loaded, keys get only the default handling.
        if(bookmarkKeys == null || hardKeysSecondary == null || hardKeysTertiary == null || hardKeysQuaternary == null || excludedFiles == null){
            return super.dispatchKeyEvent(event);
        }
        int action = event.getAction();
        boolean pageCheck = false;
        boolean direction2 = false;
        int code = event.getKeyCode();
        // The key sets hold key codes as strings, so the code is compared in that form.
        String codeStr = String.valueOf(event.getKeyCode());
        boolean cursorMode = bookmarkKeys.contains(codeStr);
        boolean pageKey = hardKeysSecondary.contains(codeStr);
        boolean cursorKey = hardKeysTertiary.contains(codeStr);
        boolean pageKey2 = hardKeysQuaternary.contains(codeStr);
        boolean cursorKey2 = excludedFiles.contains(codeStr);
        // Actions fire only on key up. Keys in the configured sets are still consumed on key down,
        // so the system doesn't also act on them.
        if(action == KeyEvent.ACTION_UP){
            if(!cursorMode && !pageKey && !cursorKey && !pageKey2 && !cursorKey2){
                if (code != KeyEvent.KEYCODE_DPAD_LEFT && code != KeyEvent.KEYCODE_DPAD_RIGHT && code != KeyEvent.KEYCODE_DPAD_UP && code != KeyEvent.KEYCODE_DPAD_DOWN) {
                    direction2 = handleShortcutKey(event);
                } else {
                    // arrow keys follow the reading direction
                    if (isVertical) {
                        if (code == KeyEvent.KEYCODE_DPAD_UP) {
                            turnToPrevPage(true);
                        }
                        if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
                            scrollPage(true);
                        }
                    } else if (isForward) {
                        if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
                            turnToPrevPage(true);
                        }
                        if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            scrollPage(true);
                        }
                    } else {
                        if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
                            scrollPage(true);
                        }
                        if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            turnToPrevPage(true);
                        }
                    }
                    // Arrow keys are consumed only on key up; their key down still reaches the
                    // default handling.
                    pageCheck = true;
                }
            } else {
                // If a code appears in more than one set, the first match in this order wins. The
                // next-file set is checked separately and can fire together with a page turn.
                if(cursorMode) {
                    scrollPage(false);
                } else if(pageKey){
                    turnToPrevPage(false);
                } else if(cursorKey){
                    scrollPage(true);
                } else if(pageKey2){
                    turnToPrevPage(true);
                }
                if(cursorKey2) {
                    if (lastFileButton != null) {
                        lastFileButton.performClick();
                    }
                }
            }
        }

        boolean operate = cursorMode || pageKey || cursorKey || pageKey2|| cursorKey2;
        if(!operate && !pageCheck && !direction2) {
            return super.dispatchKeyEvent(event);
        }
        return true;
    }

}
