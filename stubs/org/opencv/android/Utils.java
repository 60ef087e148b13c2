package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Stand-in for OpenCV's Android glue (org.opencv.android.Utils), whose natives exist only for
 * Android: copies pixels between a Bitmap and a Mat through Java arrays, for the desktop OpenCV
 * package that this build uses.
 */
public class Utils {

    /** Re-creates mat as an RGBA CV_8UC4 matrix of the bitmap's size and copies the pixels in. */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        // Any Bitmap config is read here; OpenCV accepts only ARGB_8888 and RGB_565.
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            rgba[i * 4] = (byte) (color >> 16);
            rgba[i * 4 + 1] = (byte) (color >> 8);
            rgba[i * 4 + 2] = (byte) color;
            rgba[i * 4 + 3] = (byte) (color >>> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /** Copies a 1 (gray), 3 (RGB) or 4 (RGBA) channel 8-bit mat of the bitmap's size into it. */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int width = mat.cols();
        int height = mat.rows();
        int channels = mat.channels();
        if (width != bmp.getWidth() || height != bmp.getHeight()) {
            throw new IllegalArgumentException("Mat and Bitmap differ in size");
        }
        byte[] data = new byte[width * height * channels];
        mat.get(0, 0, data);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int offset = i * channels;
            int r = data[offset] & 0xff;
            int g = channels == 1 ? r : data[offset + 1] & 0xff;
            int b = channels == 1 ? r : data[offset + 2] & 0xff;
            int a = channels == 4 ? data[offset + 3] & 0xff : 0xff;
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
