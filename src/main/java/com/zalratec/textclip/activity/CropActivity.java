/*
 * Renders one PDF page into a bitmap and lets the user choose a crop region on it. The region can
 * be set by hand (free, or locked to an aspect ratio taken from the view) or by automatic content
 * detection with adjustable padding. onCreate loads the saved crop settings and binds the views,
 * then posts initCropView so that it runs after layout. initCropView installs the listeners,
 * renders the page into sourceBitmap and sets the starting rectangle. Detection and padding both
 * work in sourceBitmap pixel coordinates. Apply writes the result to SettingsStore and closes the
 * screen.
 */
package com.zalratec.textclip.activity;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.database.DisplayUtils;
import app.database.FileUtils;
import app.database.ReaderSettings;
import app.model.FitMode;
import app.model.PdfDocumentWrapper;

import com.edmodo.cropper.CropImageView;
import com.zalratec.textclip.R;
import com.zalratec.textclip.component.ListDirItem;
import com.zalratec.textclip.component.SettingsStore;
import com.zalratec.textclip.etc.PageSize;

import java.io.IOException;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

// 자르기 화면
public class CropActivity extends AppCompatActivity {

    private CropImageView cropView;

    /**
     * Page bitmap created by renderPage at the size that fits the view. findContentRect and
     * expandRect both read it, so the fractions they produce are relative to its width and height.
     */
    private Bitmap sourceBitmap;

    /**
     * Loaded from the saved cropYn setting and set to true when the user applies a crop.
     */
    boolean hasCrop;
    boolean autoDetect;
    /**
     * Five slots. Index 0 is a flag: nonzero means a region was saved, and apply writes 1. Indices
     * 1 to 4 hold the four values from getCroppedImageRectF. initCropView passes them in that
     * order to the RectF constructor, which is the same slot order expandRect fills.
     */
    float[] cropValues;

    /**
     * Padding percentages taken from the seek bars. expandRect applies each one to the larger of
     * the two gaps on its axis.
     */
    int verticalPadding;
    int horizontalPadding;

    private ImageButton verticalButton, horizontalButton, resetButton, applyButton;
    private TextView verticalLabel, horizontalLabel, resetLabel;
    private CheckBox autoCheckBox;
    private LinearLayout autoLayout, seekLayout;
    
    private SeekBar verticalSeek, horizontalSeek;

