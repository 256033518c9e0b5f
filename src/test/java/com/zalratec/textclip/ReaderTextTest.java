/*
 * Drives the reader activity end to end under Robolectric. Books are opened from the launcher's
 * file list, from a file or content URI, or after settings and licence codes are stored, and then
 * paged by seek bar, keys, taps and swipes. Before each test, files() grants storage permissions,
 * marks the tutorial done, and writes the same 400-line text as UTF-8 a.txt and EUC-KR b.txt.
 * Static helpers open a BookActivity and idle the paused main looper until its background load
 * shows pages; others read the current page's TextView or build touch and key input.
 */
package com.zalratec.textclip;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import app.database.DbConnection;
import app.database.FileUtils;
import app.database.HistoryDao;
import com.zalratec.textclip.component.BaseDataStore;
import com.zalratec.textclip.etc.SaveItem;
import com.zalratec.textclip.init.AppPaths;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import com.zalratec.textclip.component.SettingsStore;
import org.robolectric.shadows.ShadowLooper;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import android.widget.TextView;

import com.zalratec.textclip.activity.BookActivity;
import com.zalratec.textclip.activity.FileActivity;
import com.zalratec.textclip.component.ListDirItem;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.SystemClock;
import android.view.ViewGroup;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;
import app.view.DirListAdapter;
import com.google.android.gms.ads.AdView;
import java.util.concurrent.TimeUnit;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The reader opens and pages .txt files, saves and restores the position. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // real text layout: lines wrap, so pages and scroll steps have their real height
@Config(qualifiers = "w360dp-h740dp")
public class ReaderTextTest {
    /**
     * Each input line is prefixed with its index, so a page starting "0 " shows the first of the
     * 400 lines and one ending "399 " plus this text shows the last.
     */
    static final String KO = "가나다라 마바사 아자차카 타파하.\n";
    /**
     * External storage root, set in files(); the input books are written here.
     */
    File dir;
    /**
     * The FileActivity from the latest openFromList, kept so a test can go back to its list after
     * the reader has closed.
     */
    FileActivity lastFiles;

