package com.mirilor.instantscanner.sdk;

import android.graphics.Bitmap;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class BitmapConverter {

    /**
     * Returns null for a null bitmap instead of throwing.
     */
    public static Mat toMat(Bitmap temp) {
        if(temp == null) return null;
        Mat srcBGRA = new Mat();

        Utils.bitmapToMat(temp, srcBGRA, true);
        return srcBGRA;
    }
}
