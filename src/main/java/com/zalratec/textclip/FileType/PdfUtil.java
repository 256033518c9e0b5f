/*
 * Static helpers that each open a PDF for a single task and close it before returning: checking a
 * cached thumbnail's size, rendering a page to a JPEG thumbnail, and testing or applying a
 * password. Type 1 opens the document from a file path and type 4 from a content URI string.
 */
package com.zalratec.textclip.FileType;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import app.database.FileUtils;
import app.model.FitMode;
import app.model.PdfDocumentWrapper;

import com.zalratec.textclip.etc.PageSize;
import com.shockwave.pdfium.PdfPasswordException;
import com.shockwave.pdfium.util.Size;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PdfUtil {
    /**
     * Treats the thumbnail as stale only when both width and height differ from the wanted size by
     * more than 10 pixels. Example: wanting 200x300 with a cached 215x280 returns false, while
     * 215x300 returns true.
     */
    public static boolean matchesSize(String filePath, String thumb_cache_path, int width, int height) {
        // check thumbnail dimensions
        BitmapFactory.Options opts = readBounds(thumb_cache_path);
        boolean w_thumb_invalid = Math.abs(width - opts.outWidth) > 10; //old thumbnail size
        boolean h_thumb_invalid = Math.abs(height - opts.outHeight) > 10;
        if (w_thumb_invalid && h_thumb_invalid)
            return false;
        else
            return true;
    }

    private static BitmapFactory.Options readBounds(String cachePath) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Reads only the image header, so no pixels are allocated; outWidth and outHeight hold the
        // size.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(cachePath, opts);
        return opts;
    }

    /**
     * Renders one page, scaled with FitMode.BOTH into max_width x max_height, into an RGB_565
     * bitmap and writes it to cacheFile as a JPEG at quality 100 through a 10 KiB buffer.
     */
    public static void writeThumbnail(Context context, int type, String pathOrFile, String fileUri, String cacheFile, int pdf_index, int max_width, int max_height) throws IOException {
        Log.d("debug PDFUtil", "getMakePdfThumb filePath:" + pathOrFile);
        PdfDocumentWrapper document = null;
        if (type == 1)
            document = new PdfDocumentWrapper(pathOrFile);
        else if (type == 4) {
            Uri uri = Uri.parse(fileUri);
            document = new PdfDocumentWrapper(uri);
        }
        document.open(context);
        Size pageSize = document.getPageSize(pdf_index);
        // A zero-sized page produces no file; the document is still closed.
        if (pageSize.getWidth() == 0 || pageSize.getHeight() == 0) {
            document.close();
            return;
        }
        // 크기 계산
        PageSize fit = FileUtils.calcScaledSize(
                FitMode.BOTH
                , pageSize.getWidth()
                , pageSize.getHeight()
                , max_width
                , max_height);
        //비트맵 만들고, 거기 그리기
        Bitmap bitmap = Bitmap.createBitmap(fit.getWidth(), fit.getHeight()
                , Bitmap.Config.RGB_565);
        // The page must be opened before it is rendered and is closed right after.
        document.openPage(pdf_index);
        document.renderPageArea(pdf_index
                , bitmap
                , 0
                , 0
                , bitmap.getWidth()
                , bitmap.getHeight());
        document.closePage(pdf_index);
        FileOutputStream fileOutputStream = new FileOutputStream(cacheFile);
        BufferedOutputStream out = new BufferedOutputStream(
                fileOutputStream
                , 10 * 1024);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.flush();
        out.close();
        fileOutputStream.flush();
        fileOutputStream.close();
        document.close();

    }

    /**
     * Returns true only when opening throws PdfPasswordException. Other IOExceptions propagate to
     * the caller.
     */
    public static boolean needsPassword(Context context, int type, String pathOrFile, String fileUri) throws IOException {
        try {
            PdfDocumentWrapper document = null;
            if (type == 1)
                document = new PdfDocumentWrapper(pathOrFile);
            else if (type == 4) {
                Uri uri = Uri.parse(fileUri);
                document = new PdfDocumentWrapper(uri);
            }
            document.open(context);
            document.close();
        } catch (PdfPasswordException e) {
            e.printStackTrace();
            return true;
        }
        return false;
    }

    /**
     * Succeeds only if the document both opens and its first page opens with the given password. A
     * null password opens without one, and any exception returns false.
     */
    public static boolean unlockWithPassword(Context context, int type, String pathOrFile, String fileUri, String password) {
        try {
            PdfDocumentWrapper document = null;
            if (type == 1)
                document = new PdfDocumentWrapper(pathOrFile);
            else if (type == 4) {
                Uri uri = Uri.parse(fileUri);
                document = new PdfDocumentWrapper(uri);
            }
            if (password != null)
                document.setPassword(password);
            document.open(context);
            document.openPage(0);
            document.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Opens the document with the password and closes it again. It returns false on a password,
     * missing-file or I/O error, and writes no output.
     */
    public static boolean saveDecrypted(Context context, int type, String pathOrFile, String fileUri, String password) {
        try {
            PdfDocumentWrapper document = null;
            if (type == 1)
                document = new PdfDocumentWrapper(pathOrFile);
            else if (type == 4) {
                Uri uri = Uri.parse(fileUri);
                document = new PdfDocumentWrapper(uri);
            }
            document.setPassword(password);
            document.open(context);
            document.close();
        } catch (PdfPasswordException e) {
            e.printStackTrace();
            return false;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

}
