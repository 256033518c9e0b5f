/*
 * Copies stored preferences from SettingsStore into public fields once, at construction, and
 * settingType picks the group: 0 for file-list options, 1 for the full reader set, 2 for crop
 * values only. Fields outside the chosen group keep Java defaults (false, 0, null), so callers
 * should read only the fields their type loads. Construction also changes the Activity's window.
 * Brightness is applied for every type, and type 1 also requests unspecified orientation and may
 * set keep-screen-on.
 */
package app.database;

import android.app.Activity;
import android.graphics.Typeface;

import com.zalratec.textclip.component.SettingsStore;

import java.util.Set;

public class ReaderSettings {
    /**
     * Loaded only for settingType 1; null otherwise.
     */
    public Typeface typeface;
    public boolean softkeyLeft;
    public boolean textSelection;
    public boolean softkeyReserve;
    public boolean recentFile;
    public boolean cropYn;
    public boolean cropAuto;
    public boolean softkeyVisible;
    public boolean lightKeep;
    public boolean directionRight;
    public boolean searchContent;
    public boolean directionPager;
    public boolean directionBottom;
    public boolean softkeyBottom;
    public boolean twoPage;
    public boolean softkeySmooth;
    public boolean verticalPageLine;
    public boolean textBold;
    public boolean paddingEnabled;
    public boolean nightDim;
    public boolean nightBlueLight;
    public boolean filterGray;
    public boolean filterContrast;
    public boolean filterSharp;
    public boolean filterInvert;
    public boolean lightAuto;
    public boolean softkeyPlpl;
    public boolean softkeyUse;
    public boolean indentLineCorrected;
    public boolean periodLineCorrected;
    public boolean removeLineCorrected;
    public boolean twoLineCorrected;
    public boolean emptyLineCorrected;
    public boolean encodeAuto;
    public boolean textFullscreen;
    public boolean pageNo;

    public float softkeyThick;
    /**
     * This is the same stored value the constructor hands to applyBrightness. A value of 50
     * therefore ends up as window brightness 0.5 unless lightAuto is on.
     */
    public int lightValue;
    public int softkeyType;
    public int fileResumeType;
    public int softkeyOffset;
    public int marginLeft;
    public int filterSharpLevel;
    public int cropAutoPadV;
    public int cropAutoPadH;
    public int doubleTapMode;
    public int doubleTapScale;
    public int marginTop;
    public int marginBottom;

    public int charSpacing;
    public int lineSpacing;
    public int charColor;
    /**
     * Unlike the int margins, paddingRatio is a float. It is set together with paddingEnabled,
     * only in the type 1 branch.
     */
    public float paddingRatio;

    public int textResumeType;
    public int directionMode;
    /**
     * Set by both type 1 and type 2 along with the other crop fields; null for type 0.
     */
    public float[] cropRatios;
    public String encodeSet;
    public int textSize;
    /**
     * listSort, recentFile, searchContent and fileResumeType are the only fields the type 0 branch
     * fills.
     */
    public int listSort;
    public int nightValue;
    public int pageColor;
    public int marginRight;


    /**
     * The hardware key sets are held as returned by SettingsStore, and only for type 1.
     */
    public Set<String> hardkeyNext;
    public Set<String> hardkeyPrev;
    public Set<String> hardkeyForward;
    public Set<String> hardkeyBack;
    public Set<String> hardkeyNvol;





