package com.mirilor.instantscanner.sdk.docscanner;

import com.mirilor.instantscanner.core.Logger;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.c;
import org.opencv.core.d;
import org.opencv.core.e;
import org.opencv.imgproc.Imgproc;

public class PerspectiveUtils {
    private static d GREEN_COLOR = new d(0, 255, 0);
    static d WHITE_COLOR = new d(255, 255, 255);
    static d RED_COLOR = new d(255, 0, 0);
    static d PINK_COLOR = new d(255, 51, 153);
    private static d BLUE_COLOR = new d(0, 0, 255);
    private static MathContext MATH_CONTEXT = new MathContext(200, RoundingMode.HALF_UP);

    /**
     * Euclidean distance, treating the a and b fields as the two coordinates.
     */
    private static double distance(c p1, c p2) {
        return Math.sqrt((p1.a - p2.a) * (p1.a - p2.a) + (p1.b - p2.b) * (p1.b - p2.b));
    }

    /**
     * Each point's a is multiplied by dst.a/src.a and its b by dst.b/src.b, e.g. src a 1000 and
     * dst a 4000 turn a=250 into 1000.
     */
    public static ArrayList<c> scalePoints(ArrayList<c> preferred_polygon, e src_size, e dst_size) {
        Logger.a("Map src size = " + src_size.a + " , " + src_size.b);
        Logger.a("Map des size = " + dst_size.a + " , " + dst_size.b);
        ArrayList<c> p_polygon = new ArrayList<>();

        try {
            // Divides with 200 significant digits; a zero source dimension throws
            // ArithmeticException and switches to the double path below.
            BigDecimal ratio_x = new BigDecimal(dst_size.a).divide(new BigDecimal(src_size.a), MATH_CONTEXT);
            BigDecimal ratio_y = new BigDecimal(dst_size.b).divide(new BigDecimal(src_size.b), MATH_CONTEXT);
            for (c p : preferred_polygon) {
                c pp = new c();
                pp.a = ratio_x.multiply(new BigDecimal(p.a)).doubleValue();
                pp.b = ratio_y.multiply(new BigDecimal(p.b)).doubleValue();
                p_polygon.add(pp);
            }
        } catch (ArithmeticException e) {
            e.printStackTrace();
            // Plain double ratios; here a zero divisor gives Infinity or NaN instead of throwing.
            double ra = dst_size.a / src_size.a;
            double ra2 = dst_size.b / src_size.b;
            for (c p : preferred_polygon) {
                c pp = new c();
                pp.a = p.a * ra;
                pp.b = p.b * ra2;
                p_polygon.add(pp);
            }
        }
        return p_polygon;
    }

    public static Mat preprocess(Mat src, int kernel_size, int dst_width) {
        Mat des = new Mat();
        Imgproc.b(src, des, kernel_size);
        Mat mask_kernel = Imgproc.a
                (0, new e(dst_width, dst_width));
        Imgproc.a(des, des, mask_kernel);
        return des;
    }

    /**
     * For each image corner the nearest polygon point is chosen, so one point can fill two slots
     * when points cluster.
     */
    public static Mat warpPerspective(Mat src, ArrayList<c> preferred_polygon, e src_size) {
        ArrayList<c> target_polygon = new ArrayList<>();
        target_polygon.add(nearestPoint(preferred_polygon, new c(0, 0)));
        target_polygon.add(nearestPoint(preferred_polygon, new c(src_size.a, 0)));
        target_polygon.add(nearestPoint(preferred_polygon, new c(src_size.a, src_size.b)));
        target_polygon.add(nearestPoint(preferred_polygon, new c(0, src_size.b)));

        double widthA = src_size.a;
        double heightA = src_size.b;

        Logger.a("Transform to target size: [" + widthA + ", " + heightA + "]");


        c tl = target_polygon.get(0);
        c tr = target_polygon.get(1);
        c br = target_polygon.get(2);
        c bl = target_polygon.get(3);

        Logger.a("Top left = [" + tl.a + ", " + tl.b + "]");
        Logger.a("Top right = [" + tr.a + ", " + tr.b + "]");
        Logger.a("Bot right = [" + br.a + ", " + br.b + "]");
        Logger.a("Bot left = [" + bl.a + ", " + bl.b + "]");

        // Takes the larger of top/right and bottom/left edge ratios, e.g. edges 800 and 400 give
        // 2.0.
        double rateA = Math.max(PerspectiveUtils.distance(tl, tr) / PerspectiveUtils.distance(tr, br),
                PerspectiveUtils.distance(br, bl) / PerspectiveUtils.distance(bl, tl));
        Logger.a("Raito = " + rateA);
        // The side matching the longer edge keeps the source size and the other shrinks, truncated
        // to an integer; ratio 2.0 turns 1000x1000 into 1000x500.
        if (rateA >= 1) heightA = (int) (widthA / rateA);
        else widthA = (int) (heightA * rateA);

        List<c> source = new ArrayList<>();
        source.add(tl);
        source.add(tr);
        source.add(br);
        source.add(bl);

        Mat startM = org.opencv.b.a_2.a(source);

        c destRL = new c(0.0, 0.0);
        c destRR = new c(widthA, 0.0);
        c destRC = new c(widthA, heightA);
        c destRLC = new c(0.0, heightA);

        List<c> dest = new ArrayList<>();
        dest.add(destRL);
        dest.add(destRR);
        dest.add(destRC);
        dest.add(destRLC);
        Mat endM = org.opencv.b.a_2.a(dest);
        Mat M_transform = Imgproc.a(startM, endM);

        Mat dst_size = new Mat();
        Imgproc.a(src, dst_size, M_transform, new e(widthA, heightA));
        Logger.a("Transform result: [" + dst_size.m() + ", " + dst_size.l() + "]");
        return dst_size;
    }

    /**
     * Returns null for an empty polygon; on ties the earlier point wins.
     */
    private static c nearestPoint(ArrayList<c> polygon, c p0) {
        double min_d = Double.MAX_VALUE;
        c r = null;
        for (c p : polygon) {
            double d = PerspectiveUtils.distance(p, p0);
            if (d < min_d) {
                r = p;
                min_d = d;
            }
        }
        return r;
    }
}
