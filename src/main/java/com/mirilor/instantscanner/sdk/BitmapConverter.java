/*
 * Converts an Android Bitmap to an OpenCV Mat, returning null for a null bitmap and asking OpenCV
 * to unpremultiply the alpha channel.
 */
package com.mirilor.instantscanner.sdk;

import android.graphics.Bitmap;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class BitmapConverter {

    public static Mat toMat(Bitmap bitmap) {
        if(bitmap == null) return null;
        Mat mat = new Mat();

        Utils.bitmapToMat(bitmap, mat, true);
        return mat;
    }
}
