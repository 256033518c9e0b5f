/*
 * Finds the printed area of a rendered PDF page and filters page bitmaps with OpenCV. initOpenCv()
 * must run first: if the native library cannot be loaded it sets nativeUnavailable, and
 * renderAndProcess() and applyEnhancements() then return without doing any work.
 * renderAndProcess() renders a page at the CropRegion's size, and detectAndCrop() narrows that
 * region to the content plus margins. cropToFractions() instead cuts the region by given
 * fractions.
 */
package app.imaging;

import android.graphics.Bitmap;

import app.model.PdfDocumentWrapper;

import com.zalratec.textclip.FileType.CropRegion;
import com.zalratec.textclip.FileType.LayoutOptions;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;


/**
 * 调整图片亮度.<br>
 */
public class ImageEnhancer {

    private boolean nativeUnavailable = false;


    /**
     * Writes the bounding box of the Canny edges into cropRegion, padded by percentage margins and
     * clamped to the image. With no edges, or a box with no area, the region stays as it was. It
     * releases source, so the caller must not use that Mat afterwards.
     */
    private void detectAndCrop(int topPercent, int sidePercent, Mat source, CropRegion cropRegion) {
        try {

            int width = source.width();
            int height = source.height();
            // Height of the header and footer bands, for example 100 px on a 1700 px page. These
            // bands are blacked out only when measuring the left and right bounds.
            int topBottomCropHeight = height / 17;

            Mat modifyRegion = new Mat();

            Mat sourceRegion = new Mat();

            Mat marginRegion = new Mat();


            Imgproc.cvtColor(source, modifyRegion, Imgproc.COLOR_RGBA2GRAY);

            // 高斯模糊的原理相当简单，就是用一个模板（或称卷积、掩模）扫描图像中的每一个像素，用模板确定的邻域内像素的加权平均灰度值去替代模板中心像素点的值。高斯模糊对于消除呈高斯分布的噪声十分有效。
            // 参数 水平卷积核的宽度，垂直卷积核的宽度，水平方向的标准差，垂直方向的标准差
            // 高斯内核的宽度和高度可以不同，但它们都应该是正数和奇数。
            try {
                if (width > 1000 && height > 1000) {
                    Imgproc.GaussianBlur(modifyRegion, modifyRegion, new Size(9.0, 3.0), 5.0, 3.0);
                } else if (width > 500 && height > 500) {
                    Imgproc.GaussianBlur(modifyRegion, modifyRegion, new Size(7.0, 3.0), 5.0, 3.0);
                }
            } catch (CvException e) {
                e.printStackTrace();
            }
            // 使用 Canny 进行边缘检测，获得边缘
            Imgproc.Canny(modifyRegion, modifyRegion, 70, 200, 3, false);

            // 返回非零元素的位置列表 Core.findNonZero()  存在坐标
            Core.findNonZero(modifyRegion, marginRegion);
            if (!marginRegion.empty()) {


                // 计算一个点集的最小外接矩形
                Rect rect = Imgproc.boundingRect(new MatOfPoint(marginRegion));
                // 遮盖顶部和底部的条带（页眉页脚），只影响左右边界的计算
                Imgproc.rectangle(modifyRegion, new Point(0, 0), new Point(width, topBottomCropHeight), new Scalar(0, 0, 0), Imgproc.FILLED); // Scalar(BGR)
                Imgproc.rectangle(modifyRegion, new Point(0, height - topBottomCropHeight), new Point(width, height), new Scalar(0, 0, 0), Imgproc.FILLED); // Scalar(BGR)


                // src	单通道数组，即二进制图像。
                // idx	返回非零像素的坐标X、Y组成的Point位置列表，该列表以1xN / Nx1的Mat格式输出。
                Core.findNonZero(modifyRegion, sourceRegion);
                Rect sourceRect = new Rect();
                if (!sourceRegion.empty()) {
                    sourceRect = Imgproc.boundingRect(new MatOfPoint(sourceRegion));
                }

                // 左右边界取遮盖后的结果，上下边界取遮盖前的结果
                int sourceLeft = sourceRect.x;
                int sourceRight = sourceRect.x + sourceRect.width;
                int sourceTop = rect.y;
                int sourceBottom = rect.y + rect.height;


                // The margin comes from the larger of the two gaps, so both sides get the same
                // padding. Example: width 1000, edges spanning x 100 to 850, sidePercent 20. The
                // gaps are 100 and 150, the margin is 150*20/100 = 30, giving left 70 and right
                // 880.
                int marginWidth = Math.max(sourceLeft, width - sourceRight);
                int marginHeight = Math.max(sourceTop, height - sourceBottom);


                marginWidth = marginWidth * sidePercent / 100;
                marginHeight = marginHeight * topPercent / 100;


                sourceLeft -= marginWidth;
                sourceRight += marginWidth;

                sourceTop -= marginHeight;
                sourceBottom += marginHeight;

                if (sourceLeft < 0) {
                    sourceLeft = 0;
                }
                if (sourceRight > width) {
                    sourceRight = width;
                }
                if (sourceTop < 0) {
                    sourceTop = 0;
                }
                if (sourceBottom > height) {
                    sourceBottom = height;
                }

                if (sourceLeft >= 0 && sourceTop >= 0 && sourceRight - sourceLeft > 0 && sourceBottom - sourceTop > 0) {
                    cropRegion.setRect(sourceLeft, sourceTop, sourceRight - sourceLeft, sourceBottom - sourceTop);
                }
            }
            modifyRegion.release();
            sourceRegion.release();
            marginRegion.release();
            source.release();
        } catch (Exception | UnsatisfiedLinkError | NoClassDefFoundError e) {
            e.printStackTrace();
        }
    }


