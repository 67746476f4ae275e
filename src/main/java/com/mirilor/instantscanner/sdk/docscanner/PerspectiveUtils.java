/*
 * Holds geometry helpers for document scanning. scalePoints moves corner points from one image
 * size to another. preprocess applies the median blur and dilation used before line detection.
 * warpPerspective flattens a four-point region into an upright rectangle. It assigns each image
 * corner the nearest given point through nearestPoint and distance, then fits the output into the
 * source size using the quadrilateral's side ratios.
 */
package com.mirilor.instantscanner.sdk.docscanner;

import com.mirilor.instantscanner.core.Logger;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class PerspectiveUtils {
    private static Scalar GREEN_COLOR = new Scalar(0, 255, 0);
    static Scalar WHITE_COLOR = new Scalar(255, 255, 255);
    static Scalar RED_COLOR = new Scalar(255, 0, 0);
    static Scalar PINK_COLOR = new Scalar(255, 51, 153);
    private static Scalar BLUE_COLOR = new Scalar(0, 0, 255);
    /**
     * Uses 200 significant digits with half-up rounding, so quotients that never terminate, such
     * as 4000/3000, round instead of throwing.
     */
    private static MathContext MATH_CONTEXT = new MathContext(200, RoundingMode.HALF_UP);

    /**
     * Euclidean distance, treating the x and y fields as the two coordinates.
     */
    private static double distance(Point p1, Point p2) {
        return Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y));
    }

    /**
     * Each point's x is multiplied by dst.width/src.width and its y by dst.height/src.height, e.g.
     * src width 1000 and dst width 4000 turn x=250 into 1000.
     */
    public static ArrayList<Point> scalePoints(ArrayList<Point> preferred_polygon, Size src_size, Size dst_size) {
        Logger.log("Map src size = " + src_size.width + " , " + src_size.height);
        Logger.log("Map des size = " + dst_size.width + " , " + dst_size.height);
        ArrayList<Point> p_polygon = new ArrayList<>();

        try {
            // new BigDecimal(double) takes the exact binary value. A zero source dimension makes
            // the division throw ArithmeticException, which sends control to the plain double
            // path.
            BigDecimal ratio_x = new BigDecimal(dst_size.width).divide(new BigDecimal(src_size.width), MATH_CONTEXT);
            BigDecimal ratio_y = new BigDecimal(dst_size.height).divide(new BigDecimal(src_size.height), MATH_CONTEXT);
            for (Point p : preferred_polygon) {
                Point pp = new Point();
                pp.x = ratio_x.multiply(new BigDecimal(p.x)).doubleValue();
                pp.y = ratio_y.multiply(new BigDecimal(p.y)).doubleValue();
                p_polygon.add(pp);
            }
        } catch (ArithmeticException e) {
            e.printStackTrace();
            double ra = dst_size.width / src_size.width;
            double ra2 = dst_size.height / src_size.height;
            for (Point p : preferred_polygon) {
                Point pp = new Point();
                pp.x = p.x * ra;
                pp.y = p.y * ra2;
                p_polygon.add(pp);
            }
        }
        return p_polygon;
    }

    /**
     * The median blur smooths noise with a square kernel, which OpenCV requires to be odd.
     * Dilation with a dst_width by dst_width rectangle then takes local maxima, spreading bright
     * areas over thin dark detail.
     */
    public static Mat preprocess(Mat src, int kernel_size, int dst_width) {
        Mat des = new Mat();
        Imgproc.medianBlur(src, des, kernel_size);
        Mat mask_kernel = Imgproc.getStructuringElement
                (Imgproc.MORPH_RECT, new Size(dst_width, dst_width));
        Imgproc.dilate(des, des, mask_kernel);
        return des;
    }

    public static Mat warpPerspective(Mat src, ArrayList<Point> preferred_polygon, Size src_size) {
        ArrayList<Point> target_polygon = new ArrayList<>();
        // Each image corner takes the closest input point. One point can be chosen for two corners
        // when it is nearest to both.
        target_polygon.add(nearestPoint(preferred_polygon, new Point(0, 0)));
        target_polygon.add(nearestPoint(preferred_polygon, new Point(src_size.width, 0)));
        target_polygon.add(nearestPoint(preferred_polygon, new Point(src_size.width, src_size.height)));
        target_polygon.add(nearestPoint(preferred_polygon, new Point(0, src_size.height)));

        // The output starts at the full source size. Then one side is shrunk to match the
        // quadrilateral's shape.
        double widthA = src_size.width;
        double heightA = src_size.height;

        Logger.log("Transform to target size: [" + widthA + ", " + heightA + "]");


        Point tl = target_polygon.get(0);
        Point tr = target_polygon.get(1);
        Point br = target_polygon.get(2);
        Point bl = target_polygon.get(3);

        Logger.log("Top left = [" + tl.x + ", " + tl.y + "]");
        Logger.log("Top right = [" + tr.x + ", " + tr.y + "]");
        Logger.log("Bot right = [" + br.x + ", " + br.y + "]");
        Logger.log("Bot left = [" + bl.x + ", " + bl.y + "]");

        // The ratio is the larger of top/right and bottom/left. For example, sides of 2000/2500
        // and 2100/2400 give 0.8 and 0.875, so rateA is 0.875. Because that is below 1, a
        // 3000x4000 source becomes 3500 wide by 4000 high.
        double rateA = Math.max(PerspectiveUtils.distance(tl, tr) / PerspectiveUtils.distance(tr, br),
                PerspectiveUtils.distance(br, bl) / PerspectiveUtils.distance(bl, tl));
        Logger.log("Raito = " + rateA);
        if (rateA >= 1) heightA = (int) (widthA / rateA);
        else widthA = (int) (heightA * rateA);

        // The source order tl, tr, br, bl must match the dest order below, or the transform
        // mirrors or twists the page.
        List<Point> source = new ArrayList<>();
        source.add(tl);
        source.add(tr);
        source.add(br);
        source.add(bl);

        Mat startM = org.opencv.utils.Converters.vector_Point2f_to_Mat(source);

        Point destTL = new Point(0.0, 0.0);
        Point destTR = new Point(widthA, 0.0);
        Point destBR = new Point(widthA, heightA);
        Point destBL = new Point(0.0, heightA);

        List<Point> dest = new ArrayList<>();
        dest.add(destTL);
        dest.add(destTR);
        dest.add(destBR);
        dest.add(destBL);
        Mat endM = org.opencv.utils.Converters.vector_Point2f_to_Mat(dest);
        // Built from exactly four point pairs, it maps the quadrilateral onto the rectangle from
        // (0,0) to (widthA, heightA).
        Mat M_transform = Imgproc.getPerspectiveTransform(startM, endM);

        Mat dst = new Mat();
        Imgproc.warpPerspective(src, dst, M_transform, new Size(widthA, heightA));
        Logger.log("Transform result: [" + dst.width() + ", " + dst.height() + "]");
        return dst;
    }

    /**
     * Returns null for an empty list. On equal distances, the strict comparison keeps the earlier
     * point.
     */
    private static Point nearestPoint(ArrayList<Point> polygon, Point p0) {
        double min_d = Double.MAX_VALUE;
        Point r = null;
        for (Point p : polygon) {
            double d = PerspectiveUtils.distance(p, p0);
            if (d < min_d) {
                r = p;
                min_d = d;
            }
        }
        return r;
    }
}
