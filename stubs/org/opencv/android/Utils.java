// Stands in for org.opencv.android.Utils (OpenCV's Android SDK; org.openpnp:opencv has no org.opencv.android):
// Bitmap <-> Mat through getPixels/setPixels, in OpenCV's RGBA byte order. Like OpenCV, both copy the stored
// values unchanged: alpha is neither premultiplied nor unpremultiplied.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    /** ARGB_8888 or RGB_565 bitmap into a CV_8UC4 RGBA Mat of the same size. */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] pixels = new int[w * h];
        boolean premultiplied = bmp.isPremultiplied();
        bmp.setPremultiplied(false);
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        bmp.setPremultiplied(premultiplied);
        byte[] rgba = new byte[w * h * 4];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            rgba[i * 4] = (byte) (c >> 16);
            rgba[i * 4 + 1] = (byte) (c >> 8);
            rgba[i * 4 + 2] = (byte) c;
            rgba[i * 4 + 3] = (byte) (c >>> 24);
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /** CV_8UC1 (gray), CV_8UC3 (RGB) or CV_8UC4 (RGBA) Mat into a bitmap of the same size. */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int type = mat.type();
        if (mat.cols() != w || mat.rows() != h
                || (type != CvType.CV_8UC1 && type != CvType.CV_8UC3 && type != CvType.CV_8UC4)) {
            throw new IllegalArgumentException("Mat " + mat + " does not fit bitmap " + w + "x" + h);
        }
        int ch = mat.channels();
        byte[] data = new byte[w * h * ch];
        mat.get(0, 0, data);
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int r = data[i * ch] & 0xff;
            int g = ch == 1 ? r : data[i * ch + 1] & 0xff;
            int b = ch == 1 ? r : data[i * ch + 2] & 0xff;
            int a = ch == 4 ? data[i * ch + 3] & 0xff : 0xff;
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        boolean premultiplied = bmp.isPremultiplied();
        bmp.setPremultiplied(false);
        bmp.setPixels(pixels, 0, w, 0, 0, w, h);
        bmp.setPremultiplied(premultiplied);
    }
}
