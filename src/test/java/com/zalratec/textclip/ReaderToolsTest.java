/*
 * Robolectric tests drive the book reader's tools on generated .txt books: bookmarks, highlights
 * and memos, in-book and file-browser search, text style and fonts, margins and reading light,
 * read-aloud, and key and tap settings. Each test writes a book with book(), launches BookActivity
 * with open(), and waits with waitLoaded() until the loading view hides. The static field a holds
 * the reader on screen, and pager(), pageText(), menuButton() and the other helpers all read it,
 * so it must be set before they are used. The main looper is paused, so idle() has to follow a
 * click before the work it posts has run. memos() reads the memo table directly, so a test can
 * check what the UI stored.
 */
package com.zalratec.textclip;

import android.Manifest;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.database.DbConnection;
import app.database.FileItemFactory;
import app.database.MemoDao;

import com.zalratec.textclip.activity.BookActivity;
import com.zalratec.textclip.activity.FileActivity;
import com.zalratec.textclip.component.ListDirItem;
import com.zalratec.textclip.etc.SavedState;
import com.zalratec.textclip.span.SelectionSpan;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SeekBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.zalratec.textclip.activity.FontActivity;
import com.zalratec.textclip.component.SettingsStore;
import com.zalratec.textclip.init.AppPaths;
import com.zalratec.textclip.span.BgColorSpan;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The reader's tools, each from its own menu, button or selection, on .txt books. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ReaderToolsTest {

    /**
     * Builds the extras BookActivity expects, sets the reader up, stores it in a and blocks until
     * the book has been paginated; the returned controller lets a test destroy the reader and
     * reopen the same file.
     */
    static ActivityController<BookActivity> open(File f) throws Exception {
        // Storage permissions are granted on the shadow application before setup, so any
        // permission check made while the reader is created finds them granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The file is wrapped in the same ListDirItem type the file browser passes, built from
        // FileItemFactory's record for the file.
        ListDirItem item = new ListDirItem(RuntimeEnvironment.getApplication(), new FileItemFactory().buildItemFromFile(f));
        // The Messenger wraps a plain main-looper Handler whose default handleMessage ignores
        // messages, so anything the reader sends back to its caller is dropped.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookActivity.class)
                .putExtra("ListDirItem", item)
                .putExtra("ListHandler", new Messenger(new Handler(Looper.getMainLooper())))
                .putExtra("callActivity", 0);
        // setup() runs create, start, resume and visible; a is assigned straight after because
        // waitLoaded() reads it.
        ActivityController<BookActivity> c = Robolectric.buildActivity(BookActivity.class, intent).setup();
        a = c.get();
        waitLoaded();
        return c;
    }

    /**
     * Writes the text as UTF-8 under external storage, replacing any file of that name; the name
     * may hold a folder such as "fonts/MyFont.TTF", which is why the parent directories are
     * created first.
     */
    static File book(String name, String text) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * The reader under test, shared by every helper; open() replaces it, and search() also
     * replaces it with the reader started from the file browser.
     */
    static BookActivity a;
    static ViewPager2 pager() { return a.findViewById(R.id.book_pager2); }
    /**
     * Polls at most 200 times with 50 ms sleeps, so about ten seconds, and idles the looper each
     * time so that results posted by the load get handled; it stops as soon as book_loading is not
     * VISIBLE and never fails on timeout.
     */
    static void waitLoaded() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            if (a.findViewById(R.id.book_loading).getVisibility() != View.VISIBLE) break;
            Thread.sleep(50);
        }
        // The last idle runs tasks posted after the final visibility check, such as laying out the
        // first page.
        idle();
    }
    /**
     * Runs the main-looper tasks that fall due within one second of the paused clock.
     */
    static void idle() { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); }
    static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }
    /**
     * text_menu_pager holds one ViewGroup of buttons per page, so page picks the group and index
     * picks the button in it; for example (0, 3) opens the text style dialog and (1, 0) opens the
     * margins dialog.
     */
    static void menuButton(int page, int index) {
        ViewGroup menu = a.findViewById(R.id.text_menu_pager);
        ((ViewGroup) menu.getChildAt(page)).getChildAt(index).performClick();
        idle();
    }

    @Test
    public void bookmarks() throws Exception {
        open(book("b.txt", lines(400)));
        // Item 3 is the fourth page; the bookmark row shows page numbers counting from 1, so it
        // reads "4".
        pager().setCurrentItem(3, false);
        idle();
        menuButton(0, 0);
        AlertDialog d = dialog();
        ((TextView) d.findViewById(R.id.pop_bookmark_edit)).setText("my note");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        shadowOf(a).clickMenuItem(android.R.id.home);
        idle();
        ListView list = a.findViewById(R.id.item_tab_bookmark_list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("4", text(row, R.id.item_tab_bookmark_pageno_txt));
        assertEquals("my note", text(row, R.id.item_tab_bookmark_memo_txt));
        // jump from page 0 back to the bookmark
        pager().setCurrentItem(0, false);
        // A click on row 0 has to move the pager from item 0 back to item 3.
        list.performItemClick(row, 0, 0);
        idle();
        assertEquals(3, pager().getCurrentItem());
        // edit the memo, then delete it, through the row's menu
        row.findViewById(R.id.item_tab_bookmark_overlow_btn).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_bookmark_Edit, 0);
        d = dialog();
        ((TextView) d.findViewById(R.id.pop_bookmark_edit)).setText("edited");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("edited", text(list.getAdapter().getView(0, null, list), R.id.item_tab_bookmark_memo_txt));
        // The edited memo is checked in the database as well as in the list row.
        assertEquals("edited", memos()[0].text);
        // the file browser's bookmark tab lists it under the file's header
        FileActivity files = Robolectric.buildActivity(FileActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        idle();
        // Two rows: the header for b.txt and its single bookmark.
        assertEquals(2, ((ListView) files.findViewById(R.id.item_memo_main)).getAdapter().getCount());
        // The reader's row view is reused after the file browser was built; deleting through it
        // empties both the list and the memo table.
        row.findViewById(R.id.item_tab_bookmark_overlow_btn).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_bookmark_Delete, 0);
        idle();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, memos().length);
    }

    /**
     * The pager tags each page view with its position plus 100000000, so position 1 is found by
     * tag 100000001, and page_txt is looked up inside that view.
     */
    static TextView pageText() {
        return pager().findViewWithTag(pager().getCurrentItem() + 100000000).findViewById(R.id.page_txt);
    }

    /**
     * Focuses the view and sets the selection on its Spannable text, then starts a floating action
     * mode with the view's custom selection callback, so the returned menu holds the reader's
     * menu_selection items; this needs the page text to be Spannable.
     */
    static ActionMode select(TextView tv, int start, int end) {
        tv.requestFocus();
        Selection.setSelection((Spannable) tv.getText(), start, end);
        return tv.startActionMode(tv.getCustomSelectionActionModeCallback(), ActionMode.TYPE_FLOATING);
    }

    /** Taps the text view at the middle of the range, as a finger does. */
    static void tap(TextView tv, int start, int end) {
        Layout l = tv.getLayout();
        int line = l.getLineForOffset(start);
        float x = tv.getTotalPaddingLeft() + (l.getPrimaryHorizontal(start) + l.getPrimaryHorizontal(end)) / 2;
        float y = tv.getTotalPaddingTop() + (l.getLineTop(line) + l.getLineBottom(line)) / 2f;
        long t = SystemClock.uptimeMillis();
        tv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // An UP 50 ms after the DOWN at the same point counts as a tap rather than a long press.
        tv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * Reads BookActivity's private actionMode field by reflection to get the menu of the mode that
     * tapping a highlight starts; it throws if no mode has been started.
     */
    static Menu spanMenu() throws Exception {
        Field f = BookActivity.class.getDeclaredField("actionMode");
        f.setAccessible(true);
        return ((ActionMode) f.get(a)).getMenu();
    }

    /**
     * Types into pop_input_edit in the latest dialog and confirms it; the memo menu items open
     * this dialog.
     */
    static void editDialog(String text) {
        AlertDialog d = dialog();
        ((TextView) d.findViewById(R.id.pop_input_edit)).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void highlights() throws Exception {
        String text = lines(400);
        File f = book("h.txt", text);
        ActivityController<BookActivity> c = open(f);
        pager().setCurrentItem(1, false);
        idle();
                // five colours, strike and memo on seven ranges of page 2
        int[] items = {R.id.menu_selection_1, R.id.menu_selection_2, R.id.menu_selection_3, R.id.menu_selection_4,
                R.id.menu_selection_5, R.id.menu_selection_6, R.id.menu_selection_7};
        // Range k covers page offsets 50k to 50k+4, so the ranges are 0-4, 50-54, and so on up to
        // 300-304; as the comment above says, items 1 to 5 are colours, 6 is strike and 7 is memo.
        for (int k = 0; k < items.length; k++) {
            select(pageText(), 50 * k, 50 * k + 4).getMenu().performIdentifierAction(items[k], 0);
            idle();
            // Only the memo item (k == 6) opens an input dialog, which must be confirmed before
            // the next selection.
            if (k == 6) editDialog("a memo");
        }
        SavedState[] m = memos();
        assertEquals(7, m.length);
        // These assertions read position as the page's offset in the whole book, startOffset as
        // the colour, bookmarked as the strike flag, text as the memo and bookPath as the marked
        // text.
        int pageStart = m[0].position;
        // m[1] is range 50-54, marked with the second item, and m[4] is range 200-204, marked with
        // the fifth.
        assertEquals(SelectionSpan.COLOR_PINK, m[1].startOffset);
        assertEquals(SelectionSpan.COLOR_PURPLE, m[4].startOffset);
        assertTrue(m[5].bookmarked);
        assertEquals("a memo", m[6].text);
        assertEquals(text.substring(pageStart, pageStart + 4), m[0].bookPath);
        // copy
        Menu menu = select(pageText(), 60, 66).getMenu();
        menu.add(0, android.R.id.copy, 0, "Copy");  // the item the framework's text selection adds
        menu.performIdentifierAction(android.R.id.copy, 0);
        ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard must hold page characters 60 to 66, the selected range.
        assertEquals(pageText().getText().subSequence(60, 66).toString(), cb.getPrimaryClip().getItemAt(0).getText().toString());
        // reopen: the spans are back on the page
        c.pause().stop().destroy();
        open(f);
        pager().setCurrentItem(1, false);
        idle();
        TextView tv = pageText();
        Spanned sp = (Spanned) tv.getText();
        SelectionSpan[] spans = sp.getSpans(0, sp.length(), SelectionSpan.class);
        assertEquals(7, spans.length);
        // tap the pink one: memo, then clear
        tap(tv, 51, 53);
        spanMenu().performIdentifierAction(R.id.menu_selection_7, 0);
        editDialog("pink memo");
        // The pink record stays second in the query result after its memo is added.
        assertEquals("pink memo", memos()[1].text);
        tap(pageText(), 51, 53);
        // menu_selection_0 clears the span: both the record and the span go, so seven become six.
        spanMenu().performIdentifierAction(R.id.menu_selection_0, 0);
        idle();
        assertEquals(6, memos().length);
        sp = (Spanned) pageText().getText();
        assertEquals(6, sp.getSpans(0, sp.length(), SelectionSpan.class).length);
        // strike again on the strike-only range: the span and its record go
        tap(pageText(), 251, 253);
        spanMenu().performIdentifierAction(R.id.menu_selection_6, 0);
        idle();
        assertEquals(5, memos().length);
    }

    static String lines(int n, int... needles) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append("Line ").append(i).append(" of the book with some words in it.");
            for (int k = 0; k < needles.length; k++) if (needles[k] == i) sb.append(k == 1 ? " NEEDLE" : " needle");
            sb.append('\n');
        }
        return sb.toString();
    }

    /** The page on screen shows the hit marked with a background span. */
    static void assertMarkedHit() {
        Spanned page = (Spanned) pageText().getText();
        // Only the first case-insensitive "needle" on the page is checked, and the BgColorSpan
        // only has to overlap its six characters.
        int at = page.toString().toLowerCase().indexOf("needle");
        assertTrue(at >= 0);
        assertTrue(page.getSpans(at, at + 6, BgColorSpan.class).length > 0);
    }

    @Test
    public void search() throws Exception {
        String text = lines(400, 50, 150, 300);
        File f = book("s.txt", text);
        open(f);
        Toolbar bar = a.findViewById(R.id.text_toolbar);
        MenuItem item = bar.getMenu().findItem(R.id.menu_text_search);
        a.findViewById(R.id.menu_text_search).performClick();
        idle();
        View sv = item.getActionView();
        ((SearchView) sv.findViewById(R.id.text_search_searchview)).setQuery("needle", true);
        idle();
        assertEquals("1/3", text(sv, R.id.text_search_cnt_txt));
        assertMarkedHit();
        sv.findViewById(R.id.text_search_fw_btn).performClick();
        idle();
        assertEquals("2/3", text(sv, R.id.text_search_cnt_txt));
        assertMarkedHit();
        int page2 = pager().getCurrentItem();
        sv.findViewById(R.id.text_search_fw_btn).performClick();
        // Two forward clicks from hit 2 end on hit 3 because the count stops at the last hit.
        sv.findViewById(R.id.text_search_fw_btn).performClick();  // no wrap past the last hit
        idle();
        assertEquals("3/3", text(sv, R.id.text_search_cnt_txt));
        assertTrue(pager().getCurrentItem() > page2);
        sv.findViewById(R.id.text_search_pv_btn).performClick();
        idle();
        assertEquals(page2, pager().getCurrentItem());
        // from the file browser's text search: the second hit's row opens the reader there
        FileActivity files = Robolectric.buildActivity(FileActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ListView hosts = files.findViewById(R.id.item_host_main);
        hosts.performItemClick(hosts.getAdapter().getView(1, null, hosts), 1, 1);
        idle();
        MenuItem fs = ((Toolbar) files.findViewById(R.id.file_toolbar)).getMenu().findItem(R.id.menu_file_search);
        fs.expandActionView();
        ((CompoundButton) fs.getActionView().findViewById(R.id.file_search_switch)).setChecked(true);
        ((SearchView) fs.getActionView().findViewById(R.id.file_search_searchview)).setQuery("needle", true);
        ListView list = files.findViewById(R.id.item_list_main);
        // Polls up to 300 times with 20 ms sleeps until the four rows appear.
        for (int i = 0; i < 300 && list.getCount() < 4; i++) { idle(); Thread.sleep(20); }
        assertEquals(4, list.getCount());  // header and three hits
        // Row 0 is the file header, so row 2 is the second hit.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        idle();
        // The intent the browser started is replayed into a new reader, which must open on the
        // second hit's page with "2/3" shown.
        Intent intent = shadowOf(files).getNextStartedActivity();
        a = Robolectric.buildActivity(BookActivity.class, intent).setup().get();
        waitLoaded();
        bar = a.findViewById(R.id.text_toolbar);
        assertEquals("2/3", text(bar.getMenu().findItem(R.id.menu_text_search).getActionView(), R.id.text_search_cnt_txt));
        assertEquals(page2, pager().getCurrentItem());
        assertMarkedHit();
    }

    /** A user step on a seek bar: the D-pad key moves it with fromUser true. */
    static void step(SeekBar bar, int times) {
        for (int i = 0; i < times; i++) bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void textStyle() throws Exception {
        // Placed in a fonts folder on storage; the bytes are not a real font, since the import
        // only scans for and copies the file.
        File font = book("fonts/MyFont.TTF", "not parsed by the host's typeface");
        open(book("t.txt", lines(400)));
        // The page count before the change, compared after the book is laid out again.
        int pages = Integer.parseInt(((TextView) a.findViewById(R.id.bottom_pagesum_txt)).getText().toString());
        float size = pageText().getTextSize();
        menuButton(0, 3);
        AlertDialog d = dialog();
        step(d.findViewById(R.id.pop_char_size_seek), 3);
        step(d.findViewById(R.id.pop_char_spacing_seek), 2);
        step(d.findViewById(R.id.pop_line_spacing_seek), 2);
        d.findViewById(R.id.pop_text_bold).performClick();
        // The selection checkbox starts checked, so this click switches it off, as the later
        // asserts expect.
        d.findViewById(R.id.pop_text_selection).performClick();
        idle();
        assertTrue(pageText().getTextSize() > size);
        assertEquals(Typeface.BOLD, pageText().getTypeface().getStyle());
        // the font: FontActivity's import tab scans storage and copies the chosen file
        d.findViewById(R.id.pop_text_font).performClick();
        Intent fi = shadowOf(a).getNextStartedActivity();
        new File("/system/fonts").mkdirs();  // the phone's system font folder, which this host lacks
        FontActivity fa = Robolectric.buildActivity(FontActivity.class, fi).setup().get();
        ListView sys = fa.findViewById(R.id.item_font_system_list);  // system tab: default entry first
        // Entry 0 of the system tab is a File named after the default font string.
        assertEquals(fa.getString(R.string.font_act_default_font), ((File) sys.getAdapter().getItem(0)).getName());
        ((ViewPager) fa.findViewById(R.id.item_font_pager)).setCurrentItem(1);
        idle();
        fa.findViewById(R.id.item_font_import_refresh_btn).performClick();
        ListView fl = fa.findViewById(R.id.item_font_import_list);
        // Polls until the scan lists a file; MyFont.TTF must be the only font found.
        for (int i = 0; i < 200 && fl.getCount() == 0; i++) { idle(); Thread.sleep(20); }
        assertEquals(1, fl.getCount());
        fl.performItemClick(fl.getAdapter().getView(0, null, fl), 0, 0);
        idle();
        assertTrue(fa.isFinishing());
        // getFontDir's result is concatenated straight with the name, so it ends in a separator.
        assertTrue(new File(AppPaths.getFontDir(a) + "MyFont.TTF").exists());
        // The dialog's font button shows the chosen name padded with two spaces on each side.
        assertEquals("  MyFont.TTF  ", text(d.getWindow().getDecorView(), R.id.pop_text_font));
        // closing the dialog lays the book out again and saves the style
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitLoaded();
        // A larger size with wider spacing must give more pages than before.
        assertTrue(Integer.parseInt(((TextView) a.findViewById(R.id.bottom_pagesum_txt)).getText().toString()) > pages);
        SettingsStore st = new SettingsStore(a);
        assertEquals("MyFont.TTF", st.getTextFontName());
        assertTrue(st.isTextBold());
        assertFalse(st.isTextSelection());
        assertFalse(pageText().isTextSelectable());
        // The size label the dialog shows equals the stored text size.
        assertEquals(Integer.parseInt(text(d.getWindow().getDecorView(), R.id.pop_char_size_value)), st.getTextSize());
    }

    @Test
    public void appearance() throws Exception {
        open(book("m.txt", lines(400)));
        SettingsStore st = new SettingsStore(a);
        // margins: four steps on the left, OK; the page is laid out again with them
        int padding = pageText().getPaddingLeft(), left = st.getTextMarginLeft();
        menuButton(1, 0);
        AlertDialog d = dialog();
        for (int i = 0; i < 4; i++) d.findViewById(R.id.pop_margin_left_up).performClick();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitLoaded();
        // Four clicks add 8, so each step widens the margin by 2, and the page padding follows it.
        assertEquals(left + 8, st.getTextMarginLeft());
        assertEquals(padding + 8, pageText().getPaddingLeft());
        // reading light: manual level, keep screen on
        shadowOf(a).clickMenuItem(R.id.menu_text_bright);
        idle();
        d = dialog();
        CheckBox auto = d.findViewById(R.id.pop_light_chk);
        // performClick toggles, so auto brightness is switched off only when it is on.
        if (auto.isChecked()) auto.performClick();
        d.findViewById(R.id.pop_light_keep).performClick();
        // page colour: the swatch opens the colour picker; the picked colour becomes the page colour
        d.findViewById(R.id.pop_light_color_page).performClick();
        idle();
        // The colour picker is a support fragment found by its tag.
        ColorPickerDialog picker = (ColorPickerDialog)
                ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("color-picker-dialog");
        picker.onColorChanged(0xff336699);
        ((androidx.appcompat.app.AlertDialog) picker.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Cancelling the light dialog is what stores the page colour, brightness and keep-on
        // settings checked below.
        d.cancel();
        idle();
        assertEquals(0xff336699, st.getTextPageColor());
        idle();
        assertTrue(st.isSystemLightKeep());
        assertFalse(st.isSystemLightAuto());
        // Window brightness is the stored level divided by 100, so a stored 50 gives 0.5.
        assertEquals(st.getSystemLightValue() / 100f, a.getWindow().getAttributes().screenBrightness, 0.001f);
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // paging direction: vertical scroll
        menuButton(0, 1);
        ((Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.page_mode_scroll_bottom_btn).performClick();
        waitLoaded();
        // Scroll-bottom is stored as mode 5, and book_recycler becomes visible to show it.
        assertEquals(5, st.getTextDirectionMode());
        assertEquals(View.VISIBLE, a.findViewById(R.id.book_recycler).getVisibility());
    }

    @Test
    public void readAloud() throws Exception {
        open(book("r.txt", lines(60)));
        pager().setCurrentItem(1, false);
        idle();
        String first = pageText().getText().toString();
        // The text before the first period is the page's first sentence, the chunk read-aloud is
        // expected to start from.
        first = first.substring(0, first.indexOf('.'));
        Toolbar bar = a.findViewById(R.id.text_toolbar);
        a.onOptionsItemSelected(bar.getMenu().findItem(R.id.menu_text_tts));
        idle();
        View controls = bar.getMenu().findItem(R.id.menu_text_tts).getActionView();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow engine does not call back on its own, so the test reports a successful init.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);  // the engine is bound
        // "next" on a fresh reader places the current chunk at the page's first sentence and marks it
        controls.findViewById(R.id.tts_btn_next).performClick();
        idle();
        Spanned page = (Spanned) pageText().getText();
        BgColorSpan[] mark = page.getSpans(0, page.length(), BgColorSpan.class);
        assertEquals(1, mark.length);
        // The mark also covers the sentence's period, so its end minus one gives the sentence
        // alone.
        assertEquals(first, page.subSequence(page.getSpanStart(mark[0]), page.getSpanEnd(mark[0]) - 1).toString());
        // play: reads from that chunk on, follows the pages, and stops at the end of the book
        controls.findViewById(R.id.tts_btn_play).performClick();
        // Waits up to 2 s for the first utterance to be recorded.
        for (int i = 0; i < 200 && tts.getSpokenTextList().isEmpty(); i++) Thread.sleep(10);
        assertEquals(first, tts.getSpokenTextList().get(0));
        // With 60 lines the book ends soon; the loop waits up to about a second for playback to
        // stop, by which time the pager must have moved on.
        for (int i = 0; i < 100 && !tts.isStopped(); i++) { idle(); Thread.sleep(10); }
        assertTrue(pager().getCurrentItem() > 1);
        assertTrue(tts.isStopped());
        // settings: a drag on the speed bar applies on release and is saved on close
        controls.findViewById(R.id.tts_btn_tune).performClick();
        idle();
        AlertDialog d = dialog();
        SeekBar speed = d.findViewById(R.id.pop_tts_seek_speed);
        long t = SystemClock.uptimeMillis();
        // The touch lands at 90% of the bar's width; the speed is stored as progress / 100, so a
        // progress of 150 is saved as 1.5.
        float x = speed.getWidth() * 0.9f, y = speed.getHeight() / 2f;
        speed.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        speed.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        d.cancel();
        idle();
        assertEquals(speed.getProgress() / 100f, new SettingsStore(a).getSystemTtsSpeed(), 0.001f);
        assertTrue(speed.getProgress() > 100);
        // play again, then stop
        controls.findViewById(R.id.tts_btn_play).performClick();
        // Waits until playback has started again.
        for (int i = 0; i < 200 && tts.isStopped(); i++) Thread.sleep(10);
        // n starts at -1, so the first check never ends the loop; it stops once the spoken list
        // has not grown during a 50 ms wait.
        for (int n = -1, i = 0; i < 100 && n != tts.getSpokenTextList().size(); i++) {  // the page is queued
            n = tts.getSpokenTextList().size();
            Thread.sleep(50);
        }
        controls.findViewById(R.id.tts_btn_stop).performClick();
        assertTrue(tts.isStopped());
    }

    /**
     * Expands the toolbar search and submits the query; the count text lives in the same action
     * view.
     */
    static SearchView searchFor(String query) {
        Toolbar bar = a.findViewById(R.id.text_toolbar);
        MenuItem item = bar.getMenu().findItem(R.id.menu_text_search);
        item.expandActionView();
        SearchView sv = item.getActionView().findViewById(R.id.text_search_searchview);
        sv.setQuery(query, true);
        idle();
        return sv;
    }

    @Test
    public void searchRules() throws Exception {
        // lower case ignores case; overlapping hits all count; a capital matches exactly;
        // the current hit is the first after the start of the page on screen
        String text = lines(300, 40, 100, 200) + "aaa Needle";
        open(book("r.txt", text));
        searchFor("aa");
        View sv = ((Toolbar) a.findViewById(R.id.text_toolbar)).getMenu().findItem(R.id.menu_text_search).getActionView();
        assertEquals("1/2", text(sv, R.id.text_search_cnt_txt));
        // The previous search left the reader on the last page, so the tail is the first hit after
        // its start, numbered 4 of 4.
        searchFor("needle");  // from the last page: only the last hit lies after its start
        assertEquals("4/4", text(sv, R.id.text_search_cnt_txt));
        searchFor("Needle");
        assertEquals("1/1", text(sv, R.id.text_search_cnt_txt));
        pager().setCurrentItem(12, false);
        idle();
        int page = pager().getCurrentItem();
        searchFor("needle");
        assertEquals("3/4", text(sv, R.id.text_search_cnt_txt));
        assertTrue(pager().getCurrentItem() >= page);
        ShadowToast.reset();
        searchFor("nowhere");
        // With no hit the counter is blank and a toast shows info_msg4.
        assertEquals("", text(sv, R.id.text_search_cnt_txt));
        assertEquals(a.getString(R.string.info_msg4), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void highlightKeptAcrossRelayout() throws Exception {
        open(book("k.txt", lines(200)));
        pager().setCurrentItem(2, false);
        idle();
        String marked = pageText().getText().subSequence(10, 30).toString();
        // Item 3 marks page characters 10 to 30 in lime.
        select(pageText(), 10, 30).getMenu().performIdentifierAction(R.id.menu_selection_3, 0);
        idle();
        // a larger text size lays the book out again: the span covers the same text on its new page
        menuButton(0, 3);
        AlertDialog d = dialog();
        // Six steps enlarge the text; OK lays the book out again.
        step(d.findViewById(R.id.pop_char_size_seek), 6);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitLoaded();
        // at is only used in the failure message.
        int at = memos()[0].position;
        for (int p = 0; p < pager().getAdapter().getItemCount(); p++) {
            pager().setCurrentItem(p, false);
            idle();
            Spanned t = (Spanned) pageText().getText();
            SelectionSpan[] spans = t.getSpans(0, t.length(), SelectionSpan.class);
            // Pages are scanned until the first one holding a span; the span may be cut at a page
            // break, so only the prefix of marked that is as long as the span is compared.
            if (spans.length == 0) continue;
            assertEquals(marked.substring(0, t.getSpanEnd(spans[0]) - t.getSpanStart(spans[0])),
                    t.subSequence(t.getSpanStart(spans[0]), t.getSpanEnd(spans[0])).toString());
            assertEquals(SelectionSpan.COLOR_LIME, spans[0].highlightColor);
            return;
        }
        fail("highlight at " + at + " not shown");
    }

    @Test
    public void keysAndButtons() throws Exception {
        open(book("k.txt", lines(200)));
        SettingsStore st = new SettingsStore(a);
        // hard key: N mapped to "next page", then N turns the page
        shadowOf(a).clickMenuItem(R.id.menu_text_hardkey);
        idle();
        AlertDialog d = dialog();
        // The key is sent to the dialog so it records N, the next radio selects the "next page"
        // action, and add stores the mapping; cancel closes the dialog.
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_N));
        d.findViewById(R.id.pop_hardkey_rdo_next).performClick();
        d.findViewById(R.id.pop_hardkey_add).performClick();
        d.cancel();
        idle();
        assertTrue(st.getHardkeyNext().contains(String.valueOf(KeyEvent.KEYCODE_N)));
        // Down and up of N must turn page 0 to page 1.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_N));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_N));
        idle();
        assertEquals(1, pager().getCurrentItem());
        // page buttons: switched on (layout type 1); a tap on the page closes the menu and shows them
        shadowOf(a).clickMenuItem(R.id.menu_text_softkey);
        idle();
        d = dialog();
        CheckBox use = d.findViewById(R.id.pop_pagebtn_use_chk);
        // Checked only if unchecked, since performClick toggles.
        if (!use.isChecked()) use.performClick();
        d.findViewById(R.id.pop_pagebtn_rdo_type1).performClick();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(st.isSoftkeyUse());
        assertEquals(1, st.getSoftkeyType());
        View decor = a.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        // A tap in the middle of the window closes the menu and shows pagebtn_layout.
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, decor.getWidth() / 2f, decor.getHeight() / 2f, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, decor.getWidth() / 2f, decor.getHeight() / 2f, 0));
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.pagebtn_layout).getVisibility());  // the tap closed the menu
        // double tap: zoom mode saved
        shadowOf(a).clickMenuItem(R.id.menu_text_doubletap);
        idle();
        d = dialog();
        d.findViewById(R.id.pop_doubletap_rdo_zoom).performClick();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Zoom is stored as double-tap mode 2.
        assertEquals(2, st.getTextDoubleTapMode());
    }

    static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    /**
     * Opens a DbConnection, passing false as given, reads every memo row and closes the connection
     * before returning, so each call sees whatever the UI has written so far.
     */
    static SavedState[] memos() {
        DbConnection pool = new DbConnection(RuntimeEnvironment.getApplication(), false);
        SavedState[] all = new MemoDao(pool.getDb()).queryAll();
        pool.close();
        return all;
    }
}
