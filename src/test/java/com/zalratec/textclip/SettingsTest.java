/*
 * Robolectric tests that drive the settings screen opened from the file browser menu, the About
 * screen, the update-info dialog, the cleanup done when the app is stopped, and the cache-trimming
 * helpers of FileUtils. Before each test, freshProcess clears the static app fields and sets the
 * context again. A test then opens screens through browser and openSettings, taps preferences and
 * dialog buttons, and idles the paused main looper so posted work runs. It checks the outcome
 * through SettingsStore, BaseDataStore, files on disk and table row counts. openSettings must run
 * before pref or tap, because both read the controller it stores in settings.
 */
package com.zalratec.textclip;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import app.database.DbConnection;
import app.database.FileDao;
import app.database.FileUtils;
import app.database.HistoryDao;
import app.database.HostDao;
import app.database.MemoDao;

import com.zalratec.textclip.activity.AboutActivity;
import com.zalratec.textclip.activity.FileActivity;
import com.zalratec.textclip.activity.OptionActivity;
import com.zalratec.textclip.component.BaseDataStore;
import com.zalratec.textclip.component.SettingsStore;
import com.zalratec.textclip.etc.SaveItem;
import com.zalratec.textclip.etc.HostItem;
import com.zalratec.textclip.init.AppContext;
import com.zalratec.textclip.init.AppPaths;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen, About, the update-info dialog and the cleanup when the app goes to the background. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingsTest {
    /**
     * Milliseconds in a day, 86,400,000. The 24L keeps every product a long, so 91 * DAY
     * (7,862,400,000) does not overflow int.
     */
    static final long DAY = 24L * 3600 * 1000;
    /**
     * The application context that every helper, store and DAO call in these tests shares.
     */
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by openSettings and replaced on each call. pref reads the current activity from it, so
     * it is null until a test opens the settings.
     */
    ActivityController<OptionActivity> settings;

    /**
     * Runs before each test so every test starts from the same empty static state.
     */
    @Before
    public void freshProcess() throws Exception {
        // Robolectric keeps static fields from test to test; a phone starts each process with them empty.
        for (String[] f : new String[][] {{"AppContext", "context"}, {"AppStorage", "instance"}}) {
            // Builds names such as com.zalratec.textclip.init.AppContext. If the class or field
            // does not exist, reflection throws and the test fails before it starts.
            java.lang.reflect.Field field = Class.forName("com.zalratec.textclip.init." + f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            // The target is null because the fields are static.
            field.set(null, null);
        }
        // Runs after the clearing, so the context is set on a class whose static fields were just
        // emptied.
        AppContext.initContext(app);
    }

    /**
     * In PAUSED mode, posted tasks wait until the looper runs. This advances the main looper clock
     * by two seconds and runs every task due by then, such as dialogs, recreations and background
     * results.
     */
    static void idle() { ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS); }

    static ActivityController<FileActivity> browser() {
        // Granted before setup, so FileActivity already holds the storage permissions during its
        // first lifecycle calls.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A launcher intent starts the browser as the home screen would. setup() drives the
        // activity through create, start and resume.
        ActivityController<FileActivity> c = Robolectric.buildActivity(FileActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        idle();
        return c;
    }

    /** File browser menu → Settings: the intent FileActivity sends starts OptionActivity. */
    OptionActivity openSettings() {
        FileActivity fa = browser().get();
        // Simulates choosing the settings item in the browser's options menu.
        shadowOf(fa).clickMenuItem(R.id.menu_file_setting);
        // Takes the intent the menu click started. It is null if the click started nothing, and
        // the next line would then throw.
        Intent next = shadowOf(fa).getNextStartedActivity();
        assertEquals(OptionActivity.class.getName(), next.getComponent().getClassName());
        // Building from the same intent carries over any extras FileActivity put on it.
        settings = Robolectric.buildActivity(OptionActivity.class, next).setup();
        idle();
        return settings.get();
    }

    Preference pref(String key) {
        // The cast assumes content_frame holds a SettingsFragment.
        OptionActivity.SettingsFragment f = (OptionActivity.SettingsFragment)
                settings.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Returns null for a key the fragment does not have, so callers that use the result would
        // throw.
        return f.findPreference(key);
    }

    /** Taps a preference and returns the dialog it opens. */
    AlertDialog tap(String key) {
        // Clicking runs the preference's click handler.
        pref(key).performClick();
        idle();
        // This is the most recently shown dialog. If the click showed none, it is an older dialog
        // from earlier in the test.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Checks the row showing this text in the dialog's list, as a tap does. */
    static void choose(AlertDialog d, String row) {
        ListView list = (ListView) shadowOf(d).getView();
        // Matches the row by the adapter's item, not by its view. It clicks with a null view, and
        // with position and id both i. If no row matches, nothing happens.
        for (int i = 0; i < list.getCount(); i++) if (row.equals(list.getItemAtPosition(i))) list.performItemClick(null, i, i);
    }

    /** Turns the dialog's number picker to this value and presses OK. */
    static void pick(AlertDialog d, int value) {
        ((NumberPicker) ((ViewGroup) shadowOf(d).getView()).getChildAt(0)).setValue(value);
        // The value is set on the picker first, so the positive button reads the new value.
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    static void press(AlertDialog d, int which) {
        // A button that is GONE or disabled still runs performClick here. Tests check visibility
        // and enabled state separately.
        d.getButton(which).performClick();
        // Lets any work posted by the button's listener run before the caller checks the result.
        idle();
    }

    static File file(File dir, String name, long size, long ageMs) throws Exception {
        // Creates missing parent directories. When the directory already exists, the false result
        // is ignored.
        dir.mkdirs();
        File f = new File(dir, name);
        // setLength makes a file of exactly that size without writing data. For example,
        // 30_000_000 gives a 30,000,000-byte thumbnail.
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) { r.setLength(size); }
        // Back-dates the file. An ageMs of 8 * DAY makes it eight days old for the age-based
        // cleanup.
        f.setLastModified(System.currentTimeMillis() - ageMs);
        return f;
    }

    static long rows(String table) {
        // A fresh connection for each count, closed right after, so nothing is held open between
        // steps.
        DbConnection dbc = new DbConnection(RuntimeEnvironment.getApplication(), false);
        long n = DatabaseUtils.queryNumEntries(dbc.getDb(), table);
        dbc.close();
        return n;
    }

    @Test
    public void languageAndThemeRecreateTheScreenAndPersist() {
        openSettings();
        AlertDialog d = tap("set_menu_language");
        choose(d, "\ud55c\uad6d\uc5b4");
        press(d, DialogInterface.BUTTON_POSITIVE);
        OptionActivity a = settings.get();
        // Read from settings.get() again because choosing a language recreates the activity.
        assertEquals("ko", a.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("\ud55c\uad6d\uc5b4", pref("set_menu_language").getSummary());

        // The theme switch starts checked, which is light. One click toggles it, and the screen is
        // recreated in the dark theme.
        pref("set_menu_theme").performClick();   // light (default) → dark
        idle();
        a = settings.get();
        TypedValue light = new TypedValue();
        a.getTheme().resolveAttribute(R.attr.isLightTheme, light, true);
        // A data value of 0 means isLightTheme resolves to false, so a dark theme is applied.
        assertEquals(0, light.data);
        assertFalse(((androidx.preference.SwitchPreference) pref("set_menu_theme")).isChecked());
        SettingsStore s = new SettingsStore(app);
        assertFalse(s.isMenuTheme());
        // The locale chosen in the first step is still stored after the theme change.
        assertEquals("ko", s.getMenuLocale());
    }

    @Test
    public void encodingResumeTypeAndReaderCheckboxesAreStored() {
        openSettings();
        AlertDialog d = tap("set_menu_encode");
        // Picking a named charset also turns automatic detection off, as the first store check
        // below shows.
        choose(d, "EUC-KR");
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("EUC-KR", pref("set_menu_encode").getSummary());

        d = tap("set_menu_file_resume");
        View v = shadowOf(d).getView();
        // The radio button choices are stored as numbers: pages is read back as 1 and first as 2.
        v.findViewById(R.id.pop_resume_file_rdo_pages).performClick();
        v.findViewById(R.id.pop_resume_text_rdo_first).performClick();
        press(d, DialogInterface.BUTTON_POSITIVE);

        // Each checkbox must flip on a click. The store checks below assume fullscreen and page
        // numbers start on and the vertical page line starts off.
        for (String k : new String[] {"set_menu_text_fullscreen", "set_menu_text_vpageline", "set_menu_text_pageno"}) {
            boolean was = ((CheckBoxPreference) pref(k)).isChecked();
            pref(k).performClick();
            assertEquals(!was, ((CheckBoxPreference) pref(k)).isChecked());
        }
        // The reader and the browser read these from SettingsStore ("system" prefs).
        SettingsStore s = new SettingsStore(app);
        assertFalse(s.isEncodeAuto());
        assertEquals("EUC-KR", s.getEncodeSet());
        assertEquals(1, s.getMenuFileResumeType());
        assertEquals(2, s.getMenuTextResumeType());
        assertFalse(s.isTextFullscreen());
        assertTrue(s.isTextVerticalPageLine());
        assertFalse(s.isTextPageNo());
    }

    @Test
    public void cacheSizePeriodAndClearing() throws Exception {
        File thumb = file(new File(AppPaths.getThumbDir(app)), "t1", 2_000_000, 0);
        File image = file(new File(AppPaths.getImageDir(app)), "i1", 3_000_000, 0);
        openSettings();
        // Each step of the picker is 100,000,000 bytes, so picking 5 gives the 500,000,000-byte
        // limit that the summary ends with.
        pick(tap("set_menu_cache_thumb_size"), 5);
        assertEquals(5, new SettingsStore(app).getMenuCacheThumbSize());
        String sum = pref("set_menu_cache_thumb_size").getSummary().toString();
        assertTrue(sum, sum.endsWith(FileUtils.formatFileSize(app, 500_000_000L)));
        // The summary also shows the current usage, here the single 2,000,000-byte thumbnail.
        assertTrue(sum, sum.contains(FileUtils.formatFileSize(app, 2_000_000L)));

        AlertDialog d = tap("set_menu_cache_thumb_del");
        assertTrue(thumb.exists());                      // it asks first
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertFalse(thumb.exists());
        // Clearing removes only the contents. The thumbnail directory itself is kept.
        assertTrue(thumb.getParentFile().isDirectory());
        // The summary is refreshed after deletion and no longer shows the old usage.
        assertFalse(pref("set_menu_cache_thumb_size").getSummary().toString().contains(FileUtils.formatFileSize(app, 2_000_000L)));

        pick(tap("set_menu_cache_image_period"), 14);
        assertEquals(14, new SettingsStore(app).getMenuCacheImagePeriod());
        assertEquals("14 " + app.getString(R.string.set_menu_cache_image_period_sum), pref("set_menu_cache_image_period").getSummary());

        // The 3,000,000-byte image makes the summary show a size above zero.
        assertNotEquals("0 MB", pref("set_menu_cache_image_del").getSummary());
        d = tap("set_menu_cache_image_del");
        press(d, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(image.exists());                      // cancel keeps it
        press(tap("set_menu_cache_image_del"), DialogInterface.BUTTON_POSITIVE);
        assertFalse(image.exists());
        assertEquals("0 MB", pref("set_menu_cache_image_del").getSummary());
    }

    /** A book with a bookmark, a memo, a history row, a shortcut, a recent file and its reading-position files. */
    File seed() throws Exception {
        SaveItem it = new SaveItem();
        // The size 1234 and the path also name the reader's position file (POS) and the prevmark
        // file, which ties all the seeded data to one book.
        it.name = "book.txt"; it.path = "/sdcard/book.txt"; it.parentPath = "/sdcard"; it.fileSize = 1234;
        DbConnection dbc = new DbConnection(app, true);
        new FileDao(dbc.getDb()).insert(it);
        new MemoDao(dbc.getDb()).insertSaveItem(it);
        new HistoryDao(dbc.getDb()).insert(it);
        HostItem host = new HostItem();
        host.hostName = "books"; host.hostPath = "/sdcard/books"; host.shortcut = "books";
        new HostDao(dbc.getDb()).insert(host);
        dbc.close();
        // Also makes this book the recent file that the history checks read back.
        new SettingsStore(app).saveRecentFile(1, "book.txt", "/sdcard/book.txt", "/sdcard", null, 1234);
        // commit writes synchronously, so the XML file exists before the tests check it on disk.
        app.getSharedPreferences(POS, Context.MODE_PRIVATE).edit().putInt("prevOffSet", 300).commit();
        return file(new File(AppPaths.getPrevmarkDir(app)), "1234", 10, 0);
    }

    /**
     * Built from the same size and path as the seeded SaveItem, so the settings code finds this
     * file as the book's position.
     */
    static final String POS = FileUtils.buildPrefsName(1234, "/sdcard/book.txt");   // the reader's position file

    /**
     * SharedPreferences XML files live in shared_prefs, a sibling of the files directory.
     */
    File sharedPrefs(String name) { return new File(app.getFilesDir(), "../shared_prefs/" + name + ".xml"); }

    @Test
    public void deleteReadingPositionsBookmarksAndHistory() throws Exception {
        File mark = seed();
        openSettings();
        AlertDialog d = tap("set_menu_cache_prevmark_del");
        assertTrue(sharedPrefs(POS).exists());           // it asks first
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertFalse(sharedPrefs(POS).exists());
        assertFalse(mark.exists());
        // Deleting positions keeps the app's own system preferences and the bookmark rows.
        assertTrue(sharedPrefs("system").exists());
        assertEquals(1, rows("TB_FILEDB"));

        press(tap("set_menu_cache_bookmark_del"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, rows("TB_FILEDB"));
        assertEquals(0, rows("TB_MEMODB"));
        // Deleting bookmarks empties the file and memo tables but leaves history and the recent
        // file.
        assertEquals(1, rows("TB_HISTDB"));
        assertTrue(new SettingsStore(app).loadRecentFile().isFile());

        press(tap("set_menu_cache_history_del"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, rows("TB_HISTDB"));
        // Deleting history also clears the recent file.
        assertFalse(new SettingsStore(app).loadRecentFile().isFile());
        assertTrue(rows("TB_HOSTDB") > 0);               // shortcuts stay
    }

    @Test
    public void resetRestoresDefaults() {
        SettingsStore s = new SettingsStore(app);
        // Non-default values, so the reset has something to restore.
        s.setMenuCacheThumbSize(9); s.setTextPageNo(false); s.setEncodeAuto(false); s.setMenuTheme(false);
        openSettings();
        press(tap("set_menu_reset"), DialogInterface.BUTTON_POSITIVE);
        // The defaults come back: a thumbnail size of 3, page numbers on, automatic encoding on
        // and the light theme.
        assertEquals(3, s.getMenuCacheThumbSize());
        assertTrue(s.isTextPageNo());
        assertTrue(s.isEncodeAuto());
        assertTrue(s.isMenuTheme());
        // Read from the recreated screen, whose switch shows the restored light theme.
        assertTrue(((androidx.preference.SwitchPreference) pref("set_menu_theme")).isChecked());   // recreated
    }

    @Test
    public void aboutOpensAndBackOrUpLeaves() {
        OptionActivity a = openSettings();
        pref("set_menu_devinfo").performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
        // The About text begins with the app's name.
        assertTrue(((android.widget.TextView) about.findViewById(R.id.about_txt)).getText().toString()
                .startsWith(about.getString(R.string.app_name)));
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());

        // Up and Back each start FileActivity and finish the settings screen.
        shadowOf(a).clickMenuItem(android.R.id.home);    // Up from the settings → file browser
        assertEquals(FileActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        // A second openSettings replaces the controller, so pref and tap now point at the new
        // screen.
        a = openSettings();
        a.onBackPressed();
        assertEquals(FileActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void updateInfoEnablesUpdateOnlyForNewerRelease() {
        BaseDataStore b = new BaseDataStore(app);
        FileActivity fa = browser().get();
        // The remote code equals the installed one, so the neutral button is disabled and the
        // positive one is hidden.
        b.setRemoteReleaseInfo(1, "1.0", "", "same");    // manifest versionCode is 1
        shadowOf(fa).clickMenuItem(R.id.menu_file_app_info);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(d.getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled());
        assertEquals(View.GONE, d.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());

        // The remote code 2 is newer, and the book count is raised before the dialog opens again.
        b.setRemoteReleaseInfo(2, "1.1", "", "new");
        for (int i = 0; i < 45; i++) b.incrementBookCount();
        shadowOf(fa).clickMenuItem(R.id.menu_file_app_info);
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled());
        assertEquals(View.VISIBLE, d.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The enabled neutral button starts a store details intent for this package.
        assertEquals("market://details?id=com.zalratec.textclip", shadowOf(fa).getNextStartedActivity().getDataString());
    }

    @Test
    public void cleanupRunsWhenEveryActivityHasStopped() throws Exception {
        File thumbs = new File(AppPaths.getThumbDir(app)), images = new File(AppPaths.getImageDir(app));
        // A size of 1 sets the thumbnail limit to 100,000,000 bytes.
        new SettingsStore(app).setMenuCacheThumbSize(1);        // 100,000,000 bytes
        // Four 30,000,000-byte thumbnails total 120,000,000, and t1 is the oldest (4 days).
        // Oldest-first trimming leaves 90, 60 and then 30 million bytes, so only t4 remains.
        for (int i = 1; i <= 4; i++) file(thumbs, "t" + i, 30_000_000, (5 - i) * DAY);
        // Images older than the kept period go. Here the cut falls between 6 and 8 days.
        File oldImg = file(images, "old", 1, 8 * DAY), newImg = file(images, "new", 1, 6 * DAY);
        File oldMark = file(new File(AppPaths.getPrevmarkDir(app)), "old", 1, 91 * DAY);
        File oldExt = file(new File(AppPaths.getExtractDir(app)), "old", 1, 6 * DAY);
        File dir = sharedPrefs("x").getParentFile();
        // Only files whose names start with ch_ and are older than 90 days go. old.xml is kept
        // even at 91 days.
        File oldCh = file(dir, "ch_old.xml", 1, 91 * DAY), newCh = file(dir, "ch_new.xml", 1, 89 * DAY), other = file(dir, "old.xml", 1, 91 * DAY);
        seed();
        // A path with no file on disk, inserted in both the file and the history table.
        SaveItem orphan = new SaveItem(); orphan.name = orphan.path = orphan.parentPath = "gone.txt"; orphan.fileSize = 5;
        DbConnection dbc = new DbConnection(app, true);
        new FileDao(dbc.getDb()).insert(orphan);
        new HistoryDao(dbc.getDb()).insert(orphan);
        // Raising this row's SEQ to 1000 puts the seeded row (SEQ 1) more than 500 below the
        // newest.
        dbc.getDb().execSQL("UPDATE TB_HISTDB SET SEQ = ? WHERE NAME = ?", new Object[] {1000, "gone.txt"});
        dbc.close();

        ActivityController<FileActivity> c = browser();
        // Stopping the only running activity triggers the cleanup.
        c.pause().stop();
        assertArrayEquals(new String[] {"t4"}, thumbs.list());
        assertFalse(oldImg.exists()); assertTrue(newImg.exists());
        assertFalse(oldMark.exists()); assertFalse(oldExt.exists());
        assertFalse(oldCh.exists()); assertTrue(newCh.exists()); assertTrue(other.exists());
        // The orphan row goes. The seeded book's row is kept because it has a memo.
        assertEquals(1, rows("TB_FILEDB"));           // the row with a memo stays
        assertEquals(1, rows("TB_HISTDB"));           // SEQ 1 < 1000 - 500
    }

    @Test
    public void deleteAllScope() throws Exception {
        File mark = seed();
        File thumb = file(new File(AppPaths.getThumbDir(app)), "t", 10, 0), image = file(new File(AppPaths.getImageDir(app)), "i", 10, 0);
        new SettingsStore(app).setMenuCacheThumbSize(9);
        new BaseDataStore(app).setRemoteReleaseInfo(7, "7", "", "");
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("k", 1).commit();
        openSettings();
        press(tap("set_menu_cache_all_del"), DialogInterface.BUTTON_POSITIVE);
        // Delete-all also empties the shortcut table, which the history delete keeps.
        for (String t : new String[] {"TB_FILEDB", "TB_MEMODB", "TB_HISTDB", "TB_HOSTDB"}) assertEquals(t, 0, rows(t));
        assertFalse(thumb.exists() || image.exists() || mark.exists() || sharedPrefs(POS).exists());
        // The cache directories are emptied but still exist.
        assertTrue(thumb.getParentFile().isDirectory() && image.getParentFile().isDirectory() && mark.getParentFile().isDirectory());
        assertFalse(new SettingsStore(app).loadRecentFile().isFile());
        // The app's own preference files stay: settings, remote data, default preferences.
        assertEquals(9, new SettingsStore(app).getMenuCacheThumbSize());
        assertEquals(7, new BaseDataStore(app).getRemoteReleaseCode());
        assertTrue(sharedPrefs("basedata").exists() && sharedPrefs(app.getPackageName() + "_preferences").exists());
        // The image summary is refreshed to show zero usage.
        assertEquals("0 MB", pref("set_menu_cache_image_del").getSummary());
    }

    @Test
    public void cacheTrimRulesBySizeAndAge() throws Exception {
        File dir = new File(app.getCacheDir(), "trim");
        File a = file(dir, "a", 40, 3 * DAY), b = file(dir, "b", 30, 2 * DAY), c = file(dir, "c", 20, DAY);
        // The three files total 90 bytes. A limit of 91 is not reached, so nothing is deleted.
        FileUtils.trimCacheToSize(app, dir, 91);        // under the limit: nothing goes
        assertEquals(3, dir.list().length);
        // At 90, the oldest file a goes (50 left), which is still not below half (45), so b goes
        // too (20 left) and c stays.
        FileUtils.trimCacheToSize(app, dir, 90);        // at the limit: oldest first, until under half
        assertFalse(a.exists() || b.exists());
        assertTrue(c.exists());

        File img = new File(app.getCacheDir(), "img"), book = file(app.getCacheDir(), "book.txt", 777, 0);
        File cur = file(img, "777", 1, 30 * DAY), old = file(img, "12", 1, 8 * DAY), recent = file(img, "13", 1, 6 * DAY);
        File oldDir = new File(img, "14"); file(oldDir, "page1", 1, 0); oldDir.setLastModified(System.currentTimeMillis() - 9 * DAY);
        // Entries older than 7 days are deleted, directories included (oldDir is 9 days old). The
        // entry named by the open book's size, 777, is kept even at 30 days.
        FileUtils.deleteFilesExcept(img.getPath(), 7, book.getPath());   // the open book's entry (named by its size) stays
        assertTrue(cur.exists() && recent.exists());
        assertFalse(old.exists() || oldDir.exists());
        // With no book to keep, the 30-day-old entry goes, and the 6-day-old one stays.
        FileUtils.deleteFilesExcept(img.getPath(), 7, null);
        assertFalse(cur.exists());
        assertTrue(recent.exists());
    }
}
