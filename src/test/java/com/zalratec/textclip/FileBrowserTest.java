/*
 * Robolectric tests that drive the file browser screen from a launcher intent against real files
 * written under external storage, and check what the user would see: list rows, dialogs, toasts,
 * started intents and database rows. Each test seeds files or database rows first, calls start(),
 * and only then clicks through the UI, because the screen reads its data when it is built. The
 * main looper is paused, so every click or message must be followed by idle() or waitFor() before
 * its effects can be asserted. Background work such as moving, deleting, unzipping and searching
 * is polled with waitFor(). Helpers share the act and root fields, so start() must run before any
 * view lookup.
 */
package com.zalratec.textclip;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import app.database.DbConnection;
import app.database.FileDao;
import app.database.FileUtils;
import app.database.HistoryDao;
import app.database.HostDao;
import app.database.MemoDao;
import app.view.DirListAdapter;
import app.view.SearchResultSource;

import com.google.android.gms.ads.AdView;
import com.google.android.material.textfield.TextInputLayout;
import com.zalratec.textclip.activity.BookActivity;
import com.zalratec.textclip.activity.FileActivity;
import com.zalratec.textclip.activity.OptionActivity;
import com.zalratec.textclip.component.BaseDataStore;
import com.zalratec.textclip.component.ListDirItem;
import com.zalratec.textclip.etc.HostItem;
import com.zalratec.textclip.etc.SaveItem;
import com.zalratec.textclip.etc.SavedState;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The file browser's jobs, each run from the launcher screen on files made for it. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FileBrowserTest {
    /**
     * Storage root for the run, set in setUp; every test file lives under it, and open() strips
     * this prefix to find the folders to tap.
     */
    File root;
    /**
     * Activity under test, replaced on each start(); view(), started() and the list helpers all
     * read from it.
     */
    FileActivity act;

    /**
     * Runs before each test. It grants storage access so the screen lists files without a prompt;
     * the permission test revokes write access itself.
     */
    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        root = Environment.getExternalStorageDirectory();
        // Registers the empty provider under the media authority so that any resolver call the
        // screen makes on that authority during a test reaches it instead of failing.
        Robolectric.setupContentProvider(EmptyMediaStore.class, MediaStore.AUTHORITY);
    }

    /** The phone's media index, empty here (Robolectric's own fake refuses deletes that match nothing). */
    public static class EmptyMediaStore extends ContentProvider {
        /**
         * Returns true so the provider counts as loaded.
         */
        @Override public boolean onCreate() { return true; }
        /**
         * Every query returns an empty cursor that has only the _id and _data columns, so callers
         * that look up those columns find them and get no rows.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return new MatrixCursor(new String[] {"_id", "_data"}); }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        /**
         * Reports zero rows deleted for any request, instead of refusing.
         */
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    // ---- helpers ----
    FileActivity start() {
        // A MAIN/LAUNCHER intent, the same as an icon tap, so the screen takes its normal startup
        // path.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs create, start and resume; act is overwritten, so a second call simulates a
        // restart while the stored settings remain.
        act = Robolectric.buildActivity(FileActivity.class, intent).setup().get();
        // With the looper paused, work the screen posts while starting runs only here.
        idle();
        return act;
    }

    /**
     * Advances the main looper clock by one second and runs every task due in that window,
     * including delayed posts.
     */
    static void idle() {
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls up to 1500 rounds and stops at the first true; each round sleeps 10 ms of real
        // time for background threads and then moves the looper clock ahead 50 ms.
        for (int i = 0; i < 1500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        // Calls the condition one last time, so the assertion fails with "timed out" only if it is
        // still false after the loop.
        assertTrue("timed out", done.call());
    }

    static File write(File f, String text) throws Exception {
        // Creates the missing parent folders, which nested paths such as deep/more/alphabet.pdf
        // need.
        f.getParentFile().mkdirs();
        // The ASCII text gives one byte per character, so "1234567890" yields a 10-byte file,
        // which the size sort depends on.
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    <T extends View> T view(int id) {
        // Looks up the view in the current activity; the generic return type lets the caller
        // assign it without a cast.
        return act.findViewById(id);
    }

    ListView fileList() {
        return view(R.id.item_list_main);
    }

    int tab() {
        // Current pager page; the tests treat 0 as the storage tab, 1 as the folder list and 2 as
        // history.
        return ((ViewPager) view(R.id.item_file_pager)).getCurrentItem();
    }

    List<String> names() {
        // The cast assumes a DirListAdapter, which the tests also rely on for search results;
        // names are read from the items, not from the rendered rows.
        DirListAdapter a = (DirListAdapter) fileList().getAdapter();
        List<String> out = new ArrayList<>();
        // Copies fileName in adapter order, so list equality also checks the sort.
        for (int i = 0; i < a.getCount(); i++) out.add(a.getDirItem(i).fileName);
        return out;
    }

    int indexOf(String name) {
        // Returns -1 when the name is absent; click() with -1 would fail, so tests look up only
        // rows they expect.
        return names().indexOf(name);
    }

    static void click(AbsListView list, int pos) {
        // Builds a new row view for the position and passes the position as the id as well, then
        // drains the looper so the result is visible.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        idle();
    }

    static void longClick(AbsListView list, int pos) {
        // Calls the long-click listener directly with a newly built row, then idles.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(pos, null, list), pos, pos);
        idle();
    }

    void open(File dir) {
        // Device row on the storage tab, then the folders down to dir
        click(view(R.id.item_host_main), 1);
        // Takes the part after the root, e.g. root /sdcard with dir /sdcard/Books gives "/Books",
        // which splits into "" and "Books"; the empty part is skipped.
        String rel = dir.getPath().substring(root.getPath().length());
        for (String part : rel.split("/")) {
            // Taps each folder by name in turn; the names are looked up in the list again after
            // every level loads.
            if (!part.isEmpty()) click(fileList(), indexOf(part));
        }
        // Checks that the path label shows dir, so a wrong tap fails here rather than later.
        assertEquals(dir.getPath(), ((TextView) view(R.id.item_list_path)).getText().toString());
    }

    static AlertDialog dialog() {
        // The most recently shown dialog, or null if none has been shown in this test.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(int which) {
        // which is a DialogInterface.BUTTON_* constant; the click goes to whatever dialog is
        // newest, so the intended dialog must be the last one shown.
        dialog().getButton(which).performClick();
        idle();
    }

    Intent started() {
        // Each call takes the next started intent from the queue, so two calls return two
        // different starts, and null means nothing new was started.
        return shadowOf(act).getNextStartedActivity();
    }

    SaveItem saveOf(File f, int offset, float percent) {
        // the record the reader stores for a position (BookActivity.saveReadingPosition)
        SaveItem st = new SaveItem();
        // Fills in the fields the history and bookmark tables store; the name, path and size come
        // from the real file so the rows match the file on disk.
        st.name = f.getName();
        st.path = f.getPath();
        st.parentPath = f.getParent();
        st.contentUri = "";
        st.storage = 1;
        st.fileSize = f.length();
        st.fileType = 2;
        st.docType = 0;
        st.prevOffset = offset;
        st.prevPercent = percent;
        st.prevDay = "2026-01-01";
        // Text varies with the offset, so rows for different positions in one book are not
        // identical.
        st.prevText = "text at " + offset;
        return st;
    }

    static void inDb(java.util.function.Consumer<SQLiteDatabase> work) {
        // Opens its own connection, runs the work on its database and closes the connection, so
        // seeded rows are in place before start() reads them.
        DbConnection pool = new DbConnection(RuntimeEnvironment.getApplication(), true);
        work.accept(pool.getDb());
        pool.close();
    }

    static void saveProgress(File f, int offset) {
        // the per-book prefs the reader writes (BookActivity.saveReadingPosition)
        RuntimeEnvironment.getApplication().getSharedPreferences(FileUtils.buildPrefsName(f.length(), f.getName()), 0)
                .edit().putInt("prevOffSet", offset).putFloat("prevPercent", 12.5f).putString("prevDay", "d").commit();
    }

    static String error(int layoutId) {
        // Error text on the given TextInputLayout in the newest dialog, or null when no error is
        // set.
        CharSequence e = ((TextInputLayout) dialog().findViewById(layoutId)).getError();
        return e == null ? null : e.toString();
    }

    /**
     * The storage tab lists Recent at row 0, Device at row 1 and seeded shortcuts last. The
     * shortcut row is inserted before start() so that it is loaded.
     */
    @Test
    public void storageTab_rootsOpenInfoShortcutAndFab() throws Exception {
        write(new File(root, "Books/a.txt"), "hello");
        HostItem shortcut = new HostItem();
        shortcut.storage = 1;
        shortcut.hostName = "My books";
        shortcut.hostPath = new File(root, "Books").getPath();
        shortcut.shortcut = "";
        // Inserted through the DAO before the screen starts, so the host list reads it while it is
        // built.
        inDb(db -> new HostDao(db).insert(shortcut));
        start();
        ListView hosts = view(R.id.item_host_main);
        assertEquals("Recent", hostName(hosts, 0));
        assertEquals("Device", hostName(hosts, 1));
        int last = hosts.getAdapter().getCount() - 1;
        assertEquals("My books", hostName(hosts, last));
        // long press on Device: the read-only info dialog
        longClick(hosts, 1);
        EditText path = dialog().findViewById(R.id.pop_shortcut_host_path_edit);
        assertEquals(root.getPath(), path.getText().toString());
        // tap: the folder opens on the list tab
        click(hosts, last);
        // A tap on a host row switches the pager to the list tab as well as opening the folder.
        assertEquals(1, tab());
        assertEquals(java.util.Arrays.asList("a.txt"), names());
        // long press on the shortcut (back on the storage tab): Delete removes it
        ((ViewPager) view(R.id.item_file_pager)).setCurrentItem(0);
        idle();
        longClick(hosts, last);
        press(DialogInterface.BUTTON_POSITIVE);
        // There were last + 1 rows before the delete, so last rows afterwards means exactly one
        // row was removed.
        assertEquals(last, hosts.getAdapter().getCount());
        // FAB with no recent book: error toast
        view(R.id.item_host_fab).performClick();
        // No book has been opened yet in this run, so the FAB has nothing to resume.
        assertEquals(act.getString(R.string.error_msg3), ShadowToast.getTextOfLatestToast());
        // after a book was opened, FAB resumes it
        open(new File(root, "Books"));
        click(fileList(), indexOf("a.txt"));
        // a.txt has no saved progress, so the tap starts the reader at once without a resume
        // prompt; the intent is taken from the queue here so the next started() sees only the
        // FAB's intent.
        assertNotNull(started());
        view(R.id.item_host_fab).performClick();
        Intent again = started();
        assertEquals(BookActivity.class.getName(), again.getComponent().getClassName());
        ListDirItem item = again.getParcelableExtra("ListDirItem");
        assertEquals(new File(root, "Books/a.txt").getPath(), item.path);
    }

    String hostName(ListView hosts, int pos) {
        View row = hosts.getAdapter().getView(pos, null, hosts);
        return ((TextView) row.findViewById(R.id.host_item_hostname)).getText().toString();
    }

    /**
     * Folders come first, then files in name order with numbers compared by value, and dot-files
     * are hidden. A chosen sort is stored and used again after a restart.
     */
    @Test
    public void browseFolder_sortKeptAcrossRestartAndBack() throws Exception {
        File dir = new File(root, "Lib");
        write(new File(dir, "b10.txt"), "1234567890");
        write(new File(dir, "b9.txt"), "1");
        write(new File(dir, "c.pdf"), "12345");
        write(new File(dir, "z/x.txt"), "x");
        new File(dir, "a").mkdirs();
        write(new File(dir, ".hidden.txt"), "h");
        start();
        open(dir);
        // b9.txt before b10.txt shows that the numbers are compared by value (9 < 10), not
        // character by character; .hidden.txt is absent.
        assertEquals(java.util.Arrays.asList("a", "z", "b9.txt", "b10.txt", "c.pdf"), names());
        // sort: size descending (index 3)
        view(R.id.list_btn_sort).performClick();
        ListView choices = (ListView) shadowOf(dialog()).getView();
        // Checks the fourth choice of the single-choice list in the sort dialog before confirming.
        choices.setItemChecked(3, true);
        press(DialogInterface.BUTTON_POSITIVE);
        // Sizes are 10, 5 and 1 bytes, so size descending gives b10.txt, c.pdf, b9.txt; subList(2,
        // 5) skips the two folders, which stay at the top.
        assertEquals(java.util.Arrays.asList("b10.txt", "c.pdf", "b9.txt"), names().subList(2, 5));
        // into a subfolder and back
        click(fileList(), indexOf("z"));
        assertEquals(java.util.Arrays.asList("x.txt"), names());
        act.onBackPressed();
        idle();
        assertEquals(dir.getPath(), ((TextView) view(R.id.item_list_path)).getText().toString());
        // an empty folder shows the empty-state text
        click(fileList(), indexOf("a"));
        // Folder a was created empty, so the empty-state text is shown instead of rows.
        assertEquals(View.VISIBLE, view(R.id.item_list_state_txt).getVisibility());
        // the order survives a restart
        start();
        open(dir);
        assertEquals(java.util.Arrays.asList("b10.txt", "c.pdf", "b9.txt"), names().subList(2, 5));
    }

    /**
     * A saved position makes a tap ask whether to resume, and the choice decides the offset sent
     * to the reader. An encrypted PDF needs its user password first.
     */
    @Test
    public void openBook_extrasResumePromptAndPdfPassword() throws Exception {
        File txt = write(new File(root, "R/story.txt"), "once upon a time");
        File pdf = new File(root, "R/locked.pdf");
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            // "secret" is the user password the dialog must accept; the owner password is never
            // typed in this test.
            StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", "secret", new AccessPermission());
            doc.protect(policy);
            doc.save(pdf);
        }
        // Writes prefs with offset 5, which is what makes the tap below show the resume prompt.
        saveProgress(txt, 5);
        start();
        open(txt.getParentFile());
        // a saved position: the resume prompt; "continue" keeps the offset
        click(fileList(), indexOf("story.txt"));
        // The negative button continues from the saved position, so prevOffset stays 5.
        press(DialogInterface.BUTTON_NEGATIVE);
        Intent intent = started();
        assertEquals(BookActivity.class.getName(), intent.getComponent().getClassName());
        // callActivity 0 and a ListHandler messenger are sent with every open from this screen;
        // the reader uses the messenger to report back.
        assertEquals(0, intent.getIntExtra("callActivity", -1));
        assertNotNull(intent.getParcelableExtra("ListHandler"));
        ListDirItem item = intent.getParcelableExtra("ListDirItem");
        assertEquals(txt.getPath(), item.path);
        assertEquals(5, item.prevOffset);
        // "start" opens from the beginning
        click(fileList(), indexOf("story.txt"));
        // The positive button starts from the beginning, so prevOffset becomes 0.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, ((ListDirItem) started().getParcelableExtra("ListDirItem")).prevOffset);
        // the PDF asks for its password and refuses a wrong one
        click(fileList(), indexOf("locked.pdf"));
        EditText pass = dialog().findViewById(R.id.pop_file_passwd_edit);
        pass.setText("wrong");
        press(DialogInterface.BUTTON_POSITIVE);
        // A wrong password leaves the dialog open with the mismatch error on the field.
        assertEquals(act.getString(R.string.dialog_password_mismatch), String.valueOf(pass.getError()));
        // Null confirms that nothing was started for the wrong password, because the earlier
        // intents were already taken from the queue.
        assertEquals(null, started());
        pass.setText("secret");
        press(DialogInterface.BUTTON_POSITIVE);
        // The correct password goes to the reader inside the ListDirItem extra.
        assertEquals("secret", ((ListDirItem) started().getParcelableExtra("ListDirItem")).password);
    }

    /**
     * Creating a folder, adding a shortcut, renaming, moving with a clash and deleting, all in one
     * folder. Each step depends on the files the previous step left behind.
     */
    @Test
    public void fileOperations() throws Exception {
        File dir = new File(root, "Ops");
        File a = write(new File(dir, "a.txt"), "aaa");
        File b = write(new File(dir, "b.txt"), "bb");
        File sub = new File(dir, "sub");
        write(new File(sub, "c.txt"), "old");
        start();
        open(dir);
        // create folder: an existing name is refused, a new one created
        view(R.id.list_btn_create).performClick();
        EditText name = dialog().findViewById(R.id.pop_input_edit);
        name.setText("sub");
        press(DialogInterface.BUTTON_POSITIVE);
        // "sub" already exists, so the input layout shows error_msg13 and no folder is created.
        assertEquals(act.getString(R.string.error_msg13), error(R.id.pop_input_layout));
        name.setText("new1");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(dir, "new1").isDirectory());
        assertTrue(names().contains("new1"));
        // shortcut: the folder joins the storage tab
        view(R.id.list_btn_shortcut).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // After the shortcut is confirmed the pager shows the storage tab, whose last row is named
        // after the folder, "Ops".
        assertEquals(0, tab());
        ListView hosts = view(R.id.item_host_main);
        assertEquals("Ops", hostName(hosts, hosts.getAdapter().getCount() - 1));
        ((ViewPager) view(R.id.item_file_pager)).setCurrentItem(1);
        idle();
        // rename a.txt: the extension is kept, a clash refused
        longClick(fileList(), indexOf("a.txt"));
        view(R.id.list_btn_rename).performClick();
        name = dialog().findViewById(R.id.pop_input_edit);
        // The rename field is filled with the name minus its extension, and the extension is added
        // back on save.
        assertEquals("a", name.getText().toString());
        name.setText("b");
        press(DialogInterface.BUTTON_POSITIVE);
        // "b" would become b.txt, which exists, so the same error_msg13 is shown.
        assertEquals(act.getString(R.string.error_msg13), error(R.id.pop_input_layout));
        name.setText("c");
        press(DialogInterface.BUTTON_POSITIVE);
        File c = new File(dir, "c.txt");
        // "c" becomes c.txt, and a.txt is gone.
        assertTrue(c.exists() && !a.exists());
        // move c.txt into sub through the drawer: the clash asks, "replace" overwrites
        longClick(fileList(), indexOf("c.txt"));
        view(R.id.list_btn_move).performClick();
        idle();
        ListView drawer = view(R.id.frag_dir_listview);
        // Taps the sub row in the folder drawer and then its first row; dirRow returns -1 if the
        // name is missing.
        click(drawer, dirRow(drawer, "sub"));
        click(drawer, 0);
        // sub already holds a c.txt, so a conflict dialog appears; the check only needs its
        // message to contain "1".
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("1"));
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !c.exists());
        // The replaced file holds "aaa", the text of the original a.txt, so the old "old" content
        // was overwritten.
        assertEquals("aaa", new String(Files.readAllBytes(new File(sub, "c.txt").toPath()), "UTF-8"));
        idle();
        // a folder can't move into itself
        longClick(fileList(), indexOf("sub"));
        view(R.id.list_btn_move).performClick();
        idle();
        click(drawer, dirRow(drawer, "sub"));
        click(drawer, 0);
        // Choosing sub as the target for sub itself is refused with error_msg7 in a toast.
        assertEquals(act.getString(R.string.error_msg7), ShadowToast.getTextOfLatestToast());
        // Ends the selection mode left open by the refused move, so the next long press starts a
        // new selection.
        act.finishActionMode();
        idle();
        // delete only the progress of b.txt, then b.txt itself
        saveProgress(b, 3);
        // Builds the shared-prefs XML path from the app files folder, with the same name the
        // screen derives from the size and name of b.txt.
        File prefs = new File(act.getFilesDir(), "../shared_prefs/" + FileUtils.buildPrefsName(b.length(), "b.txt") + ".xml");
        assertTrue(prefs.exists());
        longClick(fileList(), indexOf("b.txt"));
        view(R.id.list_btn_delete).performClick();
        ((android.widget.RadioButton) dialog().findViewById(R.id.pop_delete_rdo_prevmark)).setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !prefs.exists());
        assertTrue(b.exists());
        longClick(fileList(), indexOf("b.txt"));
        view(R.id.list_btn_delete).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // The default delete removes the file and its row; the row disappears after the list
        // reloads.
        waitFor(() -> !b.exists() && !names().contains("b.txt"));
    }

    static int dirRow(ListView drawer, String name) {
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // Compares against the drawer item's fileName, not the rendered row text.
            if (name.equals(((ListDirItem) drawer.getAdapter().getItem(i)).fileName)) return i;
        }
        return -1;
    }

    /**
     * A zip opens a dialog that proposes a folder named after the archive. An entry that climbs
     * out with ".." is refused with error_msg15.
     */
    @Test
    public void unzipIntoNewFolder_escapeRefused() throws Exception {
        File dir = new File(root, "Zips");
        zip(new File(dir, "pack.zip"), "one.txt", "d/two.txt");
        zip(new File(dir, "evil.zip"), "../evil.txt");
        start();
        open(dir);
        click(fileList(), indexOf("pack.zip"));
        // pack.zip suggests "pack", the archive name without .zip.
        assertEquals("pack", ((EditText) dialog().findViewById(R.id.pop_input_edit)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> names().contains("pack"));
        // The nested entry d/two.txt is extracted with its folder inside the new folder.
        assertTrue(new File(dir, "pack/d/two.txt").exists());
        click(fileList(), indexOf("evil.zip"));
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> act.getString(R.string.error_msg15).equals(error(R.id.pop_input_layout)));
        // Checks that no evil.txt was written at the storage root.
        assertFalse(new File(root, "evil.txt").exists());
    }

    static void zip(File f, String... entries) throws Exception {
        f.getParentFile().mkdirs();
        // Each entry holds "text of " plus its own name.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (String e : entries) {
                out.putNextEntry(new ZipEntry(e));
                out.write(("text of " + e).getBytes("UTF-8"));
                out.closeEntry();
            }
        }
    }

    /**
     * Opens the toolbar search, sets the switch to content search (true) or name search (false),
     * and returns the query field.
     */
    SearchView search(boolean content) {
        Menu menu = ((Toolbar) view(R.id.file_toolbar)).getMenu();
        MenuItem item = menu.findItem(R.id.menu_file_search);
        item.expandActionView();
        ((CompoundButton) item.getActionView().findViewById(R.id.file_search_switch)).setChecked(content);
        idle();
        return item.getActionView().findViewById(R.id.file_search_searchview);
    }

    boolean searchDone(Object previous) {
        Object a = fileList().getAdapter();
        // Done when a search result adapter is shown, it is not previous, and the progress view is
        // gone; null accepts any result, and passing the current adapter waits for a new search.
        return a instanceof SearchResultSource && a != previous && view(R.id.item_file_progress).getVisibility() == View.GONE;
    }

    /**
     * A name search walks subfolders, ignores case, and lists folders before files; results work
     * like folders for opening and going back.
     */
    @Test
    public void nameSearch_recursiveFoldersFirst() throws Exception {
        File dir = new File(root, "Find");
        write(new File(dir, "Alpha.txt"), "1");
        write(new File(dir, "deep/more/alphabet.pdf"), "2");
        new File(dir, "deep/alpha-dir").mkdirs();
        write(new File(dir, "beta.txt"), "3");
        start();
        open(dir);
        search(false).setQuery("alph", false);
        // "alph" matches Alpha.txt, alphabet.pdf two levels down and alpha-dir, but not beta.txt,
        // so three results.
        waitFor(() -> searchDone(null) && names().size() == 3);
        assertEquals("alpha-dir", names().get(0));
        assertTrue(names().containsAll(java.util.Arrays.asList("Alpha.txt", "alphabet.pdf")));
        // a folder from the results opens, back returns to the results
        click(fileList(), 0);
        // alpha-dir is empty, so opening it leaves no rows.
        assertEquals(0, names().size());
        act.onBackPressed();
        idle();
        assertEquals(3, names().size());
        // a long press offers the result's folder
        longClick(fileList(), indexOf("alphabet.pdf"));
        // The long press shows a snackbar whose action opens the folder that holds the result,
        // deep/more.
        view(R.id.item_list_snack).findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
        assertEquals(new File(dir, "deep/more").getPath(), ((TextView) view(R.id.item_list_path)).getText().toString());
    }

    /**
     * Content search needs at least two characters. A lowercase keyword ignores case, a keyword
     * with a capital matches exactly, and the results are grouped under one header per file.
     */
    @Test
    public void textSearch_caseRuleGroupsAndOpensAtHit() throws Exception {
        File dir = new File(root, "Text");
        write(new File(dir, "one.txt"), "Hello there. hello again. HELLO!");
        write(new File(dir, "two.txt"), "nothing here");
        epub(new File(dir, "book.epub"), "<p>Say hello to the epub.</p>");
        start();
        open(dir);
        SearchView sv = search(true);
        sv.setQuery("h", true);
        idle();
        // A one-letter query is ignored, so the plain folder adapter stays.
        assertFalse(fileList().getAdapter() instanceof SearchResultSource);  // one char: no search
        sv.setQuery("hello", true);
        waitFor(() -> searchDone(null));
        // book.epub: header + 1 hit; one.txt: header + 3 hits (lowercase ignores case)
        assertEquals(java.util.Arrays.asList("/book.epub", "book.epub", "/one.txt", "one.txt", "one.txt", "one.txt"), names());
        DirListAdapter a = (DirListAdapter) fileList().getAdapter();
        // Row 2 is the header for one.txt, marked with fileType 100.
        assertEquals(100, a.getDirItem(2).fileType);
        int hit = 4;
        ListDirItem target = a.getDirItem(hit);
        click(fileList(), hit);
        Intent intent = started();
        assertEquals("hello", intent.getStringExtra("searchWord"));
        // Row 4 is the second hit in one.txt (row 3 is the first), so the reader is sent
        // searchIndex 1 together with the word and that hit's offset.
        assertEquals(1, intent.getIntExtra("searchIndex", -1));
        assertEquals(target.prevOffset, ((ListDirItem) intent.getParcelableExtra("ListDirItem")).prevOffset);
        // a keyword with a capital matches case exactly
        sv.setQuery("Hello", true);
        // Passes the old adapter so the wait ends only on the new search.
        waitFor(() -> searchDone(a));
        // "Hello" matches only "Hello there." in one.txt; the epub's lowercase hello no longer
        // matches, leaving one header and one hit.
        assertEquals(2, names().size());
    }

    static void epub(File f, String body) throws Exception {
        f.getParentFile().mkdirs();
        // The smallest epub layout: the mimetype entry, a container file pointing at content.opf,
        // and a package whose manifest and spine list a single XHTML chapter containing body.
        String[][] parts = {
                {"mimetype", "application/epub+zip"},
                {"META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                        + "<rootfiles><rootfile full-path=\"content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>"},
                {"content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\"><metadata/>"
                        + "<manifest><item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                        + "<spine><itemref idref=\"c1\"/></spine></package>"},
                {"c1.xhtml", "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><body>" + body + "</body></html>"}};
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (String[] p : parts) {
                out.putNextEntry(new ZipEntry(p[0]));
                out.write(p[1].getBytes("UTF-8"));
                out.closeEntry();
            }
        }
    }

    /**
     * History shows one card per book, newest first. A card's menu lists its save points, opens
     * its folder, or deletes it, and the toolbar menu clears all history.
     */
    @Test
    public void history_newestFirstSavePointsDeleteClear() throws Exception {
        File a = write(new File(root, "H/a.txt"), "aaaa");
        File b = write(new File(root, "H/b.txt"), "bbbbbbbb");
        inDb(db -> {
            new HistoryDao(db).insert(saveOf(a, 1, 10f));
            new HistoryDao(db).insert(saveOf(a, 2, 20f));
            new HistoryDao(db).insert(saveOf(b, 3, 30f));
        });
        start();
        GridView grid = view(R.id.item_hist_main);
        // Three rows for two books collapse into two cards.
        assertEquals(2, grid.getAdapter().getCount());
        // b.txt was inserted last, so it comes first.
        assertEquals("b.txt", histName(grid, 0));
        // the card menu: earlier save points of a.txt; picking the first save replaces the card
        histCard(grid, 1).findViewById(R.id.hist_item_overlow_btn).performClick();
        ListView points = (ListView) shadowOf(dialog()).getView();
        assertEquals(2, points.getAdapter().getCount());
        // Picks the second save-point row, which the percent check below shows to be the earliest
        // save of a.txt at 10%.
        click(points, 1);
        ((ViewPager) view(R.id.item_file_pager)).setCurrentItem(2);
        idle();
        assertEquals(FileUtils.formatPercent(10f) + "%", ((TextView) histCard(grid, 1).findViewById(R.id.hist_item_prevmark_percent)).getText().toString());
        // location opens its folder on the list tab
        histCard(grid, 1).findViewById(R.id.hist_item_overlow_btn).performClick();
        // The neutral button opens the book's folder on the list tab.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(1, tab());
        assertEquals(a.getParent(), ((TextView) view(R.id.item_list_path)).getText().toString());
        // delete: that book's history goes
        histCard(grid, 1).findViewById(R.id.hist_item_overlow_btn).performClick();
        // The positive button deletes every history row for a.txt, leaving only b.txt.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, grid.getAdapter().getCount());
        // clear history: all
        ((ViewPager) view(R.id.item_file_pager)).setCurrentItem(2);
        idle();
        shadowOf(act).clickMenuItem(R.id.menu_file_clearhistory);
        ((android.widget.RadioButton) dialog().findViewById(R.id.pop_clearhistory_rdo_all)).setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, grid.getAdapter().getCount());
    }

    static View histCard(GridView grid, int pos) {
        // Builds a new card view each time, so it reflects the adapter's current data.
        return grid.getAdapter().getView(pos, null, grid);
    }

    static String histName(GridView grid, int pos) {
        return ((TextView) histCard(grid, pos).findViewById(R.id.hist_item_txt)).getText().toString();
    }

    /**
     * Bookmarks are grouped under a disabled header per book. A tap opens the book at the
     * bookmark, and the row menu edits the note or deletes it.
     */
    @Test
    public void bookmarks_groupedOpenEditDelete() throws Exception {
        File a = write(new File(root, "M/a.txt"), "aaaa aaaa aaaa");
        File b = write(new File(root, "M/b.txt"), "bbbb");
        inDb(db -> {
            // File rows for both books are inserted along with the bookmarks.
            new FileDao(db).insert(saveOf(a, 0, 0f));
            new FileDao(db).insert(saveOf(b, 0, 0f));
            new MemoDao(db).insertSaveItem(saveOf(a, 4, 30f));
            new MemoDao(db).insertSaveItem(saveOf(a, 9, 60f));
            new MemoDao(db).insertSaveItem(saveOf(b, 2, 50f));
        });
        start();
        ListView marks = view(R.id.item_memo_main);
        assertEquals(5, marks.getAdapter().getCount());   // two headers, three bookmarks
        // Row 0 is a header and cannot be tapped.
        assertFalse(marks.getAdapter().isEnabled(0));
        // tap: the book opens at the bookmark
        int row;  // the first bookmark of a.txt
        for (row = 0; row < 5; row++) {
            // Finds the first enabled row whose header text is a.txt; if none matched, row would
            // end at 5.
            if (marks.getAdapter().isEnabled(row) && ((TextView) marks.getAdapter().getView(row, null, marks).findViewById(R.id.memo_item_header)).getText().toString().equals("a.txt")) break;
        }
        click(marks, row);
        ListDirItem opened = started().getParcelableExtra("ListDirItem");
        assertEquals(a.getPath(), opened.path);
        // Offset 4 is the first of the two bookmarks in a.txt.
        assertEquals(4, opened.prevOffset);
        // edit memo through the row's menu
        View card = marks.getAdapter().getView(row, null, marks);
        card.findViewById(R.id.memo_item_overlow_btn).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_bookmark_Edit, 0);
        ((EditText) shadowOf(dialog()).getView().findViewById(R.id.pop_bookmark_edit)).setText("note!");
        press(DialogInterface.BUTTON_POSITIVE);
        // Reads the stored memo back from the database, found by book name and position.
        assertEquals("note!", memos()[memoIndex(a, 4)].text);
        // delete it
        card = marks.getAdapter().getView(row, null, marks);
        card.findViewById(R.id.memo_item_overlow_btn).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_bookmark_Delete, 0);
        idle();
        assertEquals(2, memos().length);
        // a.txt still has its bookmark at offset 9, so its header stays: one header plus one row
        // each for two bookmarks gives 4.
        assertEquals(4, marks.getAdapter().getCount());
    }

    static SavedState[] memos() {
        DbConnection pool = new DbConnection(RuntimeEnvironment.getApplication(), false);
        // Reads every bookmark directly from the table on a new connection, so the checks see what
        // was stored, not what the list shows.
        SavedState[] all = new MemoDao(pool.getDb()).queryAll();
        pool.close();
        return all;
    }

    static int memoIndex(File f, int offset) {
        SavedState[] all = memos();
        // Returns -1 when no bookmark has that title and position.
        for (int i = 0; i < all.length; i++) if (all[i].title.equals(f.getName()) && all[i].position == offset) return i;
        return -1;
    }

    /**
     * When the reader closes it reports back through the ListHandler messenger, and the screen
     * then updates the recent row, the file's progress and history. A bookmark report reloads the
     * bookmarks tab.
     */
    @Test
    public void readerSaveUpdatesRecentListHistoryAndBookmarks() throws Exception {
        File txt = write(new File(root, "S/read.txt"), "some text to read");
        start();
        open(txt.getParentFile());
        click(fileList(), indexOf("read.txt"));
        Intent intent = started();
        // the reader, started as FileActivity starts it, closes and reports its position
        BookActivity reader = ReaderTextTest.waitLoaded(Robolectric.buildActivity(BookActivity.class, intent).setup().get());
        reader.onBackPressed();
        idle();
        ListView hosts = view(R.id.item_host_main);
        View recent = hosts.getAdapter().getView(0, null, hosts);
        assertEquals(txt.getPath(), ((TextView) recent.findViewById(R.id.host_item_hostpath)).getText().toString());
        // The list row for read.txt now carries a last-read day.
        assertNotNull(((DirListAdapter) fileList().getAdapter()).getDirItem(indexOf("read.txt")).prevDay);
        assertEquals(1, ((GridView) view(R.id.item_hist_main)).getAdapter().getCount());
        // a report that bookmarks changed reloads the bookmarks tab
        inDb(db -> new MemoDao(db).insertSaveItem(saveOf(txt, 7, 41f)));
        Message msg = Message.obtain();
        msg.getData().putParcelable("SaveItem", saveOf(txt, 7, 41f));
        msg.getData().putBoolean("isBookmarkUpdate", true);
        ((Messenger) intent.getParcelableExtra("ListHandler")).send(msg);
        idle();
        // One header plus the new bookmark.
        assertEquals(2, ((ListView) view(R.id.item_memo_main)).getAdapter().getCount());
    }

    Messenger openAndGetMessenger(File book) {
        // Taps the book with no saved progress, so it starts at once, and returns the messenger
        // that was sent to the reader.
        open(book.getParentFile());
        click(fileList(), indexOf(book.getName()));
        return started().getParcelableExtra("ListHandler");
    }

    /**
     * Reports of finishing a book prompt for a rating on the tenth one. The menu's app info shows
     * the version, and settings starts the options screen and closes this one.
     */
    @Test
    public void menus_settingsAppInfoRatePrompt() throws Exception {
        File txt = write(new File(root, "Rate/end.txt"), "the end");
        start();
        Messenger reader = openAndGetMessenger(txt);
        // the reader reports a finished book; the rate prompt comes at the 10th
        for (int i = 1; i <= 10; i++) {
            Message msg = Message.obtain();
            msg.getData().putParcelable("SaveItem", saveOf(txt, 7, 100f));
            msg.getData().putBoolean("isLastPage", true);
            reader.send(msg);
            idle();
            // No dialog exists for the first nine reports, and the tenth shows one.
            assertEquals(i == 10, dialog() != null);
        }
        assertEquals(act.getString(R.string.dialog_apprate_title), shadowOf(dialog()).getTitle().toString());
        // App info: the update-info dialog with the current version
        shadowOf(act).clickMenuItem(R.id.menu_file_app_info);
        TextView cur = dialog().findViewById(R.id.info_curversion_txt);
        // Only checks that the version line ends with " 1.0".
        assertTrue(cur.getText().toString().endsWith(" 1.0"));
        // Settings: OptionActivity opens, this screen closes
        shadowOf(act).clickMenuItem(R.id.menu_file_setting);
        assertEquals(OptionActivity.class.getName(), started().getComponent().getClassName());
        // Opening settings also finishes this screen.
        assertTrue(act.isFinishing());
    }

    /**
     * Without write access the screen asks once with code 101 and lists nothing. Two denials lead
     * to a dialog that opens the app's settings page, and a grant rebuilds the pages. A
     * media-mounted broadcast reloads the hosts.
     */
    @Test
    public void permissionRequestAndMediaBroadcastReload() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        write(new File(root, "P/p.txt"), "p");
        start();
        assertEquals(101, shadowOf(act).getLastRequestedPermission().requestCode);
        // Without permission the file list has no adapter.
        assertEquals(null, ((ListView) view(R.id.item_list_main)).getAdapter());
        // denied twice with "don't ask again": the dialog leads to the app's settings page
        String[] perm = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        act.onRequestPermissionsResult(101, perm, new int[] {PackageManager.PERMISSION_DENIED});
        act.onRequestPermissionsResult(101, perm, new int[] {PackageManager.PERMISSION_DENIED});
        // The second denial shows a dialog whose positive button opens the app details settings
        // page.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().getAction());
        // granted: the pages are built again and the storage root listed
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perm);
        act.onRequestPermissionsResult(101, perm, new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        // After the grant the storage root is listed, including folder P.
        assertTrue(names().contains("P"));
        // a mounted card: hosts and history reload
        ListView hosts = view(R.id.item_host_main);
        int before = hosts.getAdapter().getCount();
        HostItem card = new HostItem();
        card.storage = 1;
        card.hostName = "card";
        card.hostPath = new File(root, "P").getPath();
        card.shortcut = "";
        inDb(db -> new HostDao(db).insert(card));
        // The host is written to the database first; the broadcast is what makes the screen read
        // it again.
        act.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(root)));
        // Advances the looper clock three seconds so the reload can run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals(before + 1, ((ListView) view(R.id.item_host_main)).getAdapter().getCount());
    }

    @Test
    public void bannerAndAnalyticsOnStandIns() throws Exception {
        // Turns on the remote ad setting before start(), so the screen builds its banner.
        new BaseDataStore(RuntimeEnvironment.getApplication()).setRemoteAdEnabled(true);
        start();
        android.widget.LinearLayout ad = view(R.id.item_host_ad);
        // The banner slot holds an ad view as its first child and reserves a height.
        assertTrue(ad.getChildAt(0) instanceof AdView);
        assertTrue(ad.getMinimumHeight() > 0);
        boolean logged = false;
        // Looks through the logs under that tag for an event whose message contains
        // "ad_load_file_prevent".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            logged |= item.msg.contains("ad_load_file_prevent");
        }
        assertTrue(logged);
        // The banner setup does not hide the host list.
        assertEquals(View.VISIBLE, view(R.id.item_host_main).getVisibility());
    }
}
