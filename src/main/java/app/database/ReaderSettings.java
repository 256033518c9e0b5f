package app.database;

import android.app.Activity;
import android.graphics.Typeface;

import com.zalratec.textclip.component.SettingsStore;

import java.util.Set;

/**
 * Snapshot of reader settings read from SettingsStore when constructed. Which fields get filled
 * depends on settingType (0, 1 or 2). Fields a branch does not read keep Java defaults: false, 0
 * or null.
 */
public class ReaderSettings {
    public Typeface typeface;
    public boolean animatePages;
    public boolean autoBrightness;
    public boolean autoScroll;
    public boolean boldText;
    public boolean enableSearch;
    public boolean enableSelection;
    public boolean firstPageCover;
    public boolean fullScreen;
    public boolean hyphenate;
    public boolean italicText;
    public boolean justifyText;
    public boolean keepScreenOn;
    public boolean pageFlip;
    public boolean tapToTurn;
    public boolean tapZones;
    public boolean verticalText;
    public boolean volumeKeyTurn;
    public boolean wordWrap;
    public boolean showPageNumber;
    public boolean showClock;
    public boolean showBattery;
    public boolean showTime;
    public boolean showProgress;
    public boolean showChapterTitle;
    public boolean hideStatusBar;
    public boolean showHeader;
    public boolean showFooter;
    public boolean highlightBold;
    public boolean highlightItalic;
    public boolean highlightUnderline;
    public boolean highlightStrike;
    public boolean highlightBackground;
    public boolean nightMode;
    public boolean twoPageMode;
    public boolean useCustomColors;

    public float animationSpeed;
    public int brightness;
    public int scrollSpeed;
    public int fontStyle;
    public int pageTurnDirection;
    public int colorMode;
    public int progressStyle;
    public int marginLeft;
    public int marginRight;
    public int marginTop;
    public int marginBottom;
    public int textMarginTop;
    public int dimLevel;

    public int bottomPadding;
    public int leftPadding;
    public int rightPadding;
    public float textScale;

    public int lineSpacing;
    public int paragraphSpacing;
    public float[] margins;
    public String fontName;
    public int topPadding;
    public int fontSize;
    public int pageMargin;
    public int columnWidth;
    public int textColor;


    public Set<String> bookmarks;
    public Set<String> highlights;
    public Set<String> notes;
    public Set<String> tags;
    public Set<String> excludedWords;