    /**
     * Wraps the base context with the one DisplayUtils.createLocalizedContext returns, so
     * resources loaded by this activity resolve through it.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(DisplayUtils.createLocalizedContext(newBase));
    }

    /**
     * Returns, in bitmap pixels, the bounding box of the Canny edges. Top and bottom come from
     * edges over the whole image. Left and right come from edges left after blacking out a band of
     * height/17 at the top and at the bottom. If there are no edges, or OpenCV throws, it returns
     * the default rectangle (0,0,1,1).
     */
    private Rect findContentRect(Bitmap originImage) {
        try {
            // Probes whether the OpenCV native code is linked, and loads OpenCV's bundled library if
            // not. If that load also fails, later native calls throw and the outer catch keeps the
            // default rect.
            Core.getBuildInformation();
        } catch (Exception | UnsatisfiedLinkError e) {
            e.printStackTrace();
            try {
                nu.pattern.OpenCV.loadLocally();
            } catch (Exception | UnsatisfiedLinkError e2) {
                e2.printStackTrace();
            }
        }
        int left_margin = 0;
        int right_margin = 1;
        int top_margin = 0;
        int bottom_margin = 1;
        Bitmap img_bitmap;
        // sourceBitmap is RGB_565, so it is copied to ARGB_8888 here. That gives bitmapToMat a
        // four-channel RGBA Mat, which is what COLOR_RGBA2GRAY expects.
        if(originImage.getConfig() != Bitmap.Config.ARGB_8888) {
            img_bitmap = originImage.copy(Bitmap.Config.ARGB_8888, false);
        } else {
            img_bitmap = originImage;
        }
        try {
            int width = img_bitmap.getWidth();
            int height = img_bitmap.getHeight();
            // Height of each masked band. Example: a 1700-pixel-tall bitmap gives cutbar 100, so
            // rows 0 to 100 and 1600 to 1700 are blacked out.
            int cutbar = (int) (height/17.f);

            Mat img_mat = new Mat();
            Mat canny_mat = new Mat();

            Mat aux = new Mat();
            Mat aux1 = new Mat();

            Utils.bitmapToMat(img_bitmap, img_mat);
            Imgproc.cvtColor(img_mat, canny_mat, Imgproc.COLOR_RGBA2GRAY);

            // The kernel is wider than it is tall, so neighbouring marks on a line smear together
            // horizontally. Pages larger than 1000 on both sides use 9x3, pages larger than 500
            // use 7x3, and smaller pages are not blurred.
            try {
                if(width > 1000 && height > 1000) {
                    Imgproc.GaussianBlur(canny_mat, canny_mat, new Size(9, 3), 5, 3);
                } else
                if(width > 500 && height > 500) {
                    Imgproc.GaussianBlur(canny_mat, canny_mat, new Size(7, 3), 5, 3);
                }
            } catch (CvException e) {
                e.printStackTrace();
            }
            // Thresholds 70 and 200 with a 3x3 Sobel aperture. Edge pixels come out nonzero and
            // everything else is zero.
            Imgproc.Canny(canny_mat, canny_mat, 70, 200, 3, false);

            // Collects the coordinates of every edge pixel. An empty result means no edges were
            // found, and the default margins are kept.
            Core.findNonZero(canny_mat, aux);

            if(!aux.empty()) {
                MatOfPoint aux_points = new MatOfPoint(aux);
                org.opencv.core.Rect aux_rect = Imgproc.boundingRect(aux_points);
                aux_points.release();
                // 위아래 띠를 가린 뒤 좌우 경계를 다시 구함
                Imgproc.rectangle(canny_mat, new Point(0,0), new Point(width, cutbar), new Scalar(0,0,0), Imgproc.FILLED);
                Imgproc.rectangle(canny_mat, new Point(0,height-cutbar), new Point(width, height), new Scalar(0,0,0), Imgproc.FILLED);

                // If the masked image has no edges, aux1_rect stays at zero size at the origin, so
                // both left_margin and right_margin become 0.
                Core.findNonZero(canny_mat, aux1);
                org.opencv.core.Rect aux1_rect = new org.opencv.core.Rect();
                if (!aux1.empty()) {
                    MatOfPoint aux1_points = new MatOfPoint(aux1);
                    aux1_rect = Imgproc.boundingRect(aux1_points);
                    aux1_points.release();
                }
                // Horizontal bounds come from the masked pass and vertical bounds from the
                // unmasked pass.
                left_margin = aux1_rect.x;
                top_margin = aux_rect.y;
                right_margin = left_margin + aux1_rect.width;
                bottom_margin = top_margin + aux_rect.height;
            }
            img_mat.release();
            canny_mat.release();
            aux.release();
            aux1.release();
        } catch (Exception | UnsatisfiedLinkError | NoClassDefFoundError e) {
            e.printStackTrace();
        }

        return new Rect(left_margin, top_margin, right_margin, bottom_margin);
    }

