/*
 * Drives the PDF reader end to end under Robolectric, with a paused main looper and native
 * graphics, on documents built with PDFBox. makePdf writes a four-page test book. launcher and
 * tapFile open it from the folder list, reader starts BookActivity and clears the tutorial, and
 * shot reads back drawn pixels. Rendering runs on other threads while the looper is paused, so
 * idle alternates looper time with short real sleeps, and settle and reader repeat it a bounded
 * number of times. The touch helpers share the static clock and downTime, so event times only move
 * forward. The last test calls the PDF classes directly to check page pairing, contents, crop
 * detection, tiles and links.
 */
package com.zalratec.textclip;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.app.Activity;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import app.imaging.ImageEnhancer;
import com.zalratec.textclip.FileType.LayoutOptions;
import app.model.FitMode;
import app.model.PdfDocumentWrapper;
import app.model.PdfThreadPool;
import app.model.TilePdfDrawable;

import com.shockwave.pdfium.util.Size;
import com.zalratec.textclip.FileType.CropRegion;
import com.zalratec.textclip.FileType.PageInfo;
import com.zalratec.textclip.FileType.PageLines;
import com.zalratec.textclip.FileType.PdfPageSource;
import com.zalratec.textclip.etc.PageSize;
import com.zalratec.textclip.etc.ReadPosition;

import com.zalratec.textclip.activity.CropActivity;
import com.zalratec.textclip.activity.FileActivity;
import com.zalratec.textclip.component.SettingsStore;
import com.edmodo.cropper.CropImageView;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.zalratec.textclip.widget.PdfView;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.util.LruCache;

