/*
 * Checks, against real files under the emulated external storage, the rules that the file
 * browser's jobs rely on: the order of directory listings under six sort codes, how paste counts
 * clashes or refuses a destination, the refusal of zip entries that would land outside the target
 * folder, the lower-case test for text search, and reading history kept as one row per book.
 * Fixtures are written through FileBrowserTest.write and FileBrowserTest.zip. Most tests call the
 * library code directly. The unzip test instead drives the real dialog on a FileActivity and waits
 * for its background work. The history test opens its own database pool and closes it at the end.
 */
package com.zalratec.textclip;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.util.SparseBooleanArray;

import app.database.DbConnection;
import app.database.FileItemFactory;
import app.database.FileUtils;
import app.database.HistoryDao;
import app.database.TextHelper;
import app.files.IntHolder;

import com.google.android.material.textfield.TextInputLayout;
import com.zalratec.textclip.activity.FileActivity;
import com.zalratec.textclip.component.FileEntry;
import com.zalratec.textclip.component.ListDirItem;
import com.zalratec.textclip.etc.SaveItem;
import com.zalratec.textclip.widget.UnzipNameDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the file browser's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FileRulesTest {
    /**
     * Each test makes its own subfolder under this root, so the fixtures of different tests never
     * share a folder.
     */
    final File root = Environment.getExternalStorageDirectory();

    /**
     * Lists the folder through FileItemFactory with the sort code wrapped in an IntHolder, and
     * keeps only the names in the order they are returned, so assertions can compare plain name
     * lists.
     */
    static List<String> listed(int order, File dir) {
        List<String> out = new ArrayList<>();
        for (FileEntry e : new FileItemFactory().listDirectory(new IntHolder(order), dir.getPath())) out.add(e.getFileName());
        return out;
    }

    @Test
    public void sortOrders_foldersFirstNaturalNamesSizeDate() throws Exception {
        File dir = new File(root, "sort");
        new File(dir, "Folder").mkdirs();
        // File sizes are set by content length: b10.txt is 4 bytes, b9.txt 2 bytes, A.epub 6 bytes
        // and z.zip 1 byte.
        File b10 = FileBrowserTest.write(new File(dir, "b10.txt"), "1234");
        File b9 = FileBrowserTest.write(new File(dir, "b9.txt"), "12");
        File big = FileBrowserTest.write(new File(dir, "A.epub"), "123456");
        FileBrowserTest.write(new File(dir, "z.zip"), "1");
        // Modification times only need an order: b9.txt is oldest, A.epub is in the middle and
        // b10.txt is newest.
        b9.setLastModified(1000000000000L);
        big.setLastModified(1100000000000L);
        b10.setLastModified(1200000000000L);
        // folders, then books, then other files; names in natural order (b9 before b10)
        assertEquals(Arrays.asList("Folder", "A.epub", "b9.txt", "b10.txt", "z.zip"), listed(0, dir));
        // Code 1 reverses the name order within the book group (b10, b9, A). The folder still
        // comes first and z.zip still comes last.
        assertEquals(Arrays.asList("Folder", "b10.txt", "b9.txt", "A.epub", "z.zip"), listed(1, dir));
        // Code 2 sorts by ascending size: b9 (2 bytes), b10 (4 bytes), A.epub (6 bytes).
        assertEquals(Arrays.asList("Folder", "b9.txt", "b10.txt", "A.epub", "z.zip"), listed(2, dir));
        // Code 3 sorts by descending size: A.epub (6), b10 (4), b9 (2).
        assertEquals(Arrays.asList("Folder", "A.epub", "b10.txt", "b9.txt", "z.zip"), listed(3, dir));
        // Code 4 sorts by ascending modification time: b9, then A.epub, then b10. Code 5 below is
        // the reverse.
        assertEquals(Arrays.asList("Folder", "b9.txt", "A.epub", "b10.txt", "z.zip"), listed(4, dir));
        assertEquals(Arrays.asList("Folder", "b10.txt", "A.epub", "b9.txt", "z.zip"), listed(5, dir));
        // A folder that does not exist yields an empty list rather than an exception.
        assertTrue(listed(0, new File(dir, "gone")).isEmpty());
    }

    @Test
    public void moveRefusals_ontoItselfIntoSubfolderAndClashCount() throws Exception {
        File dir = new File(root, "mv");
        File sub = new File(dir, "sub");
        // The other folder mirrors the relative paths of the selection (a.txt and sub/deep/x.txt),
        // so pasting into it clashes exactly twice.
        FileBrowserTest.write(new File(sub, "deep/x.txt"), "x");
        FileBrowserTest.write(new File(dir, "a.txt"), "a");
        FileBrowserTest.write(new File(dir, "other/a.txt"), "old");
        FileBrowserTest.write(new File(dir, "other/sub/deep/x.txt"), "old");
        // The paste count takes ListDirItem rows, as the list screen holds them, so each listed
        // entry is wrapped with the application context.
        ArrayList<ListDirItem> items = new ArrayList<>();
        for (FileEntry e : new FileItemFactory().listDirectory(new IntHolder(0), dir.getPath())) {
            items.add(new ListDirItem(RuntimeEnvironment.getApplication(), e));
        }
        // Checked positions index into items. Under sort code 0 folders come first (other, sub),
        // so a.txt, the only file, sits last.
        SparseBooleanArray checked = new SparseBooleanArray();
        checked.put(items.size() - 1, true);   // a.txt
        checked.put(1, true);                  // sub (folders: other, sub)
        // Guards the position assumed for sub in the checked map.
        assertEquals("sub", items.get(1).fileName);
        assertEquals(-1, count(dir, items, checked));                      // into the folder they are in
        assertEquals(-2, count(sub, items, checked));                      // into sub itself
        assertEquals(-2, count(new File(sub, "deep"), items, checked));    // into a subfolder of sub
        assertEquals(2, count(new File(dir, "other"), items, checked));    // a.txt and sub/deep/x.txt clash
        assertEquals(0, count(root, items, checked));                     // nothing there yet
    }

    /**
     * Runs countPasteItems with storage 1 against the given destination. The test expects -1 for
     * the folder the items already sit in, -2 for the selected folder or any folder inside it, and
     * otherwise the number of clashing names.
     */
    static int count(File dest, ArrayList<ListDirItem> items, SparseBooleanArray checked) {
        return FileUtils.countPasteItems(RuntimeEnvironment.getApplication(), 1, dest.getPath(), items, checked);
    }

    @Test
    public void unzip_entriesEscapingTheFolderAreRefused() throws Exception {
        // Write permission is granted before the activity is built, because the unzip writes into
        // external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The FileActivity only serves as the host for the unzip dialog.
        FileActivity act = Robolectric.buildActivity(FileActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        File dir = new File(root, "uz");
        // Each case is the entry list of one zip. The first three climb out with "..": one from
        // the top, one after entering d, and one into a sibling p2x whose name starts with the
        // zip's own prefix. Only case 3 stays inside.
        String[][] cases = {{"../out.txt"}, {"d/../../out.txt"}, {"../p2x/out.txt"}, {"d/in.txt"}};
        for (int i = 0; i < cases.length; i++) {
            // Per the p3/d/in.txt check below, a zip is extracted into a folder named after it,
            // for example p3.zip into p3.
            File zip = new File(dir, "p" + i + ".zip");
            FileBrowserTest.zip(zip, cases[i]);
            // Building the dialog shows it. Clicking its positive button starts the extraction
            // with the suggested name.
            new UnzipNameDialog(act, 1, zip.getPath(), null, () -> { });
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            final boolean inside = i == 3;
            // Extraction finishes off the main thread, so the test polls. For the safe zip it
            // waits for the extracted file to appear. For the others it waits for the dialog's
            // input layout to show an error.
            FileBrowserTest.waitFor(() -> inside ? new File(dir, "p3/d/in.txt").exists() : error() != null);
        }
        assertFalse(new File(dir, "out.txt").exists());
        assertFalse(new File(dir, "p2x/out.txt").exists());
        assertTrue(new File(dir, "p3/d/in.txt").exists());
    }

    /**
     * Returns the error text of the input layout in the latest alert dialog; it is null while no
     * error is set.
     */
    static CharSequence error() {
        return ((TextInputLayout) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.pop_input_layout)).getError();
    }

    @Test
    public void textSearchCaseRule_lowercaseKeywordIgnoresCase() {
        // Digits and spaces still count as lower case; a single capital letter is enough to make
        // the result false.
        assertTrue(TextHelper.isLowerCase("hello"));
        assertTrue(TextHelper.isLowerCase("chapter 12"));
        assertFalse(TextHelper.isLowerCase("Hello"));
        assertFalse(TextHelper.isLowerCase("NASA"));
    }

    @Test
    public void history_onePerBookNewestFirstAndClearRecentPeriod() {
        // Saves a.txt three times (offsets 1, 2, 4) and b.txt once (offset 3). Since offsets rise
        // with insert order, each offset also marks when its save was made.
        SaveItem a1 = save("a.txt", 100, 1), a2 = save("a.txt", 100, 2), b = save("b.txt", 200, 3), a3 = save("a.txt", 100, 4);
        // Opens its own database pool on the application context; it is closed at the end of the
        // test.
        DbConnection pool = new DbConnection(RuntimeEnvironment.getApplication(), true);
        HistoryDao dao = new HistoryDao(pool.getDb());
        for (SaveItem s : new SaveItem[] {a1, a2, b, a3}) dao.insert(s);
        // getRecent(80) returns one row per book, newest first. a.txt's latest save (offset 4) was
        // inserted after b.txt, so a.txt leads.
        SaveItem[] recent = dao.getRecent(80);
        assertEquals(2, recent.length);
        assertEquals(4, recent[0].prevOffset);   // a.txt's newest save, read last
        assertEquals("b.txt", recent[1].name);
        // The argument caps the row count: with 1, only a.txt's row is left.
        assertEquals(1, dao.getRecent(1).length);
        // Looks up by size and name and returns every save of that book, newest first: offsets 4,
        // 2, 1.
        SaveItem[] points = dao.findByFile(100, "a.txt");
        assertEquals(3, points.length);
        assertEquals(4, points[0].prevOffset);
        // clearing the last hour removes what was read within it, and keeps older reading
        pool.getDb().execSQL("UPDATE TB_HISTDB SET TIMESTAMP = 1000 WHERE PREVOFFSET = 3");
        // The cutoff is now minus 3,600,000 ms, one hour. The a.txt rows were stamped moments ago
        // and are removed; b.txt, moved to timestamp 1000, is older than the cutoff and stays.
        dao.deleteNewerThan(String.valueOf(System.currentTimeMillis() - 3600000L));
        assertEquals("b.txt", dao.getRecent(80)[0].name);
        assertEquals(1, dao.getRecent(80).length);
        pool.close();
    }

    /**
     * Builds a SaveItem under /books with the given name, size and offset; fileType is fixed at 2
     * for every row.
     */
    static SaveItem save(String name, long size, int offset) {
        SaveItem s = new SaveItem();
        s.name = name;
        s.path = "/books/" + name;
        s.parentPath = "/books";
        s.fileSize = size;
        s.fileType = 2;
        s.prevOffset = offset;
        return s;
    }
}