    /**
     * Whatever the settingType, this applies window brightness and loads encodeAuto and encodeSet.
     * encoding is used only by the per-encoding line-correction lookups in the type 1 branch.
     */
    public ReaderSettings(Activity ctx, int settingType, int encoding) {
        // Values are read once here; the fields are not refreshed if the stored settings change
        // later.
        SettingsStore settingsStore = new SettingsStore(ctx);
        // Brightness is read straight from the store, not from lightAuto and lightValue, because
        // those fields are filled only in the type 1 branch. Types 0 and 2 therefore get the same
        // window brightness as type 1.
        DisplayUtils.applyBrightness(ctx, settingsStore.isSystemLightAuto(), settingsStore.getSystemLightValue());
        this.encodeAuto = settingsStore.isEncodeAuto();
        this.encodeSet = settingsStore.getEncodeSet();

        // The three branches test distinct values, so at most one runs. Any other type leaves
        // every field except the two encode settings at its default.
        if(settingType == 0) {
            this.listSort = settingsStore.getMenuListSort();
            this.recentFile = settingsStore.isMenuRecentFile();
            this.searchContent = settingsStore.isMenuSearchContent();
            this.fileResumeType = settingsStore.getMenuFileResumeType();
        }

        if(settingType == 1) {
            // lightKeep has to be assigned before the keepScreenOn call at the end of this branch,
            // which takes it as its argument.
            this.lightKeep = settingsStore.isSystemLightKeep();
            this.lightAuto = settingsStore.isSystemLightAuto();
            this.lightValue = settingsStore.getSystemLightValue();

            this.nightDim = settingsStore.isSystemNightDim();
            this.nightBlueLight = settingsStore.isSystemNightBluelight();
            this.nightValue = settingsStore.getSystemNightValue();
            this.textFullscreen = settingsStore.isTextFullscreen();
            this.verticalPageLine = settingsStore.isTextVerticalPageLine();
            this.twoPage = settingsStore.isTextTwoPage();

            // The menu's text resume type belongs to the reader group. It is kept apart from
            // fileResumeType, which only the type 0 branch reads.
            this.textResumeType = settingsStore.getMenuTextResumeType();
            this.directionMode = settingsStore.getTextDirectionMode();
            this.directionPager = settingsStore.isTextDirectionPager();
            this.directionRight = settingsStore.isTextDirectionRight();
            this.directionBottom = settingsStore.isTextDirectionBottom();

            // This helper requests SCREEN_ORIENTATION_UNSPECIFIED on the activity, in the middle of
            // reading values.
            DisplayUtils.setUnspecifiedOrientation(ctx);

            this.textSize = settingsStore.getTextSize();
            this.charSpacing = settingsStore.getTextCharSpacing();
            this.lineSpacing = settingsStore.getTextLineSpacing();
            this.charColor = settingsStore.getTextCharColor();
            this.pageColor = settingsStore.getTextPageColor();

            // The typeface is resolved from the stored font name through FileUtils.
            this.typeface = FileUtils.loadTypeface(ctx, settingsStore.getTextFontName());

            this.textBold = settingsStore.isTextBold();
            this.textSelection = settingsStore.isTextSelection();

            this.filterGray = settingsStore.isTextFilterGray();
            this.filterContrast = settingsStore.isTextFilterContrast();
            this.filterSharp = settingsStore.isTextFilterSharp();
            this.filterSharpLevel = settingsStore.getTextFilterSharpLevel();
            this.filterInvert = settingsStore.isTextFilterInvert();

            this.indentLineCorrected = settingsStore.isIndentLineCorrected(encoding);
            this.periodLineCorrected = settingsStore.isPeriodLineCorrected(encoding);
            this.removeLineCorrected = settingsStore.isRemoveLineCorrected(encoding);
            this.twoLineCorrected = settingsStore.isTwoLineCorrected(encoding);
            this.emptyLineCorrected = settingsStore.isEmptyLineCorrected(encoding);
            this.paddingEnabled = settingsStore.isTextPaddingEnabled();
            this.paddingRatio = settingsStore.getTextPaddingRatio();

            // These crop reads match the type 2 branch, so the reader and crop-only modes see the
            // same five values.
            this.cropYn = settingsStore.isTextCropYn();
            this.cropAuto = settingsStore.isTextCropAuto();
            this.cropRatios = settingsStore.getTextCropRatios();
            this.cropAutoPadV = settingsStore.getTextCropAutoPadV();
            this.cropAutoPadH = settingsStore.getTextCropAutoPadH();
            this.doubleTapMode = settingsStore.getTextDoubleTapMode();
            this.doubleTapScale = settingsStore.getTextDoubleTapScale();
            this.pageNo = settingsStore.isTextPageNo();
            this.marginLeft = settingsStore.getTextMarginLeft();
            this.marginRight = settingsStore.getTextMarginRight();
            this.marginTop = settingsStore.getTextMarginTop();
            this.marginBottom = settingsStore.getTextMarginBottom();

            this.hardkeyNext = settingsStore.getHardkeyNext();
            this.hardkeyPrev = settingsStore.getHardkeyPrev();
            this.hardkeyForward = settingsStore.getHardkeyForward();
            this.hardkeyBack = settingsStore.getHardkeyBack();
            this.hardkeyNvol = settingsStore.getHardkeyNvol();

            this.softkeyUse = settingsStore.isSoftkeyUse();
            this.softkeyPlpl = settingsStore.isSoftkeyPlpl();
            this.softkeyReserve = settingsStore.isSoftkeyReserve();
            this.softkeyType = settingsStore.getSoftkeyType();
            this.softkeyBottom = settingsStore.isSoftkeyBottom();
            this.softkeyLeft = settingsStore.isSoftkeyLeft();
            this.softkeyThick = settingsStore.getSoftkeyThick();
            this.softkeySmooth = settingsStore.isSoftkeySmooth();
            this.softkeyOffset = settingsStore.getSoftkeyOffset();
            this.softkeyVisible = settingsStore.isSoftkeyVisible();
            // This only adds FLAG_KEEP_SCREEN_ON when lightKeep is true. It never clears the
            // flag, so a flag set earlier stays on when lightKeep is false.
            DisplayUtils.keepScreenOn(ctx, lightKeep);
        }

        //CROP SETTINGS
        if(settingType == 2) {
            // Crop-only mode loads nothing else, so typeface, margins and key sets stay at their
            // defaults.
            this.cropYn = settingsStore.isTextCropYn();
            this.cropAuto = settingsStore.isTextCropAuto();
            this.cropRatios = settingsStore.getTextCropRatios();
            this.cropAutoPadV = settingsStore.getTextCropAutoPadV();
            this.cropAutoPadH = settingsStore.getTextCropAutoPadH();
        }
    }
}
