package com.zalratec.textclip.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import app.database.DocumentFileHelper;
import app.database.FileUtils;
import app.model.FitMode;
import app.model.PdfThreadPool;
import app.view.PageViewHost;
import app.view.ReaderController;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalratec.textclip.FileType.FileContent;
import com.zalratec.textclip.FileType.PageLayout;
import com.zalratec.textclip.FileType.PageLines;
import com.zalratec.textclip.R;
import com.zalratec.textclip.component.BaseDataStore;
import com.zalratec.textclip.component.ListDirItem;
import com.zalratec.textclip.component.SettingsStore;
import com.zalratec.textclip.etc.ReadPosition;
import com.zalratec.textclip.etc.SaveItem;
import com.zalratec.textclip.etc.SavedState;
import com.zalratec.textclip.etc.Timeout;
import com.zalratec.textclip.span.SelectionSpan;
import com.zalratec.textclip.widget.ViewPager2Wrapper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashSet;

public class BookActivity extends AppCompatActivity {

    private FileContent bookContent;

    private PageLayout bookContent2;
    public final SharedPageState fileController = new SharedPageState();
    ReaderController pageAdapter;

    PageViewHost pageView;
    //textview for infomation at a top of viewpager
    TextView infoView;
    //textview shown after the tutorial
    TextView hintView;
    //textview used to measure the text lines
    TextView contentView;
    ViewGroup contentContainer;
    ActionMode actionMode;
    boolean bookmarkUpdated;
    //index panel
    IndexFragment listener;
    ImageButton lastFileButton;

    ListDirItem currentItem;
    private boolean flagBookmark = false;

    private int savedPage;

    private Uri fileUri;

    TabLayout tabLayout;
    private SettingsStore bookControls;

    //bar on the top
    Toolbar toolbar;
    //ads
    private AdView adView;
    private AdRequest adRequest;
    LinearLayout adContainer;

    //analytics
    private FirebaseAnalytics analytics;

    private boolean isEncodingSet;

    //navigation icon
    int currentPage;
    int iconLevel0;
    int iconLevel1;
    int alternateIconOn;
    int nightIconRes;
    //padding to left,top,right,bottom (DP unit)
    int paddingLeft;
    int marginRight2;
    int marginLeft;
    int paddingBottom;
    //vertical or horizontal
    boolean isVertical = false;
    boolean autoScroll2 = true;
    boolean isForward = true;

    //set text size
    int fontSize = 15;
    //set letter spacing
    int letterSpacing = 0;
    //set line spacing
    int lineSpacing2 = 0;

    int lineSpacing;

    boolean boldText2;

    //text selectable
    boolean isUnderlined;

    boolean showPageNumber = false;

    //text color
    int highlightColor = Color.LTGRAY;
    //background color
    int backgroundColor = Color.DKGRAY;

    //whether showing ad or not (from setting)
    private boolean adEnabled;
    //adview size
    private int adSizeMode;
    private int adTimeoutSec;
    private Timeout adScheduler;

    private boolean isPaused = false;

    private boolean hasNotes = false;
    //finishing
    private boolean finishing = false;

    int lastVisiblePos;

    int lastPageRead;

    boolean menuVisible;
    boolean searchVisible;
    boolean selectionActive;
    float dragOffset;
    boolean pageChanging;
    boolean resumed;

    //set immersive mode
    boolean immersiveMode = false;

    private PdfThreadPool pdfThreadPool;

    private PageLines pageIndex2;
    private final MenuHelper menuHelper = new MenuHelper();
    private final SearchController gestureListener = new SearchController();
    private final PageLogPanel adjustHandler = new PageLogPanel();

    GestureListener gestureListener2 = new GestureListener();
    float zoomScale = 1.0f;
    //current font type
    Typeface readerTypeface;
    //bookview highlighted text
    SpannableString highlightText;
    private HashSet<Long> bookmarkIds = new HashSet<Long>();
    private HashSet<Long> bookmarkIds2 = new HashSet<Long>();
    private HashSet<Long> highlightIds = new HashSet<Long>();
    private HashSet<Long> noteIds = new HashSet<Long>();
    private HashSet<Long> loadedPageIds = new HashSet<Long>();
    //scroll status
    private int scrollState = 0;