    /**
     * 伽马变换图像增强
     */
    private Mat applyGamma(Mat source, float gamma) {
        Mat ret = new Mat();
        // gamma is given in tenths, and 0 counts as 10, which is the identity table. Each entry is
        // 255*(i/255)^(1/gamma). The call with 7 gives an exponent of about 1.43, so 128 maps to
        // 95 while 0 and 255 stay fixed, which darkens midtones.
        if (gamma == 0) gamma = 1;
        gamma /= 10;
        double inverseGamma = 1 / (double) gamma;
        Mat lut = new Mat(1, 256, CvType.CV_8UC1);
        byte[] lutData = new byte[(int) (lut.total() * lut.channels())];
        lut.get(0, 0, lutData);
        for (int i = 0; i < 256; i++)
            lutData[i] = (byte) (int) (Math.pow(i / 255.0, inverseGamma) * 255);
        lut.put(0, 0, lutData);
        // LUT maps every channel, alpha included, and alpha 255 stays 255. The result is a new Mat
        // that the caller owns and releases.
        Core.LUT(source, lut, ret);
        lut.release();
        return ret;
    }

    /**
     * 转为黑白图片
     */
    private Mat toGrayscale(Mat source) {
        try {
            Mat gray = new Mat();

            // Converting to gray and back to RGBA keeps four channels, so the later filters and
            // matToBitmap see the same layout. The result is written into source.
            Imgproc.cvtColor(source, gray, Imgproc.COLOR_RGBA2GRAY);
            Imgproc.cvtColor(gray, source, Imgproc.COLOR_GRAY2RGBA);
            gray.release();
        } catch (Exception | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return source;
    }

    /**
     * 颜色反转
     */
    private Mat invertColors(Mat source) {
        try {
            List<Mat> rgb = new ArrayList<Mat>();
            Core.split(source, rgb);

            // Only the first three channels are inverted; a fourth channel is set to 255, so the
            // output is fully opaque.
            Core.bitwise_not(rgb.get(0), rgb.get(0));
            Core.bitwise_not(rgb.get(1), rgb.get(1));
            Core.bitwise_not(rgb.get(2), rgb.get(2));

            if (rgb.size() == 4) {
                rgb.get(3).setTo(new Scalar(255));
            }

            Core.merge(rgb, source);
            for (int i = 0; i < rgb.size(); i++) {
                rgb.get(i).release();
            }
        } catch (Exception | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return source;
    }

    /**
     * 锐化
     */
    private Mat sharpen(Mat source, int spacing) {
        if (spacing == 0)
            return source; //skip

        try {
            Mat blur = new Mat();
            // Unsharp masking: result = (1.4+s)*source - (0.4+s)*blur, with s = spacing/10. The
            // weights sum to 1, so flat areas keep their brightness. For example, spacing 5 gives
            // weights 1.9 and -0.9.
            float radiusTemp = spacing / 10f;
            Imgproc.GaussianBlur(source, blur, new Size(5, 5), 5, 5);

            Core.addWeighted(blur, -0.4f - radiusTemp, source, 1.4f + radiusTemp, 0.0, source);
            blur.release();
        } catch (Exception | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        return source;
    }

    /**
     * Does nothing unless some filter or cropping is enabled. getBuildInformation() tests whether
     * the library is already loaded; if it fails, loadLocally() is tried once, and only that
     * failure sets nativeUnavailable. The method is synchronized so concurrent callers do not load
     * the library twice.
     */
    public synchronized void initOpenCv(LayoutOptions layoutOptions) {
        if (layoutOptions.isFilterGray() || layoutOptions.isFilterContrast() || layoutOptions.isFilterSharp() || layoutOptions.isFilterInvert() || layoutOptions.isCropEnabled()) {
            try {
                Core.getBuildInformation();
            } catch (Exception | UnsatisfiedLinkError e) {
                e.printStackTrace();
                try {
                    nu.pattern.OpenCV.loadLocally();
                } catch (Exception | UnsatisfiedLinkError e2) {
                    e2.printStackTrace();
                    nativeUnavailable = true;
                }
            }
        }
    }


    /**
     * The document must be open. The whole page is rendered into an RGB_565 bitmap of the crop
     * region's current width and height, which bitmapToMat turns into a four-channel RGBA Mat. The
     * detected coordinates are in that bitmap's pixels and replace the same cropRegion.
     */
    public void renderAndProcess(PdfDocumentWrapper document, int pageIndex, int topPercent, int sidePercent, CropRegion cropRegion) {

        if (nativeUnavailable) {
            return;
        }

        Bitmap source = Bitmap.createBitmap(cropRegion.getWidth(), cropRegion.getHeight(), Bitmap.Config.RGB_565);
        document.openPage(pageIndex);
        document.renderPage(pageIndex, source);
        document.closePage(pageIndex);

        Mat img = new Mat();
        Utils.bitmapToMat(source, img);
        detectAndCrop(topPercent, sidePercent, img, cropRegion);

    }


    /**
     * 根据比值取裁剪
     * f[1] - Left
     * f[2] - Top
     * f[3] - Width
     * f[4] - Height
     */
    public void cropToFractions(float[] f, CropRegion cropRegion) {
        float fLeft = f[1];
        float fTop = f[2];
        float fWidth = f[3];
        float fHeight = f[4];
        // The full-page set (0, 0, 1, 1) leaves the region alone. Example: a 1000 by 1400 region
        // with f = {_, 0.125, 0.25, 0.75, 0.5} gets offsets 125 and 350 added to its left and top,
        // and a size of 750 by 700. Products are truncated toward zero, and f[0] is never read.
        if (fLeft != 0 || fTop != 0 || fWidth != 1 || fHeight != 1) {
            float totalWidth = (float) cropRegion.getWidth();
            float totalHeight = (float) cropRegion.getHeight();
            int newLeft = (int) (fLeft * totalWidth);
            int newTop = (int) (fTop * totalHeight);
            int newWidth = (int) (fWidth * totalWidth);
            int newHeight = (int) (fHeight * totalHeight);
            if (newLeft < 0 || newTop < 0 || newWidth <= 0 || newHeight <= 0) {
                return;
            }

            cropRegion.setRect(cropRegion.getLeft() + newLeft, cropRegion.getTop() + newTop, newWidth, newHeight);
        }
    }


    /**
     * Bitmaps in other configs are copied to ARGB_8888, so the Mat is RGBA and the new result
     * bitmap uses the same config. Filters run in a fixed order: gray, contrast, sharpen, invert.
     * The input bitmap is returned unchanged only when the native library is unavailable.
     */
    public Bitmap applyEnhancements(LayoutOptions layoutOptions, boolean applyFilter, Bitmap source) {

        if (nativeUnavailable) {
            return source;
        }

        Bitmap.Config conf = source.getConfig();
        if (conf != Bitmap.Config.ARGB_8888) {
            source = source.copy(Bitmap.Config.ARGB_8888, false);
        }
        conf = source.getConfig();
        Mat img = new Mat();
        Utils.bitmapToMat(source, img);
        if (layoutOptions.isFilterGray())
            img = toGrayscale(img);
        if (layoutOptions.isFilterContrast()) {
            // applyGamma() returns a new Mat, so the old one is released and replaced; the other
            // filters work in place.
            Mat gammaImg = applyGamma(img, 7);
            img.release();
            img = gammaImg;
        }
        if (layoutOptions.isFilterSharp())
            img = sharpen(img, layoutOptions.getSharpLevel());
        if (layoutOptions.isFilterInvert())
            img = invertColors(img);

        Bitmap result = null;
        try {
            result = Bitmap.createBitmap(img.width(), img.height(), conf);
            Utils.matToBitmap(img, result);
        } catch (IllegalArgumentException | OutOfMemoryError e) {
            e.printStackTrace();
            throw e;
        }
        img.release();

        return result;

    }
}
