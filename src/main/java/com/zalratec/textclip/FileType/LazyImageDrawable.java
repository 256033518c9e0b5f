/*
 * Wraps an image as a BitmapDrawable in one of two ways: from a bitmap decoded right away, or from
 * an archive entry that is read only when needed. In the lazy form, ensureCached and measureFor
 * ask the fetcher to extract the entry when no file exists at cachePath. measureFor then reads the
 * image size, works out the space available in a TextView, and sets the drawable's bounds from the
 * fitted size. It also records whether the image should span a two-page spread.
 */
package com.zalratec.textclip.FileType;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.widget.TextView;

import app.database.FileUtils;
import app.database.PageCacheHelper;

import com.zalratec.textclip.etc.PageSize;

import archive.lib.core.base.FileFetcher;
import archive.lib.core.error.FetchException;

import java.io.File;

public class LazyImageDrawable extends BitmapDrawable {
    private String sourceUrl;
    private String fileName;
    private String cachePath;
    private FileFetcher fetcher;
    private boolean widePage;


    public LazyImageDrawable(Context context, Bitmap bitmap) {
        super(context.getResources(), bitmap);
    }
    /**
     * Creates a drawable with no bitmap that only records the archive entry name, source URL and
     * cache file. Its bounds stay unset until measureFor runs.
     */
    public LazyImageDrawable(String sourceURL
            , String fileName
            , String cachePath
            , FileFetcher fetcher) {
        super();
        this.sourceUrl = sourceURL;
        this.fileName = fileName;
        this.cachePath = cachePath;
        this.fetcher = fetcher;
    }

    /**
     * Decodes the whole file at full resolution (sample size 1) as ARGB_8888, so the caller's rect
     * alone sets the drawn size. On API 28 the bitmap is replaced by FileUtils.copyBitmap's
     * result.
     */
    public static LazyImageDrawable decodeScaled(Context context, String filePath, Rect bounds) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P)         //28
            bitmap = FileUtils.copyBitmap(bitmap);
        LazyImageDrawable image = new LazyImageDrawable(context, bitmap);
        image.setBounds(bounds);
        return image;
    }

    public void ensureCached(Context context) {
        // Extraction runs only when the cache file is missing. A FetchException is printed and
        // swallowed, so the caller cannot tell whether the file now exists.
        if (!new File(cachePath).exists()) {
            try {
                fetcher.extractFile(fileName
                        , PageCacheHelper.buildCacheFileName(context, sourceUrl));
            } catch (FetchException e) {
                e.printStackTrace();
            }
        }
    }

    public String getCachePath() {
        return cachePath;
    }

    public boolean isWidePage() {
        return widePage;
    }

    public void measureFor(TextView textView, boolean wideAllowed) {
        int width = textView.getWidth();
        int height = textView.getHeight();
        File file = new File(cachePath);
        if (!file.exists())
        // extract the image when it is not cached yet
        {
            try {
                fetcher.extractFile(fileName, PageCacheHelper.buildCacheFileName(textView.getContext(), sourceUrl));
            } catch (FetchException e) {
                e.printStackTrace();
            }
        }
        PageSize pageSize = PageCacheHelper.readImageSize(file);
        // Reset on every call so a previous measurement never carries over.
        widePage = false;
        // Example: a 1200x800 view with a 1000x700 image is wide, because both are landscape and
        // 1000 > 600, so it keeps the full width. A 500x700 image is fitted into 600x800 instead.
        // Without wideAllowed the full view width is always used.
        if (wideAllowed) {
            if (width > height
                    && pageSize.getWidth() > pageSize.getHeight()
                    && pageSize.getWidth() > width / 2)
            // wide page image
            {
                widePage = true;
            } else
                width = textView.getWidth() / 2;
        }

        PageSize bound = PageCacheHelper.fitImageSize(textView
                , new PageSize(width, height)
                , new PageSize(pageSize.getWidth(), pageSize.getHeight())
                , textView.getPaint());
        this.setBounds(0, 0, bound.getWidth(), bound.getHeight());
    }


}