    /**
     * Whatever the settingType, this applies window brightness and loads nightMode and fontName.
     * encoding is used only by the per-encoding line-correction lookups in the type 1 branch.
     */
    public ReaderSettings(Activity ctx, int settingType, int encoding) {
        SettingsStore settingsStore = new SettingsStore(ctx);
        // Runs before any branch, so the window brightness changes even for settingType 0 or 2.
        DisplayUtils.applyBrightness(ctx, settingsStore.isSystemLightAuto(), settingsStore.getSystemLightValue());
        this.nightMode = settingsStore.isEncodeAuto();
        this.fontName = settingsStore.getEncodeSet();

        // Type 0 reads only these four menu values. Every other field keeps its default.
        if(settingType == 0) {
            this.fontSize = settingsStore.getMenuListSort();
            this.boldText = settingsStore.isMenuRecentFile();
            this.italicText = settingsStore.isMenuSearchContent();
            this.fontStyle = settingsStore.getMenuFileResumeType();
        }

        // Type 1 reads the full set. It also changes the activity: it requests an orientation,
        // loads a typeface and may add the keep-screen-on flag.
        if(settingType == 1) {
            this.fullScreen = settingsStore.isSystemLightKeep();
            this.hideStatusBar = settingsStore.isSystemLightAuto();
            this.brightness = settingsStore.getSystemLightValue();

            this.showPageNumber = settingsStore.isSystemNightDim();
            this.showClock = settingsStore.isSystemNightBluelight();
            this.pageMargin = settingsStore.getSystemNightValue();
            this.twoPageMode = settingsStore.isTextFullscreen();
            this.verticalText = settingsStore.isTextVerticalPageLine();
            this.tapToTurn = settingsStore.isTextTwoPage();

            this.lineSpacing = settingsStore.getMenuTextResumeType();
            this.paragraphSpacing = settingsStore.getTextDirectionMode();
            this.justifyText = settingsStore.isTextDirectionPager();
            this.hyphenate = settingsStore.isTextDirectionRight();
            this.keepScreenOn = settingsStore.isTextDirectionBottom();

            // This helper requests SCREEN_ORIENTATION_UNSPECIFIED on the activity, in the middle of
            // reading values.
            DisplayUtils.setUnspecifiedOrientation(ctx);

            this.topPadding = settingsStore.getTextSize();
            this.bottomPadding = settingsStore.getTextCharSpacing();
            this.leftPadding = settingsStore.getTextLineSpacing();
            this.rightPadding = settingsStore.getTextCharColor();
            this.columnWidth = settingsStore.getTextPageColor();

            // The typeface is loaded from the stored font name, not from fontName above, which
            // came from getEncodeSet.
            this.typeface = FileUtils.loadTypeface(ctx, settingsStore.getTextFontName());

            this.volumeKeyTurn = settingsStore.isTextBold();
            this.autoBrightness = settingsStore.isTextSelection();

            this.showBattery = settingsStore.isTextFilterGray();
            this.showTime = settingsStore.isTextFilterContrast();
            this.showProgress = settingsStore.isTextFilterSharp();
            this.progressStyle = settingsStore.getTextFilterSharpLevel();
            this.showChapterTitle = settingsStore.isTextFilterInvert();

            // These five lookups are keyed by the encoding argument, so each encoding can hold its
            // own values.
            this.highlightBold = settingsStore.isIndentLineCorrected(encoding);
            this.highlightItalic = settingsStore.isPeriodLineCorrected(encoding);
            this.highlightUnderline = settingsStore.isRemoveLineCorrected(encoding);
            this.highlightStrike = settingsStore.isTwoLineCorrected(encoding);
            this.highlightBackground = settingsStore.isEmptyLineCorrected(encoding);
            this.wordWrap = settingsStore.isTextPaddingEnabled();
            this.textScale = settingsStore.getTextPaddingRatio();

            // The same five crop getters are read again by the type 2 branch below.
            this.enableSearch = settingsStore.isTextCropYn();
            this.enableSelection = settingsStore.isTextCropAuto();
            this.margins = settingsStore.getTextCropRatios();
            this.marginLeft = settingsStore.getTextCropAutoPadV();
            this.marginRight = settingsStore.getTextCropAutoPadH();
            this.marginTop = settingsStore.getTextDoubleTapMode();
            this.marginBottom = settingsStore.getTextDoubleTapScale();
            this.useCustomColors = settingsStore.isTextPageNo();
            this.colorMode = settingsStore.getTextMarginLeft();
            this.textColor = settingsStore.getTextMarginRight();
            this.textMarginTop = settingsStore.getTextMarginTop();
            this.dimLevel = settingsStore.getTextMarginBottom();

            this.bookmarks = settingsStore.getHardkeyNext();
            this.highlights = settingsStore.getHardkeyPrev();
            this.notes = settingsStore.getHardkeyForward();
            this.tags = settingsStore.getHardkeyBack();
            this.excludedWords = settingsStore.getHardkeyNvol();

            this.showFooter = settingsStore.isSoftkeyUse();
            this.showHeader = settingsStore.isSoftkeyPlpl();
            this.autoScroll = settingsStore.isSoftkeyReserve();
            this.scrollSpeed = settingsStore.getSoftkeyType();
            this.pageFlip = settingsStore.isSoftkeyBottom();
            this.animatePages = settingsStore.isSoftkeyLeft();
            this.animationSpeed = settingsStore.getSoftkeyThick();
            this.tapZones = settingsStore.isSoftkeySmooth();
            this.pageTurnDirection = settingsStore.getSoftkeyOffset();
            this.firstPageCover = settingsStore.isSoftkeyVisible();
            // This only adds FLAG_KEEP_SCREEN_ON when fullScreen is true. It never clears the
            // flag, so a flag set earlier stays on when fullScreen is false.
            DisplayUtils.keepScreenOn(ctx, fullScreen);
        }

        //CROP SETTINGS
        if(settingType == 2) {
            // Type 2 reads only the five crop values. Every other field keeps its default.
            this.enableSearch = settingsStore.isTextCropYn();
            this.enableSelection = settingsStore.isTextCropAuto();
            this.margins = settingsStore.getTextCropRatios();
            this.marginLeft = settingsStore.getTextCropAutoPadV();
            this.marginRight = settingsStore.getTextCropAutoPadH();
        }
    }
}