    //arrow animaton
    Animation arrowAnimation;

    //file exists flag
    private boolean isSourceAvailable(String path, String uriString) {
        // The size field picks how the source is checked: 1 means a plain file path, 4 means a
        // document tree URI, and any other value counts as missing.
        int size = currentItem.size;
        if (size == 1) {
            File file = new File(path);
            return file.exists();
        }
        if (size == 4) {
            Uri dirUri = Uri.parse(uriString);
            return DocumentFileHelper.isDirectoryUri(this, dirUri);
        }
        return false;
    }

    //show custom status bar
    private void updateSystemUi() {
        // Both system UI methods do nothing unless immersive mode is on.
        if (!immersiveMode) return;

        // The status bar is hidden only while no search query is set and text-to-speech is off.
        // Otherwise only the navigation bar is hidden, so the status bar stays visible during
        // search or reading aloud.
        if (gestureListener.query == null && !fileController.ttsActive)
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        else
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

    }

    //hide custom status bar
    private void setLayoutFullscreen() {

        if (!immersiveMode) return;

        // Keeps the layout behind the system bars but drops the hide flags, so both bars show
        // again.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

    }

    //show select mode button
    private void showMenuButton() {
        lastFileButton.setVisibility(View.VISIBLE);
        lastFileButton.startAnimation(arrowAnimation);

    }

    //get window height for page
    private int getPageHeight() {
        int height = pageView.getView().getHeight();
        if (height == 0) return FileUtils.getScreenHeight(this);
        return height;
    }

    //get window width for page
    private int getPageWidth() {

        int width = pageView.getView().getWidth();

        // Same fallback as the height: a width of 0 before layout falls back to the screen width.
        if (width == 0) return FileUtils.getScreenWidth(this);

        return width;

    }

