/*
 * Draws one PDF page as a grid of 256-unit tiles, rendered off the UI thread and kept in a
 * byte-sized LRU cache. The constructor queues a load task that opens the page, sizes the cache,
 * works out the optional crop, renders an initial set of tiles at a snapped fit scale, builds link
 * rectangles, and only then sets the ready flag and notifies the UI thread. Each draw call finds
 * the visible area in the drawable's own coordinates and picks a snapped zoom. drawTiles then
 * draws cached tiles for that zoom, or falls back to base-scale tiles while it queues the missing
 * ones. Tiles are keyed by page, position and scale, and a shared holder of the latest zoom lets
 * queued work for an outdated zoom drop itself.
 */
package app.model;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.Display;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.github.chrisbanes.photoview.PhotoView;

import app.database.FileUtils;
import app.imaging.ImageEnhancer;

import com.zalratec.textclip.FileType.CropRegion;
import com.zalratec.textclip.FileType.LayoutOptions;
import com.zalratec.textclip.R;
import com.zalratec.textclip.etc.PageSize;
import com.zalratec.textclip.widget.TextRecyclerView;
import com.shockwave.pdfium.PdfDocument;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;

public class TilePdfDrawable extends Drawable {
    /**
     * Tile edge length in drawable (intrinsic) units; the preview, visible-tile and draw loops all
     * step through the page by this amount, and initCache sizes the cache from it.
     */
    private final static int TILE_SIZE = 256;

    /**
     * Holds the zoom of the most recent drawTiles call; worker tasks compare their own zoom
     * against it and give up when the user has zoomed since they were queued.
     */
    private final ScaleHolder scaleHolder = new ScaleHolder();
    private final ImageEnhancer tileRenderer = new ImageEnhancer();
    private final int highlightColor;

    private final ThreadPoolExecutor executor;
    private final PdfDocumentWrapper pdfSource;
    /**
     * Page cache taken from the thread pool; finalize records this page index in it.
     */
    private final PageBitmapCache registry;
    /**
     * Tile key to running render task; drawTiles checks it so that a tile whose render is still in
     * progress is not drawn as its blank placeholder.
     */
    private final ConcurrentHashMap<String, FutureTask> pendingTasks = new ConcurrentHashMap<>();
    private final int pageWidth;
    private final int pageHeight;
    private final int pageIndex;
    private final FitMode fitMode;
    private final int viewWidth;
    private final int viewHeight;

    /**
     * Created by initCache on the load thread before any tile is stored, so it is only usable once
     * the load task has reached that step.
     */
    private BitmapCache tileCache;
    private final ImageView imageView;
    private final boolean flipped;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final float[] matrixValues = new float[9];
    /**
     * Written by the load thread as its last step and read by draw on the UI thread; draw does
     * nothing until it is true, so tileCache, crop, scale and linkBounds are all set before draw
     * uses them.
     */
    private volatile boolean ready = false;

    /**
     * Base scale chosen at load time after snapping; tiles cached at this scale act as
     * placeholders for other zooms, and draw keeps its zoom between this value and three times it.
     */
    private float scale = 1;
    private CropRegion crop;
    private LayoutOptions options;
    private boolean hasCrop;
    /**
     * Link rectangles in drawable coordinates, in the same order as pdfSource.getLinks(pageIndex),
     * so getLinkAt can map a hit back to a link by its index.
     */
    ArrayList<RectF> linkBounds;

