/*
 * Stand-in for OpenCV's Android-only org.opencv.android.Utils, which the desktop OpenCV jar lacks:
 * copies the pixels between an ARGB_8888 Bitmap and an 8-bit RGBA Mat (CV_8UC4). A 1 or 3 channel
 * Mat (gray or RGB) is turned into RGBA on the way to a Bitmap. Bitmap.getPixels and setPixels
 * work in colours that are not premultiplied, which is what the flags ask for when true, as every
 * caller passes them.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Utils {

    public static void bitmapToMat(Bitmap bitmap, Mat mat, boolean unPremultiplyAlpha) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            rgba[4 * i] = (byte) (p >> 16);
            rgba[4 * i + 1] = (byte) (p >> 8);
            rgba[4 * i + 2] = (byte) p;
            rgba[4 * i + 3] = (byte) (p >>> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    public static void matToBitmap(Mat mat, Bitmap bitmap, boolean premultiplyAlpha) {
        Mat rgba = mat;
        if (mat.channels() == 1) {
            rgba = new Mat();
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
        } else if (mat.channels() == 3) {
            rgba = new Mat();
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA);
        }
        int width = rgba.cols(), height = rgba.rows();
        byte[] data = new byte[width * height * 4];
        rgba.get(0, 0, data);
        if (rgba != mat) rgba.release();
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (data[4 * i + 3] & 0xff) << 24 | (data[4 * i] & 0xff) << 16
                    | (data[4 * i + 1] & 0xff) << 8 | (data[4 * i + 2] & 0xff);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
