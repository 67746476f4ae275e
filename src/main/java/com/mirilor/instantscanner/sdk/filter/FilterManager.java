package com.mirilor.instantscanner.sdk.filter;

import android.graphics.Bitmap;

import com.mirilor.instantscanner.core.Logger;
import com.mirilor.instantscanner.core.ScanPage;

import java.util.ArrayList;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.c;
import org.opencv.core.e;
import org.opencv.imgproc.Imgproc;

/**
 * All buffers are shared per instance and guarded by lock; getInstance hands out one shared
 * object.
 */
public class FilterManager {
    public static native void getOriginal(long src, long dst);

    public static native void getWhiteColor(long src, long dst, long gray, long imageMask, long imageBlur, double blurWeight, double sliderL, boolean useLUT);

    public static native void getMagicColor(int paperType, long src, long dst, long gray, long imageMask, long imageBlur, double blurWeight, double sliderL, boolean useLUT);

    public static native void getPhotocopy(int paperType, long src, long dst, long gray, long imageMask, long imageBlur, double blurWeight, double sliderL, boolean useLUT);

    public static native void getBlackWhite(int paperType, long src, long dst, long gray, long imageBlur, double blurWeight, double sliderL, boolean useLUT);

    public static native void getBlackWhite2(int paperType, long src, long dst, long gray, long imageBlur, double blurWeight, double sliderL, boolean useLUT);

    public static native void getGray(long src, long dst, long gray, long imageMask, long imageBlur, double blurWeight, double sliderL, boolean useLUT);

    public static native void getLighten(long src, long dst, double sliderL, boolean useLUT);

    public static native void getTextEnhance(long src, long dst, double sliderL, boolean useLUT);

    public static native void rotate(long src, long dst, double angle);

    public static native int detectPaperType(long bitmapImage);

    public enum FilterType {ORIGINAL, AUTO, MAGIC_COLOR, WHITE_COLOR, GRAY, PHOTOCOPY, BW, LIGHTEN, TEXT, BW2}

    private int paperType;
    private double blurWeight;

    private double sliderK;
    private double sliderL;

    private Mat source;
    private Mat gray;
    private Mat blurred;

    private Mat output;
    private Mat textInput;

    private final Object lock = new Object();
    private boolean filterApplied = false;

