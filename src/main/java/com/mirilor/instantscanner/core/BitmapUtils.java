/*
 * Converts between Android bitmaps and OpenCV Mats and resizes a bitmap to fit a target box
 * without distorting it. scaleBitmap gets its fitted dimensions from computeScaledSize.
 * ResolutionPreset lists fixed width and height pairs, which getAutoResolution chooses from
 * according to the quality setting.
 */
package com.mirilor.instantscanner.core;

import android.graphics.Bitmap;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class BitmapUtils {


    /**
     * Scale a Bitmap to fit inside the given size, keeping its aspect ratio.
     **/
    public static Bitmap scaleBitmap(Bitmap bitmap, int desWidth, int desHeight) {
        if (bitmap == null)
            return null;

        // A bitmap that already has exactly the requested size is returned as is. Otherwise the
        // fitted size is computed, and if either side comes out zero or less, the original is
        // returned unscaled.
        if (bitmap.getWidth() != desWidth || bitmap.getHeight() != desHeight) {

            int[] size = computeScaledSize(bitmap.getWidth(), bitmap.getHeight(),
                    desWidth, desHeight);

            if (size[0] > 0 && size[1] > 0) {
                bitmap = Bitmap.createScaledBitmap(bitmap, size[0],
                        size[1], true);
            }

        }
        return bitmap;
    }

    public static Bitmap toBitmap(Mat mat) {
        if (mat == null)
            return null;
        // The bitmap has the Mat's size and uses the ARGB_8888 config, and matToBitmap
        // premultiplies alpha while copying.
        Bitmap bitmap = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, bitmap, true);
        return bitmap;
    }

    public static Mat toMat(Bitmap src) {
        if (src == null)
            return null;
        Mat mat = new Mat();

        // Produces a four-channel RGBA Mat and undoes the bitmap's premultiplied alpha.
        Utils.bitmapToMat(src, mat, true);
        return mat;
    }

    /**
     * Compute the dimensions in pixels of the image scaled to fit inside the
     * destination size while keeping its aspect ratio.
     */
    private static int[] computeScaledSize(int imgWidth, int imgHeight,
                                           int desWidth, int desHeight) {
        Logger.log("Des width = " + desWidth + " - height = " + desHeight);
        // Fill the width first, then switch to the height if the result is too tall. Example: a
        // 3000x4000 image into 1000x1000 has ratio 0.75 and height 1333, which is over 1000, so
        // the result becomes 750x1000; a 4000x3000 image gives 1000x750.
        double ratio = (double) imgWidth / (double) imgHeight;
        Logger.log("Raito = " + ratio);
        int[] result = new int[2];
        result[0] = desWidth;
        result[1] = (int) (desWidth / ratio);
        if(result[1] > desHeight) {
            result[0] = (int) (desHeight * ratio);
            result[1] = desHeight;
        }
        Logger.log("Result width = " + result[0] + " - height = " + result[1]);
        return result;
    }
    public enum ResolutionPreset {


        /**
         * The first fourteen presets are taller than they are wide and the last two are wider than
         * tall; the third value is a running index starting at 1.
         */
        _72(360, 640, 1), _100(500, 888, 2), _120(992, 1403, 3), _130(1074, 1519, 4), _180(1487, 2103, 5), _200(1654, 2339, 6), _210(1737, 2455, 7),
        _250(2068, 2923, 8), _270(2233, 3157, 9), _290(2398, 3390, 10), _300(2480, 3508, 11), _310(2563, 3700, 12), _600(4961, 7016, 13), res8k(9921, 14031, 14)
        ,res16k(15360, 8640, 15), res32k(30720, 17280, 16);


        private int index;
        private int height;
        private int width;
        private int pixelCount;


        ResolutionPreset(int width, int height, int index) {
            pixelCount = width * height;
            this.index = index;
            this.height = height;
            this.width = width;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }


    }
}