import com.zalratec.textclip.activity.BookActivity;
import com.zalratec.textclip.component.ListDirItem;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** PDF books, on PDFs made here with PDFBox. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class PdfTest {

    /** A fresh process per test: the app keeps its first Context and storage paths in statics. */
    @Before
    public void freshProcess() throws Exception {
        // Each entry is a class name and a field name, looked up by string. A rename in those
        // classes makes this throw instead of resetting the field.
        for (String[] f : new String[][]{{"com.zalratec.textclip.init.AppContext", "context"},
                {"com.zalratec.textclip.init.AppStorage", "context"}, {"com.zalratec.textclip.init.AppStorage", "instance"}}) {
            java.lang.reflect.Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // the native graphics fill their JNI class table on first use: do it here on the main thread; a
        // first use from a render thread has aborted the VM ("JniConstants: Class not found: java/nio/FloatBuffer")
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
    }

    /** Pages 300x400, 300x400, 400x300 (landscape), 300x400 pt, each a box inset 50 pt, red on page 0, else black; outline
     *  "One" > "One.a", "Two"; on page 0 a link to page 3. A user password when given. */
    static File makePdf(String name, String password) throws Exception {
        // The file goes to the external storage root, the folder the launcher lists first, so
        // tapFile can find it by name.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (PDDocument doc = new PDDocument()) {
            // Sizes are in PDF points. The third page (index 2) is the only landscape one, which
            // the two-page layout relies on.
            float[][] sizes = {{300, 400}, {300, 400}, {400, 300}, {300, 400}};
            for (float[] s : sizes) {
                PDPage page = new PDPage(new PDRectangle(s[0], s[1]));
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    // Right after addPage the count is 1 only for the first page, so only page 0
                    // is filled red; the others keep the default black.
                    if (doc.getNumberOfPages() == 1) cs.setNonStrokingColor(1f, 0f, 0f);
                    // The rectangle is inset 50 pt on every side: on a 300 x 400 page it is a 200
                    // x 300 box at (50, 50).
                    cs.addRect(50, 50, s[0] - 100, s[1] - 100);
                    cs.fill();
                }
            }
            PDAnnotationLink link = new PDAnnotationLink();
            // The arguments are x, y, width and height in points from the bottom-left corner, so
            // the link covers x 60-160 and y 300-340.
            link.setRectangle(new PDRectangle(60, 300, 100, 40));
            PDActionGoTo go = new PDActionGoTo();
            // Page index 3 is the fourth and last page.
            go.setDestination(dest(doc.getPage(3)));
            link.setAction(go);
            doc.getPage(0).getAnnotations().add(link);
            PDDocumentOutline outline = new PDDocumentOutline();
            PDOutlineItem one = item("One", dest(doc.getPage(0)));
            one.addLast(item("One.a", dest(doc.getPage(1))));
            outline.addLast(one);
            outline.addLast(item("Two", dest(doc.getPage(2))));
            doc.getDocumentCatalog().setDocumentOutline(outline);
            if (password != null)
                doc.protect(new StandardProtectionPolicy("owner", password, new AccessPermission()));
            doc.save(file);
        }
        return file;
    }

    /**
     * A fit destination pointing at one page, used by both the link and the outline entries.
     */
    private static PDPageFitDestination dest(PDPage page) {
        PDPageFitDestination d = new PDPageFitDestination();
        d.setPage(page);
        return d;
    }

    private static PDOutlineItem item(String title, PDPageFitDestination d) {
        PDOutlineItem i = new PDOutlineItem();
        i.setTitle(title);
        i.setDestination(d);
        return i;
    }

    /** The intent FileActivity.openBook sends. */
    static Intent bookIntent(File file, String password) {
        // Fills the item as the list would; storage 1, type 2 and fileType 20 are fixed values.
        ListDirItem item = new ListDirItem();
        item.fileName = file.getName();
        item.path = file.getPath();
        item.storage = 1;
        item.type = 2;
        item.fileType = 20;
        item.fileSize = file.length();
        item.password = password;
        // The extras are keyed as the reader reads them. The Messenger wraps a main-looper
        // Handler, so replies land on the test's looper.
        return new Intent(RuntimeEnvironment.getApplication(), BookActivity.class)
                .putExtra("ListDirItem", item)
                .putExtra("ListHandler", new Messenger(new Handler(Looper.getMainLooper())))
                .putExtra("callActivity", 0);
    }

    /**
     * Ten rounds of advancing the paused main looper by 100 ms and sleeping 30 ms of real time.
     * That gives about one second of looper time, while background threads get time to post their
     * results.
     */
    static void idle() {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try { Thread.sleep(30); } catch (InterruptedException e) { }
        }
    }

    /**
     * Colour of the pixel at the middle of the current page's view, drawn off screen.
     */
    static int centre(BookActivity b) {
        View page = current(b).findViewById(R.id.page_pdf);
        return shot(page).getPixel(page.getWidth() / 2, page.getHeight() / 2);
    }

    /**
     * Grants storage permissions before launch, then builds FileActivity as a launcher start and
     * lets its folder listing finish.
     */
    static FileActivity launcher() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FileActivity a = Robolectric.buildActivity(FileActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        idle();
        return a;
    }

    /** Taps the file's row in the folder list; returns the intent the list sends to the reader. */
    static Intent tapFile(FileActivity a, String name) {
        // Binds each row through the adapter and compares its name text. The click passes the
        // position as both position and id.
        ListView list = a.findViewById(R.id.item_list_main);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.list_item_txt)).getText().toString())) {
                list.performItemClick(row, i, i);
                idle();
                // This is null when the tap opened a dialog instead of the reader, as with a
                // locked file.
                return shadowOf(a).getNextStartedActivity();
            }
        }
        throw new AssertionError(name + " not listed");
    }

    static BookActivity reader(Intent intent) {
        BookActivity b = Robolectric.buildActivity(BookActivity.class, intent).setup().get();
        // Settles up to 50 times until the pager gets an adapter or the activity finishes, for
        // example on a missing file.
        for (int i = 0; i < 50 && pager(b).getAdapter() == null && !b.isFinishing(); i++) settle(b);
        settle(b);
        // the first-run tutorial covers the screen: two taps on its target
        ViewGroup decor = (ViewGroup) b.getWindow().getDecorView();
        // Up to three taps at the centre, for as long as a TapTargetView is the top child of the
        // decor. The clock jumps a second between taps.
        for (int i = 0; i < 3 && decor.getChildAt(decor.getChildCount() - 1) instanceof TapTargetView; i++) {
            tap(b, decor.getWidth() / 2f, decor.getHeight() / 2f);
            clock += 1000;
            idle();
        }
        return b;
    }

    /** Runs posted work until the reader's loading spinner is gone and its page tiles are drawn. */
    static void settle(BookActivity b) {
        idle();
        // Polls up to 100 rounds while the loading spinner is visible, then idles once more so
        // tiles posted after it hides are drawn.
        for (int i = 0; i < 100 && b.findViewById(R.id.book_loading).getVisibility() == View.VISIBLE; i++) idle();
        idle();
    }

    /** The view drawn into a bitmap. */
    static Bitmap shot(View v) {
        // The bitmap matches the view's current size and receives only that view's own draw, not
        // the window around it.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    static ViewPager2 pager(BookActivity b) {
        // Every helper below that takes the current page goes through this pager.
        return b.findViewById(R.id.book_pager2);
    }

    /** The page views of the pager's current item. */
    static View current(BookActivity b) {
        // A ViewPager2's only child is its inner RecyclerView. The holder at the current item
        // gives the page's layout; it is null if that item is not bound.
        RecyclerView rv = (RecyclerView) pager(b).getChildAt(0);
        return rv.findViewHolderForAdapterPosition(pager(b).getCurrentItem()).itemView;
    }

    static ImageButton menuButton(BookActivity b, int page, int index) {
        // The menu pager may keep several page views at once, so the wanted page is found by its
        // button count: 4 on page 0, 2 on the others.
        ViewPager menu = b.findViewById(R.id.text_menu_pager);
        menu.setCurrentItem(page);
        idle();
        for (int i = 0; i < menu.getChildCount(); i++) {
            ViewGroup p = (ViewGroup) menu.getChildAt(i);
            if (p.getChildCount() == (page == 0 ? 4 : 2)) return (ImageButton) p.getChildAt(index);
        }
        throw new AssertionError("menu page " + page);
    }

    @Test
    public void openPageTwoUpSaveAndRestore() throws Exception {
        File f = makePdf("book.pdf", null);
        FileActivity list = launcher();
        Intent intent = tapFile(list, "book.pdf");
        BookActivity b = reader(intent);
        // One item per page of the four-page book.
        assertEquals(4, pager(b).getAdapter().getItemCount());
        PdfView page = current(b).findViewById(R.id.page_pdf);
        assertTrue(page.getDrawable() instanceof TilePdfDrawable);
        // The page is drawn off screen, so the check reads the page's own pixels with no overlays.
        Bitmap shot = shot(page);
        assertEquals(Color.RED, shot.getPixel(page.getWidth() / 2, page.getHeight() / 2));
        // The page is fitted to the view's width, so its drawn height is intrinsicHeight × width /
        // intrinsicWidth. Half the leftover height is the gap above it. Going 5 px below that gap
        // lands in the page's white margin, above the inset box.
        assertEquals(Color.WHITE, shot.getPixel(page.getWidth() / 2, 5 + (page.getHeight() - page.getDrawable().getIntrinsicHeight() * page.getWidth() / page.getDrawable().getIntrinsicWidth()) / 2));
        // reading direction: pager right to left
        menuButton(b, 0, 1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.page_mode_pager_left_btn).performClick();
        // The direction change rebuilds the pager, so the test waits for the spinner and tiles.
        settle(b);
        assertEquals(View.LAYOUT_DIRECTION_RTL, pager(b).getLayoutDirection());
        // The seek bar is mirrored with a 180 degree turn about the Y axis instead of a layout
        // direction.
        assertEquals(180f, b.findViewById(R.id.bottom_seekbar).getRotationY(), 0f);
        // two pages: the portrait pair 0-1, the landscape page 2 alone, the last page alone
        menuButton(b, 0, 2).performClick();
        settle(b);
        // Pages 0-1 share an item, and pages 2 and 3 each stand alone: three items.
        assertEquals(3, pager(b).getAdapter().getItemCount());
        // right to left: the first page of the pair on the right
        assertEquals("2", ((TextView) current(b).findViewById(R.id.page_no)).getText().toString());
        assertEquals("1", ((TextView) current(b).findViewById(R.id.page_no_sub)).getText().toString());
        assertTrue(((PdfView) current(b).findViewById(R.id.page_pdf_sub)).getDrawable() instanceof TilePdfDrawable);
        // Jumps to the last item without animation. Pressing back then finishes the reader and
        // reports this position to the list.
        pager(b).setCurrentItem(2, false);
        idle();
        b.onBackPressed();
        idle();
        assertTrue(b.isFinishing());
        // the list got the position; the last-page image for the history card was written
        File cover = new File(((ListDirItem) intent.getParcelableExtra("ListDirItem")).coverPath);
        // The cover image is written after the reader closes, so the test polls up to 50 rounds
        // until the file is non-empty.
        for (int i = 0; i < 50 && cover.length() == 0; i++) idle();
        assertTrue(cover.length() > 0);
        // When the second tap starts nothing, the list has shown a dialog first. Its negative
        // button then starts the reader.
        Intent again = tapFile(list, "book.pdf");
        if (again == null) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle();
            again = shadowOf(list).getNextStartedActivity();
        }
        BookActivity b2 = reader(again);
        // The reader resumes on item 2, where it was closed.
        assertEquals(2, pager(b2).getCurrentItem());
        // by ACTION_VIEW, as another app opens it
        BookActivity v = reader(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
        // Three items show that the two-page mode chosen earlier still applies when the book is
        // opened from another app.
        assertEquals(3, pager(v).getAdapter().getItemCount());
        assertFalse(v.isFinishing());
    }


    @Test
    public void passwordPromptRefusesWrongOpensRight() throws Exception {
        // The user password is "secret", so any other input must be refused.
        File f = makePdf("locked.pdf", "secret");
        FileActivity list = launcher();
        // by ACTION_VIEW: a key pressed while the prompt waits gets the default handling
        BookActivity v = Robolectric.buildActivity(BookActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(f))).setup().get();
        // The reader is started by ACTION_VIEW while the password prompt waits, and a volume key
        // is sent to it. The reader must not close.
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertFalse(v.isFinishing());
        // Tapping the locked file opens the password prompt instead of starting the reader.
        assertNull(tapFile(list, "locked.pdf"));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText edit = prompt.findViewById(R.id.pop_file_passwd_edit);
        edit.setText("wrong");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // A wrong password sets an error on the field, and no reader is started.
        assertNotNull(edit.getError());
        assertNull(shadowOf(list).getNextStartedActivity());
        edit.setText("secret");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent intent = shadowOf(list).getNextStartedActivity();
        // The accepted password travels to the reader inside the ListDirItem extra.
        assertEquals("secret", ((ListDirItem) intent.getParcelableExtra("ListDirItem")).password);
        BookActivity b = reader(intent);
        assertEquals(4, pager(b).getAdapter().getItemCount());
        // The centre of page 0 is red, so the decrypted page is really drawn.
        assertEquals(Color.RED, centre(b));
    }

    @Test
    public void contentsFromOutlineWithLevelsTapJumps() throws Exception {
        File f = makePdf("book.pdf", null);
        // Reopens the saved file to append an outline entry with no destination, then saves over
        // it.
        try (PDDocument doc = PDDocument.load(f)) { // an outline entry with no target
            PDOutlineItem none = new PDOutlineItem();
            none.setTitle("Notes");
            doc.getDocumentCatalog().getDocumentOutline().addLast(none);
            doc.save(f);
        }
        BookActivity b = reader(tapFile(launcher(), "book.pdf"));
        // The home item opens the contents panel.
        shadowOf(b).clickMenuItem(android.R.id.home);
        idle();
        ListView toc = b.findViewById(R.id.item_tab_index_list);
        // Page labels are one-based: outline targets at indices 0, 1 and 2 read as 1, 2 and 3.
        String[] titles = {"One", "One.a", "Two"}, pages = {"1", "2", "3"};
        int[] indent = new int[3];
        for (int i = 0; i < 3; i++) {
            View row = toc.getAdapter().getView(i, null, toc);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.item_tab_index1_txt)).getText().toString());
            assertEquals(pages[i], ((TextView) row.findViewById(R.id.item_tab_index2_txt)).getText().toString());
            indent[i] = row.findViewById(R.id.item_tab_index1_txt).getPaddingLeft();
        }
        // The indent is the title's left padding: a level-1 entry gets twice the padding of a
        // level-0 entry, and Two, at level 0, matches One.
        assertEquals(indent[0] * 2, indent[1]);
        assertEquals(indent[0], indent[2]);
        // The fourth row, Notes, has no target, so its page number is hidden while keeping its
        // space.
        assertEquals(View.INVISIBLE, toc.getAdapter().getView(3, null, toc).findViewById(R.id.item_tab_index2_txt).getVisibility());
        // Clicking row 2 (Two, targeting index 2) moves the pager to item 2.
        toc.performItemClick(null, 2, 2);
        settle(b);
        assertEquals(2, pager(b).getCurrentItem());
    }

    @Test
    public void missingFileClosesWithMessage() throws Exception {
        // The file does not exist. The reader finishes and shows error_msg14 as a toast.
        BookActivity b = reader(bookIntent(new File(Environment.getExternalStorageDirectory(), "gone.pdf"), null));
        assertTrue(b.isFinishing());
        assertEquals(b.getString(R.string.error_msg14), ShadowToast.getTextOfLatestToast());
    }

    /** Ticks the filter dialog's boxes as given and returns the centre pixel of page 1 (a red box). */
    static int darkest;

    /**
     * Sets the four boxes, fixes sharpen at 10 and applies. It returns the window pixel at the
     * centre of the page, and stores in darkest the lowest red channel along that pixel row.
     */
    static int filtered(BookActivity b, boolean gray, boolean gamma, boolean sharp, boolean invert) {
        // The filter dialog is the first button on menu page 1.
        menuButton(b, 1, 0).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) d.findViewById(R.id.pop_filter_chk_gray)).setChecked(gray);
        ((CheckBox) d.findViewById(R.id.pop_filter_chk_contrast)).setChecked(gamma);
        ((CheckBox) d.findViewById(R.id.pop_filter_chk_sharp)).setChecked(sharp);
        ((SeekBar) d.findViewById(R.id.pop_filter_seek_sharp)).setProgress(10);
        ((CheckBox) d.findViewById(R.id.pop_filter_chk_invert)).setChecked(invert);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(b);
        View page = current(b).findViewById(R.id.page_pdf);
        int[] at = new int[2];
        page.getLocationInWindow(at);
        // The whole window is drawn, unlike shot of the page view alone, so anything drawn outside
        // the page view's own draw is included in the pixels.
        Bitmap shot = shot(b.getWindow().getDecorView());   // the window, as the user sees it
        int y = at[1] + page.getHeight() / 2, min = 255;
        // Scans the full width of the page view on its middle row and keeps the smallest red
        // value.
        for (int x = at[0]; x < at[0] + page.getWidth(); x++) min = Math.min(min, Color.red(shot.getPixel(x, y)));
        darkest = min;
        return shot.getPixel(at[0] + page.getWidth() / 2, y);
    }

    @Test
    public void filtersChangeRenderedPixels() throws Exception {
        makePdf("book.pdf", null);
        BookActivity b = reader(tapFile(launcher(), "book.pdf"));
        assertEquals(Color.RED, centre(b));
        // Grey turns pure red into the grey level 76, and grey with gamma darkens it further to
        // 45.
        assertEquals(Color.rgb(76, 76, 76), filtered(b, true, false, false, false));
        assertEquals(Color.rgb(45, 45, 45), filtered(b, true, true, false, false));
        // sharpen (level 10) keeps flat areas and darkens the inner side of edges
        assertEquals(Color.rgb(76, 76, 76), filtered(b, true, false, true, false));
        // The row crosses the box's edges and the page margin. Sharpening drives the red channel
        // to 0 somewhere along them while the centre stays 76.
        assertEquals(0, darkest);
        // invert: the red box shows cyan, the page's white black
        int shown = filtered(b, false, false, false, true);
        // Inverted, the white margin turns black, so the darkest red on the row is 0.
        assertEquals(0, darkest);
        assertEquals(255, Color.green(shown));
        assertEquals(255, Color.blue(shown));
        // Red inverted gives cyan: green and blue at 255, and red low. The hex value is shown if
        // it fails.
        assertTrue(Integer.toHexString(shown), Color.red(shown) < 64);
    }

    @Test
    public void cropAutoManualApplyShowsCroppedPages() throws Exception {
        makePdf("book.pdf", null);
        BookActivity b = reader(tapFile(launcher(), "book.pdf"));
        // The uncropped page width, kept for comparison after the crop is applied.
        int fullWidth = current(b).<PdfView>findViewById(R.id.page_pdf).getDrawable().getIntrinsicWidth();
        menuButton(b, 1, 1).performClick();
        // The crop screen is started for a result with request code 103, and is then built by hand
        // from that intent.
        ShadowActivity.IntentForResult sent = shadowOf(b).getNextStartedActivityForResult();
        assertEquals(103, sent.requestCode);
        CropActivity c = Robolectric.buildActivity(CropActivity.class, sent.intent).setup().get();
        idle();
        CropImageView view = c.findViewById(R.id.crop_img);
        // auto: the box drawn at (50, 50) on the 300 x 400 pt page
        c.findViewById(R.id.crop_layout_auto).performClick();
        idle();
        float[] r = view.getCroppedImageRectF();
        // The crop rectangle is left, top, width and height as fractions of the page. The box is
        // 1/6, 1/8, 2/3 and 3/4 (50/300, 50/400, 200/300, 300/400), within 0.02.
        assertArrayEquals(new float[]{50 / 300f, 50 / 400f, 200 / 300f, 300 / 400f}, Arrays.copyOf(r, 4), 0.02f);
        // manual: in portrait the horizontal button fixes a wide window (the view's sides swapped),
        // reset frees it again
        c.findViewById(R.id.crop_layout_auto).performClick();
        // The first click on auto turns it off, which gives manual mode.
        c.findViewById(R.id.crop_btn_hori).performClick();
        r = view.getCroppedImageRectF();
        Drawable page = view.getDrawable();
        // The rectangle's aspect in page pixels equals the view's height over its width: the
        // portrait window turned on its side.
        assertEquals((float) view.getHeight() / view.getWidth(),
                r[2] * page.getIntrinsicWidth() / (r[3] * page.getIntrinsicHeight()), 0.02f);
        c.findViewById(R.id.crop_btn_reset).performClick();
        // Reset puts back a fixed 10 % margin on each side.
        assertArrayEquals(new float[]{0.1f, 0.1f, 0.8f, 0.8f}, Arrays.copyOf(view.getCroppedImageRectF(), 4), 0.001f);
        // apply in auto mode: stored in the settings, the reader shows the box only
        c.findViewById(R.id.crop_layout_auto).performClick();
        idle();
        // Applying closes the crop screen.
        c.findViewById(R.id.crop_btn_apply).performClick();
        assertTrue(c.isFinishing());
        SettingsStore store = new SettingsStore(b);
        assertTrue(store.isTextCropYn() && store.isTextCropAuto());
        // The first ratio is 1 after an auto apply.
        assertEquals(1f, store.getTextCropRatios()[0], 0f);
        // The result is delivered as cancelled. The crop below still shows, so the reader takes it
        // from the stored settings.
        shadowOf(b).receiveResult(sent.intent, Activity.RESULT_CANCELED, null);
        settle(b);
        PdfView shown = current(b).findViewById(R.id.page_pdf);
        // The box is 200 of the page's 300 pt, so the cropped page is about two thirds as wide,
        // within 3 %.
        assertEquals(fullWidth * 2 / 3f, shown.getDrawable().getIntrinsicWidth(), fullWidth * 0.03f);
        Bitmap shot = shot(shown);
        RectF drawn = new RectF(0, 0, shown.getDrawable().getIntrinsicWidth(), shown.getDrawable().getIntrinsicHeight());
        // Maps the drawable's bounds into view coordinates. The checks 8 px inside the left and
        // right edges both land on red, so the crop holds only the box.
        shown.getImageMatrix().mapRect(drawn);
        assertEquals(Color.RED, shot.getPixel((int) drawn.left + 8, (int) drawn.centerY()));
        assertEquals(Color.RED, shot.getPixel((int) drawn.right - 8, (int) drawn.centerY()));
    }

    /**
     * Fake event time in milliseconds, shared by every touch helper. It only moves forward, so
     * gestures and taps keep their spacing.
     */
    static long clock = 1_000_000;

    /** A touch sent through the window as the screen sends it; several points make a multi-finger event. */
    static void touch(BookActivity b, int action, float... xy) {
        // The coordinates come as x, y pairs, one pair per finger; pointer ids run 0 to n-1 in
        // that order.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Every event is stamped 50 ms after the one before it.
        clock += 50;
        // The event uses the gesture's start from downTime and zero for meta state, buttons,
        // device, edge flags, source and flags, with precision 1.
        MotionEvent ev = MotionEvent.obtain(downTime, clock, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        b.dispatchTouchEvent(ev);
    }

    /**
     * Start time of the gesture in progress, set by tap, thumbnails and the pinch before their
     * first event.
     */
    static long downTime;

    static void tap(BookActivity b, float x, float y) {
        // Starts a new gesture 100 ms later. Down and up follow 50 ms apart, so two taps in a row
        // are 150 ms apart.
        downTime = clock += 100;
        touch(b, MotionEvent.ACTION_DOWN, x, y);
        touch(b, MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void zoomByDoubleTapAndPinchWithinLimitsLinkJumps() throws Exception {
        makePdf("book.pdf", null);
        BookActivity b = reader(tapFile(launcher(), "book.pdf"));
        PdfView page = current(b).findViewById(R.id.page_pdf);
        // the menu shown at the start is closed by picking page 1 in the thumbnail strip
        thumbnails(b).findViewHolderForAdapterPosition(0).itemView.performClick();
        settle(b);
        assertEquals(View.GONE, b.findViewById(R.id.bottom_layout).getVisibility());
        // double tap away from the menu zone: zoom in, again: back to the fit
        shadowOf(b).clickMenuItem(R.id.menu_text_doubletap);
        // Picks the zoom option in the double-tap dialog and confirms it.
        AlertDialog mode = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) mode.findViewById(R.id.pop_doubletap_rdo_zoom)).setChecked(true);
        mode.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // (40, 60) lies in the page's top-left corner.
        tap(b, 40, 60);
        tap(b, 40, 60);
        idle();
        assertEquals(1.8f, page.getScale(), 0.01f); // the dialog's default 180 %
        tap(b, 40, 60);
        tap(b, 40, 60);
        idle();
        assertEquals(1f, page.getScale(), 0.01f);
        // pinch out far: stops at the maximum scale
        downTime = clock += 500;
        touch(b, MotionEvent.ACTION_DOWN, 150, 300);
        // The second finger goes down at index 1, shifted into the action, as the pointer-down
        // encoding needs.
        touch(b, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 300, 210, 480);
        // Ten moves spread the fingers from (150, 300) and (210, 480) to (10, 20) and (350, 780).
        // The gap grows from about 190 px to about 833 px, more than fourfold.
        for (int i = 1; i <= 10; i++) touch(b, MotionEvent.ACTION_MOVE, 150 - 14 * i, 300 - 28 * i, 210 + 14 * i, 480 + 30 * i);
        touch(b, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 350, 780);
        touch(b, MotionEvent.ACTION_UP, 10, 20);
        idle();
        // The page scale stops at the view's maximum instead of following the full spread.
        assertEquals(page.getMaximumScale(), page.getScale(), 0.01f);
        tap(b, 40, 60);
        tap(b, 40, 60);
        idle();
        // the link on page 1, (60, 300)-(160, 340) in PDF points, leads to page 4
        RectF link = new RectF(110 / 300f, 80 / 400f, 0, 0);
        Drawable d = page.getDrawable();
        float[] at = {link.left * d.getIntrinsicWidth(), link.top * d.getIntrinsicHeight()};
        // Turns the point from the drawable's pixels into view coordinates under the current zoom.
        page.getImageMatrix().mapPoints(at);
        // A second's gap keeps this tap from pairing with the double tap above.
        clock += 1000;
        tap(b, at[0], at[1]);
        idle();
        settle(b);
        // The link's target is page index 3, the fourth item.
        assertEquals(3, pager(b).getCurrentItem());
    }

    /** Starts dragging the seek bar, which opens the thumbnail strip; returns the strip. */
    static RecyclerView thumbnails(BookActivity b) {
        // A press on the seek bar's centre and a 30 px move to the right count as a drag, which
        // opens the thumbnail strip.
        View seek = b.findViewById(R.id.bottom_seekbar);
        int[] at = new int[2];
        seek.getLocationInWindow(at);
        downTime = clock += 100;
        touch(b, MotionEvent.ACTION_DOWN, at[0] + seek.getWidth() / 2f, at[1] + seek.getHeight() / 2f);
        touch(b, MotionEvent.ACTION_MOVE, at[0] + seek.getWidth() / 2f + 30, at[1] + seek.getHeight() / 2f);
        idle();
        assertEquals(View.VISIBLE, b.findViewById(R.id.fragment_gallery_layout).getVisibility());
        return b.findViewById(R.id.frag_gallery_recycler);
    }

    @Test
    public void thumbnailStripAndFileListThumbnail() throws Exception {
        makePdf("book.pdf", null);
        FileActivity list = launcher();
        // the folder list shows the first page: a JPEG in the thumbnail folder, red in the middle
        Intent intent = tapFile(list, "book.pdf");
        ListDirItem item = intent.getParcelableExtra("ListDirItem");
        // The thumbnail is decoded from the path the list put into the item.
        Bitmap thumb = BitmapFactory.decodeFile(item.thumbPath);
        // The thumbnail keeps the 3:4 shape of page 0 within 2 px, and its centre is red within 8
        // levels to allow for JPEG loss.
        assertEquals(thumb.getWidth() * 4f / 3, thumb.getHeight(), 2);
        assertEquals(255, Color.red(thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2)), 8);
        BookActivity b = reader(intent);
        RecyclerView strip = thumbnails(b);
        assertEquals(4, strip.getAdapter().getItemCount());
        idle();
        // Each bound row of the strip has a drawn bitmap, not just a placeholder.
        for (int i = 0; i < strip.getChildCount(); i++) {
            ImageView image = strip.getChildAt(i).findViewById(R.id.hslide_item_image);
            assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        }
        // Tapping the third thumbnail moves the reader to item 2.
        strip.findViewHolderForAdapterPosition(2).itemView.performClick();
        settle(b);
        assertEquals(2, pager(b).getCurrentItem());
    }

    static float[] rect(CropRegion r) {
        // Left, top, width and height as floats, the order that assertArrayEquals compares.
        return new float[]{r.getLeft(), r.getTop(), r.getWidth(), r.getHeight()};
    }

    /**
     * Lays the source out with the given resume page. It then lists each PageInfo as "start" or
     * "start-end", where an end of -1 marks a single page.
     */
    static String pairs(PdfPageSource source, int prevPage) {
        source.layout(null, null, null, true, prevPage, false);
        StringBuilder out = new StringBuilder();
        for (Object o : source.getTitles()) {
            PageInfo p = (PageInfo) o;
            out.append(p.getStartIndex()).append(p.getEndIndex() == -1 ? "" : "-" + p.getEndIndex()).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pairingContentsLinksTilesAndCropRules() throws Exception {
        File f = makePdf("rules.pdf", null);
        try (PDDocument doc = PDDocument.load(f)) { // a blank fifth page, an outline entry with no target
            doc.addPage(new PDPage(new PDRectangle(300, 400)));
            PDOutlineItem none = new PDOutlineItem();
            none.setTitle("Notes");
            doc.getDocumentCatalog().getDocumentOutline().addLast(none);
            doc.save(f);
        }
        PdfDocumentWrapper pdf = new PdfDocumentWrapper(f.getPath());
        pdf.open(RuntimeEnvironment.getApplication());
        pdf.buildPageSizes();
        // pairing: portrait pages two by two, landscape (2) alone, the page before the resume page alone
        PdfPageSource source = new PdfPageSource(pdf);
        // Resume page 0: pages 0-1 pair, landscape page 2 stands alone, and pages 3-4 pair.
        assertEquals("0-1 2 3-4", pairs(source, 0));
        // Resume page 4: the page before it, 3, stands alone, so 4 cannot pair with it.
        assertEquals("0-1 2 3 4", pairs(source, 4));
        // Resume page 1: page 0 before it stands alone, and page 1 also stands alone because the
        // next page, 2, is landscape.
        assertEquals("0 1 2 3-4", pairs(source, 1));
        PageLines lines = new PageLines(20, null);
        lines.updateText(true, source.getTitles());
        assertEquals(3, lines.findLineAt(4)); // page 4 is on entry 3 (pairs: 0 1 2 3-4)
        // Page 1 sits alone in entry 1 of "0 1 2 3-4".
        assertEquals(1, lines.findLineAt(1));
        // contents: title, level, target in start and end, -1 without a target
        StringBuilder toc = new StringBuilder();
        // Each entry is written as title:level:start:end, so levels, targets and the -1 for a
        // missing target are checked in one string.
        for (Object o : pdf.getToc()) {
            ReadPosition r = (ReadPosition) o;
            toc.append(r.getTitle()).append(':').append(r.getLevel()).append(':').append(r.getStart()).append(':').append(r.getEnd()).append(' ');
        }
        assertEquals("One:0:0:0 One.a:1:1:1 Two:0:2:2 Notes:0:-1:-1", toc.toString().trim());
        // crop: the detected box at half the page size (a 300 x 400 pt page with a box inset 50 pt),
        // widened by a share of the larger margin; a blank page keeps the region; fractions
        Size size = pdf.getPageSize(0);
        ImageEnhancer enhancer = new ImageEnhancer();
        enhancer.initOpenCv(new LayoutOptions(true, false, false, false, 0, false, 0, true, true, null, 0, 0));
        // At half size the 50 pt inset is w/6 across and h/8 down (50/300 and 50/400).
        int w = size.getWidth() / 2, h = size.getHeight() / 2, inset = w / 6;
        CropRegion box = new CropRegion(0, 0, w, h);
        enhancer.renderAndProcess(pdf, 0, 0, 0, box);
        // Detection finds the box at w/6, h/8 with size 2w/3 by 3h/4, within 3 px.
        assertArrayEquals(new float[]{inset, h / 8f, w * 2 / 3f, h * 3 / 4f}, rect(box), 3);
        CropRegion padded = new CropRegion(0, 0, w, h);
        enhancer.renderAndProcess(pdf, 0, 50, 100, padded);
        // With 50 and 100 passed in, the box grows to the full width with top h/16 and height
        // 7h/8, within 3 px.
        assertArrayEquals(new float[]{0, h / 16f, w, h * 7 / 8f}, rect(padded), 3);
        CropRegion blank = new CropRegion(0, 0, w, h);
        // Page 4 is the blank page added above, so nothing is detected and the width stays w.
        enhancer.renderAndProcess(pdf, 4, 0, 0, blank);
        assertEquals(w, blank.getWidth());
        CropRegion part = new CropRegion(0, 0, 800, 1000);
        // On an 800 x 1000 region the fractions 0.1, 0.2, 0.5, 0.5 give left 80, top 200, width
        // 400 and height 500.
        enhancer.cropToFractions(new float[]{1, 0.1f, 0.2f, 0.5f, 0.5f}, part);
        assertArrayEquals(new float[]{80, 200, 400, 500}, rect(part), 0);
        // The left share of -0.1 is ignored, so left stays 80.
        enhancer.cropToFractions(new float[]{1, -0.1f, 0, 1, 1}, part); // a negative share is ignored
        assertEquals(80, part.getLeft());
        // tiles of 256 px cut from the page fitted in the view, keyed by origin and snapped scale
        PdfThreadPool pool = new PdfThreadPool(pdf);
        // The 300 x 400 pt page fills the 360 px view width at scale 1.2, giving 360 x 480.
        PageSize view = new PageSize(360, 800), fitted = new PageSize(360, 480);
        TilePdfDrawable page = drawable(pool, pdf, view, fitted, null);
        java.lang.reflect.Field cache = TilePdfDrawable.class.getDeclaredField("tileCache");
        cache.setAccessible(true);
        Map<String, Bitmap> tiles = ((LruCache<String, Bitmap>) cache.get(page)).snapshot();
        // Keys hold the page, the tile's x and y origin, and the snapped scale. A 360 x 480 page
        // at 256 px per tile needs two columns and two rows.
        assertEquals(new TreeSet<>(Arrays.asList("#0#0#0#1.0", "#0#256#0#1.0", "#0#0#256#1.0", "#0#256#256#1.0")), tiles.keySet());
        // The corner tile holds what is left over: 360 - 256 = 104 wide and 480 - 256 = 224 high.
        assertEquals(104, tiles.get("#0#256#256#1.0").getWidth());
        assertEquals(224, tiles.get("#0#256#256#1.0").getHeight());
        // snapScale is private, so it is reached through reflection. Each pair gives an input and
        // the scale it must snap to.
        java.lang.reflect.Method snap = TilePdfDrawable.class.getDeclaredMethod("snapScale", float.class);
        snap.setAccessible(true);
        float[][] snaps = {{1.2f, 1.35f}, {2.5f, 2.7f}, {0.8f, 1f}, {3f, 3f}, {1.75f, 2f}, {0.3f, 0.35f}};
        for (float[] c : snaps) assertEquals(c[1], (float) snap.invoke(page, c[0]), 0.001f);
        // links (page coordinates to the drawable's): the one on page 1 sits at x 72-192, y 72-120
        assertEquals(Integer.valueOf(3), page.getLinkAt(132, 96).getDestPageIdx());
        assertNull(page.getLinkAt(20, 20));
        // cut by a crop it no longer counts; wholly inside a crop it moves with the crop's origin
        assertNull(drawable(pool, pdf, view, fitted, new float[]{1, 0.3f, 0, 0.7f, 1}).getLinkAt(24, 96));
        // A top crop of 0.1 × 480 = 48 px with height 240 keeps y 48-288, which contains the link
        // at 72-120. The link moves up by 48, so it is found at 96 - 48 = 48.
        assertNotNull(drawable(pool, pdf, view, fitted, new float[]{1, 0, 0.1f, 1, 0.5f}).getLinkAt(132, 48));
        // The wrapper was opened at the top of this test and is closed here.
        pdf.close();
    }

    /** A page drawable as the reader makes one, fraction crop when given; waits until it is loaded. */
    static TilePdfDrawable drawable(PdfThreadPool pool, PdfDocumentWrapper pdf, PageSize view, PageSize fitted, float[] crop) throws Exception {
        // The crop flag follows whether a crop is given, and the fractions are passed through
        // unchanged.
        LayoutOptions options = new LayoutOptions(true, false, false, false, 0, false, 0, crop != null, false, crop, 0, 0);
        TilePdfDrawable d = new TilePdfDrawable(RuntimeEnvironment.getApplication(), pool, pdf, 0, FitMode.BOTH,
                new PdfView(RuntimeEnvironment.getApplication(), null), view, fitted, options, null);
        // ready is a private flag, read by reflection and polled for up to 100 rounds. On timeout
        // the drawable is returned unready anyway.
        java.lang.reflect.Field ready = TilePdfDrawable.class.getDeclaredField("ready");
        ready.setAccessible(true);
        for (int i = 0; i < 100 && !ready.getBoolean(d); i++) idle();
        return d;
    }
}
