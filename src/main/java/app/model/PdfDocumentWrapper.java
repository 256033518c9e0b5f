/*
 * Wraps a Pdfium document opened from a file path or a content URI and gives the reader page
 * sizes, links, bookmarks and rendering. The constructors only open a read-only file descriptor.
 * setPassword() has to come before open(), which creates the core, loads the document and sets
 * pageCount (-1 until then). Pages are opened with openPage() before rendering and closed with
 * closePage(). close() frees the document and the descriptor; after that, methods that use
 * pdfiumCore cannot be called, and closePage() does nothing.
 */
package app.model;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import com.zalratec.textclip.R;
import com.zalratec.textclip.FileType.FileContent;
import com.zalratec.textclip.etc.ReadPosition;
import com.zalratec.textclip.init.AppContext;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.shockwave.pdfium.util.Size;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PdfDocumentWrapper implements FileContent {
    private String path;
    private ParcelFileDescriptor fileDescriptor;
    private int pageCount = -1;
    private PdfiumCore pdfiumCore;
    private PdfDocument document;
    private boolean released = false;
    private boolean toastShown;
    /**
     * Sizes indexed by page number, filled by buildPageSizes() and empty until it is called.
     */
    private ArrayList<Size> pageSizes = new ArrayList<>();

    public PdfDocumentWrapper(String path) {
        this.path = path;
        try {
            File docFile = new File(path);
            // A missing file leaves the descriptor null; open() then reports it.
            fileDescriptor = ParcelFileDescriptor.open(docFile, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }


    @Override
    public CharSequence getText() {
        // A PDF supplies no plain text here, so callers get null.
        return null;
    }

    @Override
    public void applyFormatting(boolean reloadFromFile, boolean italic, boolean nightMode, boolean bold, boolean underline) {
    }

    @Override
    public ArrayList getToc() {
        ArrayList toc = new ArrayList();
        List<PdfDocument.Bookmark> bookmarks = getBookmarks();
        for (int i = 0; i < bookmarks.size(); i++) {
            PdfDocument.Bookmark b = bookmarks.get(i);
            ReadPosition pos = new ReadPosition();
            pos.setTitle(b.getTitle());
            // Bookmark depth goes into level, and the target page into both start and
            // end.
            pos.setLevel(b.getDepth());
            pos.setEnd((int)b.getPageIdx());
            pos.setStart((int)b.getPageIdx());
            toc.add(pos);
        }

        return toc;
    }


    public PdfDocumentWrapper(Uri uri)  {
        // path keeps only the URI's path part, which appears in open()'s error message.
        this.path = uri.getPath();
        try {
            ContentResolver contentResolver = AppContext.getContext().getContentResolver();
            this.fileDescriptor =  contentResolver.openFileDescriptor(uri,  "r");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void buildPageSizes(){
        // Needs open() first: before it, pageCount is -1 and the loop adds nothing. A second call
        // appends another copy, but lookups by index are unaffected.
        for (int i=0;i<pageCount;i++){
            Size size = pdfiumCore.getPageSize(document, i);
            pageSizes.add(size);
        }
    }

    public void close() {
        if (document!=null) {
            pdfiumCore.closeDocument(document);
        }
        // Nulling document makes a later closePage() a no-op, for example when the page cache
        // evicts entries after close.
        pdfiumCore = null;
        document = null;
        try {
            if (fileDescriptor != null) {
                fileDescriptor.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void closePage(int page) {

        if (document!=null) {
            pdfiumCore.closePage(document,page);
        }
    }

    public void open(Context context) throws IOException {
        if (fileDescriptor == null) {
            throw new FileNotFoundException("Cannot open document: " + path);
        }
        pdfiumCore = new PdfiumCore(context);
        // Uses the password set earlier, which is null if none was set.
        document = pdfiumCore.newDocument(fileDescriptor, password);
        pageCount = pdfiumCore.getPageCount(document);
    }

    public int getPageCount() {
        return pageCount;
    }

    public List<PdfDocument.Link> getLinks(int i) {
        List<PdfDocument.Link> links = pdfiumCore.getPageLinks(document, i, true);
        // drop links that point to their own page
        for (int i2 = links.size()-1; i2 >= 0; i2--) {
            PdfDocument.Link link = links.get(i2);
            if (link.getDestPageIdx()!=null && link.getDestPageIdx() == i) {
                links.remove(i2);
            }
        }

        return links;
    }

    public Size getPageSize(int page) {
        // Pages past the cached list, and every page before buildPageSizes() runs, are looked up
        // in Pdfium directly.
        if(pageSizes.size()>page)return pageSizes.get(page);  // speed up cache
        return pdfiumCore.getPageSize(document, page);
    }

    private String password;

    public String getPassword() {
        return password;
    }

    public List<PdfDocument.Bookmark> getBookmarks() {

        List<PdfDocument.Bookmark> bookmark = pdfiumCore.getTableOfContents(document);
        return bookmark;
    }

    public boolean isReleased() {
        return released;
    }

    public boolean validatePage(final Context context, int page) {
        Size ps = getPageSize(page);
        // A zero width or height marks a page that cannot be shown. The warning toast appears only
        // once per wrapper and is posted to the main looper, so this method can be called from a
        // worker thread.
        if (ps.getWidth()==0 || ps.getHeight()==0) {

            if (!toastShown) {
                 toastShown = true;
                 new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, R.string.error_msg14, Toast.LENGTH_LONG).show();
                    }
                });
            }
            return false;
        }
        return true;
    }

    public RectF mapRect(int page, int posX, int posY, int size, int sizeY, int rotation, RectF pageLink) {
        // Converts a page-space rectangle to device coordinates for a page drawn at posX, posY
        // with size size by sizeY and the given rotation.
        return pdfiumCore.mapRectToDevice(document, page, posX, posY, size, sizeY, rotation, pageLink, true);
    }

    public void openPage(int page) {
        pdfiumCore.openPage(document, page);
    }

    public void renderPage(int page, Bitmap bitmap) {
        // Renders the whole page scaled to fill the bitmap; the page must have been opened first.
        pdfiumCore.renderPageBitmap(document, bitmap, page, 0, 0, bitmap.getWidth(), bitmap.getHeight());

    }

    public void renderPageArea(int page, Bitmap bitmap, int x, int y, int lx, int ly) {
        // x and y give the start position, and lx and ly the size, at which the page is drawn
        // within the bitmap.
        pdfiumCore.renderPageBitmap(document, bitmap, page, x, y, lx, ly);
    }

    public void renderPageChecked(int page,Bitmap bitmap, int x,int y,int lx,int ly){
        pdfiumCore.renderPageBitmap_chkpage(document, bitmap, page,x, y, lx, ly);
    }

    public void setPassword(String userPassword) {
        this.password = userPassword;
    }


    /**
     * Set only when the reader shuts rendering down, so render tasks return. open() does not clear it.
     */
    public void markReleased() {
        this.released = true;
    }
}