    //run on a thread
    public void initializeAsync(Bitmap image, FilterType type, e size, FilterCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    try {
                        Logger.a("FilterManager.Ini started");
                        sliderL = 50;
                        sliderK = 50;
                        initialize(image, type);
                        Logger.a("FilterManager.Ini completed");
                        if (callback != null) callback.onSuccess();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.a("FilterManager.Ini failed: " + e.getMessage());
                        if (callback != null) callback.onFailure();
                    }
                }
            }
        }).start();
    }

    /**
     * Takes ownership of src and replaces the buffers without releasing the old ones; call
     * clearBuffers first if they must be freed.
     */
    public void prepareFilters(Mat src, FilterType type) {
        synchronized (lock) {
            long start = System.currentTimeMillis();

            this.source = src;

            output = new Mat();
            gray = new Mat();
            blurred = new Mat();

            filterApplied = false;

            Logger.a("Allocate time: " + String.valueOf(System.currentTimeMillis() - start));

            start = System.currentTimeMillis();
            // When source.a() returns 4, src is overwritten in place, so the caller's Mat changes
            // too.
            if (source.a() == 4) Imgproc.a(source, source, 1);
            Logger.a("Convert color time: " + String.valueOf(System.currentTimeMillis() - start));

            start = System.currentTimeMillis();
            // Only 0, 1 and 2 count as a set paper type; anything else, including the -1 left by
            // clearBuffers, triggers native detection.
            if (paperType != 0 && paperType != 1 && paperType != 2) {
                paperType = detectPaperType(source.n());
            }
            Logger.a("paperType " + paperType);
            Logger.a("paperType time: " + String.valueOf(System.currentTimeMillis() - start));

            start = System.currentTimeMillis();
            Imgproc.a(source, gray, 6);
            Logger.a("Convert gray time: " + String.valueOf(System.currentTimeMillis() - start));

            blurWeight = 255.0;

            start = System.currentTimeMillis();

            // Blur size is derived from source.c() after the in-place step above.
            int blurSize = computeBlurSize(source.c(), type);
            Imgproc.a(gray, blurred, new e(blurSize, blurSize), 0);
            Logger.a("Blur size: " + blurSize);

            Logger.a("Blur: " + String.valueOf(System.currentTimeMillis() - start));
        }
    }

    public void initialize(Bitmap image, FilterType type) {
        prepareFilters(bitmapToMat(image), type);
    }

    /**
     * Drops earlier buffers, rebuilds them from src, then filters; src stays held until the next
     * clearBuffers releases it.
     */
    public Bitmap applyFilterTimed(final Mat src, final FilterType type, final int sliderL) {
        long start = System.currentTimeMillis();
        clearBuffers();

        Logger.a("Clean time: " + String.valueOf(System.currentTimeMillis() - start));

        start = System.currentTimeMillis();
        prepareFilters(src, type);
        Logger.a("Init time: " + String.valueOf(System.currentTimeMillis() - start));

        start = System.currentTimeMillis();

        Bitmap out = applyFilter(type, sliderL, false);
        Logger.a("Filter time: " + String.valueOf(System.currentTimeMillis() - start));

        Logger.a("applyFilterDirect1: src Size: " + this.source.m() + " - " + this.source.l());
        Logger.a("applyFilterDirect1: gray Size: " + this.gray.m() + " - " + this.gray.l());
        Logger.a("applyFilterDirect1: blur Size: " + this.blurred.m() + " - " + this.blurred.l());
        return out;
    }

    /**
     * Width/60, forced odd, clamped to 9..301: 3000 gives 51, 2480 gives 41, 300 gives 9.
     */
    private int computeBlurSize(int imgW, FilterType filterType) {
        int imgBlurSize = imgW / 60;
        if (imgBlurSize % 2 == 0) imgBlurSize += 1;
        if (imgBlurSize < 9) imgBlurSize = 9;
        if (imgBlurSize > 301) imgBlurSize = 301;
        return imgBlurSize;
    }

    /**
     * Releases every buffer and sets paperType to -1, so the next prepareFilters detects it again;
     * textInput is left as is.
     */
    public void clearBuffers() {
        Logger.a("Clean src");
        if (source != null) source.h();
        if (gray != null) gray.h();
        if (blurred != null) blurred.h();
        if (output != null) output.h();

        source = null;
        gray = null;
        blurred = null;
        output = null;

        sliderL = 50;
        sliderK = 50;
        sliderM = 50;

        paperType = -1;
    }

    private double sliderM;

    private static FilterManager instance;

    /**
     * Created lazily on the first call.
     */
    public static FilterManager getInstance() {
        if (instance == null) instance = new FilterManager();
        return instance;
    }

    /**
     * Each new corner takes a = h - old b and b = old a, with h = imageSize.b, and the list shifts
     * so index 0 comes from old index 3. With h=1000, (100, 200) becomes (800, 100).
     */
    public static ArrayList<c> rotateCorners(ArrayList<c> corners, e imageSize) {
        double h = imageSize.b;
        // Needs at least four corners.
        c p = corners.get(0);
        c pr = corners.get(1);
        c prc = corners.get(2);
        c prl = corners.get(3);

        c pN = new c(h - prl.b, prl.a);
        c prN = new c(h - p.b, p.a);
        c prcN = new c(h - pr.b, pr.a);
        c prlN = new c(h - prc.b, prc.a);

        ArrayList<c> corners_new = new ArrayList<>();
        corners_new.add(pN);
        corners_new.add(prN);
        corners_new.add(prcN);
        corners_new.add(prlN);

        return corners_new;
    }

    /**
     * Clears the shared buffers first; the returned Mat belongs to the caller.
     */
    public Mat rotateMat(Mat src, double angle) {
        clearBuffers();
        Mat dst = new Mat();

        rotate(src.n(), dst.n(), angle);
        return dst;
    }

    public static Bitmap matToBitmap(Mat dst) {
        Logger.a("mat2Bitmap: " + dst);
        if (dst == null) return null;
        Bitmap img_result = Bitmap.createBitmap(dst.m(), dst.l(), Bitmap.Config.ARGB_8888);
        Utils.a(dst, img_result, true);
        return img_result;
    }

    /**
     * Both intermediate Mats are released, so only the returned Bitmap survives.
     */
    public Bitmap rotateBitmap(Bitmap src, double angle) {
        clearBuffers();
        Mat dst = new Mat();
        Mat mat = bitmapToMat(src);
        rotate(mat.n(), dst.n(), angle);
        mat.h();
        Bitmap result = matToBitmap(dst);
        dst.h();
        return result;
    }

    public void setPaperType(int paperType) {
        this.paperType = paperType;
    }

    /**
     * Needs prepareFilters since the last clearBuffers, because the logging below reads the
     * buffers outside the try.
     */
    public Bitmap applyFilter(FilterType type, double sliderL, boolean forceApply) {
        synchronized (lock) {
            Logger.a("applyFilterDirect: " + type + ", level: " + sliderL);

            Logger.a("applyFilterDirect: src Size: " + this.source.m() + " - " + this.source.l());
            Logger.a("applyFilterDirect: gray Size: " + this.gray.m() + " - " + this.gray.l());
            Logger.a("applyFilterDirect: blur Size: " + this.blurred.m() + " - " + this.blurred.l());

            long start = System.currentTimeMillis();
            try {
                switch (type) {
                    case ORIGINAL:
                        getOriginal(source.n(), output.n());
                        break;
                    case AUTO:
                        //pick the filter by the paper type
                        if (paperType == 0) {
                            getWhiteColor(source.n(), output.n(), gray.n(), 0, blurred.n(), blurWeight, sliderL, forceApply);
                        } else {
                            getMagicColor(paperType, source.n(), output.n(), gray.n(), 0, blurred.n(), blurWeight, sliderL, forceApply);
                        }
                        break;

                    case MAGIC_COLOR:
                        getMagicColor(paperType, source.n(), output.n(), gray.n(), 0, blurred.n(), blurWeight, sliderL, forceApply);
                        break;

                    case WHITE_COLOR:
                        getWhiteColor(source.n(), output.n(), gray.n(), 0, blurred.n(), blurWeight, sliderL, forceApply);
                        break;

                    case PHOTOCOPY:
                        getPhotocopy(paperType, source.n(), output.n(), gray.n(), 0, blurred.n(), blurWeight, sliderL, forceApply);
                        break;

                    case BW:
                        getBlackWhite(paperType, source.n(), output.n(), gray.n(), blurred.n(), blurWeight, sliderL, forceApply);
                        break;

                    case BW2:
                        getBlackWhite2(paperType, source.n(), output.n(), gray.n(), blurred.n(), blurWeight, sliderL, forceApply);
                        break;

                    case GRAY:
                        getGray(source.n(), output.n(), gray.n(), 0, blurred.n(), blurWeight, sliderL, forceApply);
                        break;

                    case LIGHTEN:
                        getLighten(source.n(), output.n(), sliderL, forceApply);
                        break;

                    case TEXT:
                        // Reads textInput instead of source; if it is null, the exception is
                        // caught below and null returned.
                        Logger.a("applyFilterDirect Text: " + filterApplied + " - "  + textInput.m() + " - " + output.m());
                        getTextEnhance(textInput.n(), output.n(), sliderL, forceApply);
                        break;
                }

                Logger.a("Native process done in: " + (System.currentTimeMillis() - start));
                filterApplied = true;
                return matToBitmap(output);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    public Bitmap applyFilterWithOptions(Mat mat, ScanPage options) {
        clearBuffers();

        // The selected filter index becomes paperType, so values outside 0..2 lead to detection in
        // prepareFilters.
        paperType = options.getSelectedFilter();
        prepareFilters(mat, options.getFilter());
        applyFilter(options.getFilter(), options.getFilterLevel(), false);

        // The bitmap returned by applyFilter is discarded; output is converted again and then
        // released.
        Bitmap bm = matToBitmap(output);
        output.h();

        return bm;
    }

    /**
     * Returns null both for a null bitmap and for a failed conversion.
     */
    public static Mat bitmapToMat(Bitmap image) {
        if(image == null) return null;

        try {
            Mat m = new Mat();
            Utils.a(image, m, true);
            return m;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public int getPaperType() {
        return paperType;
    }

    public interface FilterCallback {
        void onSuccess();
        void onFailure();
    }
}
