/*
 * Drives the reader and the file browser end to end on small generated EPUB files. setUp grants
 * storage access and writes book.epub, in which the OPF sits under OEBPS/ and the contents come
 * from an NCX. Some tests also write nav.epub, in which the OPF sits at the archive root and the
 * contents come from a nav document. waitFor steps the paused main looper while the app loads in
 * the background. The helpers page, link and row find pages, links and list rows through the live
 * views, so the assertions check what the screens actually show.
 */
package com.zalratec.textclip;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import android.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.view.DirListAdapter;

import com.zalratec.textclip.activity.BookActivity;
import com.zalratec.textclip.activity.FileActivity;
import com.zalratec.textclip.FileType.EpubFile;
import com.zalratec.textclip.FileType.LazyImageDrawable;
import com.zalratec.textclip.component.ListDirItem;
import com.zalratec.textclip.etc.ReadPosition;
import com.zalratec.textclip.span.RubyAnnotationSpan;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** EPUB books, opened, read and listed through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class EpubTest {
    /**
     * The phrase is 28 characters long, so 60 repeats give 1680 characters. Each chapter holds two
     * copies, which spreads the text over enough pages for the pages > 3 check.
     */
    static final String BODY = repeat("Lorem ipsum dolor sit amet. ", 60);
    File book;

    @Before
    public void setUp() throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Every test that opens "book.epub", either by its path or through the storage root
        // listing, reads this file.
        book = writeEpub(new File(Environment.getExternalStorageDirectory(), "book.epub"), "OEBPS/", false);
    }

    /** A small EPUB: spine ch 2 then ch1 (OPF in opfDir), NCX or nav TOC, a cover, an image, ruby and links. */
    static File writeEpub(File file, String opfDir, boolean nav) throws IOException {
        // This shared header, with an XHTML DOCTYPE and the epub and xlink namespaces, starts
        // every content file. Each file then appends its body and closes the html element itself.
        String xhtml = "<?xml version=\"1.0\"?><!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" "
                + "\"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\" "
                + "xmlns:epub=\"http://www.idpf.org/2007/ops\" xmlns:xlink=\"http://www.w3.org/1999/xlink\"><head><title>t</title></head><body>";
        // Closing the stream writes the zip's central directory. Without that step the reader
        // could not open the archive.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            put(zip, "mimetype", "application/epub+zip");
            // The rootfile path decides where the OPF lives, and every manifest href is resolved
            // against the OPF's folder. That is why opfDir tests both a nested OPF and one at the
            // top level.
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"" + opfDir + "content.opf\"/></rootfiles></container>");
            // The spine order cp, c2, c1 differs from the manifest order, so the reading order is
            // cover, chapter 2, chapter 1. c2's href says "ch%202" while its entry below is named
            // with a real space, so the href has to be decoded to find the entry. With nav set,
            // the cover meta and the spine's toc attribute are dropped and a properties="nav" item
            // is listed instead.
            put(zip, opfDir + "content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
                    + "<metadata>" + (nav ? "" : "<meta name=\"cover\" content=\"cov\"/>") + "</metadata><manifest>"
                    + "<item id=\"c1\" href=\"Text/ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "<item id=\"c2\" href=\"Text/ch%202.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "<item id=\"cp\" href=\"Text/cover.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + (nav ? "<item id=\"nav\" href=\"Text/nav.xhtml\" properties=\"nav\" media-type=\"application/xhtml+xml\"/>"
                    : "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>")
                    + "<item id=\"cov\" href=\"Images/cover.png\" media-type=\"image/png\"/>"
                    + "<item id=\"pic\" href=\"Images/pic.png\" media-type=\"image/png\"/></manifest>"
                    + "<spine" + (nav ? "" : " toc=\"ncx\"") + "><itemref idref=\"cp\"/><itemref idref=\"c2\"/><itemref idref=\"c1\"/></spine>"
                    + "<guide><reference type=\"cover\" href=\"Text/cover.xhtml\"/></guide></package>");
            if (nav) {
                // The nested ol puts "Sub" one level below "Second". These hrefs are relative to
                // Text/, the folder nav.xhtml sits in.
                put(zip, opfDir + "Text/nav.xhtml", xhtml + "<nav epub:type=\"toc\"><ol><li><a href=\"ch%202.xhtml\">Second</a>"
                        + "<ol><li><a href=\"ch%202.xhtml#sec\">Sub</a></li></ol></li><li><a href=\"ch1.xhtml\">First</a></li></ol></nav></body></html>");
            } else {
                // Nesting navPoint n2 inside n1 gives "Sub" level 1. The src values are relative
                // to the NCX next to the OPF, hence the "Text/" prefix.
                put(zip, opfDir + "toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\"><navMap>"
                        + "<navPoint id=\"n1\"><navLabel><text>Second</text></navLabel><content src=\"Text/ch%202.xhtml\"/>"
                        + "<navPoint id=\"n2\"><navLabel><text>Sub</text></navLabel><content src=\"Text/ch%202.xhtml#sec\"/></navPoint></navPoint>"
                        + "<navPoint id=\"n3\"><navLabel><text>First</text></navLabel><content src=\"Text/ch1.xhtml\"/></navPoint></navMap></ncx>");
            }
            // The cover page holds nothing but an SVG image that reaches Images/ through "../".
            // This is the single ImageSpan expected on page 0.
            put(zip, opfDir + "Text/cover.xhtml", xhtml + "<svg xmlns=\"http://www.w3.org/2000/svg\"><image xlink:href=\"../Images/cover.png\"/></svg></body></html>");
            // Chapter 2 covers the features the tests look for: bold text, a ruby, a paragraph
            // with id "sec", a link to another chapter's anchor, an external link, a link to an
            // image and an inline image.
            put(zip, opfDir + "Text/ch 2.xhtml", xhtml + "<h1>Chapter Two</h1><p><b>bold</b> " + BODY + "</p><p id=\"sec\">Section here "
                    + "<ruby>漢<rt>kan</rt></ruby> <a href=\"ch1.xhtml#end\">to one</a> <a href=\"http://example.com/\">web</a> "
                    + "<a href=\"../Images/pic.png\">pic</a></p><p><img src=\"../Images/pic.png\"/></p><p>" + BODY + "</p></body></html>");
            // Chapter 1 has a cross-chapter link with "%20", a bare "#end" link, the "zebra end"
            // paragraph that serves as both the search hit and the link target, and a link to
            // notes.xhtml, which is not in the archive.
            put(zip, opfDir + "Text/ch1.xhtml", xhtml + "<h1>Chapter One</h1><p><a href=\"ch%202.xhtml#sec\">back</a> <a href=\"#end\">down</a> " + BODY + "</p><p><img src=\"../Images/pic.png\"/></p><p id=\"end\">zebra end</p><p>" + BODY + " <a href=\"notes.xhtml\">gone</a></p></body></html>");
            // putNextEntry closes the previous entry before starting this one. Both PNGs have the
            // same size, so every image in the book has the same bytes.
            zip.putNextEntry(new ZipEntry(opfDir + "Images/cover.png"));
            zip.write(png(300, 400));
            zip.putNextEntry(new ZipEntry(opfDir + "Images/pic.png"));
            zip.write(png(300, 400));
        }
        return file;
    }

    static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Encodes an all-black RGB image with the JVM's ImageIO. The thumbnail test compares file
     * lengths against a fresh call, so it relies on equal sizes giving equal output.
     */
    static byte[] png(int w, int h) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    static String repeat(String s, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(s);
        return b.toString();
    }

    /**
     * Polls for up to 30 seconds of real time. Each round moves the paused main looper 50 ms ahead
     * and sleeps 10 ms for real, so background threads can finish and post their results. After
     * the condition holds, a further 500 ms idle lets the follow-up posts run. fail throws, which
     * ends the loop on a timeout.
     */
    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static BookActivity openBook(Intent intent) {
        BookActivity activity = Robolectric.buildActivity(BookActivity.class, intent).setup().get();
        // Stops either when the activity is finishing, which is the error path, or when the
        // loading view turns INVISIBLE. Callers then check which of the two happened.
        waitFor("book loaded", () -> activity.isFinishing()
                || activity.findViewById(R.id.book_loading).getVisibility() == View.INVISIBLE);
        return activity;
    }

    static ViewPager2 pager(Activity activity) {
        return activity.findViewById(R.id.book_pager2);
    }

    /** The text of the page on screen. */
    static CharSequence page(Activity activity) {
        ViewPager2 pager = pager(activity);
        // ViewPager2 keeps its pages in an inner RecyclerView, its first child. The holder for the
        // current item exists only after layout, hence the wait.
        RecyclerView recycler = (RecyclerView) pager.getChildAt(0);
        waitFor("page view", () -> recycler.findViewHolderForAdapterPosition(pager.getCurrentItem()) != null);
        View view = recycler.findViewHolderForAdapterPosition(pager.getCurrentItem()).itemView;
        return ((TextView) view.findViewById(R.id.page_txt)).getText();
    }

    static FileActivity launcher() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        FileActivity activity = Robolectric.buildActivity(FileActivity.class, intent).setup().get();
        ListView hosts = activity.findViewById(R.id.item_host_main);  // the device row on the storage tab
        // performItemClick needs a row view, so one is built from the adapter. The position is
        // also passed as the id.
        hosts.performItemClick(hosts.getAdapter().getView(1, null, hosts), 1, 1);
        // The folder listing fills in asynchronously. Waiting for the book's row ensures that row
        // works right after this returns.
        waitFor("file list", () -> row(activity, "book.epub") >= 0);
        return activity;
    }

    static DirListAdapter listAdapter(Activity activity) {
        return (DirListAdapter) ((ListView) activity.findViewById(R.id.item_list_main)).getAdapter();
    }

    static int row(Activity activity, String name) {
        DirListAdapter adapter = listAdapter(activity);
        // The adapter is null until the first listing is set. Returning -1 keeps waitFor polling.
        if (adapter == null) return -1;
        for (int i = 0; i < adapter.getCount(); i++)
            if (name.equals(adapter.getDirItem(i).fileName)) return i;
        return -1;
    }

    static Intent tapRow(FileActivity activity, String name) {
        ListView list = activity.findViewById(R.id.item_list_main);
        int pos = row(activity, name);
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records startActivity instead of launching it, so the test gets the intent
        // and opens the activity itself.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void openFromListAndByViewIntent_chaptersInSpineOrder_positionSavedAndRestored() {
        FileActivity files = launcher();
        Intent intent = tapRow(files, "book.epub");
        assertEquals(BookActivity.class.getName(), intent.getComponent().getClassName());
        ListDirItem item = intent.getParcelableExtra("ListDirItem");
        assertEquals(10, item.fileType);
        assertEquals(0, intent.getIntExtra("callActivity", -1));

        BookActivity reader = openBook(intent);
        assertFalse(reader.isFinishing());
        int pages = pager(reader).getAdapter().getItemCount();
        assertTrue("pages " + pages, pages > 3);
        // the cover first, then chapter 2 (with its styles, ruby and image), then chapter 1
        int two = -1, one = -1, images = 0;
        boolean bold = false, ruby = false;
        // Visits every page in turn without smooth scrolling. page() waits for each page's view to
        // be bound.
        for (int p = 0; p < pages; p++) {
            pager(reader).setCurrentItem(p, false);
            Spanned text = (Spanned) page(reader);
            if (p == 0) assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);
            if (text.toString().contains("Chapter Two")) two = p;
            if (text.toString().contains("Chapter One")) one = p;
            for (StyleSpan s : text.getSpans(0, text.length(), StyleSpan.class)) bold |= s.getStyle() == Typeface.BOLD;
            ruby |= text.getSpans(0, text.length(), RubyAnnotationSpan.class).length > 0;
            images += text.getSpans(0, text.length(), ImageSpan.class).length;
        }
        assertTrue(two + " " + one, 0 <= two && two < one);
        // The three images are the cover, the image in chapter 2 and the image in chapter 1. The
        // "pic" link counts as a ClickableSpan, not as an ImageSpan.
        assertTrue("bold " + bold + " ruby " + ruby + " images " + images, bold && ruby && images == 3);

        pager(reader).setCurrentItem(3, false);
        String third = page(reader).toString();
        // Back stores the position and finishes the activity. Idling runs the work that Back
        // posted.
        reader.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reader.isFinishing());

        // reopened by another app: the saved position comes back
        BookActivity viewer = openBook(new Intent(Intent.ACTION_VIEW, Uri.fromFile(book)));
        assertFalse(viewer.isFinishing());
        // The same page index and page text come back, even though this intent carries no
        // ListDirItem from the list.
        assertEquals(3, pager(viewer).getCurrentItem());
        assertEquals(third, page(viewer).toString());
    }

    static BookActivity openedBook() {
        return openBook(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "book.epub"))));
    }

    @Test
    public void contentsDrawerListsLevelsAndJumps() {
        BookActivity reader = openedBook();
        // Home opens the contents drawer. Its list is found only after the main looper has run, so
        // the test waits for it.
        shadowOf(reader).clickMenuItem(android.R.id.home);
        waitFor("index list", () -> reader.findViewById(R.id.item_tab_index_list) != null);
        ListView index = reader.findViewById(R.id.item_tab_index_list);
        assertEquals(3, index.getAdapter().getCount());
        String[] titles = {"Second", "Sub", "First"};
        for (int i = 0; i < 3; i++) {
            View row = index.getAdapter().getView(i, null, index);
            TextView title = row.findViewById(R.id.item_tab_index1_txt);
            assertEquals(titles[i], title.getText().toString());
            // Top-level entries are bold and the nested "Sub" is not. A null typeface counts as
            // style 0, Typeface.NORMAL.
            assertEquals(i == 1 ? Typeface.NORMAL : Typeface.BOLD, title.getTypeface() == null ? 0 : title.getTypeface().getStyle());
        }
        // Tapping "Sub" should land on chapter 2's "sec" paragraph, not on the start of that
        // chapter.
        index.performItemClick(index.getAdapter().getView(1, null, index), 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(page(reader).toString().contains("Section here"));
        index.performItemClick(index.getAdapter().getView(2, null, index), 2, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(page(reader).toString().contains("Chapter One"));
        // The second column shows the 1-based page number of the entry's target, so it equals the
        // current item plus 1.
        TextView pageNo = index.getAdapter().getView(2, null, index).findViewById(R.id.item_tab_index2_txt);
        assertEquals(String.valueOf(pager(reader).getCurrentItem() + 1), pageNo.getText().toString());
    }

    /**
     * Searches the pages from the first and leaves the pager on the page where the label was
     * found, so the pageView and onClick calls that follow act on that page. Labels must match the
     * span text exactly.
     */
    static ClickableSpan link(BookActivity reader, String label) {
        for (int p = 0; p < pager(reader).getAdapter().getItemCount(); p++) {
            pager(reader).setCurrentItem(p, false);
            Spanned text = (Spanned) page(reader);
            for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class))
                if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(label)) return span;
        }
        fail("no link " + label);
        return null;
    }

    static View pageView(BookActivity reader) {
        RecyclerView recycler = (RecyclerView) pager(reader).getChildAt(0);
        // Does not wait, unlike page(). It relies on a caller such as link having already bound
        // the current page.
        return recycler.findViewHolderForAdapterPosition(pager(reader).getCurrentItem()).itemView.findViewById(R.id.page_txt);
    }

    /**
     * Sends DOWN then UP, 50 ms apart, at the layout centre straight to its touch listener. The
     * 500 ms idle then lets the menu show.
     */
    static void tapCentre(Activity activity) {
        View layout = activity.findViewById(R.id.book_motion_layout);
        long now = android.os.SystemClock.uptimeMillis();
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP})
            shadowOf(layout).getOnTouchListener().onTouch(layout,
                    android.view.MotionEvent.obtain(now, now + 50, action, layout.getWidth() / 2f, layout.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void linksJumpOpenOutsideAndShowImages() {
        BookActivity reader = openedBook();
        ClickableSpan internal = link(reader, "to one");
        int from = pager(reader).getCurrentItem();
        internal.onClick(pageView(reader));  // the first tap only closes the menu
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(from, pager(reader).getCurrentItem());
        // The second tap performs the jump and records the page it left in the page log.
        internal.onClick(pageView(reader));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(reader).toString().contains("zebra end"));
        RecyclerView log = reader.findViewById(R.id.bottom_rollback_listview);
        assertEquals(View.VISIBLE, log.getVisibility());
        assertEquals(1, log.getAdapter().getItemCount());
        tapCentre(reader);  // the menu with the page log comes back
        waitFor("page log entry", () -> log.getChildCount() == 1);
        // The entry shows the 1-based number of the page the jump started from.
        assertEquals(String.valueOf(from + 1), ((TextView) log.getChildAt(0)).getText().toString());
        // Tapping that entry returns to the page and hides the log.
        log.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(from, pager(reader).getCurrentItem());
        assertEquals(View.GONE, log.getVisibility());

        // An external link starts an ACTION_VIEW intent with the href as its data. Robolectric
        // captures it instead of launching it.
        link(reader, "web").onClick(pageView(reader));
        Intent web = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://example.com/", web.getDataString());

        // An image link opens a popup window holding pop_image and does not leave the book.
        link(reader, "pic").onClick(pageView(reader));
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
        assertNotNull(popup.getContentView().findViewById(R.id.pop_image));
    }

    @Test
    public void coverThumbnailInListAndContentSearchFindsChapterText() throws IOException {
        // nav.epub has no cover meta but keeps the guide's cover reference, and both books still
        // have to get a thumbnail.
        writeEpub(new File(Environment.getExternalStorageDirectory(), "nav.epub"), "", true);
        FileActivity files = launcher();
        for (String name : new String[]{"book.epub", "nav.epub"}) {
            ListDirItem item = listAdapter(files).getDirItem(row(files, name));
            File thumb = new File(item.thumbPath);
            waitFor("thumbnail " + name, thumb::exists);
            // The thumbnail file has exactly the byte length of the 300×400 PNG stored in the
            // archive.
            assertEquals(png(300, 400).length, thumb.length());
        }
        // a content search finds a word of the last chapter, and the reader opens at it
        MenuItem search = ((Toolbar) files.findViewById(R.id.file_toolbar)).getMenu().findItem(R.id.menu_file_search);
        search.expandActionView();
        ((CompoundButton) search.getActionView().findViewById(R.id.file_search_switch)).setChecked(true);
        ((SearchView) search.getActionView().findViewById(R.id.file_search_searchview)).setQuery("zebra", true);
        waitFor("search hits", () -> listAdapter(files).getCount() == 4 && listAdapter(files).getDirItem(0).fileType == 100);
        Intent intent = tapRow(files, "book.epub");
        // The reader gets the search word in the intent and has to open at the page that contains
        // it.
        assertEquals("zebra", intent.getStringExtra("searchWord"));
        assertTrue(page(openBook(intent)).toString().contains("zebra end"));
    }

    @Test
    public void brokenEpubShowsError() throws IOException {
        File junk = new File(Environment.getExternalStorageDirectory(), "junk.epub");
        // Plain text with an .epub name is not a zip at all. The reader closes and shows
        // error_msg12 as a toast.
        java.nio.file.Files.write(junk.toPath(), "not a zip".getBytes());
        BookActivity reader = openBook(new Intent(Intent.ACTION_VIEW, Uri.fromFile(junk)));
        assertTrue(reader.isFinishing());
        assertEquals(reader.getString(R.string.error_msg12), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        File empty = new File(Environment.getExternalStorageDirectory(), "empty.epub");
        // This is a valid zip that holds only the mimetype entry and no container.xml. It must end
        // with the same error.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(empty))) {
            put(zip, "mimetype", "application/epub+zip");
        }
        reader = openBook(new Intent(Intent.ACTION_VIEW, Uri.fromFile(empty)));
        // The lambda below needs a variable that is effectively final, and reader is reassigned
        // above, so it gets this copy.
        BookActivity closing = reader;
        // The close may come after the loading view has already changed, so the test waits for
        // isFinishing itself.
        waitFor("close", closing::isFinishing);
        assertEquals(reader.getString(R.string.error_msg12), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rules_spineOrderTocLevelsAndTargetsHrefDecoding() throws IOException {
        android.content.Context context = RuntimeEnvironment.getApplication();
        File nav = writeEpub(new File(Environment.getExternalStorageDirectory(), "nav.epub"), "", true);
        for (File file : new File[]{book, nav}) {  // NCX with the OPF in a folder; nav document with the OPF at the top
            // Builds the EpubFile directly, without any screen, to check offsets in the flattened
            // text of the whole book.
            EpubFile epub = new EpubFile(context, new TextView(context), 1, file.getPath(), null);
            String text = epub.getText().toString();
            int two = text.indexOf("Chapter Two"), sec = text.indexOf("Section here"), one = text.indexOf("Chapter One"), end = text.indexOf("zebra end");
            // 0 < two holds because the cover's content comes first. The chain then checks spine
            // order and the order of paragraphs inside each chapter.
            assertTrue(text, 0 < two && two < sec && sec < one && one < end);
            java.util.List<ReadPosition> toc = epub.getToc();
            assertEquals(3, toc.size());
            String[] titles = {"Second", "Sub", "First"};
            // The expected target of each contents entry is the offset of the heading or paragraph
            // it points to in the flattened text.
            int[] levels = {0, 1, 0}, targets = {two, sec, one};
            for (int i = 0; i < 3; i++) {
                assertEquals(titles[i], toc.get(i).getTitle());
                assertEquals(levels[i], toc.get(i).getLevel());
                assertEquals(file.getName() + " " + i, targets[i], epub.getTocOffset(i));
            }
            // images resolve to their archive entries from the chapter's folder
            Spanned spanned = (Spanned) epub.getText();
            ImageSpan[] images = spanned.getSpans(0, spanned.length(), ImageSpan.class);
            assertEquals(3, images.length);
            for (ImageSpan image : images) {
                LazyImageDrawable drawable = (LazyImageDrawable) image.getDrawable();
                // ensureCached writes the image to its cache path. A non-empty file shows that
                // "../Images/pic.png" was resolved against the chapter's folder.
                drawable.ensureCached(context);
                assertTrue(drawable.getCachePath(), new File(drawable.getCachePath()).length() > 0);
            }
            // link targets: "%20" decoded, a bare "#id" in the same chapter
            int[] offset = {-1};
            // The anonymous listener cannot assign a local variable, so it writes each reported
            // offset into a one-element array.
            epub.linkifySpans(new EpubFile.LinkClickListener() {
                public void onLinkHref(String href) {
                }

                public void onTagOffset(int tagOffset) {
                    offset[0] = tagOffset;
                }
            });
            epub.applyFormatting(false, false, false, false, false);
            spanned = (Spanned) epub.getText();
            String[] labels = {"back", "down", "to one"};
            // "back" leads to sec across chapters, "down" is a bare "#end" inside chapter 1, and
            // "to one" goes to ch1.xhtml#end. Both of the last two land on end.
            int[] expected = {sec, end, end};
            for (int i = 0; i < 3; i++) {
                int at = text.indexOf(labels[i]);
                // The click is given a null view. The check depends only on the offset the
                // listener receives.
                spanned.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(null);
                assertEquals(labels[i], expected[i], offset[0]);
            }
            // a link to a file outside the spine goes nowhere
            int at = text.indexOf("gone");
            spanned.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(null);
            // offset still holds end, the value from the "to one" click, so the link to
            // notes.xhtml never reported an offset.
            assertEquals(end, offset[0]);
        }
    }
}
