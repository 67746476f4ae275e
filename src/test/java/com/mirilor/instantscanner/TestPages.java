package com.mirilor.instantscanner;

import android.graphics.Bitmap;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import java.io.File;

/**
 * Synthetic pictures of a page: a light quadrilateral with dark text lines on a dark table, the
 * light falling off from left to right.
 */
public class TestPages {
    /** The page's corners in an 800 x 1000 picture: top-left, top-right, bottom-right, bottom-left. */
    public static final Point[] CORNERS = {new Point(120, 100), new Point(680, 130),
            new Point(650, 900), new Point(100, 870)};

    /** An RGBA picture of a page of the given colour. */
    public static Mat photo(Scalar paper) {
        Mat mat = new Mat(1000, 800, CvType.CV_8UC4, new Scalar(40, 45, 50, 255));
        Imgproc.fillConvexPoly(mat, new MatOfPoint(CORNERS), paper);
        for (int y = 200; y < 800; y += 60) {
            Imgproc.line(mat, new Point(180, y), new Point(560, y + 10), new Scalar(20, 20, 20, 255), 6);
        }
        Mat light = new Mat(1000, 800, CvType.CV_32FC4);
        for (int x = 0; x < 800; x++) {
            double f = 1 - 0.35 * x / 800;
            light.colRange(x, x + 1).setTo(new Scalar(f, f, f, 1));
        }
        Mat lit = new Mat();
        mat.convertTo(lit, CvType.CV_32FC4);
        Core.multiply(lit, light, lit);
        lit.convertTo(mat, CvType.CV_8UC4);
        return mat;
    }

    public static Mat whitePage() {
        return photo(new Scalar(235, 235, 228, 255));
    }

    public static Bitmap bitmap(Mat mat) {
        Bitmap bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, bitmap, true);
        return bitmap;
    }

    /**
     * The white page at 320 x 400 (its corners at 0.4 times CORNERS) written as a JPEG, as a camera
     * would hand it over. It is smaller than the sizes the app decodes it to, since Robolectric's
     * drawing (which scales a decoded image) keeps no pixels.
     */
    public static File jpeg(File dir) {
        return jpeg(dir, 320, 400);
    }

    /** The white page written as a JPEG of the given size. */
    public static File jpeg(File dir, int width, int height) {
        File file = new File(dir, "page.jpg");
        Mat bgr = new Mat();
        Imgproc.cvtColor(whitePage(), bgr, Imgproc.COLOR_RGBA2BGR);
        Imgproc.resize(bgr, bgr, new org.opencv.core.Size(width, height), 0, 0, Imgproc.INTER_AREA);
        Imgcodecs.imwrite(file.getPath(), bgr);
        return file;
    }

    public static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }
}
