/*
 * Persists the app's reader, menu, input and tutorial preferences in one private SharedPreferences
 * file named "system". Each setting gets a typed getter with a built-in default, a setter and
 * usually a reset method. Getters never write, so an absent key just yields its default; for
 * margins, locale and font name that default is computed from the current device state on each
 * read. All writes go through one Editor created in the constructor and are committed at once,
 * except the recent-file record and the tutorial counters, which use apply. Most reset methods
 * read the current value and write it back, which is how resetAllSettings turns defaults into
 * stored keys after wiping the file.
 */
package com.zalratec.textclip.component;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.zalratec.textclip.R;
import com.zalratec.textclip.widget.ReadingLightDialog;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class SettingsStore
{
    /**
     * Opened once in the constructor. Every getter reads through it, and values put through editor
     * become visible here as soon as commit or apply runs.
     */
    SharedPreferences prefs = null;
    /**
     * A single Editor shared by all write methods. Puts accumulate in it until the next commit or
     * apply, so a put left uncommitted would be flushed by whichever write method happens to run
     * next.
     */
    SharedPreferences.Editor editor = null;
    /**
     * Needed at read time rather than only at construction: the font name default comes from its
     * resources and the margin default from its configuration.
     */
    Context context;

    public SettingsStore(Context context)
    {
        this.context = context;

        // MODE_PRIVATE keeps the file to this app. Every key the class uses, including the
        // per-file uuid entries and the tutorial counters, lives in this one file, which is why a
        // single editor.clear() in resetAllSettings removes them all.
        prefs = context.getSharedPreferences("system", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * Reads the same key as SP_TUTORIAL_BOOKMARK_COUNT, but through a literal string. If the two
     * ever differed, this getter would keep returning 0 and each increment would write 1.
     */
    private int getTutorialBookmarkCount() {
        return prefs.getInt("set_tutorial_bookmark_cnt", 0);
    }

    /**
     * Like the bookmark counter, this literal must match SP_TUTORIAL_MENUPAGER_COUNT, which
     * incrementTutorialMenuPagerCount writes.
     */
    private int getTutorialMenuPagerCount() {
        return prefs.getInt("set_tutorial_menupager_cnt", 0);
    }

    /**
     * Keys for the single most-recent-file record. saveRecentFile writes all six together and
     * loadRecentFile reads them back; SP_RECENT_PATH holds the value passed as filename.
     */
    private static final String SP_RECENT_STORAGE = "recent_storage";
    private static final String SP_RECENT_NAME = "recent_name";
    private static final String SP_RECENT_PATH = "recent_path";
    private static final String SP_RECENT_PARENTPATH = "recent_parentpath";
    private static final String SP_RECENT_CONTENT_URI = "recent_contenturi";
    private static final String SP_RECENT_FILESIZE = "recent_filesize";

    /**
     * Overwrites the one stored record, so no history is kept. Because it uses apply, the disk
     * write happens in the background while reads through prefs see the new values at once.
     * Passing null for a String, as resetStoragePath does for contentUri, removes that key, and
     * loadRecentFile then returns its empty-string default.
     */
    public void saveRecentFile(int storageType, String title, String filename,
                               String parentPath, String contentUri, long fileSize)
    {
        editor.putInt(SP_RECENT_STORAGE, storageType);
        editor.putString(SP_RECENT_NAME, title);
        editor.putString(SP_RECENT_PATH , filename);
        editor.putString(SP_RECENT_PARENTPATH, parentPath);
        editor.putString(SP_RECENT_CONTENT_URI, contentUri);
        editor.putLong(SP_RECENT_FILESIZE, fileSize);

        editor.apply();
    }

    /**
     * Rebuilds a FileEntry from the stored record and fills in defaults for missing keys. Those
     * defaults are storage 1, empty title and path, the external storage root as parent, an empty
     * content uri and size -1.
     */
    public FileEntry loadRecentFile()
    {
        int storageType    = prefs.getInt(SP_RECENT_STORAGE, 1);
        String title = prefs.getString(SP_RECENT_NAME, "");
        String filename = prefs.getString(SP_RECENT_PATH, "");
        // This default is evaluated on each call, so before anything is saved the entry points at
        // the external storage root.
        String parentPath = prefs.getString(SP_RECENT_PARENTPATH, Environment.getExternalStorageDirectory().getPath());
        String contentUri = prefs.getString(SP_RECENT_CONTENT_URI, "");
        long fileSize = prefs.getLong(SP_RECENT_FILESIZE, -1);

        FileEntry recentFileEntry = new FileEntry();
        recentFileEntry.setFileName(title);
        recentFileEntry.setPath(filename);
        recentFileEntry.setParentPath(parentPath);
        recentFileEntry.setContentUri(contentUri);
        recentFileEntry.setStorage(storageType);

        // The title alone decides the entry kind. For example, after resetStoragePath the title is
        // empty, so the entry gets isFile false, size -1 and type 0, and any stored size is
        // ignored. A saved non-empty title yields isFile true, the stored size and type 2.
        if(!title.isEmpty())
        {
            recentFileEntry.setIsFile(true);
            recentFileEntry.setFileSize(fileSize);
            recentFileEntry.setType(2);
        }
        else
        {
            recentFileEntry.setIsFile(false);
            recentFileEntry.setFileSize(-1);
            recentFileEntry.setType(0);
        }
        return recentFileEntry;
    }

    /**
     * These strings are the names actually written to the file. Changing one orphans the value
     * already stored under the old name on existing installs, and the matching getter then falls
     * back to its default.
     */
    private static final String SP_MENU_THEME = "set_menu_theme";
    private static final String SP_MENU_RECENT_FILE = "set_menu_recent_file";
    private static final String SP_MENU_LOCALE = "set_menu_locale";
    private static final String SP_MENU_LOCALE_NAME = "set_menu_locale_name";
    private static final String SP_MENU_CACHE_THUMB_SIZE = "set_menu_cache_thumb_size";
    private static final String SP_MENU_CACHE_IMAGE_PERIOD = "set_menu_cache_image_period";
    private static final String SP_SYSTEM_LIGHT_AUTO = "set_system_light_auto";
    private static final String SP_SYSTEM_LIGHT_KEEP = "set_system_light_keep";
    private static final String SP_SYSTEM_LIGHT_VALUE = "set_system_light_value";
    private static final String SP_SYSTEM_NIGHT_BLUELIGHT = "set_system_night_bluelight";
    private static final String SP_SYSTEM_NIGHT_DIM = "set_system_night_dim";
    private static final String SP_SYSTEM_NIGHT_VALUE = "set_system_night_value";
    private static final String SP_ENCODE_AUTO = "set_encode_auto";
    private static final String SP_ENCODE_SET = "set_encode_set";
    private static final String SP_TEXT_SIZE = "set_text_size";
    /**
     * This is only a prefix. The crop-ratio methods append a char digit, and String plus char
     * concatenates the character itself, giving keys set_text_crop_ratio_0 through
     * set_text_crop_ratio_4.
     */
    private static final String SP_TEXT_CROP_RATIO = "set_text_crop_ratio_";
    private static final String SP_SYSTEM_TTS_BACKGROUND = "set_system_tts_background";
    private static final String SP_SYSTEM_TTS_SPECIAL_CHAR = "set_system_tts_special_char";
    private static final String SP_SYSTEM_TTS_PITCH = "set_system_tts_pitch";
    private static final String SP_SYSTEM_TTS_SPEED = "set_system_tts_speed";
    private static final String SP_SOFTKEY_TYPE = "set_softkey_type";
    private static final String SP_TEXT_FILTER_CONTRAST = "set_text_filter_contrast_yn";
    private static final String SP_TEXT_FILTER_GRAY = "set_text_filter_gray_yn";
    private static final String SP_TEXT_FILTER_INVERT = "set_text_filter_invert_yn";
    private static final String SP_TEXT_FILTER_SHARP = "set_text_filter_sharp_yn";
    private static final String SP_TEXT_FILTER_SHARP_LEVEL = "set_text_filter_sharp_level";
    private static final String SP_TEXT_CROP_YN = "set_text_crop_yn";
    private static final String SP_TEXT_CROP_AUTO = "set_text_crop_auto";
    private static final String SP_TEXT_CROP_AUTO_PAD_H = "set_text_crop_auto_pad_h";
    private static final String SP_TEXT_CROP_AUTO_PAD_V = "set_text_crop_auto_pad_v";
    private static final String SP_SOFTKEY_BOTTOM = "set_softkey_bottom";
    private static final String SP_SOFTKEY_LEFT = "set_softkey_left";
    private static final String SP_SOFTKEY_OFFSET = "set_softkey_offset";
    private static final String SP_SOFTKEY_PLPL = "set_softkey_plpl";
    private static final String SP_SOFTKEY_RESERVE = "set_softkey_reserve";
    private static final String SP_SOFTKEY_SMOOTH = "set_softkey_smooth";
    private static final String SP_SOFTKEY_THICK = "set_softkey_thick";
    private static final String SP_SOFTKEY_USE = "set_softkey_use";
    private static final String SP_SOFTKEY_VISIBLE = "set_softkey_visible";
    private static final String SP_HARDKEY_BACK = "set_hardkey_back";
    private static final String SP_HARDKEY_FORWARD = "set_hardkey_frwd";
    private static final String SP_HARDKEY_NEXT = "set_hardkey_next";
    private static final String SP_HARDKEY_NVOL = "set_hardkey_nvol";
    private static final String SP_HARDKEY_PREV = "set_hardkey_prev";
    private static final String SP_TEXT_DIRECTION_BOTTOM = "set_text_direction_bottm";
    private static final String SP_TEXT_DIRECTION_MODE = "set_text_direction_mode";
    private static final String SP_TEXT_DIRECTION_PAGER = "set_text_direction_pager";
    private static final String SP_TEXT_DIRECTION_RIGHT = "set_text_direction_right";
    private static final String SP_TEXT_DOUBLETAP_MODE = "set_text_doubleTap_mode";
    private static final String SP_TEXT_DOUBLETAP_SCALE = "set_text_doubleTap_scale";
    private static final String SP_TEXT_FONT_NAME = "set_text_font_name";
    private static final String SP_TEXT_FONT_IMPORT_LIST = "set_text_font_import_list";
    private static final String SP_TEXT_LINE_SPACING_V2 = "set_text_line_spacing_v2";
    private static final String SP_TEXT_MARGIN_BOTTOM = "set_text_margin_bottom";
    private static final String SP_TEXT_MARGIN_LEFT = "set_text_margin_left";
    private static final String SP_TEXT_MARGIN_RIGHT = "set_text_margin_right";
    private static final String SP_TEXT_MARGIN_TOP = "set_text_margin_top";
    private static final String SP_TEXT_PAGE_COLOR_LIST="set_page_text_color_list";
    private static final String SP_TEXT_PADDING_RATIO = "set_text_padding_ratio";
    private static final String SP_TEXT_PADDING_YN = "set_text_padding_yn";
    private static final String SP_TEXT_PAGENO = "set_text_pageno";
    private static final String SP_TEXT_PAGE_COLOR="set_text_page_color";
    private static final String SP_TEXT_TWOPAGE = "set_text_2page";
    private static final String SP_TEXT_BOLD = "set_text_bold";
    private static final String SP_TEXT_CHAR_COLOR = "set_text_char_color";
    private static final String SP_TEXT_CHAR_SPACING = "set_text_char_spacing";
    private static final String SP_TEXT_SELECTION  ="set_text_selection";
    private static final String SP_TEXT_VPAGELINE_YN    ="set_text_vpageline";
    private static final String SP_TEXT_FULLSCREEN = "set_text_fullscreen";
    private static final String SP_FONT_ACTIVITY_LASTPAGE = "set_font_activity_lastpage";
    private static final String SP_MENU_TEXT_RESUME_TYPE = "set_menu_text_resume_type";
    private static final String SP_MENU_FILE_RESUME_TYPE = "set_menu_file_resume_type";
    private static final String SP_MENU_SEARCH_CONTENT = "set_menu_search_content";
    private static final String SP_MENU_LIST_SORT = "set_menu_list_sort";
    private static final String SP_TEXT_CORRECT_EMPTY_LINE_TXT = "set_text_corrt_empty_line_txt";
    private static final String SP_TEXT_CORRECT_INDENT_LINE_TXT = "set_text_corrt_indent_line_txt";
    private static final String SP_TEXT_CORRECT_PERIOD_LINE_TXT = "set_text_corrt_period_line_txt";
    private static final String SP_TEXT_CORRECT_REMOVE_LINE_TXT = "set_text_corrt_remove_line_txt";
    private static final String SP_TEXT_CORRECT_TWO_LINE_TXT = "set_text_corrt_two_line_txt";
    private static final String SP_TEXT_CORRECT_EMPTY_LINE_EPUB = "set_text_corrt_empty_line_epub";
    private static final String SP_TEXT_CORRECT_INDENT_LINE_EPUB = "set_text_corrt_indent_line_epub";
    private static final String SP_TEXT_CORRECT_PERIOD_LINE_EPUB = "set_text_corrt_period_line_epub";
    private static final String SP_TEXT_CORRECT_REMOVE_LINE_EPUB = "set_text_corrt_remove_line_epub";
    private static final String SP_TEXT_CORRECT_TWO_LINE_EPUB = "set_text_corrt_two_line_epub";
    /**
     * The three tutorial count keys are written with apply by the increment methods.
     * resetAllSettings never rewrites them, so after its clear they read 0 again.
     */
    private static final String SP_TUTORIAL_BOOKMARK_COUNT = "set_tutorial_bookmark_cnt";
    private static final String SP_TUTORIAL_MENUPAGER_COUNT = "set_tutorial_menupager_cnt";
    private static final String SP_TUTORIAL_MSG_COUNT = "set_tutorial_msg_cnt";
    private static final String SP_TUTORIAL_COMPLETE = "set_tutorial_complete";

    public int getMenuFileResumeType()
    {
        return prefs.getInt(SP_MENU_FILE_RESUME_TYPE, 0);
    }

    /**
     * Uses commit, which writes synchronously on the calling thread before returning. Every other
     * setter below follows this same put-then-commit pattern.
     */
    public void setMenuFileResumeType(int value)
    {
        editor.putInt(SP_MENU_FILE_RESUME_TYPE, value);
        editor.commit();
    }

    /**
     * Reads the current value, or 0 when the key is absent, and stores it again. On a stored value
     * this changes nothing, but after a clear it turns the absent key into an explicit 0. The
     * other reset methods work the same way with their own defaults.
     */
    public void resetMenuFileResumeType() {
        setMenuFileResumeType(getMenuFileResumeType());
    }

    public int getMenuTextResumeType()
    {
        return prefs.getInt(SP_MENU_TEXT_RESUME_TYPE, 0);
    }

    public void setMenuTextResumeType(int value)
    {
        editor.putInt(SP_MENU_TEXT_RESUME_TYPE, value);
        editor.commit();
    }

    public void resetMenuTextResumeType() {
        setMenuTextResumeType(getMenuTextResumeType());
    }

    /**
     * Default true. No reset method exists for this key, so after resetAllSettings it stays absent
     * and reads true.
     */
    public boolean isMenuTheme()
    {
        return prefs.getBoolean(SP_MENU_THEME, true);
    }

    public void setMenuTheme(boolean value)
    {
        editor.putBoolean(SP_MENU_THEME, value);
        editor.commit();
    }

    public boolean isMenuRecentFile()
    {
        return prefs.getBoolean(SP_MENU_RECENT_FILE, true);
    }

    public void setMenuRecentFile(boolean value)
    {
        editor.putBoolean(SP_MENU_RECENT_FILE, value);
        editor.commit();
    }

    /**
     * After a clear this stores true, the getter default.
     */
    public void resetMenuRecentFile() {
        setMenuRecentFile(isMenuRecentFile());
    }

    public boolean isMenuSearchContent()
    {
        return prefs.getBoolean(SP_MENU_SEARCH_CONTENT, false);
    }

    public void setMenuSearchContent(boolean value)
    {
        editor.putBoolean(SP_MENU_SEARCH_CONTENT, value);
        editor.commit();
    }

    public void resetMenuSearchContent() {
        setMenuSearchContent(isMenuSearchContent());
    }

    public int getMenuListSort()
    {
        return prefs.getInt(SP_MENU_LIST_SORT, 0);
    }

    public void setMenuListSort(int value)
    {
        editor.putInt(SP_MENU_LIST_SORT, value);
        editor.commit();
    }

    public void resetMenuListSort() {
        setMenuListSort(getMenuListSort());
    }

    /**
     * The default follows the device's current language, such as "en" on an English device. Until
     * a value is stored, changing the system language changes what this returns.
     */
    public String getMenuLocale()
    {
        return prefs.getString(SP_MENU_LOCALE, Locale.getDefault().getLanguage());
    }

    public void setMenuLocale(String value)
    {
        editor.putString(SP_MENU_LOCALE, value);
        editor.commit();
    }

    /**
     * Stores whatever language getMenuLocale yields now. Once stored, a later change of the system
     * language no longer affects the setting.
     */
    public void resetMenuLocale() {
        setMenuLocale(getMenuLocale());
    }

    /**
     * Unlike the locale code, this default is a fixed literal and does not follow the device
     * language.
     */
    public String getMenuLocaleName()
    {
        return prefs.getString(SP_MENU_LOCALE_NAME, "System Default");
    }

    public void setMenuLocaleName(String value)
    {
        editor.putString(SP_MENU_LOCALE_NAME, value);
        editor.commit();
    }

    public void resetMenuLocaleName() {
        setMenuLocaleName(getMenuLocaleName());
    }

    public int getMenuCacheThumbSize()
    {
        return prefs.getInt(SP_MENU_CACHE_THUMB_SIZE, 3);
    }

    public void setMenuCacheThumbSize(int value)
    {
        editor.putInt(SP_MENU_CACHE_THUMB_SIZE, value);
        editor.commit();
    }

    public void resetMenuCacheThumbSize() {
        setMenuCacheThumbSize(getMenuCacheThumbSize());
    }

    public int getMenuCacheImagePeriod()
    {
        return prefs.getInt(SP_MENU_CACHE_IMAGE_PERIOD, 7);
    }

    public void setMenuCacheImagePeriod(int value)
    {
        editor.putInt(SP_MENU_CACHE_IMAGE_PERIOD, value);
        editor.commit();
    }

    public void resetMenuCacheImagePeriod() {
        setMenuCacheImagePeriod(getMenuCacheImagePeriod());
    }

    public boolean isSystemLightAuto()
    {
        return prefs.getBoolean(SP_SYSTEM_LIGHT_AUTO, true);
    }

    public void setSystemLightAuto(boolean value)
    {
        editor.putBoolean(SP_SYSTEM_LIGHT_AUTO, value);
        editor.commit();
    }

    public void resetSystemLightAuto() {
        setSystemLightAuto(isSystemLightAuto());
    }

    public boolean isSystemLightKeep()
    {
        return prefs.getBoolean(SP_SYSTEM_LIGHT_KEEP, false);
    }

    public void setSystemLightKeep(boolean value)
    {
        editor.putBoolean(SP_SYSTEM_LIGHT_KEEP, value);
        editor.commit();
    }

    public void resetSystemLightKeep() {
        setSystemLightKeep(isSystemLightKeep());
    }

    public int getSystemLightValue()
    {
        return prefs.getInt(SP_SYSTEM_LIGHT_VALUE, 50);
    }

    public void setSystemLightValue(int value)
    {
        editor.putInt(SP_SYSTEM_LIGHT_VALUE, value);
        editor.commit();
    }

    public void resetSystemLightValue() {
        setSystemLightValue(getSystemLightValue());
    }

    public boolean isSystemNightBluelight()
    {
        return prefs.getBoolean(SP_SYSTEM_NIGHT_BLUELIGHT, false);
    }

    public void setSystemNightBluelight(boolean value)
    {
        editor.putBoolean(SP_SYSTEM_NIGHT_BLUELIGHT, value);
        editor.commit();
    }

    public void resetSystemNightBluelight() {
        setSystemNightBluelight(isSystemNightBluelight());
    }

    public boolean isSystemNightDim()
    {
        return prefs.getBoolean(SP_SYSTEM_NIGHT_DIM, false);
    }

    public void setSystemNightDim(boolean value)
    {
        editor.putBoolean(SP_SYSTEM_NIGHT_DIM, value);
        editor.commit();
    }

    public void resetSystemNightDim() {
        setSystemNightDim(isSystemNightDim());
    }

    public int getSystemNightValue()
    {
        return prefs.getInt(SP_SYSTEM_NIGHT_VALUE, 50);
    }

    public void setSystemNightValue(int value)
    {
        editor.putInt(SP_SYSTEM_NIGHT_VALUE, value);
        editor.commit();
    }

    public void resetSystemNightValue() {
        setSystemNightValue(getSystemNightValue());
    }

    public boolean isEncodeAuto()
    {
        return prefs.getBoolean(SP_ENCODE_AUTO, true);
    }

    public void setEncodeAuto(boolean value)
    {
        editor.putBoolean(SP_ENCODE_AUTO, value);
        editor.commit();
    }

    public void resetEncodeAuto() {
        setEncodeAuto(isEncodeAuto());
    }

    /**
     * Defaults to an empty string when no encoding has been stored. isEncodeAuto is tracked
     * separately and defaults to true.
     */
    public String getEncodeSet()
    {
        return prefs.getString(SP_ENCODE_SET,  "");
    }

    public void setEncodeSet(String value)
    {
        editor.putString(SP_ENCODE_SET, value);
        editor.commit();
    }

    public void resetEncodeSet() {
        setEncodeSet(getEncodeSet());
    }

    /**
     * fileType 0 selects the _txt key and any other value selects the _epub key, so 1, 2 and -1
     * all share the epub setting. The getter, the clear method and the four sibling correction
     * groups below split file types the same way.
     */
    public void setEmptyLineCorrected(int fileType, boolean value)
    {
        if(fileType == 0)
            editor.putBoolean(SP_TEXT_CORRECT_EMPTY_LINE_TXT, value);
        else
            editor.putBoolean(SP_TEXT_CORRECT_EMPTY_LINE_EPUB, value);
        editor.commit();
    }

    /**
     * Removes both variants so that each reads its getter default again. Unlike a reset method, it
     * does not store that default.
     */
    public void clearEmptyLineCorrected()
    {
        editor.remove(SP_TEXT_CORRECT_EMPTY_LINE_TXT);
        editor.remove(SP_TEXT_CORRECT_EMPTY_LINE_EPUB);
        editor.commit();
    }

    /**
     * Only here do the defaults differ by file type: an unset txt flag reads false, but an unset
     * epub flag reads true. After clearEmptyLineCorrected, epub files therefore report this
     * correction as on.
     */
    public boolean isEmptyLineCorrected(int fileType)
    {
        if(fileType == 0)
            return prefs.getBoolean(SP_TEXT_CORRECT_EMPTY_LINE_TXT, false);
        else
            return prefs.getBoolean(SP_TEXT_CORRECT_EMPTY_LINE_EPUB, true);
    }

    /**
     * Uses the same 0-versus-other split as the empty-line setting. Both indent defaults are
     * false, as are those of the period, remove and two-line groups.
     */
    public void setIndentLineCorrected(int fileType, boolean value)
    {
        if(fileType == 0)
            editor.putBoolean(SP_TEXT_CORRECT_INDENT_LINE_TXT, value);
        else
            editor.putBoolean(SP_TEXT_CORRECT_INDENT_LINE_EPUB, value);
        editor.commit();
    }

    public void clearIndentLineCorrected()
    {
        editor.remove(SP_TEXT_CORRECT_INDENT_LINE_TXT);
        editor.remove(SP_TEXT_CORRECT_INDENT_LINE_EPUB);
        editor.commit();
    }

    public boolean isIndentLineCorrected(int fileType)
    {
        if(fileType == 0)
            return prefs.getBoolean(SP_TEXT_CORRECT_INDENT_LINE_TXT, false);
        else
            return prefs.getBoolean(SP_TEXT_CORRECT_INDENT_LINE_EPUB, false);
    }

    public void setPeriodLineCorrected(int fileType, boolean value)
    {
        if(fileType == 0)
            editor.putBoolean(SP_TEXT_CORRECT_PERIOD_LINE_TXT, value);
        else
            editor.putBoolean(SP_TEXT_CORRECT_PERIOD_LINE_EPUB, value);
        editor.commit();
    }

    public void clearPeriodLineCorrected()
    {
        editor.remove(SP_TEXT_CORRECT_PERIOD_LINE_TXT);
        editor.remove(SP_TEXT_CORRECT_PERIOD_LINE_EPUB);
        editor.commit();
    }

    public boolean isPeriodLineCorrected(int fileType)
    {
        if(fileType == 0)
            return prefs.getBoolean(SP_TEXT_CORRECT_PERIOD_LINE_TXT, false);
        else
            return prefs.getBoolean(SP_TEXT_CORRECT_PERIOD_LINE_EPUB, false);
    }

    public void setRemoveLineCorrected(int fileType, boolean value)
    {
        if(fileType == 0)
            editor.putBoolean(SP_TEXT_CORRECT_REMOVE_LINE_TXT, value);
        else
            editor.putBoolean(SP_TEXT_CORRECT_REMOVE_LINE_EPUB, value);
        editor.commit();
    }

    public void clearRemoveLineCorrected()
    {
        editor.remove(SP_TEXT_CORRECT_REMOVE_LINE_TXT);
        editor.remove(SP_TEXT_CORRECT_REMOVE_LINE_EPUB);
        editor.commit();
    }

    public boolean isRemoveLineCorrected(int fileType)
    {
        if(fileType == 0)
            return prefs.getBoolean(SP_TEXT_CORRECT_REMOVE_LINE_TXT, false);
        else
            return prefs.getBoolean(SP_TEXT_CORRECT_REMOVE_LINE_EPUB, false);
    }

    public void setTwoLineCorrected(int fileType, boolean value)
    {
        if(fileType == 0)
            editor.putBoolean(SP_TEXT_CORRECT_TWO_LINE_TXT, value);
        else
            editor.putBoolean(SP_TEXT_CORRECT_TWO_LINE_EPUB, value);
        editor.commit();
    }

    public void clearTwoLineCorrected()
    {
        editor.remove(SP_TEXT_CORRECT_TWO_LINE_TXT);
        editor.remove(SP_TEXT_CORRECT_TWO_LINE_EPUB);
        editor.commit();
    }

    public boolean isTwoLineCorrected(int fileType)
    {
        if(fileType == 0)
            return prefs.getBoolean(SP_TEXT_CORRECT_TWO_LINE_TXT, false);
        else
            return prefs.getBoolean(SP_TEXT_CORRECT_TWO_LINE_EPUB, false);
    }

    public int getTextSize()
    {
        return prefs.getInt(SP_TEXT_SIZE, 150);
    }

    public void setTextSize(int value)
    {
        editor.putInt(SP_TEXT_SIZE, value);
        editor.commit();
    }

    /**
     * Used by resetTextStyle so that the following resetTextSize stores the default 150 instead of
     * the current size.
     */
    public void clearTextSize()
    {
        editor.remove(SP_TEXT_SIZE);
        editor.commit();
    }

    public void resetTextSize() {
        setTextSize(getTextSize());
    }

    /**
     * Builds a new five-element array on each call, so a caller can modify it without touching
     * stored values. Unset entries default to 0.0f for indexes 0 to 2 and 1.0f for indexes 3 and
     * 4.
     */
    public float[] getTextCropRatios()
    {
        float[] arrayFloat = new float[5];

        arrayFloat[0] = prefs.getFloat(SP_TEXT_CROP_RATIO + '0', 0.0f);
        arrayFloat[1] = prefs.getFloat(SP_TEXT_CROP_RATIO + '1', 0.0f);
        arrayFloat[2] = prefs.getFloat(SP_TEXT_CROP_RATIO + '2', 0.0f);
        arrayFloat[3] = prefs.getFloat(SP_TEXT_CROP_RATIO + '3', 1.0f);
        arrayFloat[4] = prefs.getFloat(SP_TEXT_CROP_RATIO + '4', 1.0f);

        return arrayFloat;
    }

    /**
     * Expects at least five elements, and any beyond the fifth are ignored. With a shorter array,
     * ArrayIndexOutOfBoundsException is thrown after the earlier puts are queued but before
     * commit. Those puts then stay pending in the shared editor until the next write flushes them.
     */
    public void setTextCropRatios(float[] value)
    {
        editor.putFloat(SP_TEXT_CROP_RATIO + '0', value[0]);
        editor.putFloat(SP_TEXT_CROP_RATIO + '1', value[1]);
        editor.putFloat(SP_TEXT_CROP_RATIO + '2', value[2]);
        editor.putFloat(SP_TEXT_CROP_RATIO + '3', value[3]);
        editor.putFloat(SP_TEXT_CROP_RATIO + '4', value[4]);
        editor.commit();
    }

    /**
     * Round-trips through a fresh array, so all five keys end up stored even if only some existed
     * before.
     */
    public void resetTextCropRatios() {
        setTextCropRatios(getTextCropRatios());
    }

    public boolean isSystemTtsBackground()
    {
        return prefs.getBoolean(SP_SYSTEM_TTS_BACKGROUND, false);
    }

    public void setSystemTtsBackground(boolean value)
    {
        editor.putBoolean(SP_SYSTEM_TTS_BACKGROUND, value);
        editor.commit();
    }

    public void resetSystemTtsBackground() {
        setSystemTtsBackground(isSystemTtsBackground());
    }

    public boolean isSystemTtsSpecialChar()
    {
        return prefs.getBoolean(SP_SYSTEM_TTS_SPECIAL_CHAR, false);
    }

    public void setSystemTtsSpecialChar(boolean value)
    {
        editor.putBoolean(SP_SYSTEM_TTS_SPECIAL_CHAR, value);
        editor.commit();
    }

    public void resetSystemTtsSpecialChar() {
        setSystemTtsSpecialChar(isSystemTtsSpecialChar());
    }

    /**
     * Pitch and speed both default to 1.0f and are stored as floats, so an int stored under these
     * keys from elsewhere would not be read as a float.
     */
    public float getSystemTtsPitch()
    {
        return prefs.getFloat(SP_SYSTEM_TTS_PITCH, 1.0f);
    }

    public void setSystemTtsPitch(float value)
    {
        editor.putFloat(SP_SYSTEM_TTS_PITCH, value);
        editor.commit();
    }

    public void resetSystemTtsPitch() {
        setSystemTtsPitch(getSystemTtsPitch());
    }

    public float getSystemTtsSpeed()
    {
        return prefs.getFloat(SP_SYSTEM_TTS_SPEED, 1.0f);
    }

    public void setSystemTtsSpeed(float value)
    {
        editor.putFloat(SP_SYSTEM_TTS_SPEED, value);
        editor.commit();
    }

    public void resetSystemTtsSpeed() {
        setSystemTtsSpeed(getSystemTtsSpeed());
    }

    public int getSoftkeyType()
    {
        return prefs.getInt(SP_SOFTKEY_TYPE, 0);
    }

    public void setSoftkeyType(int value)
    {
        editor.putInt(SP_SOFTKEY_TYPE, value);
        editor.commit();
    }

    public void resetSoftkeyType() {
        setSoftkeyType(getSoftkeyType());
    }

    public boolean isTextFilterContrast()
    {
        return prefs.getBoolean(SP_TEXT_FILTER_CONTRAST, false);
    }

    public void setTextFilterContrast(boolean value)
    {
        editor.putBoolean(SP_TEXT_FILTER_CONTRAST, value);
        editor.commit();
    }

    public void resetTextFilterContrast() {
        setTextFilterContrast(isTextFilterContrast());
    }

    public boolean isTextFilterGray()
    {
        return prefs.getBoolean(SP_TEXT_FILTER_GRAY, false);
    }

    public void setTextFilterGray(boolean value)
    {
        editor.putBoolean(SP_TEXT_FILTER_GRAY, value);
        editor.commit();
    }

    public void resetTextFilterGray() {
        setTextFilterGray(isTextFilterGray());
    }

    public boolean isTextFilterInvert()
    {
        return prefs.getBoolean(SP_TEXT_FILTER_INVERT, false);
    }

    public void setTextFilterInvert(boolean value)
    {
        editor.putBoolean(SP_TEXT_FILTER_INVERT, value);
        editor.commit();
    }

    public void resetTextFilterInvert() {
        setTextFilterInvert(isTextFilterInvert());
    }

    public boolean isTextFilterSharp()
    {
        return prefs.getBoolean(SP_TEXT_FILTER_SHARP, false);
    }

    public void setTextFilterSharp(boolean value)
    {
        editor.putBoolean(SP_TEXT_FILTER_SHARP, value);
        editor.commit();
    }

    public void resetTextFilterSharp() {
        setTextFilterSharp(isTextFilterSharp());
    }

    public int getTextFilterSharpLevel()
    {
        return prefs.getInt(SP_TEXT_FILTER_SHARP_LEVEL, 0);
    }

    public void setTextFilterSharpLevel(int value)
    {
        editor.putInt(SP_TEXT_FILTER_SHARP_LEVEL, value);
        editor.commit();
    }

    public void resetTextFilterSharpLevel() {
        setTextFilterSharpLevel(getTextFilterSharpLevel());
    }

    public boolean isTextCropYn()
    {
        return prefs.getBoolean(SP_TEXT_CROP_YN, false);
    }

    public void setTextCropYn(boolean value)
    {
        editor.putBoolean(SP_TEXT_CROP_YN, value);
        editor.commit();
    }

    public void resetTextCropYn() {
        setTextCropYn(isTextCropYn());
    }

    public boolean isTextCropAuto()
    {
        return prefs.getBoolean(SP_TEXT_CROP_AUTO, false);
    }

    public void setTextCropAuto(boolean value)
    {
        editor.putBoolean(SP_TEXT_CROP_AUTO, value);
        editor.commit();
    }

    public void resetTextCropAuto() {
        setTextCropAuto(isTextCropAuto());
    }

    public int getTextCropAutoPadH()
    {
        return prefs.getInt(SP_TEXT_CROP_AUTO_PAD_H, 0);
    }

    public void setTextCropAutoPadH(int value)
    {
        editor.putInt(SP_TEXT_CROP_AUTO_PAD_H, value);
        editor.commit();
    }

    public void resetTextCropAutoPadH() {
        setTextCropAutoPadH(getTextCropAutoPadH());
    }

    public int getTextCropAutoPadV()
    {
        return prefs.getInt(SP_TEXT_CROP_AUTO_PAD_V, 0);
    }

    public void setTextCropAutoPadV(int value)
    {
        editor.putInt(SP_TEXT_CROP_AUTO_PAD_V, value);
        editor.commit();
    }

    public void resetTextCropAutoPadV() {
        setTextCropAutoPadV(getTextCropAutoPadV());
    }

    public boolean isSoftkeyBottom()
    {
        return prefs.getBoolean(SP_SOFTKEY_BOTTOM, true);
    }

    public void setSoftkeyBottom(boolean value)
    {
        editor.putBoolean(SP_SOFTKEY_BOTTOM, value);
        editor.commit();
    }

    public void resetSoftkeyBottom() {
        setSoftkeyBottom(isSoftkeyBottom());
    }

    public boolean isSoftkeyLeft()
    {
        return prefs.getBoolean(SP_SOFTKEY_LEFT, true);
    }

    public void setSoftkeyLeft(boolean value)
    {
        editor.putBoolean(SP_SOFTKEY_LEFT, value);
        editor.commit();
    }

    public void resetSoftkeyLeft() {
        setSoftkeyLeft(isSoftkeyLeft());
    }

    public int getSoftkeyOffset()
    {
        return prefs.getInt(SP_SOFTKEY_OFFSET, 23);
    }

    public void setSoftkeyOffset(int value)
    {
        editor.putInt(SP_SOFTKEY_OFFSET, value);
        editor.commit();
    }

    public void resetSoftkeyOffset() {
        setSoftkeyOffset(getSoftkeyOffset());
    }

    public boolean isSoftkeyPlpl()
    {
        return prefs.getBoolean(SP_SOFTKEY_PLPL, false);
    }

    public void setSoftkeyPlpl(boolean value)
    {
        editor.putBoolean(SP_SOFTKEY_PLPL, value);
        editor.commit();
    }

    public void resetSoftkeyPlpl() {
        setSoftkeyPlpl(isSoftkeyPlpl());
    }

    public boolean isSoftkeyReserve()
    {
        return prefs.getBoolean(SP_SOFTKEY_RESERVE, false);
    }

    public void setSoftkeyReserve(boolean value)
    {
        editor.putBoolean(SP_SOFTKEY_RESERVE, value);
        editor.commit();
    }

    public void resetSoftkeyReserve() {
        setSoftkeyReserve(isSoftkeyReserve());
    }

    public boolean isSoftkeySmooth()
    {
        return prefs.getBoolean(SP_SOFTKEY_SMOOTH, false);
    }

    public void setSoftkeySmooth(boolean value)
    {
        editor.putBoolean(SP_SOFTKEY_SMOOTH, value);
        editor.commit();
    }

    public void resetSoftkeySmooth() {
        setSoftkeySmooth(isSoftkeySmooth());
    }

    /**
     * Stored as a float with default 0.5f. The other softkey values are booleans or ints.
     */
    public float getSoftkeyThick()
    {
        return prefs.getFloat(SP_SOFTKEY_THICK, 0.5f);
    }

    public void setSoftkeyThick(float value)
    {
        editor.putFloat(SP_SOFTKEY_THICK, value);
        editor.commit();
    }

    public void resetSoftkeyThick() {
        setSoftkeyThick(getSoftkeyThick());
    }

    public boolean isSoftkeyUse()
    {
        return prefs.getBoolean(SP_SOFTKEY_USE, true);
    }

    public void setSoftkeyUse(boolean value)
    {
        editor.putBoolean(SP_SOFTKEY_USE, value);
        editor.commit();
    }

    public void resetSoftkeyUse() {
        setSoftkeyUse(isSoftkeyUse());
    }

    public boolean isSoftkeyVisible()
    {
        return prefs.getBoolean(SP_SOFTKEY_VISIBLE, true);
    }

    public void setSoftkeyVisible(boolean value)
    {
        editor.putBoolean(SP_SOFTKEY_VISIBLE, value);
        editor.commit();
    }

    public void resetSoftkeyVisible() {
        setSoftkeyVisible(isSoftkeyVisible());
    }

    /**
     * An unset key yields a newly built empty HashSet. An empty result therefore does not tell a
     * key that was never set from one stored as an empty set.
     */
    public Set<String> getHardkeyBack()
    {
        return prefs.getStringSet(SP_HARDKEY_BACK, new HashSet<String>());
    }

    /**
     * The parameter is a raw Set, so the compiler does not check its element type. Callers must
     * pass only String elements for them to be stored as a string set and read back through
     * getHardkeyBack.
     */
    public void setHardkeyBack(Set keySet)
    {
        editor.putStringSet(SP_HARDKEY_BACK, keySet);
        editor.commit();
    }

    /**
     * After a clear this stores an empty set, so the key becomes present with no entries. The
     * other four hardkey resets behave the same way.
     */
    public void resetHardkeyBack() {
        setHardkeyBack(getHardkeyBack());
    }

    public Set<String> getHardkeyForward()
    {
        return prefs.getStringSet(SP_HARDKEY_FORWARD, new HashSet<String>());
    }

    public void setHardkeyForward(Set keySet)
    {
        editor.putStringSet(SP_HARDKEY_FORWARD, keySet);
        editor.commit();
    }

    public void resetHardkeyForward() {
        setHardkeyForward(getHardkeyForward());
    }

    public Set<String> getHardkeyNext()
    {
        return prefs.getStringSet(SP_HARDKEY_NEXT, new HashSet<String>());
    }

    public void setHardkeyNext(Set keySet)
    {
        editor.putStringSet(SP_HARDKEY_NEXT, keySet);
        editor.commit();
    }

    public void resetHardkeyNext() {
        setHardkeyNext(getHardkeyNext());
    }

    public Set<String> getHardkeyNvol()
    {
        return prefs.getStringSet(SP_HARDKEY_NVOL, new HashSet<String>());
    }

    public void setHardkeyNvol(Set keySet)
    {
        editor.putStringSet(SP_HARDKEY_NVOL, keySet);
        editor.commit();
    }

    public void resetHardkeyNvol() {
        setHardkeyNvol(getHardkeyNvol());
    }

    public Set<String> getHardkeyPrev()
    {
        return prefs.getStringSet(SP_HARDKEY_PREV, new HashSet<String>());
    }

    public void setHardkeyPrev(Set keySet)
    {
        editor.putStringSet(SP_HARDKEY_PREV, keySet);
        editor.commit();
    }

    public void resetHardkeyPrev() {
        setHardkeyPrev(getHardkeyPrev());
    }

    public boolean isTextDirectionBottom()
    {
        return prefs.getBoolean(SP_TEXT_DIRECTION_BOTTOM, false);
    }

    public void setTextDirectionBottom(boolean value)
    {
        editor.putBoolean(SP_TEXT_DIRECTION_BOTTOM, value);
        editor.commit();
    }

    public void resetTextDirectionBottom() {
        setTextDirectionBottom(isTextDirectionBottom());
    }

    public int getTextDirectionMode()
    {
        return prefs.getInt(SP_TEXT_DIRECTION_MODE, 0);
    }

    public void setTextDirectionMode(int value)
    {
        editor.putInt(SP_TEXT_DIRECTION_MODE, value);
        editor.commit();
    }

    public void resetTextDirectionMode() {
        setTextDirectionMode(getTextDirectionMode());
    }

    public boolean isTextDirectionPager()
    {
        return prefs.getBoolean(SP_TEXT_DIRECTION_PAGER, true);
    }

    public void setTextDirectionPager(boolean value)
    {
        editor.putBoolean(SP_TEXT_DIRECTION_PAGER, value);
        editor.commit();
    }

    public void resetTextDirectionPager() {
        setTextDirectionPager(isTextDirectionPager());
    }

    public boolean isTextDirectionRight()
    {
        return prefs.getBoolean(SP_TEXT_DIRECTION_RIGHT, true);
    }

    public void setTextDirectionRight(boolean value)
    {
        editor.putBoolean(SP_TEXT_DIRECTION_RIGHT, value);
        editor.commit();
    }

    public void resetTextDirectionRight() {
        setTextDirectionRight(isTextDirectionRight());
    }

    public int getTextDoubleTapMode()
    {
        return prefs.getInt(SP_TEXT_DOUBLETAP_MODE, 0);
    }

    public void setTextDoubleTapMode(int value)
    {
        editor.putInt(SP_TEXT_DOUBLETAP_MODE, value);
        editor.commit();
    }

    public void resetTextDoubleTapMode() {
        setTextDoubleTapMode(getTextDoubleTapMode());
    }

    public int getTextDoubleTapScale()
    {
        return prefs.getInt(SP_TEXT_DOUBLETAP_SCALE, 180);
    }

    public void setTextDoubleTapScale(int value)
    {
        editor.putInt(SP_TEXT_DOUBLETAP_SCALE, value);
        editor.commit();
    }

    public void resetTextDoubleTapScale() {
        setTextDoubleTapScale(getTextDoubleTapScale());
    }

    /**
     * The default is the string resource font_act_default_font, resolved through context on each
     * read. It therefore follows the app's current resource configuration until a name is stored.
     */
    public String getTextFontName()
    {
        return prefs.getString(SP_TEXT_FONT_NAME, context.getResources().getString(R.string.font_act_default_font));
    }

    public void setTextFontName(String value)
    {
        editor.putString(SP_TEXT_FONT_NAME, value);
        editor.commit();
    }

    /**
     * Used by resetTextStyle so that the following resetTextFontName stores the resource default.
     */
    public void clearTextFontName()
    {
        editor.remove(SP_TEXT_FONT_NAME);
        editor.commit();
    }

    public void resetTextFontName() {
        setTextFontName(getTextFontName());
    }

    /**
     * Returns a new empty HashSet when nothing is stored. hasTextFontImportList is the only way to
     * tell that case apart from a stored empty set.
     */
    public Set<String> getTextFontImportList()
    {
        return prefs.getStringSet(SP_TEXT_FONT_IMPORT_LIST, new HashSet<String>());
    }

    public void setTextFontImportList(Set<String> fontlist)
    {
        editor.putStringSet(SP_TEXT_FONT_IMPORT_LIST, fontlist);
        editor.commit();
    }

    /**
     * Checks key presence rather than content. resetAllSettings stores an empty set through
     * resetTextFontImportList, so this returns true after a full reset even though the list is
     * empty.
     */
    public boolean hasTextFontImportList()
    {
        return prefs.contains(SP_TEXT_FONT_IMPORT_LIST);
    }

    public void resetTextFontImportList() {
        setTextFontImportList(getTextFontImportList());
    }

    /**
     * Only the _v2 key is read, with 0 as its default.
     */
    public int getTextLineSpacing()
    {
        return prefs.getInt(SP_TEXT_LINE_SPACING_V2, 0);
    }

    public void setTextLineSpacing(int value)
    {
        editor.putInt(SP_TEXT_LINE_SPACING_V2, value);
        editor.commit();
    }

    public void clearTextLineSpacing()
    {
        editor.remove(SP_TEXT_LINE_SPACING_V2);
        editor.commit();
    }

    public void resetTextLineSpacing() {
        setTextLineSpacing(getTextLineSpacing());
    }

    // Removes the text style keys, then writes their defaults back.
    public void resetTextStyle()
    {
        // The removals must come first. Each reset below writes back what its getter returns, so
        // without the clears the resets would store the current values unchanged. Margins,
        // character color, page color and the other page settings are outside this group and keep
        // their values.
        clearTextSize();
        clearTextCharSpacing();
        clearTextLineSpacing();
        clearTextFontName();
        clearTextBold();
        clearTextSelection();
        resetTextSize();
        resetTextCharSpacing();
        resetTextLineSpacing();
        resetTextFontName();
        resetTextBold();
        resetTextSelection();
    }

    /**
     * Chooses by the device's smallest screen width in dp and is recomputed on each call. For
     * example, a width of 360 is below 600 and gives 12, while 720 gives 16.
     */
    public int getDefaultTextMargin()
    {
        if (context.getResources().getConfiguration().smallestScreenWidthDp < 600)
        {
            // phone
            return 12;
        }
        else
        {
            return 16;
        }
    }

    /**
     * An unset margin follows getDefaultTextMargin and so can change with the configuration. Once
     * stored, by the setter or by resetAllSettings, it stays fixed. The left, right and top
     * margins behave the same way.
     */
    public int getTextMarginBottom()
    {
        return prefs.getInt(SP_TEXT_MARGIN_BOTTOM, getDefaultTextMargin());
    }

    public void setTextMarginBottom(int value)
    {
        editor.putInt(SP_TEXT_MARGIN_BOTTOM, value);
        editor.commit();
    }

    public void resetTextMarginBottom() {
        setTextMarginBottom(getTextMarginBottom());
    }

    public int getTextMarginLeft()
    {
        return prefs.getInt(SP_TEXT_MARGIN_LEFT, getDefaultTextMargin());
    }

    public void setTextMarginLeft(int value)
    {
        editor.putInt(SP_TEXT_MARGIN_LEFT, value);
        editor.commit();
    }

    public void resetTextMarginLeft() {
        setTextMarginLeft(getTextMarginLeft());
    }

    public int getTextMarginRight()
    {
        return prefs.getInt(SP_TEXT_MARGIN_RIGHT, getDefaultTextMargin());
    }

    public void setTextMarginRight(int value)
    {
        editor.putInt(SP_TEXT_MARGIN_RIGHT, value);
        editor.commit();
    }

    public void resetTextMarginRight() {
        setTextMarginRight(getTextMarginRight());
    }

    public int getTextMarginTop()
    {
        return prefs.getInt(SP_TEXT_MARGIN_TOP, getDefaultTextMargin());
    }

    public void setTextMarginTop(int value)
    {
        editor.putInt(SP_TEXT_MARGIN_TOP, value);
        editor.commit();
    }

    public void resetTextMarginTop() {
        setTextMarginTop(getTextMarginTop());
    }

    /**
     * The whole list is kept as one string. When unset, it falls back to the value produced by
     * ReadingLightDialog.defaultColorsJson().
     */
    public String getPageTextColorList()
    {
        return prefs.getString(SP_TEXT_PAGE_COLOR_LIST, ReadingLightDialog.defaultColorsJson());
    }


    public void setPageTextColorList(String list){
        editor.putString(SP_TEXT_PAGE_COLOR_LIST,list);
        editor.commit();
    }
    /**
     * Removes the key so the getter falls back to the dialog's default again, without storing that
     * default.
     */
    public void clearPageTextColorList()
    {
        editor.remove(SP_TEXT_PAGE_COLOR_LIST);
        editor.commit();
    }
    /**
     * After a clear, this stores the dialog's default string as an explicit value.
     */
    public void resetPageTextColorList() {
        setPageTextColorList(getPageTextColorList());
    }


    public float getTextPaddingRatio()
    {
        return prefs.getFloat(SP_TEXT_PADDING_RATIO, 0.0f);
    }

    public void setTextPaddingRatio(float value)
    {
        editor.putFloat(SP_TEXT_PADDING_RATIO, value);
        editor.commit();
    }

    public void resetTextPaddingRatio() {
        setTextPaddingRatio(getTextPaddingRatio());
    }

    /**
     * The padding flag and padding ratio are separate keys: the ratio keeps its stored value even
     * while this flag is false.
     */
    public boolean isTextPaddingEnabled()
    {
        return prefs.getBoolean(SP_TEXT_PADDING_YN, false);
    }

    public void setTextPaddingEnabled(boolean value)
    {
        editor.putBoolean(SP_TEXT_PADDING_YN, value);
        editor.commit();
    }

    public void resetTextPaddingEnabled() {
        setTextPaddingEnabled(isTextPaddingEnabled());
    }


    public boolean isTextPageNo()
    {
        return prefs.getBoolean(SP_TEXT_PAGENO, true);
    }

    public void setTextPageNo(boolean value)
    {
        editor.putBoolean(SP_TEXT_PAGENO, value);
        editor.commit();
    }

    public void resetTextPageNo() {
        setTextPageNo(isTextPageNo());
    }


    public int getTextPageColor()
    {
        return prefs.getInt(SP_TEXT_PAGE_COLOR, -13619152);
    }

    public void setTextPageColor(int value)
    {
        editor.putInt(SP_TEXT_PAGE_COLOR, value);
        editor.commit();
    }

    public void resetTextPageColor() {
        setTextPageColor(getTextPageColor());
    }

    public boolean isTextTwoPage()
    {
        return prefs.getBoolean(SP_TEXT_TWOPAGE, false);
    }

    public void setTextTwoPage(boolean value)
    {
        editor.putBoolean(SP_TEXT_TWOPAGE, value);
        editor.commit();
    }

    public void resetTextTwoPage() {
        setTextTwoPage(isTextTwoPage());
    }

    public boolean isTextBold()
    {
        return prefs.getBoolean(SP_TEXT_BOLD, false);
    }

    public void setTextBold(boolean value)
    {
        editor.putBoolean(SP_TEXT_BOLD, value);
        editor.commit();
    }

    /**
     * Used by resetTextStyle so that the following resetTextBold stores false.
     */
    public void clearTextBold()
    {
        editor.remove(SP_TEXT_BOLD);
        editor.commit();
    }

    public void resetTextBold() {
        setTextBold(isTextBold());
    }

    public int getTextCharColor()
    {
        return prefs.getInt(SP_TEXT_CHAR_COLOR, -3092272);
    }

    public void setTextCharColor(int value)
    {
        editor.putInt(SP_TEXT_CHAR_COLOR, value);
        editor.commit();
    }

    public void resetTextCharColor() {
        setTextCharColor(getTextCharColor());
    }

    public int getTextCharSpacing()
    {
        return prefs.getInt(SP_TEXT_CHAR_SPACING, 0);
    }

    public void setTextCharSpacing(int value)
    {
        editor.putInt(SP_TEXT_CHAR_SPACING, value);
        editor.commit();
    }

    /**
     * Used by resetTextStyle so that the following resetTextCharSpacing stores 0.
     */
    public void clearTextCharSpacing()
    {
        editor.remove(SP_TEXT_CHAR_SPACING);
        editor.commit();
    }

    public void resetTextCharSpacing() {
        setTextCharSpacing(getTextCharSpacing());
    }

    public boolean isTextSelection()
    {
        return prefs.getBoolean(SP_TEXT_SELECTION, true);
    }

    public void setTextSelection(boolean value)
    {
        editor.putBoolean(SP_TEXT_SELECTION, value);
        editor.commit();
    }

    /**
     * Used by resetTextStyle so that the following resetTextSelection stores true, the getter
     * default.
     */
    public void clearTextSelection()
    {
        editor.remove(SP_TEXT_SELECTION);
        editor.commit();
    }

    public void resetTextSelection() {
        setTextSelection(isTextSelection());
    }

    public boolean isTextVerticalPageLine()
    {
        return prefs.getBoolean(SP_TEXT_VPAGELINE_YN, false);
    }

    public void setTextVerticalPageLine(boolean yn)
    {
        editor.putBoolean(SP_TEXT_VPAGELINE_YN, yn);
        editor.commit();
    }

    public void resetTextVerticalPageLine() {
        setTextVerticalPageLine(isTextVerticalPageLine());
    }


    public boolean isTextFullscreen()
    {
        return prefs.getBoolean(SP_TEXT_FULLSCREEN, true);
    }

    public void setTextFullscreen(boolean value)
    {
        editor.putBoolean(SP_TEXT_FULLSCREEN, value);
        editor.commit();
    }

    public void resetTextFullscreen() {
        setTextFullscreen(isTextFullscreen());
    }

    public int getFontActivityLastPage()
    {
        return prefs.getInt(SP_FONT_ACTIVITY_LASTPAGE, 0);
    }

    public void setFontActivityLastPage(int value)
    {
        editor.putInt(SP_FONT_ACTIVITY_LASTPAGE, value);
        editor.commit();
    }

    public void resetFontActivityLastPage() {
        setFontActivityLastPage(getFontActivityLastPage());
    }

    /**
     * Keys the entry by the file name's String.hashCode. For example, "a" has hash 97, so its key
     * is "uuid97"; a negative hash keeps its minus sign in the key. Names with equal hash codes
     * share one entry. Returns null when nothing is stored, and a null filename throws
     * NullPointerException.
     */
    public String getFileUuidValue(String filename)
    {
        int key = filename.hashCode();
        return prefs.getString("uuid" + String.valueOf(key), null);
    }

    /**
     * Uses the same key derivation as getFileUuidValue, so the two must change together. These
     * entries are removed by the clear in resetAllSettings and are not rewritten afterward.
     */
    public void setFileUuidValue(String filename, String uuid)
    {
        int key = filename.hashCode();
        editor.putString("uuid" + String.valueOf(key), uuid);
        editor.commit();
    }

    /**
     * Overwrites the recent-file record with storage 1, empty title and path, the external storage
     * root and size -1, and the null content uri removes that key. loadRecentFile then sees an
     * empty title and returns a non-file entry at that root.
     */
    public void resetStoragePath() {
        saveRecentFile(1,
                "",
                "",
                Environment.getExternalStorageDirectory().getPath(),
                null,
                -1);
    }

    /**
     * Reads the count and stores it plus one through apply. Because apply updates the in-memory
     * values at once, back-to-back calls still count up correctly: 0, then 1, then 2.
     */
    public void incrementTutorialBookmarkCount() {
        int count = getTutorialBookmarkCount();
        editor.putInt(SP_TUTORIAL_BOOKMARK_COUNT, ++count);
        editor.apply();
    }

    /**
     * True while the count is 0 through 4. After the fifth increment the count is 5 and this
     * returns false.
     */
    public boolean shouldShowTutorialBookmark() {
        return (getTutorialBookmarkCount() <= 4);
    }


    public void incrementTutorialMenuPagerCount(){
        int count = getTutorialMenuPagerCount();
        editor.putInt(SP_TUTORIAL_MENUPAGER_COUNT, ++count);
        editor.apply();
    }

    /**
     * True only for counts 0 and 1, so it turns false after the second increment.
     */
    public boolean shouldShowTutorialMenuPager(){
        return (getTutorialMenuPagerCount() <= 1);
    }


    public void incrementTutorialMsgCount(){
        int count = getTutorialMsgCount();
        editor.putInt(SP_TUTORIAL_MSG_COUNT, ++count);
        editor.apply();
    }

    /**
     * True for counts 0 through 2, so it turns false after the third increment.
     */
    public boolean shouldShowTutorialMsg(){
       return (getTutorialMsgCount() <= 2);
    }

    public boolean isTutorialComplete() {
        return prefs.getBoolean(SP_TUTORIAL_COMPLETE, false);
    }

    public void setTutorialComplete(boolean complete) {
        editor.putBoolean(SP_TUTORIAL_COMPLETE, complete);
        editor.commit();
    }

    /**
     * Unlike the other two counter getters, this one is public and reads through its constant.
     */
    public int getTutorialMsgCount(){
        return prefs.getInt(SP_TUTORIAL_MSG_COUNT, 0);
    }

    /**
     * Private and called only from resetAllSettings. After the clear there, it stores false.
     */
    private void resetTutorialComplete() {
        setTutorialComplete(isTutorialComplete());
    }

    /**
     * Wipes every key in the file, then rewrites most settings with their getter defaults so that
     * they exist as explicit values.
     */
    public void resetAllSettings()
    {
        // The clear is committed on its own first, so the getters inside the reset calls below see
        // an empty file and return defaults rather than old values.
        editor.clear();
        editor.commit();

        // Keys with no reset call here stay absent and read their getter defaults, for example the
        // menu theme, which reads true.
        resetStoragePath();
        resetMenuRecentFile();
        resetMenuLocale();
        resetMenuLocaleName();
        resetMenuCacheThumbSize();
        resetMenuCacheImagePeriod();
        resetSystemLightKeep();
        resetSystemLightAuto();
        resetSystemLightValue();
        resetSystemNightDim();
        resetSystemNightBluelight();
        resetSystemNightValue();
        resetEncodeAuto();
        resetEncodeSet();
        resetSystemTtsSpeed();
        resetSystemTtsPitch();
        resetSystemTtsBackground();
        resetSystemTtsSpecialChar();
        resetMenuFileResumeType();
        resetMenuTextResumeType();
        resetTextFullscreen();
        resetTextVerticalPageLine();
        resetTextPageNo();
        resetTextCharColor();
        resetTextPageColor();
        resetPageTextColorList();
        resetMenuListSort();
        resetMenuSearchContent();
        resetTextTwoPage();
        resetTextDirectionMode();
        resetTextDirectionPager();
        resetTextDirectionRight();
        resetTextDirectionBottom();
        // These text-style resets run only after the file has been cleared, so no separate clear
        // calls are needed the way resetTextStyle uses them.
        resetTextSize();
        resetTextCharSpacing();
        resetTextLineSpacing();
        resetTextFontName();
        resetTextBold();
        resetTextSelection();
        // Margins are stored using the current screen width. On a device whose smallest width is
        // 600dp or more, each of the four becomes 16, and it stays 16 even if the configuration
        // later changes.
        resetTextMarginLeft();
        resetTextMarginRight();
        resetTextMarginTop();
        resetTextMarginBottom();
        resetTextFilterGray();
        resetTextFilterContrast();
        resetTextFilterSharp();
        resetTextFilterSharpLevel();
        resetTextFilterInvert();
        // The correction flags are removed again rather than rewritten. They stay absent, so the
        // epub empty-line flag reads true and every other correction flag reads false.
        clearIndentLineCorrected();
        clearPeriodLineCorrected();
        clearRemoveLineCorrected();
        clearTwoLineCorrected();
        clearEmptyLineCorrected();
        resetTextPaddingEnabled();
        resetTextPaddingRatio();
        resetTextCropYn();
        resetTextCropAuto();
        resetTextCropRatios();
        resetTextCropAutoPadV();
        resetTextCropAutoPadH();
        // Stores an empty set, which makes hasTextFontImportList return true from now on.
        resetTextFontImportList();
        resetFontActivityLastPage();
        resetHardkeyNext();
        resetHardkeyPrev();
        resetHardkeyForward();
        resetHardkeyBack();
        resetHardkeyNvol();
        resetSoftkeyUse();
        resetSoftkeyPlpl();
        resetSoftkeyReserve();
        resetSoftkeyType();
        resetSoftkeyBottom();
        resetSoftkeyLeft();
        resetSoftkeyThick();
        resetSoftkeySmooth();
        resetSoftkeyOffset();
        resetSoftkeyVisible();
        resetTextDoubleTapMode();
        resetTextDoubleTapScale();
        // Stores false, the getter default, because the clear above removed the key.
        resetTutorialComplete();
    }
}