    //tutorial
    private void showTutorial() {

        FrameLayout layout = (FrameLayout) findViewById(R.id.book_soft_layout);
        c.a.a.b_2 first = c.a.a.b_2.k(
                        layout,
                        getResources().getString(R.string.dialog_tutorial_menu_off),
                        getResources().getString(R.string.dialog_tutorial_menu_center))
                .p(Color.BLACK)
                .o(0.65f)
                .r(Color.WHITE)
                .x(20)
                .e(10)
                .u(Color.WHITE)
                .g(Color.BLACK)
                .j(true)
                .b(false)
                .v(true)
                .z(false)
                .l(getResources().getDrawable(R.mipmap.ic_touch_black))
                .t(60);

        c.a.a.b_2 second = c.a.a.b_2.k(
                        layout,
                        getResources().getString(R.string.dialog_tutorial_menu_on),
                        getResources().getString(R.string.dialog_tutorial_menu_center))
                .p(Color.BLACK)
                .o(0.65f)
                .r(Color.WHITE)
                .x(20)
                .e(10)
                .u(Color.WHITE)
                .g(Color.BLACK)
                .j(true)
                .b(false)
                .v(true)
                .z(false)
                .l(getResources().getDrawable(R.mipmap.ic_touch_black))
                .t(60);

        new c.a.a.c_2(this)
                .b(layout)
                .e(first, second)
                .a(new c.a.a.c_2.b_2() {

                    @Override
                    public void a() {
                        bookControls.setTutorialComplete(true);
                        hintView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void b(c.a.a.b_2 tapTarget, boolean slid) {
                        // The targets are compared by identity against the two instances built
                        // above. Reaching the first hides the controls and reaching the second
                        // shows them.
                        if (tapTarget == first) {
                            setControlsVisibility(Boolean.FALSE, pageView.getCurrentItem());
                        }
                        if (tapTarget == second) {
                            setControlsVisibility(Boolean.TRUE, pageView.getCurrentItem());

                        }
                    }

                    @Override
                    public void c(c.a.a.b_2 wrapped) {
                    }

                })
                .d();
    }

    //offset of the page header
    private int getHeaderOffset() {
        int offset = 0;
        // Only file type 20 has a header offset, and lastVisiblePos is taken as an sp value. Types
        // 0 and 10, and any other type, give 0.
        switch (currentItem.fileType) {
            case 0:
            case 10:
                break;

            case 20:
                offset = (int) FileUtils.spToPx(this, lastVisiblePos);
                break;
        }

        return offset;
    }

    //get dp to px
    private final int dpToPx(int dp) {
        // The cast truncates, so 1.5 px becomes 1 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    //apply page padding
    private void applyPadding(View view) {
        // setPadding takes left, top, right, bottom, so marginRight2 is the top padding and
        // marginLeft is the right padding.
        view.setPadding(
                (int) FileUtils.dpToPx(this, paddingLeft),
                (int) FileUtils.dpToPx(this, marginRight2),
                (int) FileUtils.dpToPx(this, marginLeft),
                (int) FileUtils.dpToPx(this, paddingBottom));

    }

    //apply page padding (no top and bottom padding in vertical mode)
    private void applyPaddingMode(View view) {
        // In vertical mode, pages scroll into each other, so only the side padding is kept.
        if (isVertical) {
            view.setPadding(
                    (int) FileUtils.dpToPx(this, paddingLeft),
                    0,
                    (int) FileUtils.dpToPx(this, marginLeft),
                    0);
        } else {
            view.setPadding(
                    (int) FileUtils.dpToPx(this, paddingLeft),
                    (int) FileUtils.dpToPx(this, marginRight2),
                    (int) FileUtils.dpToPx(this, marginLeft),
                    (int) FileUtils.dpToPx(this, paddingBottom));
        }
    }

    private void updateWallHeight(int orientation, float listOffSet) {
        View target = contentContainer.findViewById(R.id.pagebtn_wall);
        ViewGroup.LayoutParams layoutParams = target.getLayoutParams();
        // lineSpacing is read here in per mille of the page height. For example, 50 on a 2000 px
        // page gives a 100 px wall.
        int padding = lineSpacing;
        // The wall only shows near the start of the offset range: below 0.4 for orientation 0 and
        // below 0.2 for orientation 1. Any other orientation, or a larger offset, collapses it to
        // 0.
        if (orientation == 0 && listOffSet < 0.4f) {
            //per mille of the page height
            layoutParams.height = (int) (getPageHeight() * (padding / 1000f));
        } else if (orientation == 1 && listOffSet < 0.2f) {
            layoutParams.height = (int) (getPageHeight() * (padding / 1000f));

        } else {
            layoutParams.height = 0;
        }
        target.setLayoutParams(layoutParams);
    }

    //style of the information view
    private void updateInfoViewStyle() {
        // The pager wrapper never shows the info view. Other hosts get an opaque page background
        // in vertical mode and a transparent one otherwise.
        if (pageView instanceof ViewPager2Wrapper) {
            infoView.setVisibility(View.GONE);
        } else {
            if (isVertical) {
                infoView.setBackgroundColor(backgroundColor);
            } else {
                infoView.setBackgroundColor(0);
            }
            // The text lines up with the reading direction: right-aligned going forward,
            // left-aligned going backward.
            if (isForward) {
                infoView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            } else {
                infoView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            }
        }
    }

    //size of the banner ad
    private final AdSize getAdSize() {
        // The thresholds are in dp of the smallest screen width, so the result does not change
        // with rotation.
        int screenWidthDp = getResources().getConfiguration().smallestScreenWidthDp;
        if (adSizeMode == 0) {
            if (screenWidthDp < 600) {
                return AdSize.BANNER;
            }
            return AdSize.FULL_BANNER;
        }
        // Modes 2 to 5 use this value as a height cap on the adaptive banner. Mode 5 keeps 64 at
        // 550 dp or less, and mode 2 keeps 64 from 551 to 650 dp.
        int maxHeight = 64;
        if (adSizeMode == 1) {
            if (screenWidthDp < 600) {
                return new AdSize(screenWidthDp, 56);
            }
            return new AdSize(screenWidthDp, 64);
        }
        // Only modes 0 and 1 return before this point, so every other mode asks for the adaptive
        // size even if it ends up unused.
        AdSize adaptiveSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, screenWidthDp);
        if (adSizeMode == 2) {
            if (screenWidthDp <= 650) {
                if (screenWidthDp <= 550) {
                    maxHeight = 58;
                }
            } else {
                maxHeight = 70;
            }
        } else if (adSizeMode == 3) {
            if (screenWidthDp > 650) {
                maxHeight = 72;
            } else if (screenWidthDp > 550) {
                maxHeight = 66;
            } else {
                maxHeight = 60;
            }
        } else if (adSizeMode == 4) {
            if (screenWidthDp > 650) {
                maxHeight = 74;
            } else if (screenWidthDp > 550) {
                maxHeight = 68;
            } else {
                maxHeight = 62;
            }
        } else {
            // Modes other than 0 to 5 return the adaptive banner as it is, with no cap. A width
            // under 10 dp falls back to the standard banner.
            if (adSizeMode != 5) {
                if (screenWidthDp < 10) {
                    return AdSize.BANNER;
                }
                return adaptiveSize;
            }
            if (screenWidthDp > 650) {
                maxHeight = 76;
            } else if (screenWidthDp > 550) {
                maxHeight = 70;
            }
        }
        // The adaptive height is kept if it is positive and below the cap. Otherwise the cap is
        // used. For example, with mode 3 at 600 dp the cap is 66: an adaptive height of 50 gives
        // 600x50, and a height of 90 gives 600x66.
        if (adaptiveSize.getHeight() > 0 && adaptiveSize.getHeight() < maxHeight) {
            return new AdSize(screenWidthDp, adaptiveSize.getHeight());
        }
        return new AdSize(screenWidthDp, maxHeight);
    }

    //show or hide the page number
    private void applyPageNumberStyle(TextView view) {
        if (showPageNumber) {
            view.setVisibility(View.VISIBLE);
            view.setTextColor(highlightColor);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    //extra space below the text so that the last line is not cut
    private int computeContentInset() {
        // Types 0 and 10 pad the bottom by the part-line left over after whole lines, so the last
        // line is never cut off.
        int inset = 0;
        if (currentItem.fileType == 0 || currentItem.fileType == 10) {

            TextPaint paint = contentView.getPaint();

            // This is the glyph height without line spacing. Font padding is turned off in
            // applyTextStyle, so it matches the drawn text.
            float height = Math.abs(paint.getFontMetrics().ascent) + Math.abs(paint.getFontMetrics().descent);

            // For example, a 1000 px page with 48 px lines leaves 40 px. If that leftover is no
            // more than half the glyph height, a whole extra line is added, so the inset never
            // ends up as a thin sliver.
            inset = pageView.getView().getMeasuredHeight() % contentView.getLineHeight();

            if (inset <= (int) (height / 2)) {
                inset += contentView.getLineHeight();
            }

            // When the info view is visible, the inset is computed again on the height that
            // remains below it, and the bar's own height is then added on top.
            if (infoView.getVisibility() == View.VISIBLE) {
                inset = (pageView.getView().getMeasuredHeight() - infoView.getHeight()) % contentView.getLineHeight();

                if (inset > (int) (height / 2))
                    inset += infoView.getHeight();
                else {
                    inset += infoView.getHeight() + contentView.getLineHeight();
                }

            }

        } else if (currentItem.fileType == 20) {

            // Type 20 uses a fixed inset, the same sp-based offset as getHeaderOffset, plus the
            // info view height when it is visible.
            if (infoView.getVisibility() == View.VISIBLE) {
                inset = (int) (FileUtils.spToPx(this, lastVisiblePos) + infoView.getHeight());
            } else {
                inset = (int) FileUtils.spToPx(this, lastVisiblePos);
            }

        }

        return inset;
    }

    //set page number
    private void setPageLabel(TextView view, int number) {

        // -1 clears the label. Pages show as 1-based numbers, and the total is added only on the
        // last page. With 120 pages, index 5 shows "6" and index 119 shows "120/120".
        if (number == -1) {
            view.setText("");
        } else if (number == bookContent2.getCount() - 1) {
            view.setText(String.valueOf(number + 1) + "/" + String.valueOf(bookContent2.getCount()));
        } else {
            view.setText(String.valueOf(number + 1));
        }

    }

    //apply text style（and change view size）

    private void applyTextStyle(TextView view) {
        // The font size is stored in tenths of an sp, so a setting of 150 gives 15 sp.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, FileUtils.spToPx(this, 0 + fontSize / 10f));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Letter spacing is stored in 1/200 em, so 40 gives 0.2 em. Before Lollipop the
            // setting is ignored.
            view.setLetterSpacing(letterSpacing / 200f);
        }

        // The extra line spacing is stored in tenths: spToPx of the setting, divided by 10, is
        // added to every line.
        view.setLineSpacing(FileUtils.spToPx(this, lineSpacing2) / 10f, 1f);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            // Fallback line spacing would make lines that use fallback fonts taller. Turning it
            // off keeps every line the same height, which the line-based inset math relies on.
            view.setFallbackLineSpacing(false);
        }

        //set text style
        view.setTextColor(highlightColor);

        // The bold style is built from the reader typeface, so that typeface has to be set first.
        view.setTypeface(readerTypeface);

        if (boldText2) {
            view.setTypeface(view.getTypeface(), Typeface.BOLD);
        }

        view.setIncludeFontPadding(false);
    }

    //snake bar show
    private void showResetSnackbar() {

        Snackbar snackbar = Snackbar
                .make((CoordinatorLayout) findViewById(R.id.bottom_snackbar), R.string.dialog_crop_snackbar, Snackbar.LENGTH_LONG)
                .setAction("RESET", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openCropActivity();
                    }
                })
                .g0(Color.parseColor("#d4e157"));