    @Before
    public void files() throws Exception {
        // Permissions are granted before any activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new SettingsStore(RuntimeEnvironment.getApplication()).setTutorialComplete(true);   // seen on an earlier run
        dir = Environment.getExternalStorageDirectory();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 400; i++) sb.append(i).append(' ').append(KO);
        Files.write(new File(dir, "a.txt").toPath(), sb.toString().getBytes("UTF-8"));
        // The same text in two encodings: b.txt gives openFromFileList a file that is not UTF-8.
        Files.write(new File(dir, "b.txt").toPath(), sb.toString().getBytes("EUC-KR"));
    }

    /** Runs the main looper until the reader's background load has shown its pages. */
    static BookActivity waitLoaded(BookActivity book) throws Exception {
        // At most 200 rounds of idle plus a 50 ms sleep, about 10 s. The sleep gives the
        // background load time to finish, and the idle runs what it posted. The loop stops once
        // the loading view exists but is not visible and the page total has text.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            View loading = book.findViewById(R.id.book_loading);
            if (loading != null && loading.getVisibility() != View.VISIBLE
                    && text(book, R.id.bottom_pagesum_txt).length() > 0) break;
            Thread.sleep(50);
        }
        // One more idle runs whatever the last round posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return book;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Starts the launcher, taps the file row, and starts the reader with the intent the list sent. */
    Intent openFromList(String name) throws Exception {
        // setup() runs create, start and resume. The list fills later, so the loop below polls up
        // to 100 times, 30 ms apart, until it has rows.
        FileActivity files = Robolectric.buildActivity(FileActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ListView list = files.findViewById(R.id.item_list_main);
        for (int i = 0; i < 100 && list.getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        DirListAdapter adapter = (DirListAdapter) list.getAdapter();
        // Rows are matched by file name. The click makes FileActivity start the reader, and the
        // intent it sent is taken from the shadow rather than launched.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (name.equals(adapter.getDirItem(i).fileName)) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
                lastFiles = files;
                return shadowOf(files).getNextStartedActivity();
            }
        }
        // No row carried the name, so the file was not listed.
        throw new AssertionError("no row " + name);
    }

    static BookActivity open(Intent intent) throws Exception {
        // The reader is built with the given intent and not returned until waitLoaded has seen its
        // pages.
        return waitLoaded(Robolectric.buildActivity(BookActivity.class, intent).setup().get());
    }

    static TextView pageText(BookActivity book) {
        // ViewPager2 keeps its pages in an inner RecyclerView at child 0. The current item's view
        // is looked up by adapter position, and its page_txt holds the text shown.
        ViewPager2 pager = book.findViewById(R.id.book_pager2);
        RecyclerView rv = (RecyclerView) pager.getChildAt(0);
        View v = rv.getLayoutManager().findViewByPosition(pager.getCurrentItem());
        return v.findViewById(R.id.page_txt);
    }

    static String page(BookActivity book) {
        return pageText(book).getText().toString();
    }

    /** The shown page's last line of text ends within its view, so no line is cut at the bottom. */
    static void assertFits(BookActivity book) {
        TextView t = pageText(book);
        // room is the height the text may use once the top and bottom padding are removed.
        // stripTrailing makes the check use the line of the last visible character, not trailing
        // whitespace.
        int room = t.getHeight() - t.getPaddingTop() - t.getPaddingBottom();
        int bottom = t.getLayout().getLineBottom(t.getLayout().getLineForOffset(t.getText().toString().stripTrailing().length()));
        assertTrue(bottom + " px of text in " + room, bottom <= room);
    }

    static AlertDialog dialog() {
        // Latest AlertDialog shown in the test, from any activity, or null if none has been shown.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void openFromFileList() throws Exception {
        Intent intent = openFromList("b.txt");
        // The list marks its intent with callActivity 0; -1 would mean the extra is missing.
        assertEquals(0, intent.getIntExtra("callActivity", -1));
        BookActivity book = open(intent);
        assertTrue(page(book), page(book).startsWith("0 " + KO.trim()));
        int total = Integer.parseInt(text(book, R.id.bottom_pagesum_txt));
        // More than five pages shows the 400 lines really were split across pages.
        assertTrue(total > 5);
        assertEquals("1", text(book, R.id.bottom_pageno_txt));
        assertEquals("0%", text(book, R.id.bottom_percent_txt));
        // the seek bar jumps to the last page
        SeekBar seek = book.findViewById(R.id.bottom_seekbar);
        // Progress is zero-based: total - 1 is the last page, shown as page number total and 100%.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, total - 1, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.valueOf(total), text(book, R.id.bottom_pageno_txt));
        assertEquals("100%", text(book, R.id.bottom_percent_txt));
        assertTrue(page(book), page(book).trim().endsWith("399 " + KO.trim()));
        // the encoding picked from the menu decodes the file again
        shadowOf(book).clickMenuItem(R.id.menu_text_encoding);
        // The encoding dialog's custom view holds its ListView at child 0. Checking ISO-8859-1 and
        // pressing the positive button makes the reader decode the file again, so waitLoaded
        // follows.
        ListView list = (ListView) ((ViewGroup) dialog().findViewById(android.R.id.custom)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) if ("ISO-8859-1".equals(list.getItemAtPosition(i))) list.setItemChecked(i, true);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitLoaded(book);
        assertFalse(page(book).contains(KO.trim()));
        // ISO-8859-1 maps each byte to one character, so decoding the EUC-KR bytes that way gives
        // the exact text the page should now contain.
        assertTrue(page(book), page(book).contains(new String(KO.getBytes("EUC-KR"), "ISO-8859-1").trim()));
    }

    /** Another app's provider: answers the path column as the media store does, and opens the file. */
    public static class Provider extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] c, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{new File(Environment.getExternalStorageDirectory(), u.getLastPathSegment()).getPath()});
            return cursor;
        }
        public String getType(Uri u) { return "text/plain"; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void openByActionView() throws Exception {
        BookActivity book = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(dir, "a.txt"))));
        assertTrue(page(book), page(book).startsWith("0 " + KO.trim()));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, book.getRequestedOrientation());
        // Registers Provider under the authority other.app so the content URI below is answered by
        // its query.
        Robolectric.setupContentProvider(Provider.class, "other.app");
        book = open(new Intent(Intent.ACTION_VIEW, Uri.parse("content://other.app/files/b.txt")));
        assertEquals("b.txt", book.getSupportActionBar().getTitle());
        assertTrue(page(book), page(book).startsWith("0 " + KO.trim()));
    }

    @Test
    public void closeSavesAndReopenResumes() throws Exception {
        // a saved text style, margins and a light page colour, as the reader's dialogs store them
        SettingsStore st = new SettingsStore(RuntimeEnvironment.getApplication());
        // The font is copied from test resources into the app's font directory. With size 220,
        // margins of 12, 20, 30 and 16 and a white page, assertFits checks pagination under uneven
        // margins and a large text size.
        File font = new File(AppPaths.getFontDir(RuntimeEnvironment.getApplication()), "NotoSerif-Regular.ttf");
        font.getParentFile().mkdirs();
        Files.copy(getClass().getResourceAsStream("/fonts/NotoSerif-Regular.ttf"), font.toPath());
        st.setTextFontName(font.getName());
        st.setTextSize(220);
        st.setTextMarginLeft(12);
        st.setTextMarginRight(20);
        st.setTextMarginTop(30);
        st.setTextMarginBottom(16);
        st.setTextPageColor(Color.WHITE);
        Intent intent = openFromList("a.txt");
        FileActivity files = lastFiles;
        BookActivity book = open(intent);
        assertFits(book);
        int total = Integer.parseInt(text(book, R.id.bottom_pagesum_txt));
        // the light page gets a new seek bar in the light style, which must still turn the page
        ViewGroup bottom = book.findViewById(R.id.bottom_background);
        // The seek bar is found by walking the bottom bar's children, not by id.
        int at = 0;
        while (!(bottom.getChildAt(at) instanceof SeekBar)) at++;
        SeekBar seek = (SeekBar) bottom.getChildAt(at);
        // Half-way in zero-based progress; for example, total 30 gives progress 15, which the
        // reopened reader must show as page 16 (total / 2 + 1).
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, total / 2, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFits(book);
        String shown = page(book);
        book.onBackPressed();
        assertTrue(book.isFinishing());
        // Back finishes the reader with result code 502.
        assertEquals(502, shadowOf(book).getResultCode());
        File a = new File(dir, "a.txt");
        // The preference file name is built from the file's length and name, and the stored offset
        // must be past the start.
        int offset = book.getSharedPreferences(FileUtils.buildPrefsName(a.length(), "a.txt"), 0).getInt("prevOffSet", 0);
        assertTrue(offset > 0);
        DbConnection db = new DbConnection(book, true);
        // The history row is found by the same length and name, and its offset must equal the one
        // in preferences, so the two stores agree.
        SaveItem[] rows = new HistoryDao(db.getDb()).findByFile(a.length(), "a.txt");
        db.close();
        assertEquals(offset, rows[0].prevOffset);
        // The position message to the list is delivered on the main looper, so it is idled before
        // the adapter is read.
        shadowOf(Looper.getMainLooper()).idle();
        // the list row got the position through the Messenger
        DirListAdapter adapter = (DirListAdapter) ((ListView) files.findViewById(R.id.item_list_main)).getAdapter();
        int row = 0;
        while (!"a.txt".equals(adapter.getDirItem(row).fileName)) row++;
        assertEquals(offset, adapter.getDirItem(row).prevOffset);
        // reopen: the list asks, "continue" resumes on the same page
        ListView list = files.findViewById(R.id.item_list_main);
        // Tapping the row again brings up a dialog; its negative button is the "continue" choice,
        // after which the list starts the reader.
        list.performItemClick(adapter.getView(row, null, list), row, row);
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BookActivity again = open(shadowOf(files).getNextStartedActivity());
        // The same page number, page total and page text after reopening show that the same
        // settings and offset rebuild the same pages.
        assertEquals(String.valueOf(total / 2 + 1), text(again, R.id.bottom_pageno_txt));
        assertEquals(String.valueOf(total), text(again, R.id.bottom_pagesum_txt));
        assertEquals(shown, page(again));
        // "next file" opens the next book of the folder
        again.findViewById(R.id.btn_next).performClick();
        // The intent started by btn_next carries a ListDirItem naming b.txt, the file after a.txt
        // in the folder.
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals("b.txt", ((ListDirItem) next.getParcelableExtra("ListDirItem")).fileName);
    }

    /** Stores remote licence codes as AppClass would, opens a.txt, returns the reader. */
    BookActivity openWithCodes(int expire, int block, int update, boolean changed) throws Exception {
        // The last three arguments are the changed flag, the licence message and a link; with
        // changed true, the dialog below shows that message.
        new BaseDataStore(RuntimeEnvironment.getApplication()).setRemoteLicenceInfo(expire, block, update, changed, "New licence", "https://example.org");
        return open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(dir, "a.txt"))));
    }

    @Test
    public void licenceAndUpdateCheck() throws Exception {
        // All codes at 0: no dialog, and the first page is shown.
        BookActivity book = openWithCodes(0, 0, 0, false);
        assertNull(dialog());
        assertTrue(page(book).startsWith("0 "));
        // With version 1, each single code of 1 means expired, blocked or update in turn, and all
        // three show the same caution text.
        for (int[] codes : new int[][]{{1, 0, 0}, {0, 1, 0}, {0, 0, 1}}) {
            book = openWithCodes(codes[0], codes[1], codes[2], false);
            assertTrue(dialog().isShowing());
            assertEquals(book.getString(R.string.caution_msg8), shadowOf(dialog()).getMessage().toString());
            dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // After the negative button the reader closes for expire and block (codes[2] == 0) and
            // stays open for update.
            assertEquals(codes[2] == 0, book.isFinishing());
        }
        book = openWithCodes(0, 0, 0, true);
        // With changed true, the dialog shows the stored licence text instead of the caution text.
        assertEquals("New licence", shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void adsAndAnalyticsOnStandIns() throws Exception {
        new BaseDataStore(RuntimeEnvironment.getApplication()).setRemoteAdEnabled(true);
        BookActivity book = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(dir, "a.txt"))));
        ViewGroup ad = book.findViewById(R.id.bottom_layout_ad);
        // With the remote ad flag on, the ad slot's first child is an AdView; the page still loads
        // and back still finishes the reader.
        assertTrue(ad.getChildAt(0) instanceof AdView);
        assertTrue(page(book).startsWith("0 "));
        book.onBackPressed();
        assertTrue(book.isFinishing());
    }

    static void touch(BookActivity book, View target, float fx, float fy, float tx) {
        View root = ((ViewGroup) book.findViewById(android.R.id.content)).getChildAt(0);
        int[] at = new int[2], r = new int[2];
        target.getLocationInWindow(at);
        root.getLocationInWindow(r);
        // fx and fy are fractions of the target's size, turned into coordinates relative to the
        // root view by subtracting the root's window location.
        float x = at[0] - r[0] + target.getWidth() * fx, y = at[1] - r[1] + target.getHeight() * fy;
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A tap (tx == fx) sends only down and up. A swipe adds five moves spread evenly toward
        // tx; for example, fx 0.8 to tx 0.1 on a target 1000 px wide moves 700 px left, 140 px per
        // move, and lifts at t + 60 ms.
        for (int i = 1; i <= 5 && tx != fx; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + (tx - fx) * target.getWidth() * i / 5, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + (tx - fx) * target.getWidth(), y, 0));
        // One second of looper time lets the page turn, or the menu show or hide, finish before
        // the caller reads the page number.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    static void key(BookActivity book, int code) {
        // Down then up makes one full key press.
        book.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        book.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    static View menuButton(BookActivity book, int menuPage, int index) {
        ViewPager pager = book.findViewById(R.id.text_menu_pager);
        // The menu pager is moved to the wanted page and idled so that page's buttons exist. The
        // button is read from the pager child at the same index as the page.
        pager.setCurrentItem(menuPage);
        shadowOf(Looper.getMainLooper()).idle();
        return ((ViewGroup) pager.getChildAt(menuPage)).getChildAt(index);
    }

    @Test
    public void pageTurnsModesSpreadsCorrections() throws Exception {
        StringBuilder sb = new StringBuilder();
        // 2000 lines, each with a two-space indent and a CRLF, give the indent and remove
        // corrections something to change and enough pages to turn.
        for (int i = 0; i < 2000; i++) sb.append("  ").append(i).append(" 가나다 라마바\r\n");
        Files.write(new File(dir, "c.txt").toPath(), sb.toString().getBytes("UTF-8"));
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(dir, "c.txt")));
        // Soft page buttons are switched on before the reader opens, so pagebtn_pls is there to
        // tap.
        new SettingsStore(RuntimeEnvironment.getApplication()).setSoftkeyUse(true);
        BookActivity book = open(intent);
        // In the default mode, the right arrow moves from page 1 to page 2.
        key(book, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("2", text(book, R.id.bottom_pageno_txt));
        View pages = book.findViewById(R.id.book_motion_layout);
        touch(book, pages, 0.5f, 0.2f, 0.5f);        // a tap while the menu shows hides it; the page buttons show
        assertEquals(View.GONE, book.findViewById(R.id.bottom_layout).getVisibility());
        touch(book, book.findViewById(R.id.pagebtn_pls), 0.5f, 0.5f, 0.5f);
        assertEquals("3", text(book, R.id.bottom_pageno_txt));
        touch(book, pages, 0.8f, 0.5f, 0.1f);        // swipe to the left
        assertEquals("4", text(book, R.id.bottom_pageno_txt));
        // line corrections: indents and line breaks removed, the text paginated again
        String total = text(book, R.id.bottom_pagesum_txt);
        touch(book, pages, 0.5f, 0.5f, 0.5f);
        menuButton(book, 1, 1).performClick();
        Dialog corrections = ShadowDialog.getLatestDialog();
        ((CheckBox) corrections.findViewById(R.id.pop_linecorrt_indent_line)).setChecked(true);
        ((CheckBox) corrections.findViewById(R.id.pop_linecorrt_remove_line)).setChecked(true);
        ((AlertDialog) corrections).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        waitLoaded(book);
        assertTrue(Integer.parseInt(text(book, R.id.bottom_pagesum_txt)) < Integer.parseInt(total));
        key(book, KeyEvent.KEYCODE_MOVE_HOME);
        // Home and seek progress 0 both go to the first page. There, the first line's CRLF became
        // "\0 " and the second line's indent became "\0\0".
        shadowOf((SeekBar) book.findViewById(R.id.bottom_seekbar)).getOnSeekBarChangeListener().onProgressChanged(null, 0, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(book), page(book).startsWith("  0 가나다 라마바\0 \0\0" + "1 "));   // the first line has no break before it
        // the six modes of the direction dialog; the arrow keys follow the reading direction
        int[] modes = {R.id.page_mode_pager_right_btn, R.id.page_mode_pager_left_btn, R.id.page_mode_pager_bottom_btn,
                R.id.page_mode_scroll_right_btn, R.id.page_mode_scroll_left_btn, R.id.page_mode_scroll_bottom_btn};
        int[] nextKey = {KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN};
        // Every mode is visited once, the scroll modes first. In modes, m < 3 are pager modes, and
        // m % 3 picks right (0), left (1) or bottom (2); nextKey uses the same index.
        for (int m : new int[]{3, 4, 5, 2, 1, 0}) {
            // An earlier step may have left the menu hidden; a centre tap shows it again.
            if (book.findViewById(R.id.bottom_layout).getVisibility() != View.VISIBLE) touch(book, pages, 0.5f, 0.5f, 0.5f);
            menuButton(book, 0, 1).performClick();
            ShadowDialog.getLatestDialog().findViewById(modes[m]).performClick();
            waitLoaded(book);
            boolean pager = m < 3;
            // Pager modes show book_pager2; scroll modes make it INVISIBLE and show book_recycler.
            assertEquals("mode " + m, pager ? View.VISIBLE : View.INVISIBLE, book.findViewById(R.id.book_pager2).getVisibility());
            View shown = book.findViewById(pager ? R.id.book_pager2 : R.id.book_recycler);
            // The left-reading mode of each kind (m % 3 == 1) lays its view out right to left.
            assertEquals("mode " + m, m % 3 == 1 ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR, shown.getLayoutDirection());
            SeekBar seek = book.findViewById(R.id.bottom_seekbar);
            // The book first moves to page 2 with progress 1, so the key press is measured from a
            // known page.
            shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 1, true);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            int before = Integer.parseInt(text(book, R.id.bottom_pageno_txt));
            // a scroll step is the view's width (height) less an inset, so it may take more
            for (int k = 0; k < 4 && before == Integer.parseInt(text(book, R.id.bottom_pageno_txt)); k++) key(book, nextKey[m % 3]);
            // However many key steps it took, the number must have moved by exactly one page.
            assertEquals("mode " + m, before + 1, Integer.parseInt(text(book, R.id.bottom_pageno_txt)));
        }
        // two pages side by side in landscape
        RuntimeEnvironment.setQualifiers("+land");
        book = open(intent);
        shadowOf(book).clickMenuItem(R.id.menu_text_2page);
        waitLoaded(book);
        // With the two-page menu item chosen, the first spread shows pages 1 and 2 together.
        assertEquals("1,2", text(book, R.id.bottom_pageno_txt));
    }
}
