/*
 * Finds four document corners in a bitmap. It converts the image to grayscale, shrinks it to a
 * working width, and blurs and dilates it through PerspectiveUtils.preprocess. It then runs
 * OpenCV's line segment detector and hands the segments to the native find routine, which returns
 * the corner coordinates. Tuning values come from native code into a shared static array that is
 * filled the first time detectCorners runs and reused on later calls.
 */
package com.mirilor.instantscanner.sdk.docscanner;

import android.graphics.Bitmap;

import com.mirilor.instantscanner.sdk.BitmapConverter;

import java.util.ArrayList;

import org.opencv.core.Mat;
import org.opencv.core.MatOfFloat4;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class NativeMethods {
    /**
     * Eleven tuning values. Index 0 is the working width, indexes 1 to 8 are the line segment
     * detector arguments, 9 is the median kernel size and 10 is the dilation size. The value -1
     * marks the array as not yet filled.
     */
    private static double[] params = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    public native static void getParams(double[] params);

    public static ArrayList<Point> detectCorners(Bitmap bitmap) {
        // Only entry 0 is checked. getParams must leave it non-negative, or the native call
        // repeats on every detection.
        if (NativeMethods.params[0] < 0) {
            NativeMethods.getParams(NativeMethods.params);
        }
        Mat mat = BitmapConverter.toMat(bitmap);
        if (mat == null) return null;
        Mat src = new Mat();
        // A four-channel Mat loses its alpha channel in this conversion. Any other type is treated
        // as three-channel.
        if(mat.type() == org.opencv.core.CvType.CV_8UC4) Imgproc.cvtColor(mat, src, Imgproc.COLOR_BGRA2GRAY);
        else Imgproc.cvtColor(mat, src, Imgproc.COLOR_BGR2GRAY);

        int cols = src.cols();
        int rows = src.rows();
        int work_width = (int) params[0];
        // Integer arithmetic keeps the aspect ratio and truncates the result. For example, a
        // working width of 500 with 4000 rows and 3000 columns gives 500*4000/3000 = 666.
        int work_height = work_width * rows / cols;
        Mat src_small = new Mat();
        Imgproc.resize(src, src_small, new Size(work_width, work_height), 0, 0, Imgproc.INTER_AREA);
        Mat img = PerspectiveUtils.preprocess(src_small, (int) params[9], (int) params[10]);

        // Run the detector configured by the native parameters
        MatOfFloat4 segments = new MatOfFloat4();
        // Arguments follow OpenCV's order: refine mode, scale, sigma scale, quantization, angle
        // threshold, log epsilon, density threshold and bin count.
        Imgproc.createLineSegmentDetector((int) params[1], params[2], params[3], params[4], params[5], params[6], params[7], (int) params[8])
                .detect(img, segments);

        ArrayList<Point> preferred = new ArrayList<>();

        // With no segments, the corners of the full-size image are returned in the order
        // bottom-left, bottom-right, top-right, top-left.
        if (segments.empty()) {
            preferred.add(new Point(0, rows));
            preferred.add(new Point(cols, rows));
            preferred.add(new Point(cols, 0));
            preferred.add(new Point(0, 0));
        } else {
            float[] segment_ends = segments.toArray();
            // Each segment is four floats, x1, y1, x2, y2.
            int segment_count = segment_ends.length / 4;
            // For example, a working width of 500 gives a patch size of 62.
            int patch_size = work_width / 8;
            // The result must hold at least eight floats, read below as four x,y pairs.
            float[] four_corners = NativeMethods.find(cols, rows, img.cols(), img.rows(), patch_size, segment_count, segment_ends);
            for (int i = 0; i < 4; i++) {
                preferred.add(new Point(four_corners[2 * i], four_corners[2 * i + 1]));
            }
        }
        return preferred;
    }

    public native static float[] find(int src_size_w, int src_size_h, int img_size_w, int img_size_h,
                               int patch_size, int segment_count, float[] segments);
}