        // Changing background color
        View sbView = snackbar.F();
        sbView.setBackgroundColor(Color.parseColor("#dd222222"));

        snackbar.R();

    }

    //text selection and its highlight color
    private void applySelectionStyle(TextView view) {

        // Text cannot be selected while a search query is set or text-to-speech is active,
        // whatever the user setting says.
        if (gestureListener.query != null) {
            view.setTextIsSelectable(false);

        } else if (fileController.ttsActive) {
            view.setTextIsSelectable(false);
        } else {
            view.setTextIsSelectable(isUnderlined);
        }

        if (view.isTextSelectable()) {
            // The selection colour is a blend of the text colour into the background: 45% on dark
            // backgrounds and 20% on light ones, so it stays visible either way.
            if (FileUtils.isDarkColor(backgroundColor)) {
                view.setHighlightColor(ColorUtils.blendARGB(backgroundColor, highlightColor, 0.45f));
            } else {
                view.setHighlightColor(ColorUtils.blendARGB(backgroundColor, highlightColor, 0.20f));
            }
        }
    }

    //side menu fragment
    private IndexFragment getSideMenuFragment() {

        // The panel is created once and reused after that.
        if (listener == null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            listener = new IndexFragment();
            ft.replace(R.id.text_side_layout, listener);
            // commitAllowingStateLoss does not throw if the state has already been saved, but the
            // transaction may then be lost on restore.
            ft.commitAllowingStateLoss();
            FragmentManager fm = getFragmentManager();
            // The commit would otherwise run later. Running it now attaches the fragment before it
            // is filled with the index and bookmarks below.
            fm.executePendingTransactions();
            listener.setIndexItems(bookContent.getToc());
            listener.loadBookmarks(
                    currentItem.time, currentItem.fileName);

            listener.setListener(new IndexFragment.IndexListener() {

                @Override
                public void onBookmarkSelected(SavedState bookmark) {
                    Log.d("debug IndexFragment2", "onBookmarkClick viewPage:" + bookmark.backgroundColor);

                    // The current page is logged before the jump, so that it records the page
                    // being left.
                    adjustHandler.addCurrentPageToLog();

                    switch (currentItem.fileType) {
                        case 0: {
                            menuHelper.setPageSilently(bookmark.position);
                            break;
                        }
                        case 10: {
                            menuHelper.setPageSilently(bookmark.position);
                            break;
                        }
                        // File type 20 moves by page index. Types 0 and 10 move by position
                        // without notifying listeners.
                        case 20: {
                            menuHelper.gotoPageIndex(bookmark.textColor);
                            break;
                        }
                    }

                }

                @Override
                public void onBookmarkDeleted(SavedState bookmark) {
                    bookmarkUpdated = true;
                    SelectionSpan[] spans = highlightText.getSpans(0, highlightText.length(), SelectionSpan.class);
                    for (int i = 0; i < spans.length; i++) {
                        SelectionSpan span = spans[i];
                        // Only the first span with a matching index is removed or edited. Any
                        // later duplicates stay.
                        if (span.originalIndex == bookmark.flags) {
                            highlightText.removeSpan(span);
                            break;
                        }
                    }
                    pageAdapter.hideMenu();
                }

                @Override
                public void onBookmarkEdit(SavedState bookmark) {
                    bookmarkUpdated = true;
                    SelectionSpan[] spans = highlightText.getSpans(0, highlightText.length(), SelectionSpan.class);
                    for (int i = 0; i < spans.length; i++) {
                        SelectionSpan span = spans[i];
                        if (span.originalIndex == bookmark.flags) {
                            span.setNote(bookmark.text);
                            break;
                        }
                    }
                    pageAdapter.hideMenu();
                }

                @Override
                public void onBookmarksChanged() {
                    bookmarkUpdated = true;
                }

                @Override
                public void onIndexSelected(ReadPosition position) {


                    adjustHandler.addCurrentPageToLog();

                    switch (currentItem.fileType) {
                        // Type 0 ignores index selections.
                        case 0: {
                            break;
                        }
                        case 10: {
                            int page = position.getStart();
                            menuHelper.setPageSilently(page);
                            break;
                        }
                        case 20: {
                            int page = position.getEnd();
                            menuHelper.gotoPageIndex(page);
                            break;
                        }
                    }

                }
            });

            listener.showTab(currentItem.fileType);
        }

        return listener;
    }

    //bar setup
    private void setupToolbar() {

        setSupportActionBar(toolbar);
        getSupportActionBar().r(true);
        getSupportActionBar().w(currentItem.fileName);
        toolbar.setNavigationIcon(currentPage);

    }

    //zoom

    private FitMode getFitMode() {
        FitMode fitMode;

        // The auto-scroll setting wins. Otherwise vertical mode fits the width and horizontal mode
        // fits the height.
        if (autoScroll2)
            fitMode = FitMode.BOTH;
        else
            fitMode = this.isVertical ? FitMode.WIDTH : FitMode.HEIGHT;
        return fitMode;
    }

    //current state save
    private SaveItem buildSaveItem() {

        int pageNumber = 0;
        int itemOffset = 0;
        float percent = 0;
        String contentText = "";

        pageNumber = pageView.getCurrentItem();

        switch (currentItem.fileType) {
            case 10:
            case 0: {
                // Types 0 and 10 also store up to 200 characters of the current line's text. Type
                // 20 stores only the offset and percentage.
                itemOffset = pageIndex2.getLineStart(pageNumber);
                // The percentage is measured against the last line index, so being on the last
                // line gives the full value.
                percent = FileUtils.percentage(pageNumber, pageIndex2.getLineCount() - 1);
                contentText = pageIndex2.getLine(pageNumber).getText().toString();
                // This drops lines made up only of spaces or tabs, turns object-replacement
                // characters (U+FFFC) into NUL, and trims. trim also strips the NULs at either
                // end.
                contentText = contentText.replaceAll("(?m)^[ \t]*\r?\n", "").replace((char) 0xfffc, (char) 0).trim();
                if (contentText.length() > 200) contentText = contentText.substring(0, 200);

                break;
            }
            case 20: {
                itemOffset = pageIndex2.getLineStart(pageNumber);
                percent = FileUtils.percentage(pageNumber, pageIndex2.getLineCount() - 1);
                break;
            }
        }

        String date = new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis());


        SaveItem item = new SaveItem();
        item.fileName = currentItem.fileName;
        item.title = currentItem.title;
        item.author = currentItem.author;
        item.path = currentItem.path;
        item.size = currentItem.size;
        item.time = currentItem.time;
        item.type = currentItem.type;
        item.fileType = currentItem.fileType;

        item.prevOffset = itemOffset;
        item.prevPercent = percent;

        int itemPage = pageIndex2.getLine(pageNumber).getPageNumber();
        int pageCount = bookContent2.getCount();

        // An offset of 0 or less is saved as the start of the book: prevPage -1, viewPage 1 and an
        // empty snippet. viewPage is always the 1-based form of prevPage.
        if (item.prevOffset > 0) {
            item.prevPage = itemPage;
            item.viewPage = item.prevPage + 1;
            item.fullPage = pageCount;
            item.prevText = contentText;
        } else {
            item.prevPage = -1;
            item.viewPage = 1;
            item.fullPage = pageCount;
            item.prevText = "";
        }

        item.date = date;

        Log.d("debug getSaveItem", "prevText:" + item.prevText);
        Log.d("debug getSaveItem", "prevOffSet:" + item.prevOffset);
        Log.d("debug getSaveItem", "prevPercent:" + item.prevPercent);
        Log.d("debug getSaveItem", "prevPage:" + item.prevPage);
        Log.d("debug getSaveItem", "viewPage:" + item.viewPage);
        Log.d("debug getSaveItem", "fullPage:" + item.fullPage);


        return item;

    }

    //close current book
    private void closeBook() {
        // The flag is set before finish() so that lifecycle callbacks run by finishing can see
        // that the book is closing.
        finishing = true;
        finish();
    }

    private final void setupBannerAd(LinearLayout adContainer) {
        // This local view is stored in the field only at the end, once it is set up.
        AdView adView = new AdView(this);

        final AdSize adSize = getAdSize();
        final boolean shouldTrackAdInvalid = shouldShowTwoPages();
        adView.setAdSize(adSize);
        if (shouldTrackAdInvalid) {
            adView.setAdUnitId(getResources().getString(R.string.ad_unit_id_book_timer));
        } else {
            adView.setAdUnitId(getResources().getString(R.string.ad_unit_id_book));
        }

        // Space for the ad is reserved before it loads, so the page does not shift when the banner
        // appears. The ad height is in dp and is converted to px.
        adContainer.setMinimumHeight(dpToPx(adSize.getHeight()) + adContainer.getPaddingTop());
        adContainer.removeAllViews();
        adContainer.addView(adView);
        adRequest = new AdRequest.Builder().build();

        if (adEnabled) {
            // The second branch only logs an analytics event when the ad closes. The first branch
            // resets a stored invalid count if it is stale, then tracks clicks and loads through
            // the store.
            if (isEncodingSet) {

                BaseDataStore mPrefs = new BaseDataStore(this);
                mPrefs.resetAdInvalidCountIfStale();

                setupAdClickTracking(mPrefs, adContainer, adView);

                loadBannerAd(mPrefs, adRequest, adView);
            } else {
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        Bundle bundle = new Bundle();
                        bundle.putInt("click_count", 1);
                        analytics.logEvent("ad_click_book_nomal", bundle);
                    }
                });

                adView.loadAd(adRequest);
            }
        }

        // The timer exists only when the timer ad unit was chosen above.
        if (shouldTrackAdInvalid) {
            adScheduler = new Timeout(adTimeoutSec);
        }

        this.adView = adView;
    }

    //set touch listener for filelayout
    private void setupTouchListener() {
        FrameLayout layout = (FrameLayout) findViewById(R.id.book_motion_layout);

        GestureDetector detector = new GestureDetector(this, gestureListener2);

        layout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                View menu = getCurrentFocus();
                // While a TextView has a text selection, touches go only to the page view. The
                // gesture detector is skipped so taps do not toggle menus during selection.
                if (menu != null && menu instanceof TextView) {
                    if (((TextView) menu).hasSelection()) {
                        pageView.getView().dispatchTouchEvent(event);
                        return true;
                    }
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (pageView instanceof RecyclerView) {
                        // Scroll state 2 is the settling state. The down time of a touch that
                        // lands during settling is recorded.
                        if (scrollState == 2) {
                            loadedPageIds.add(event.getDownTime());
                        }
                    }
                }

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // A touch that starts while an action mode is open first closes that mode and
                    // records the touch's down time.
                    if (actionMode != null) {
                        actionMode.finish();
                        actionMode = null;
                        noteIds.add(event.getDownTime());
                    }
                }
                // The page view gets every event before the gesture detector does, and the event
                // is always consumed.
                pageView.getView().dispatchTouchEvent(event);
                detector.onTouchEvent(event);
                return true;
            }
        });
    }
}
