/*
 * Prepares image buffers for one page and applies native filters to them. prepareFilters stores
 * the source as three-channel, builds a grayscale copy and a Gaussian-blurred gray, allocates an
 * output Mat and, unless it is already known, detects the paper type. applyFilter passes those
 * Mats' native addresses to the filter chosen by FilterType and returns the output as a Bitmap. A
 * single lock guards the buffers, and clearBuffers releases them. The buffers must be prepared
 * before applyFilter runs. One lazily created instance is shared through getInstance.
 */
package com.mirilor.instantscanner.sdk.filter;

import android.graphics.Bitmap;

import com.mirilor.instantscanner.core.Logger;
import com.mirilor.instantscanner.core.ScanPage;

import java.util.ArrayList;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class FilterManager {
    /**
     * The long arguments are native Mat addresses taken from getNativeObjAddr. Callers pass 0 for
     * imageMask.
     */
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

    /**
     * AUTO picks between the white color and magic color filters based on paperType.
     */
    public enum FilterType {ORIGINAL, AUTO, MAGIC_COLOR, WHITE_COLOR, GRAY, PHOTOCOPY, BW, LIGHTEN, TEXT, BW2}

    /**
     * A new instance starts at 0, which prepareFilters treats as already known. Detection runs
     * only after clearBuffers sets -1 or setPaperType stores a value outside 0 to 2.
     */
    private int paperType;
    /**
     * Set to 255.0 by prepareFilters and passed to the filters that take a blur weight.
     */
    private double blurWeight;

    private double sliderK;
    /**
     * This field is reset to 50, but applyFilter passes its own sliderL argument to native code,
     * not this field.
     */
    private double sliderL;

    /**
     * This is the caller's Mat, not a copy, so clearBuffers releases the caller's object.
     */
    private Mat source;
    private Mat gray;
    private Mat blurred;

    private Mat output;

    /**
     * Guards every buffer field. Java monitors are reentrant, so methods holding the lock can call
     * prepareFilters, applyFilter and clearBuffers.
     */
    private final Object lock = new Object();
    /**
     * Set false by prepareFilters and true after a filter runs. Here it is read only in a log
     * line.
     */
    private boolean filterApplied = false;

    //run on a thread
    public void initializeAsync(Bitmap image, FilterType type, Size size, FilterCallback callback) {
        // Each call starts a new thread. The callback runs on that thread while the lock is still
        // held, and any exception from initialize leads to onFailure.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    try {
                        Logger.log("FilterManager.Ini started");
                        sliderL = 50;
                        sliderK = 50;
                        initialize(image, type);
                        Logger.log("FilterManager.Ini completed");
                        if (callback != null) callback.onSuccess();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.log("FilterManager.Ini failed: " + e.getMessage());
                        if (callback != null) callback.onFailure();
                    }
                }
            }
        }).start();
    }

    public void prepareFilters(Mat src, FilterType type) {
        synchronized (lock) {
            long start = System.currentTimeMillis();

            // The Mat is kept as given, so changes made here, such as the channel conversion, also
            // affect the caller's Mat.
            this.source = src;

            // Earlier buffers are replaced, not released. applyFilterTimed and
            // applyFilterWithOptions call clearBuffers first to free them.
            output = new Mat();
            gray = new Mat();
            blurred = new Mat();

            filterApplied = false;

            Logger.log("Allocate time: " + String.valueOf(System.currentTimeMillis() - start));

            start = System.currentTimeMillis();
            // When source.channels() returns 4, src is overwritten in place, so the caller's Mat changes
            // too.
            if (source.channels() == 4) Imgproc.cvtColor(source, source, Imgproc.COLOR_BGRA2BGR);
            Logger.log("Convert color time: " + String.valueOf(System.currentTimeMillis() - start));

            start = System.currentTimeMillis();
            // Paper types 0, 1 and 2 count as known. Any other value triggers native detection on
            // the three-channel source.
            if (paperType != 0 && paperType != 1 && paperType != 2) {
                paperType = detectPaperType(source.getNativeObjAddr());
            }
            Logger.log("paperType " + paperType);
            Logger.log("paperType time: " + String.valueOf(System.currentTimeMillis() - start));

            start = System.currentTimeMillis();
            Imgproc.cvtColor(source, gray, Imgproc.COLOR_BGR2GRAY);
            Logger.log("Convert gray time: " + String.valueOf(System.currentTimeMillis() - start));

            blurWeight = 255.0;

            start = System.currentTimeMillis();

            // Blur size is derived from source.cols() after the in-place step above.
            int blurSize = computeBlurSize(source.cols(), type);
            // A sigma of 0 lets OpenCV derive the spread from the kernel size.
            Imgproc.GaussianBlur(gray, blurred, new Size(blurSize, blurSize), 0);
            Logger.log("Blur size: " + blurSize);

            Logger.log("Blur: " + String.valueOf(System.currentTimeMillis() - start));
        }
    }

    public void initialize(Bitmap image, FilterType type) {
        prepareFilters(bitmapToMat(image), type);
    }

    /**
     * Each call clears the buffers, prepares them from src and filters with forceApply false. If
     * src is the Mat already held from the last call, it is released before it is prepared again.
     * Because clearing sets paperType to -1, detection runs on every call.
     */
    public Bitmap applyFilterTimed(final Mat src, final FilterType type, final int sliderL) {
        synchronized (lock) {
            long start = System.currentTimeMillis();
            clearBuffers();

            Logger.log("Clean time: " + String.valueOf(System.currentTimeMillis() - start));

            start = System.currentTimeMillis();
            prepareFilters(src, type);
            Logger.log("Init time: " + String.valueOf(System.currentTimeMillis() - start));

            start = System.currentTimeMillis();

            Bitmap out = applyFilter(type, sliderL, false);
            Logger.log("Filter time: " + String.valueOf(System.currentTimeMillis() - start));

            Logger.log("applyFilterDirect1: src Size: " + this.source.width() + " - " + this.source.height());
            Logger.log("applyFilterDirect1: gray Size: " + this.gray.width() + " - " + this.gray.height());
            Logger.log("applyFilterDirect1: blur Size: " + this.blurred.width() + " - " + this.blurred.height());
            return out;
        }
    }

    private int computeBlurSize(int imgW, FilterType filterType) {
        // The kernel is width/60, made odd as GaussianBlur requires, then clamped to 9..301. Both
        // bounds are odd. For example, 3000 gives 50, then 51. 400 gives 6, then 7, then 9. 20000
        // gives 333, then 301.
        int imgBlurSize = imgW / 60;
        if (imgBlurSize % 2 == 0) imgBlurSize += 1;
        if (imgBlurSize < 9) imgBlurSize = 9;
        if (imgBlurSize > 301) imgBlurSize = 301;
        return imgBlurSize;
    }

    /**
     * Releases every buffer and sets paperType to -1, so the next prepareFilters detects it again.
     */
    public void clearBuffers() {
        synchronized (lock) {
            Logger.log("Clean src");
            // Releasing source also frees the caller's Mat that prepareFilters was given.
            if (source != null) source.release();
            if (gray != null) gray.release();
            if (blurred != null) blurred.release();
            if (output != null) output.release();

            source = null;
            gray = null;
            blurred = null;
            output = null;

            sliderL = 50;
            sliderK = 50;
            sliderM = 50;

            paperType = -1;
        }
    }

    private double sliderM;

    private static FilterManager instance;

    /**
     * Created lazily on first call. Every caller shares this instance and therefore its buffers
     * and paper type.
     */
    public static FilterManager getInstance() {
        if (instance == null) instance = new FilterManager();
        return instance;
    }

    /**
     * Each new corner takes x = h - old y and y = old x, with h = imageSize.height, and the list shifts
     * so index 0 comes from old index 3. With h=1000, (100, 200) becomes (800, 100).
     */
    public static ArrayList<Point> rotateCorners(ArrayList<Point> corners, Size imageSize) {
        double h = imageSize.height;
        Point tl = corners.get(0);
        Point tr = corners.get(1);
        Point br = corners.get(2);
        Point bl = corners.get(3);

        Point tlN = new Point(h - bl.y, bl.x);
        Point trN = new Point(h - tl.y, tl.x);
        Point brN = new Point(h - tr.y, tr.x);
        Point blN = new Point(h - br.y, br.x);

        ArrayList<Point> corners_new = new ArrayList<>();
        corners_new.add(tlN);
        corners_new.add(trN);
        corners_new.add(brN);
        corners_new.add(blN);

        return corners_new;
    }

    public Mat rotateMat(Mat src, double angle) {
        // This drops any prepared buffers, so prepareFilters must run again before applyFilter.
        // The caller owns the returned Mat.
        clearBuffers();
        Mat dst = new Mat();

        rotate(src.getNativeObjAddr(), dst.getNativeObjAddr(), angle);
        return dst;
    }

    public static Bitmap matToBitmap(Mat dst) {
        Logger.log("mat2Bitmap: " + dst);
        if (dst == null) return null;
        // The bitmap matches the Mat's size. The true flag asks OpenCV to premultiply alpha when
        // copying.
        Bitmap img_result = Bitmap.createBitmap(dst.width(), dst.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(dst, img_result, true);
        return img_result;
    }

    public Bitmap rotateBitmap(Bitmap src, double angle) {
        clearBuffers();
        Mat dst = new Mat();
        Mat mat = bitmapToMat(src);
        // Both native Mats are released after the pixels are copied into the returned Bitmap.
        rotate(mat.getNativeObjAddr(), dst.getNativeObjAddr(), angle);
        mat.release();
        Bitmap result = matToBitmap(dst);
        dst.release();
        return result;
    }

    public void setPaperType(int paperType) {
        // A value of 0, 1 or 2 skips detection in the next prepareFilters. Any other value makes
        // detection run.
        this.paperType = paperType;
    }

    public Bitmap applyFilter(FilterType type, double sliderL, boolean forceApply) {
        synchronized (lock) {
            Logger.log("applyFilterDirect: " + type + ", level: " + sliderL);

            // These size logs dereference source, gray and blurred outside the try block. Calling
            // this method before prepareFilters throws a NullPointerException to the caller.
            Logger.log("applyFilterDirect: src Size: " + this.source.width() + " - " + this.source.height());
            Logger.log("applyFilterDirect: gray Size: " + this.gray.width() + " - " + this.gray.height());
            Logger.log("applyFilterDirect: blur Size: " + this.blurred.width() + " - " + this.blurred.height());

            long start = System.currentTimeMillis();
            // Only NullPointerException is caught, and it makes the method return null. Other
            // exceptions reach the caller.
            try {
                switch (type) {
                    case ORIGINAL:
                        getOriginal(source.getNativeObjAddr(), output.getNativeObjAddr());
                        break;
                    case AUTO:
                        //pick the filter by the paper type
                        if (paperType == 0) {
                            getWhiteColor(source.getNativeObjAddr(), output.getNativeObjAddr(), gray.getNativeObjAddr(), 0, blurred.getNativeObjAddr(), blurWeight, sliderL, forceApply);
                        } else {
                            getMagicColor(paperType, source.getNativeObjAddr(), output.getNativeObjAddr(), gray.getNativeObjAddr(), 0, blurred.getNativeObjAddr(), blurWeight, sliderL, forceApply);
                        }
                        break;

                    case MAGIC_COLOR:
                        getMagicColor(paperType, source.getNativeObjAddr(), output.getNativeObjAddr(), gray.getNativeObjAddr(), 0, blurred.getNativeObjAddr(), blurWeight, sliderL, forceApply);
                        break;

                    case WHITE_COLOR:
                        getWhiteColor(source.getNativeObjAddr(), output.getNativeObjAddr(), gray.getNativeObjAddr(), 0, blurred.getNativeObjAddr(), blurWeight, sliderL, forceApply);
                        break;

                    case PHOTOCOPY:
                        getPhotocopy(paperType, source.getNativeObjAddr(), output.getNativeObjAddr(), gray.getNativeObjAddr(), 0, blurred.getNativeObjAddr(), blurWeight, sliderL, forceApply);
                        break;

                    // Both black-and-white variants take no mask argument. They work from gray and
                    // the blurred gray only.
                    case BW:
                        getBlackWhite(paperType, source.getNativeObjAddr(), output.getNativeObjAddr(), gray.getNativeObjAddr(), blurred.getNativeObjAddr(), blurWeight, sliderL, forceApply);
                        break;

                    case BW2:
                        getBlackWhite2(paperType, source.getNativeObjAddr(), output.getNativeObjAddr(), gray.getNativeObjAddr(), blurred.getNativeObjAddr(), blurWeight, sliderL, forceApply);
                        break;

                    case GRAY:
                        getGray(source.getNativeObjAddr(), output.getNativeObjAddr(), gray.getNativeObjAddr(), 0, blurred.getNativeObjAddr(), blurWeight, sliderL, forceApply);
                        break;

                    case LIGHTEN:
                        getLighten(source.getNativeObjAddr(), output.getNativeObjAddr(), sliderL, forceApply);
                        break;

                    case TEXT:
                        Logger.log("applyFilterDirect Text: " + filterApplied + " - "  + source.width() + " - " + output.width());
                        getTextEnhance(source.getNativeObjAddr(), output.getNativeObjAddr(), sliderL, forceApply);
                        break;
                }

                Logger.log("Native process done in: " + (System.currentTimeMillis() - start));
                filterApplied = true;
                // The buffers are not reallocated here, so later calls with another type or level
                // reuse what prepareFilters built and overwrite output.
                return matToBitmap(output);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    public Bitmap applyFilterWithOptions(Mat mat, ScanPage options) {
        synchronized (lock) {
            clearBuffers();

            // The value is set after clearBuffers resets it to -1, so detection runs only when
            // this value falls outside 0 to 2.
            paperType = options.getSelectedFilter();
            prepareFilters(mat, options.getFilter());
            applyFilter(options.getFilter(), options.getFilterLevel(), false);

            // The Bitmap returned by applyFilter is discarded, and output is converted again here.
            // After release, the output field still refers to the released Mat.
            Bitmap bm = matToBitmap(output);
            output.release();

            return bm;
        }
    }

    public static Mat bitmapToMat(Bitmap image) {
        // Returns null for a null image, and also when the OpenCV conversion throws.
        if(image == null) return null;

        try {
            Mat m = new Mat();
            Utils.bitmapToMat(image, m, true);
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