    /**
     * Pads the content rectangle and converts it to fractions of sourceBitmap. Example: width
     * 1000, left 100, right 800. The gaps are 100 and 200, so the margin is 200. At 50 percent
     * padding, marginX is 100, giving left 0 and right 900, which returns x 0.0 and width 0.9.
     * Integer division truncates the margin.
     */
    private RectF expandRect(Rect rect) {
        int left = rect.left;
        int top = rect.top;
        int right = rect.right;
        int bottom = rect.bottom;

        int maxWidth = sourceBitmap.getWidth();
        int maxHeight = sourceBitmap.getHeight();

        int horizontalMargin = Math.max(left, maxWidth - right);
        int verticalMargin = Math.max(top, maxHeight - bottom);

        int marginX = (horizontalMargin * horizontalPadding)/100;
        int marginY = (verticalMargin * verticalPadding)/100;

        left -= marginX;
        right += marginX;
        top -= marginY;
        bottom += marginY;

        // Clamping keeps the padded rectangle inside the bitmap, so every returned fraction stays
        // between 0 and 1.
        if(left < 0) left = 0;
        if(right > maxWidth) right = maxWidth;
        if(top < 0) top = 0;
        if(bottom > maxHeight) bottom = maxHeight;

        // The third and fourth values are width and height fractions, not right and bottom edges.
        float x = (float)left/maxWidth;
        float y = (float)top/maxHeight;
        float width = (float)(right - left)/maxWidth;
        float height = (float)(bottom - top)/maxHeight;

        return new RectF(x, y, width, height);
    }

    /**
     * The order matters. The listeners capture cropView's size, renderPage must create
     * sourceBitmap before detection reads it, and initCropWindow comes last so the view is built
     * from whatever starting rectangle was set.
     */
    private void initCropView(ListDirItem item, int offset) throws IOException {
        setupSeekBars();
        setupListeners();

        renderPage(item, offset, cropView);

        if(autoDetect) {
            Rect initCropRect = findContentRect(sourceBitmap);
            RectF initCropFRect = expandRect(initCropRect);

            cropView.setInitRect(initCropFRect);
        } else {
            // If auto is off and no region was saved, no starting rectangle is set and cropView
            // keeps its own default.
            if (cropValues[0] != 0) {
                RectF initCropFRect = new RectF(cropValues[1], cropValues[2], cropValues[3], cropValues[4]);
                cropView.setInitRect(initCropFRect);
            }
        }

        cropView.initCropWindow();
    }

    /**
     * When condition is true, the aspect and reset buttons and their labels fade out; when false,
     * they fade in. Each listener disables or enables its view when the fade ends. Hide fades are
     * staggered 90/180/270 ms and show fades run in reverse order. With animate false, every
     * duration is 0.
     */
    private void animateControls(boolean condition, boolean animate) {
        if(animate) {
            if (condition) {
                verticalButton.animate().setDuration(90).alpha(0).setListener(new HideOnEndListener(verticalButton)).start();
                verticalLabel.animate().setDuration(90).alpha(0).setListener(new HideOnEndListener(verticalLabel)).start();
                horizontalButton.animate().setDuration(180).alpha(0).setListener(new HideOnEndListener(horizontalButton)).start();
                horizontalLabel.animate().setDuration(180).alpha(0).setListener(new HideOnEndListener(horizontalLabel)).start();
                resetButton.animate().setDuration(270).alpha(0).setListener(new HideOnEndListener(resetButton)).start();
                resetLabel.animate().setDuration(270).alpha(0).setListener(new HideOnEndListener(resetLabel)).start();
            } else {
                verticalButton.animate().setDuration(270).alpha(1).setListener(new ShowOnEndListener(verticalButton)).start();
                verticalLabel.animate().setDuration(270).alpha(1).setListener(new ShowOnEndListener(verticalLabel)).start();
                horizontalButton.animate().setDuration(180).alpha(1).setListener(new ShowOnEndListener(horizontalButton)).start();
                horizontalLabel.animate().setDuration(180).alpha(1).setListener(new ShowOnEndListener(horizontalLabel)).start();
                resetButton.animate().setDuration(90).alpha(1).setListener(new ShowOnEndListener(resetButton)).start();
                resetLabel.animate().setDuration(90).alpha(1).setListener(new ShowOnEndListener(resetLabel)).start();
            }
        } else {
            if (condition) {
                verticalButton.animate().setDuration(0).alpha(0).setListener(new HideOnEndListener(verticalButton)).start();
                verticalLabel.animate().setDuration(0).alpha(0).setListener(new HideOnEndListener(verticalLabel)).start();
                horizontalButton.animate().setDuration(0).alpha(0).setListener(new HideOnEndListener(horizontalButton)).start();
                horizontalLabel.animate().setDuration(0).alpha(0).setListener(new HideOnEndListener(horizontalLabel)).start();
                resetButton.animate().setDuration(0).alpha(0).setListener(new HideOnEndListener(resetButton)).start();
                resetLabel.animate().setDuration(0).alpha(0).setListener(new HideOnEndListener(resetLabel)).start();
            } else {
                verticalButton.animate().setDuration(0).alpha(1).setListener(new ShowOnEndListener(verticalButton)).start();
                verticalLabel.animate().setDuration(0).alpha(1).setListener(new ShowOnEndListener(verticalLabel)).start();
                horizontalButton.animate().setDuration(0).alpha(1).setListener(new ShowOnEndListener(horizontalButton)).start();
                horizontalLabel.animate().setDuration(0).alpha(1).setListener(new ShowOnEndListener(horizontalLabel)).start();
                resetButton.animate().setDuration(0).alpha(1).setListener(new ShowOnEndListener(resetButton)).start();
                resetLabel.animate().setDuration(0).alpha(1).setListener(new ShowOnEndListener(resetLabel)).start();
            }
        }
    }