    /**
     * Only stores sizes and options and sets up the enhancer on the calling thread; all page work
     * happens in loadTask. If the executor is already shut down, nothing is queued, ready stays
     * false and draw never paints.
     */
    public TilePdfDrawable(final Context context, PdfThreadPool threadPool, final PdfDocumentWrapper pdfDocument, final int pageIndex, final FitMode fitMode, final ImageView imageView, PageSize viewSize,
                    PageSize pageSize, final LayoutOptions layoutOptions, final PageLoadListener listener) {
        this.highlightColor = Color.parseColor("#BBDEFB");
        this.executor = threadPool.getExecutor();
        this.registry = threadPool.getCache();
        this.pdfSource = pdfDocument;
        this.pageIndex = pageIndex;
        this.fitMode = fitMode;
        this.imageView = imageView;
        this.viewWidth = viewSize.getWidth();
        this.viewHeight = viewSize.getHeight();
        this.pageWidth = pageSize.getWidth();
        this.pageHeight = pageSize.getHeight();
        this.options = layoutOptions;
        this.hasCrop = layoutOptions.isCropEnabled();
        this.flipped = layoutOptions.isCropAuto();
        tileRenderer.initOpenCv(layoutOptions);
        Runnable loadTask = new Runnable() {
            @Override
            public void run() {
                // A released document or a page that fails validation ends the load early: ready
                // stays false and the listener is never called.
                if (pdfSource.isReleased())
                    return;

                if (!pdfSource.validatePage(context, pageIndex)) return;

                pdfSource.openPage(pageIndex);
                // The order matters: the cache must exist before any tile is put, and the crop
                // must be known before rendering and link mapping, because both use the
                // crop-dependent intrinsic size.
                initCache(context);
                computeCrop(pdfDocument);
                refreshLayout();
                // Very long or very wide pages render only the tiles in the first view-sized
                // window, which avoids one full-page bitmap; other pages are rendered whole once
                // and then sliced into tiles.
                if (isExtremeRatio(fitMode)) {
                    renderVisibleTiles(context);
                } else {
                    renderPreview(context);
                }
                linkBounds = buildLinkBounds();
                // Set after linkBounds is built, so a draw that sees ready also sees the link
                // list.
                ready = true;

                // The rest runs on the main thread. With cropping on, the PhotoView attacher is
                // refreshed because the drawable's size is now the crop size rather than the page
                // size.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (layoutOptions.isCropEnabled() && imageView instanceof PhotoView)
                            ((PhotoView) imageView).getAttacher().update();
                        invalidateSelf();
                        if (listener != null)
                            listener.onLoaded();
                    }
                });

            }
        };
        if (!executor.isShutdown()) {
            executor.execute(loadTask);
        }
    }

    // Applies the enhancement filters; without any, API 28 gets a copy of the bitmap
    private Bitmap filterTile(Bitmap bitmap) {
        // The enhancer is skipped only when all four filter flags are off.
        if (!options.isFilterGray() && !options.isFilterContrast() && !options.isFilterSharp() && !options.isFilterInvert()) {
            if (Build.VERSION.SDK_INT == 28) {
                Bitmap newBitmap = FileUtils.copyBitmap(bitmap);
                return newBitmap;
            } else
                return bitmap;
        } else {
            return tileRenderer.applyEnhancements(options, false, bitmap);
        }
    }

    // Same as filterTile, but asks the enhancer for a copy
    private Bitmap filterTileCopy(Bitmap bitmap) {
        if (!options.isFilterGray() && !options.isFilterContrast() && !options.isFilterSharp() && !options.isFilterInvert()) {
            if (Build.VERSION.SDK_INT == 28) {
                Bitmap newBitmap = FileUtils.copyBitmap(bitmap);
                return newBitmap;
            } else
                return bitmap;
        } else {
            // Differs from filterTile only in the true argument. It is used where a single tile is
            // rendered on its own: in renderVisibleTiles and in the drawTiles worker.
            return tileRenderer.applyEnhancements(options, true, bitmap);
        }
    }

    /**
     * Only WIDTH and HEIGHT fits can qualify; BOTH always returns false. For example, a 1000 x
     * 2000 page fitted to width has a height-to-width ratio of 2.0, which is above 1.8, so the
     * result is true.
     */
    private boolean isExtremeRatio(FitMode fitMode) {
        float imageAspectRatio = (float) pageWidth / pageHeight;
        if (fitMode == FitMode.WIDTH && (float) pageHeight / pageWidth > 1.8f)
            return true;
        else if (fitMode == FitMode.HEIGHT && imageAspectRatio > 1.8f)
            return true;
        return false;
    }

    /**
     * With cropping off, crop stays null and isCropped is false for the page's lifetime. In auto
     * mode the region starts at half the page size and is doubled back after renderAndProcess: a
     * result of left 20 and width 250 becomes left 40 and width 500 in page units. In manual mode
     * the full-page region is trimmed by the stored ratios.
     */
    private void computeCrop(PdfDocumentWrapper pdfDocument) {
        if (options.isCropEnabled()) {
            if (options.isCropAuto()) {
                int width = pageWidth / 2;
                int height = pageHeight / 2;
                crop = new CropRegion(0, 0, width, height);

                tileRenderer.renderAndProcess(pdfDocument, pageIndex, options.getCropPadV(), options.getCropPadH(), crop);
                crop.setRect(crop.getLeft() * 2, crop.getTop() * 2, crop.getWidth() * 2, crop.getHeight() * 2);
            } else {
                crop = new CropRegion(0, 0, pageWidth, pageHeight);

                tileRenderer.cropToFractions(options.getCropRatios(), crop);
            }
        }
    }

    /**
     * Runs only when a crop was set; the intrinsic size has changed, so the view is redrawn and
     * laid out again on its own thread.
     */
    private void refreshLayout() {
        if (crop != null) {
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    invalidateSelf();        // triggers redraw with new bounds
                    imageView.requestLayout(); // re-layout if needed
                }
            });
        }
    }

    /**
     * Renders the whole page, or only the cropped part, into one RGB_565 bitmap at the base scale,
     * then cuts it into tiles cached under base-scale keys. Without a crop the scale is 1. With a
     * crop it fits the crop to the view; for example, a 1080-wide view and a 720-wide crop under
     * WIDTH give 1.5, which snapScale turns into 1.7.
     */
    private void renderPreview(final Context context) {
        float previewScale = 1f;
        if (isCropped()) {
            float fitToWidth = viewWidth / (float) crop.getWidth();
            float fitToHeight = viewHeight / (float) crop.getHeight();
            if (fitMode == FitMode.BOTH)
                previewScale = Math.min(fitToWidth, fitToHeight);
            else if (fitMode == FitMode.WIDTH)
                previewScale = fitToWidth;
            else if (fitMode == FitMode.HEIGHT)
                previewScale = fitToHeight;
            else
                previewScale = 1f;
        }
        previewScale = snapScale(previewScale);
        scale = previewScale;

        final Bitmap scaledBitmap;
        if (isCropped()) {
            int widthPx = (int) (crop.getWidth() * previewScale);
            int heightPx = (int) (crop.getHeight() * previewScale);
            scaledBitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.RGB_565);
            float xOffset = crop.getLeft() * previewScale;
            float yOffset = crop.getTop() * previewScale;
            float sizeWidth = pageWidth * previewScale;
            float sizeHeight = pageHeight * previewScale;
            // The negative offsets shift the page so that the crop's top-left corner lands at the
            // bitmap origin, while the page is still drawn at its full scaled size.
            pdfSource.renderPageChecked(pageIndex, scaledBitmap, (int) -xOffset, (int) -yOffset, (int) sizeWidth, (int) sizeHeight);
        } else {
            int widthPx = (int) (pageWidth * previewScale);
            int heightPx = (int) (pageHeight * previewScale);
            scaledBitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.RGB_565);
            float xOffset = 0;
            float yOffset = 0;
            float sizeWidth = pageWidth * previewScale;
            float sizeHeight = pageHeight * previewScale;
            pdfSource.renderPageChecked(pageIndex, scaledBitmap, (int) -xOffset, (int) -yOffset, (int) sizeWidth, (int) sizeHeight);
        }

        //filter
        final Bitmap filteredBitmap = filterTile(scaledBitmap);

        int tileWidth = TILE_SIZE;
        int tileHeight = TILE_SIZE;
        // The grid is laid out in intrinsic units, but each slice is taken at left*scale and
        // width*scale. A tile therefore holds TILE_SIZE*scale pixels and is shrunk back to
        // TILE_SIZE when drawn.
        int totalWidth = getIntrinsicWidth();
        int totalHeight = getIntrinsicHeight();
        int cols = (int) Math.ceil(totalWidth / (float) tileWidth);
        int rows = (int) Math.ceil(totalHeight / (float) tileHeight);

        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < rows; j++) {
                int left = i * tileWidth;
                int top = j * tileHeight;
                // Edge tiles are cut short so the grid ends exactly at the page or crop edge; for
                // example, a width of 600 gives columns of 256, 256 and 88.
                int width = (left + tileWidth > totalWidth) ? totalWidth - left : tileWidth;
                int height = (top + tileHeight > totalHeight) ? totalHeight - top : tileHeight;
                String key = tileKey(left, top, previewScale);
                // Crop the relevant region from the full render
                int cropX = (int) (left * previewScale);
                int cropY = (int) (top * previewScale);
                int cropWidth  = (int) (width * previewScale);
                int cropHeight = (int) (height * previewScale);

                try {
                    Bitmap bitmap = FileUtils.cropBitmap(filteredBitmap, cropX, cropY, cropWidth, cropHeight);
                    tileCache.put(key, bitmap);
                } catch (OutOfMemoryError oom) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, R.string.error_msg19, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    /**
     * Renders each tile in the first view-sized window separately at the base scale, so that no
     * full-page bitmap is needed for extreme aspect ratios. The scale is chosen exactly as in
     * renderPreview.
     */
    private void renderVisibleTiles(Context context) {
        float previewScale = 1f;
        if (isCropped()) {
            float fitToWidth = viewWidth / (float) crop.getWidth();
            float fitToHeight = viewHeight / (float) crop.getHeight();
            if (fitMode == FitMode.BOTH)
                previewScale = Math.min(fitToWidth, fitToHeight);
            else if (fitMode == FitMode.WIDTH)
                previewScale = fitToWidth;
            else if (fitMode == FitMode.HEIGHT)
                previewScale = fitToHeight;
            else
                previewScale = 1f;
        }
        previewScale = snapScale(previewScale);
        scale = previewScale;
        int tileWidth = TILE_SIZE;
        int tileHeight = TILE_SIZE;

        float viewWidth = this.viewWidth;
        float viewHeight = this.viewHeight;
        // The window uses view pixels directly as intrinsic units.
        RectF visibleRect = new RectF(0, 0, viewWidth, viewHeight);
        // Unless the page reads left to right, the visible window is anchored at the right edge of
        // the page instead of the left.
        if (!options.isLeftToRight()) {
            visibleRect.right = getIntrinsicWidth();
            visibleRect.left = getIntrinsicWidth() - this.viewWidth;
        }

        int totalWidth = getIntrinsicWidth();
        int totalHeight = getIntrinsicHeight();
        int cols = (int) Math.ceil(totalWidth / (float) tileWidth);
        int rows = (int) Math.ceil(totalHeight / (float) tileHeight);

        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < rows; j++) {
                int left = i * tileWidth;
                int top = j * tileHeight;
                int width = (left + tileWidth > totalWidth) ? totalWidth - left : tileWidth;
                int height = (top + tileHeight > totalHeight) ? totalHeight - top : tileHeight;
                RectF tileRect = new RectF(left, top, left + width, top + height);

                if (RectF.intersects(visibleRect, tileRect)) {
                    String key = tileKey(left, top, previewScale);
                    final Bitmap scaledBitmap;
                    {
                        int widthPx = (int) (width * previewScale);
                        int heightPx = (int) (height * previewScale);
                        scaledBitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.RGB_565);

                        float xOffset, yOffset;
                        if (isCropped()) {
                            // The crop origin is added so the tile maps to the right place on the
                            // page. For example, a tile at left 256 with a crop left of 40 at
                            // scale 1.35 gives 296 x 1.35 = 399.6, which is passed as -399.
                            xOffset = (left + crop.getLeft()) * previewScale;
                            yOffset = (top + crop.getTop()) * previewScale;
                        } else {
                            xOffset = left * previewScale;
                            yOffset = top * previewScale;
                        }

                        float sizeWidth = pageWidth * previewScale;
                        float sizeHeight = pageHeight * previewScale;
                        pdfSource.renderPageChecked(pageIndex, scaledBitmap, (int) -xOffset, (int) -yOffset, (int) sizeWidth, (int) sizeHeight);
                    }
                    //filter
                    final Bitmap filteredBitmap = filterTileCopy(scaledBitmap);
                    // Stored under the same base-scale key format that drawTiles uses for its
                    // placeholders.
                    tileCache.put(key, filteredBitmap);
                }
            }
        }
    }

    private void drawTiles(Canvas canvas, final float zoom, RectF visibleRect) {
        // Set before any tile is queued, so that tasks still waiting from an earlier zoom see a
        // different value and discard their work.
        scaleHolder.setValue(zoom);

        int totalWidth = getIntrinsicWidth();
        int totalHeight = getIntrinsicHeight();
        boolean tileAdded = false;

        int cols = (int) Math.ceil(totalWidth / (float) TILE_SIZE);
        int rows = (int) Math.ceil(totalHeight / (float) TILE_SIZE);

        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < rows; j++) {
                int left = i * TILE_SIZE;
                int top = j * TILE_SIZE;
                int width = (left + TILE_SIZE > totalWidth) ? totalWidth - left : TILE_SIZE;
                int height = (top + TILE_SIZE > totalHeight) ? totalHeight - top : TILE_SIZE;
                int right = left + width;
                int bottom = top + height;
                RectF tileRect = new RectF(left, top, right, bottom);

                // Tiles outside the visible rectangle are neither drawn nor queued.
                if (RectF.intersects(visibleRect, tileRect)) {
                    final String key = tileKey(left, top, zoom);
                    Bitmap bitmap = tileCache.get(key);
                    Rect src, dst;

                    if (bitmap != null && !bitmap.isRecycled()) {
                        // A cached entry whose task is still running is the blank bitmap put
                        // below. In that case the base-scale tile is drawn instead when one
                        // exists; otherwise the blank entry itself is drawn.
                        FutureTask task = pendingTasks.get(key);
                        if (task != null && !task.isDone()) {
                            tileAdded = true; // placeholder is being rendered

                            // Use previous scaled-down tile as placeholder
                            String prevKey = tileKey(left, top, this.scale);
                            Bitmap placeholder = tileCache.get(prevKey);
                            if (placeholder != null && !placeholder.isRecycled()) {
                                src = new Rect(0, 0, placeholder.getWidth(), placeholder.getHeight());
                                dst = new Rect(left, top, right, bottom);
                                canvas.drawBitmap(placeholder, src, dst, this.paint);
                                continue;
                            }
                        }

                        // The source is the whole tile bitmap at zoom resolution and the
                        // destination is the tile's intrinsic rectangle; the canvas's own matrix
                        // then scales it to the screen.
                        src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                        dst = new Rect(left, top, right, bottom);
                        canvas.drawBitmap(bitmap, src, dst, this.paint);
                    } else {
                        // Draw previous scale tile if available
                        String prevKey = tileKey(left, top, this.scale);
                        Bitmap prevBitmap = tileCache.get(prevKey);
                        if (prevBitmap != null && !prevBitmap.isRecycled()) {
                            src = new Rect(0, 0, prevBitmap.getWidth(), prevBitmap.getHeight());
                            dst = new Rect(left, top, right, bottom);
                            canvas.drawBitmap(prevBitmap, src, dst, this.paint);
                        }

                        float tileScale = zoom;
                        float tileWidth = width * tileScale;
                        float tileHeight = height * tileScale;
                        final float sizeWidth = pageWidth * tileScale;
                        final float sizeHeight = pageHeight * tileScale;
                        float xOffset, yOffset;
                        if (isCropped()) {
                            xOffset = -(left + crop.getLeft()) * tileScale;
                            yOffset = -(top + crop.getTop()) * tileScale;
                        } else {
                            xOffset = -left * tileScale;
                            yOffset = -top * tileScale;
                        }

                        final float finalXOffset = xOffset;
                        final float finalYOffset = yOffset;
                        // The blank tile is cached before rendering starts so later frames find it
                        // and do not queue the same tile again. It is filled with the page
                        // colour when the invert filter is on, otherwise with white.
                        final Bitmap tile = Bitmap.createBitmap((int) tileWidth, (int) tileHeight, Bitmap.Config.RGB_565);
                        if (options.isFilterInvert()) {
                            tile.eraseColor(options.getPageColor());
                        } else
                            tile.eraseColor(Color.WHITE);
                        tileCache.put(key, tile);

                        Runnable bitmapRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (pdfSource.isReleased())
                                    return;

                                if (zoom != scaleHolder.getValue()) {
                                    Log.d("debug TilePdfDrawable" + pageIndex, "skip:" + zoom);
                                    // Removing the blank entry lets a later frame at this zoom
                                    // queue the tile again.
                                    tileCache.remove(key);
                                    return;
                                }

                                try {
                                    pdfSource.renderPageChecked(pageIndex, tile, (int) finalXOffset, (int) finalYOffset, (int) sizeWidth, (int) sizeHeight);
                                    //filter
                                    final Bitmap filteredBitmap = filterTileCopy(tile);
                                    tileCache.put(key, filteredBitmap);
                                } catch (Throwable ne) {
                                    ne.printStackTrace();
                                    // Any render or filter failure removes the entry, so the tile
                                    // is retried on a later frame rather than left blank.
                                    tileCache.remove(key);
                                }
                            }
                        };

                        // Registered in pendingTasks before it is submitted, so the next frame
                        // already knows this tile is still rendering.
                        FutureTask<Bitmap> futureTask = new FutureTask<>(bitmapRunnable, null);
                        pendingTasks.put(key, futureTask);
                        executor.submit(futureTask);
                        tileAdded = true;
                    }
                }
            }
        }

        // While tiles are queued or still rendering, each frame asks for another, so finished
        // tiles appear without any other trigger.
        if (tileAdded)
            invalidateSelf(); // draw next time
    }

    /**
     * Fills metrics with the full display size. From API 17 the real metrics are used; on older
     * versions getMetrics is used, and from API 14 the raw width and height are also read by
     * reflection.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static void readScreenMetrics(final Context context, final DisplayMetrics metrics) {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display defaultDisplay = windowManager.getDefaultDisplay();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            defaultDisplay.getRealMetrics(metrics);
        } else {
            defaultDisplay.getMetrics(metrics);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                try {
                    Method getRawWidth = Display.class.getMethod("getRawWidth");
                    Method getRawHeight = Display.class.getMethod("getRawHeight");
                    metrics.widthPixels = (Integer) getRawWidth.invoke(defaultDisplay);
                    metrics.heightPixels = (Integer) getRawHeight.invoke(defaultDisplay);
                } catch (Exception e) {
                    // keep the values from getMetrics
                }
            }
        }
    }

    /**
     * Maps each link's page-space bounds to drawable pixels at scale 1, shifted by the crop origin
     * when cropped. sort() puts left/right and top/bottom back in order in case the mapping
     * inverted them, so contains() works later.
     */
    private ArrayList<RectF> buildLinkBounds() {
        ArrayList<RectF> linkRects = new ArrayList<RectF>();
        List<PdfDocument.Link> links = this.pdfSource.getLinks(pageIndex);

        for (int i = 0; i < links.size(); ++i) {
            PdfDocument.Link link = links.get(i);

            RectF mapped = link.getBounds();
            int scale = 1;
            int pw = pageWidth * scale;
            int ph = pageHeight * scale;

            if (isCropped())
                mapped = this.pdfSource.mapRect(pageIndex, -crop.getLeft(), -crop.getTop(), pw, ph, 0, mapped);
            else //origin
                mapped = this.pdfSource.mapRect(pageIndex, 0, 0, pw, ph, 0, mapped);
            mapped.sort();

            // A link not fully inside the crop gets an empty rectangle instead of being dropped.
            // This keeps list indices aligned with getLinks and makes the link impossible to hit.
            if (isCropped() && !(new RectF(0, 0, getIntrinsicWidth(), getIntrinsicHeight()).contains(mapped))) {
                mapped = new RectF();
            }
            linkRects.add(mapped);
        }

        return linkRects;
    }

    /**
     * Page 3, tile (256, 512) at scale 1.7 gives "#3#256#512#1.7". The scale is part of the key,
     * so tiles at different zooms are separate entries.
     */
    private String tileKey(int x, int y, float scale) {
        String previewScale = String.valueOf(scale);

        return "#" + this.pageIndex + "#" + x + "#" + y + "#" + previewScale;
    }

    /**
     * Single-element holder written by drawTiles on the UI thread and read by worker tasks.
     */
    private class ScaleHolder {
        private final float[] value = new float[1];

        public float getValue() {
            return value[0];
        }

        public void setValue(float value) {
            this.value[0] = value;
        }
    }

    /**
     * LruCache measured in bytes through sizeOf, so its maximum is a byte budget rather than an
     * entry count.
     */
    private final class BitmapCache extends LruCache<String, Bitmap> {

        @TargetApi(Build.VERSION_CODES.KITKAT)
        private int byteSize(Bitmap bitmap) {
            int byteSize;

            if (Build.VERSION.SDK_INT >= 19) {
                byteSize = bitmap.getAllocationByteCount();
            } else if (Build.VERSION.SDK_INT >= 12) {
                byteSize = bitmap.getByteCount();
            } else {
                byteSize = bitmap.getRowBytes() * bitmap.getHeight();
            }
            return byteSize;
        }

        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return byteSize(bitmap);
        }


        private BitmapCache(int size) {
            super(size);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Nothing is drawn until the load task has finished.
        if (!ready) {
            return;
        }
        ViewParent parent = imageView.getParent().getParent();

        float offsetY = 0;
        float offsetX = 0;
        float previewScale = 1;
        float translateX = 0;
        float translateY = 0;
        float viewWidth;
        float viewHeight;

        // When the image sits inside a TextRecyclerView two levels up, the recycler's own zoom and
        // pan are folded into the image matrix so that the visible area matches what is on screen.
        if (parent instanceof TextRecyclerView) {
            imageView.getImageMatrix().getValues(matrixValues);
            Rect cicleRect = new Rect();
            imageView.getLocalVisibleRect(cicleRect);

            TextRecyclerView tbav = (TextRecyclerView) parent;
            Matrix scale_mat = tbav.getScaleMatrix();
            float[] matrixVal = new float[9];
            scale_mat.getValues(matrixVal);

            float scale = matrixVal[0];
            float mTranslateX = matrixVal[2];
            float mTranslateY = matrixVal[5];

            View imageViewParent = (View) imageView.getParent();
            // r is the visible share of the image view relative to the recycler, capped at 1; a
            // value of 0, when nothing is visible, is also treated as 1.
            float rw = (float) cicleRect.width() / tbav.getMeasuredWidth();
            float rh = (float) cicleRect.height() / tbav.getMeasuredHeight();
            float r = Math.max(rw, rh);
            if (r == 0 || 1.0f < r)
                r = 1.0f;

            offsetX = imageViewParent.getLeft() + mTranslateX / scale;
            offsetY = imageViewParent.getTop() + mTranslateY / scale;
            // The offset is only ever negative or zero, so it can shift the window left or up but
            // never right or down.
            offsetX = Math.min(0.0f, offsetX);
            offsetY = Math.min(0.0f, offsetY);

            matrixValues[Matrix.MTRANS_X] += offsetX;
            matrixValues[Matrix.MTRANS_Y] += offsetY;

            matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_X] * scale * r;
            matrixValues[Matrix.MSCALE_Y] = matrixValues[Matrix.MSCALE_Y] * scale * r;
            matrixValues[Matrix.MTRANS_X] = matrixValues[Matrix.MTRANS_X] * scale * r;
            matrixValues[Matrix.MTRANS_Y] = matrixValues[Matrix.MTRANS_Y] * scale * r;

            viewWidth = tbav.getMeasuredWidth() * r;
            viewHeight = tbav.getMeasuredHeight() * r;

            // The window is widened by one tile along the scroll direction, so tiles just off
            // screen are queued early. For right-to-left horizontal scrolling, the translation is
            // also shifted by one tile.
            if (tbav.isVertical())
                viewHeight += TILE_SIZE;
            else {
                viewWidth += TILE_SIZE;
                if (!tbav.isLeftToRight())
                    matrixValues[Matrix.MTRANS_X] += TILE_SIZE;
            }
        } else {
            imageView.getImageMatrix().getValues(matrixValues);
            viewWidth = imageView.getMeasuredWidth();
            viewHeight = imageView.getMeasuredHeight();
        }

        translateX = matrixValues[2];
        translateY = matrixValues[5];

        previewScale = matrixValues[0];
        // The zoom is snapped, raised to at least the base scale and 1, and capped at three times
        // the base scale. For example, base 1.35 and matrix scale 2.2 give 2.35, which is under
        // the cap of 4.05.
        previewScale = snapScale(previewScale);
        previewScale = Math.max(this.scale, previewScale);
        previewScale = 1.0f > previewScale ? 1.0f : previewScale;
        //limit max scale
        previewScale = previewScale > this.scale * 3f ? this.scale * 3f : previewScale;

        float left = -translateX;
        float top = -translateY;
        float right = left + viewWidth;
        float bottom = top + viewHeight;

        // Dividing by the unsnapped matrix scale turns the screen window into intrinsic
        // coordinates, the same space used by the tile grid.
        float leftScaled = left / matrixValues[0];
        float topScaled = top / matrixValues[0];
        float rightScaled = right / matrixValues[0];
        float bottomScaled = bottom / matrixValues[0];
        RectF visibleRect = new RectF(leftScaled, topScaled, rightScaled, bottomScaled);

        drawTiles(canvas, previewScale, visibleRect);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(highlightColor);
        // Each link is marked by a line along its bottom edge only; empty rectangles for
        // cropped-out links give zero-length lines.
        for (int i = 0; i < linkBounds.size(); ++i) {
            RectF mapped = linkBounds.get(i);
            canvas.drawLine(mapped.left, mapped.bottom, mapped.right, mapped.bottom, paint);
        }
    }

    @Override
    protected void finalize() {
        Log.d("debug TilePdfDrawable" + pageIndex, "-----------finalize------------");
        // When the drawable is collected, its page index is recorded in the shared page cache.
        registry.put(pageIndex, pageIndex);
    }

    @Override
    public int getAlpha() {
        return this.paint.getAlpha();
    }

    @Override
    public int getIntrinsicHeight() {
        // Uses the crop size when cropped and the page size otherwise; the tile grid, visible area
        // and link rectangles are all in this coordinate space.
        if (isCropped())
            return crop.getHeight();
        else
            return pageHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        if (isCropped())
            return crop.getWidth();
        else
            return pageWidth;
    }

    @Override
    public int getOpacity() {
        // Opacity follows the shared paint's alpha: any value below 255 reports translucent.
        return this.paint.getAlpha() < 255 ? PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE;
    }

    @Override
    public void setAlpha(int alpha) {
        if (alpha != this.paint.getAlpha()) {
            this.paint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        this.paint.setColorFilter(cf);
        invalidateSelf();
    }

    /**
     * x and y are in drawable coordinates. The first rectangle containing the point wins, and its
     * index selects the link from a fresh getLinks call. The result is null before loading
     * finishes or when nothing is hit.
     */
    public PdfDocument.Link getLinkAt(float x, float y) {
        if (this.linkBounds != null) {

            for (int i = 0; i < this.linkBounds.size(); ++i) {
                RectF bounds = linkBounds.get(i);
                if (bounds.contains(x, y)) {
                    PdfDocument.Link result = this.pdfSource.getLinks(pageIndex).get(i);
                    Log.d("debug TilePdfDrawable", "current pageNo:" + pageIndex);
                    Log.d("debug TilePdfDrawable", "link.getUri:" + result.getUri());
                    Log.d("debug TilePdfDrawable", "link.getDestPageIdx:" + result.getDestPageIdx());

                    return result;
                }
            }
        }

        return null;
    }

    /**
     * Rounds the fractional part up to 0, 0.35, 0.7 or the next whole number, so nearby zooms
     * share tile keys. Examples: 1.0 stays 1.0, 1.2 becomes 1.35, 1.5 becomes 1.7 and 1.8 becomes
     * 2.0.
     */
    private float snapScale(float previewScale) {
        int integerPart = (int) previewScale;
        float decimalPart = previewScale - integerPart;

        if (decimalPart == 0) {
            decimalPart = 0.00f;
        } else if (decimalPart <= 0.35f) {
            decimalPart = 0.35f;
        } else if (decimalPart <= 0.7f) {
            decimalPart = 0.7f;
        } else if (decimalPart <= 1f) {
            decimalPart = 1f;
        } else {
            decimalPart = 0f;
        }

        return integerPart + decimalPart;
    }

    /**
     * Whether a crop region is in use
     */
    private boolean isCropped() {
        // hasCrop is fixed at construction, while crop stays null until computeCrop runs on the
        // load thread; until then the page is treated as uncropped.
        return hasCrop && crop != null;
    }

    /**
     * The cache is sized in bytes, since sizeOf is overridden: enough tiles to cover twice the
     * screen in each direction, at 256 x 256 x 4 bytes each. A 1080 x 1920 screen gives 9
     * x 15 tiles, and 9 x 15 x 262144 = 35,389,440 bytes.
     */
    private void initCache(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        readScreenMetrics(context, metrics);
        int widthTiles = (int) Math.ceil(metrics.widthPixels * 2 / (float) TILE_SIZE);
        int heightTiles = (int) Math.ceil(metrics.heightPixels * 2 / (float) TILE_SIZE);

        int cacheSize = widthTiles * heightTiles * TILE_SIZE * TILE_SIZE * 4;
        tileCache = new BitmapCache(cacheSize);

        /*
            maxSize – for caches that do not override sizeOf(Object, Object), this is the maximum number
            of entries in the cache. For all other caches, this is the maximum sum of the sizes
            of the entries in this cache.
         */
    }

    /**
     * Called on the main thread once a load completes, after the first invalidate. It is not
     * called when the document was released or the page failed validation.
     */
    public interface PageLoadListener {
        void onLoaded();
    }
}