    private void setSeekLayoutVisible(boolean isVisible) {
        if (isVisible) {
            seekLayout.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the seek bar area's space in the layout, so the other controls do
            // not move when auto mode is toggled.
            seekLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void setupListeners() {
        // The view size is captured once, after layout, and reused by both aspect buttons.
        final int width = cropView.getWidth();
        final int height = cropView.getHeight();

        verticalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropView.resetCropWindow();
                cropView.setFixedAspectRatio(true);
                // The two aspect buttons pass the captured dimensions in opposite orders, and each
                // swaps its order in landscape. Example: a 1080x1920 view in portrait gives the
                // vertical button 1920:1080 and the horizontal button 1080:1920.
                if (DisplayUtils.isLandscape(DisplayUtils.getOrientation(CropActivity.this))) {
                    cropView.setAspectRatio(width, height);
                } else {
                    cropView.setAspectRatio(height, width);
                }
                cropView.invalidate();
            }
        });

        horizontalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropView.resetCropWindow();
                cropView.setFixedAspectRatio(true);
                if (DisplayUtils.isLandscape(DisplayUtils.getOrientation(CropActivity.this))) {
                    cropView.setAspectRatio(height, width);
                } else {
                    cropView.setAspectRatio(width, height);
                }
                cropView.invalidate();
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the fixed ratio so the crop window can be resized freely.
                cropView.resetCropWindow();
                cropView.setFixedAspectRatio(false);
                cropView.invalidate();
            }
        });

        autoCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking shows the padding bars, hides the manual buttons and replaces the
                // window with the detected, padded rectangle. Unchecking reverses that and reuses
                // the reset handler to return to a free window.
                if (isChecked) {
                    setSeekLayoutVisible(true);

                    animateControls(true, true);

                    Rect initCropRect = findContentRect(sourceBitmap);
                    RectF initCropFRect = expandRect(initCropRect);

                    cropView.setInitRect(initCropFRect);
                    cropView.requestLayout();
                    cropView.invalidate();
                } else {
                    setSeekLayoutVisible(false);

                    animateControls(false, true);

                    resetButton.performClick();
                }
            }
        });

        autoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling the checkbox here fires the checked-change listener above, so tapping
                // the row behaves like tapping the box.
                autoCheckBox.setChecked(!autoCheckBox.isChecked());
            }
        });

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The returned array is read up to index 5, so it must hold at least six values.
                float[] cropPoints = cropView.getCroppedImageRectF();

                float[] cropRects = new float[5];
                // 저장된 값 있음 표시
                cropRects[0] = 1;
                cropRects[1] = cropPoints[0];
                cropRects[2] = cropPoints[1];
                cropRects[3] = cropPoints[2];
                cropRects[4] = cropPoints[3];
                // 나머지 값은 읽기만 하고 저장하지 않음
                float cropExtraStart = cropPoints[4];
                float cropExtraEnd = cropPoints[5];

                cropView.getDrawable();

                // The fields are updated first so the values written to the store are the ones now
                // on screen. Both paddings are saved even when auto mode is off.
                hasCrop = true;
                autoDetect = autoCheckBox.isChecked();
                cropValues = cropRects;

                SettingsStore store = new SettingsStore(CropActivity.this);
                store.setTextCropYn(hasCrop);
                store.setTextCropAuto(autoDetect);
                store.setTextCropRatios(cropValues);
                store.setTextCropAutoPadV(verticalPadding);
                store.setTextCropAutoPadH(horizontalPadding);

                Log.d("debug CropActivity", "opt_crop_auto_pad_v:"+verticalPadding);
                // No result Intent is set, so the chosen region exists only in SettingsStore.
                finish();
            }
        });
    }

    /**
     * Each bar runs detection again when a drag starts and caches the result. Every progress step
     * then pads that same cached rectangle, so padding never accumulates. Progress changes made
     * from code (fromUser false) are ignored.
     */
    private void setupSeekBars() {
        verticalSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Filled in onStartTrackingTouch before the drag's progress callbacks use it.
            Rect initCropRect;
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    verticalPadding = progress;
                    RectF cropRect = expandRect(initCropRect);
                    cropView.setInitRect(cropRect);
                    cropView.requestLayout();
                    cropView.invalidate();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                initCropRect = findContentRect(sourceBitmap);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        horizontalSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            Rect initCropRect;
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    horizontalPadding = progress;
                    RectF cropRect = expandRect(initCropRect);
                    cropView.setInitRect(cropRect);
                    cropView.requestLayout();
                    cropView.invalidate();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                initCropRect = findContentRect(sourceBitmap);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Restores the controls from the loaded settings, so it has to run after onCreate has filled
     * those fields.
     */
    private void bindViews() {
        seekLayout = findViewById(R.id.crop_seek_layout);

        verticalSeek = findViewById(R.id.crop_seek_vertical);
        horizontalSeek = findViewById(R.id.crop_seek_horizontal);

        verticalButton = findViewById(R.id.crop_btn_vert);
        horizontalButton = findViewById(R.id.crop_btn_hori);
        resetButton = findViewById(R.id.crop_btn_reset);
        applyButton = findViewById(R.id.crop_btn_apply);
        autoCheckBox = findViewById(R.id.crop_chk_auto);

        verticalLabel = findViewById(R.id.crop_txt_vert);
        horizontalLabel = findViewById(R.id.crop_txt_hori);
        resetLabel = findViewById(R.id.crop_txt_reset);

        autoLayout = findViewById(R.id.crop_layout_auto);

        // The checked-change and seek bar listeners are attached only later, in initCropView.
        // Setting the saved state here therefore triggers no detection while sourceBitmap does not
        // exist yet.
        autoCheckBox.setChecked(autoDetect);

        verticalSeek.setProgress(verticalPadding);
        horizontalSeek.setProgress(horizontalPadding);
        setSeekLayoutVisible(autoDetect);

        if(autoDetect) {
            // Hides the manual buttons at once, with no visible fade, when the screen opens in
            // auto mode.
            animateControls(true, false);
        }
    }

    private void setFullscreen() {
        // Setting layout draw area
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_crop);

        cropView = (CropImageView) findViewById(R.id.crop_img);
        cropView.setGuidelines(2);

        // Loaded settings are copied into fields so the listeners can change them and the apply
        // handler can write them back.
        ReaderSettings settings = new ReaderSettings(this, 2, 20);

        hasCrop = settings.cropYn;
        autoDetect = settings.cropAuto;
        cropValues = settings.cropRatios;
        verticalPadding = settings.cropAutoPadV;
        horizontalPadding = settings.cropAutoPadH;


        DisplayUtils.setUnspecifiedOrientation(this);

        setFullscreen();

        bindViews();

        Intent intent = new Intent(this.getIntent());

        final ListDirItem item = intent.getParcelableExtra("ListDirItem");
        // If the extra is missing, the offset defaults to -1.
        final int offset = intent.getIntExtra("pdf_offset", -1);

        // Deferred until after layout, so cropView has a nonzero size for renderPage's scaling and
        // for the aspect buttons. If the page cannot be read, the screen closes.
        cropView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    initCropView(item, offset);
                } catch (IOException e) {
                    e.printStackTrace();
                    finish();
                }
            }
        });
    }

    /**
     * Opens the document, scales the page's size to fit the view with FitMode.BOTH, and renders
     * the whole page into a new RGB_565 bitmap. The document is closed in finally, and the bitmap
     * is kept and shown after that.
     */
    protected void renderPage(ListDirItem item, int offset, CropImageView view) throws IOException {
        // Type 1 opens the document by path, and type 4 by contentUri parsed as a Uri.
        PdfDocumentWrapper pdfDoc = null;

        // FileType
        if(item.storage == 1 )
            pdfDoc = new PdfDocumentWrapper(item.path);
        else if(item.storage == 4 )
            pdfDoc = new PdfDocumentWrapper(Uri.parse(item.contentUri));

        try {
            pdfDoc.open(this);
            com.shockwave.pdfium.util.Size size = pdfDoc.getPageSize(offset);

            PageSize drawSize = FileUtils.calcScaledSize(FitMode.BOTH, size.getWidth(),
                    size.getHeight(), view.getWidth(), view.getHeight());
            Log.d("debug CropActivity", "drawSize.getWidth:"+drawSize.getWidth());
            Log.d("debug CropActivity", "drawSize.getHeight:"+drawSize.getHeight());

            // RGB_565 uses two bytes per pixel. findContentRect converts this bitmap to ARGB_8888
            // before processing it.
            sourceBitmap = Bitmap.createBitmap(drawSize.getWidth(), drawSize.getHeight(), Bitmap.Config.RGB_565);
            pdfDoc.openPage(offset);
            pdfDoc.renderPageArea(offset, sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        } finally {
            pdfDoc.close();
        }

        view.setImageBitmap(sourceBitmap);
    }

    /**
     * Disables its view when the fade ends, so a control at alpha 0 cannot be tapped. The view
     * stays VISIBLE, so the layout does not change. A cancelled fade leaves the enabled state as
     * it was.
     */
    private class HideOnEndListener implements Animator.AnimatorListener {
        final View view;

        HideOnEndListener(View view) {
            this.view = view;
        }

        @Override
        public void onAnimationStart(Animator animation) { }

        @Override
        public void onAnimationEnd(Animator animation) {
            view.setEnabled(false);
        }

        @Override
        public void onAnimationCancel(Animator animation) { }

        @Override
        public void onAnimationRepeat(Animator animation) { }
    }

    /**
     * Re-enables its view when the fade-in ends. Until then, a control that is still fading in
     * stays disabled if it was hidden before.
     */
    private class ShowOnEndListener implements Animator.AnimatorListener {
        final View view;

        ShowOnEndListener(View view) {
            this.view = view;
        }

        @Override
        public void onAnimationStart(Animator animation) { }

        @Override
        public void onAnimationEnd(Animator animation) {
            view.setEnabled(true);
        }

        @Override
        public void onAnimationCancel(Animator animation) { }

        @Override
        public void onAnimationRepeat(Animator animation) { }
    }
}
