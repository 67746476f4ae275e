/*
 * Turns the current page's captured image into a cropped, filtered preview, and writes the
 * rendered page out as PDF or JPEG or sends a JPEG to printing. processCapturedPicture runs on the
 * app's background handler: it decodes a downscaled preview with Glide, posts a full-size decode
 * to the save handler, detects page corners on the preview, warps the preview to a flat page and
 * applies the default filter from Settings. The save methods each start a new thread that renders
 * the shared current ScanPage, builds a file name from the page counter and the day, and advances
 * the counter on success. All callbacks run on these worker threads, not the UI thread, and each
 * may be null.
 */
package com.mirilor.instantscanner.view.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestOptions;
import com.lowagie.text.DocumentException;
import com.mirilor.instantscanner.core.BitmapUtils;
import com.mirilor.instantscanner.core.InstantScannerApplication;
import com.mirilor.instantscanner.core.Logger;
import com.mirilor.instantscanner.core.PdfExporter;
import com.mirilor.instantscanner.core.PdfPrinter;
import com.mirilor.instantscanner.core.ScanPage;
import com.mirilor.instantscanner.core.Settings;
import com.mirilor.instantscanner.sdk.docscanner.NativeMethods;
import com.mirilor.instantscanner.sdk.docscanner.PerspectiveUtils;
import com.mirilor.instantscanner.sdk.filter.FilterManager;
import com.mirilor.instantscanner.sdk.filter.FilterManager.FilterType;
import com.mirilor.instantscanner.sdk.filter.FilterUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;

/**
 * Scan processing: load, detect corners, crop, filter, then save or print.
 */
class ScanPipeline {

    // ===========================================
    // Process captured picture (background thread)
    // ===========================================

    void processCapturedPicture(int[] screenSize, boolean isUri, final ProcessCallback callback) {
        // Everything below blocks, including the Glide get and the corner detection, so it runs
        // off the UI thread.
        InstantScannerApplication.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    final ScanPage scanPage = InstantScannerApplication.getCurrentPage();
                    final BitmapUtils.ResolutionPreset preset = InstantScannerApplication.getAutoResolution();
                    final float previewScale = FilterUtils.getPreviewScale();
                    Logger.log("previewScale: " + previewScale);

                    // The preview box is the screen size when given, otherwise the resolution
                    // preset, scaled by previewScale; for example, 1080x1920 at 0.5 gives 540x960.
                    int lw, lh;
                    if (screenSize == null) {
                        lw = (int) (preset.getWidth() * previewScale);
                        lh = (int) (preset.getHeight() * previewScale);
                    } else {
                        Logger.log("saveAndCropTakenPicture screenSize: " + screenSize[0] + ", " + screenSize[1]);
                        lw = (int) (screenSize[0] * previewScale);
                        lh = (int) (screenSize[1] * previewScale);
                    }

                    // isUri selects the source; the full-size decode below repeats the same
                    // choice.
                    Object data = isUri ? scanPage.imageUri : scanPage.imageBytes;
                    // centerInside fits the image within lw x lh while keeping its aspect ratio,
                    // and get() waits for the decode; a failure goes to the outer catch and
                    // onFailed.
                    Bitmap previewBitmap = Glide.with(InstantScannerApplication.getAppContext()).asBitmap()
                            .load(data)
                            .apply(RequestOptions.centerInsideTransform())
                            .submit(lw, lh)
                            .get();

                    // The full-size decode runs on the save handler alongside the preview work, so
                    // a callback can get onFailed from there as well as onProcessed from here.
                    InstantScannerApplication.getSaveHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            Object data = isUri ? scanPage.imageUri : scanPage.imageBytes;
                            FutureTarget<Bitmap> target = Glide.with(InstantScannerApplication.getAppContext()).asBitmap()
                                    .load(data)
                                    .apply(RequestOptions.centerInsideTransform())
                                    .submit(preset.getWidth(), preset.getHeight());
                            try {
                                // The page keeps a copy: clearing the target hands Glide's bitmap
                                // back to it, to recycle or to reuse for a later load.
                                scanPage.setOriginalBitmap(target.get().copy(Bitmap.Config.ARGB_8888, true));
                                Glide.with(InstantScannerApplication.getAppContext()).clear(target);
                                // Capture bytes are dropped only after the full-size bitmap is
                                // stored; the preview decode above has already finished with them.
                                scanPage.imageBytes = null;
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Without the full-size page nothing can be saved, shared or printed.
                                if (callback != null) {
                                    callback.onFailed(e);
                                }
                            }
                        }
                    });

                    Logger.log("saveAndCropTakenPicture previewBitmap: " + previewBitmap.getWidth() + ", " + previewBitmap.getHeight());
                    Mat originalMat = BitmapUtils.toMat(previewBitmap);
                    Logger.log("Original size = " + originalMat.width() + ", " + originalMat.height());

                    long t = System.currentTimeMillis();
                    // Corners are found on the preview, so they are in preview pixel coordinates;
                    // the time taken is logged.
                    ArrayList<Point> corners = NativeMethods.detectCorners(previewBitmap);
                    Log.d("scanlog", "Scan took " + (System.currentTimeMillis() - t));

                    Size oMatSize = originalMat.size();
                    Size bitmapSize = new Size(previewBitmap.getWidth(), previewBitmap.getHeight());
                    scanPage.setCorners(PerspectiveUtils.scalePoints(corners, oMatSize, bitmapSize));
                    // The preview size stored as the page transform is read back below as the
                    // source size when corners are scaled onto the rotated Mat.
                    scanPage.setTransform(bitmapSize);
                    scanPage.setThumbBitmap(previewBitmap);
                    Mat mat = originalMat;
                    // Rotation is applied only when nonzero; otherwise the preview Mat is warped
                    // as is.
                    if (scanPage.getRotation() != 0) {
                        mat = FilterManager.getInstance().rotateMat(originalMat, scanPage.getRotation());
                    }
                    ArrayList<Point> scaledPoints = PerspectiveUtils.scalePoints(scanPage.getCorners(), scanPage.getTransform(), mat.size());
                    // The warp output has the same size as the input Mat.
                    Mat transformMat = PerspectiveUtils.warpPerspective(mat, scaledPoints, mat.size());
                    // Releases the Mat that was warped; transformMat stays in use for the filter
                    // step.
                    mat.release();
                    Logger.log("processUri transformMat: " + transformMat.width() + ", " + transformMat.height());
                    // This unfiltered, flattened page is what FilterPanel shows on its Original
                    // tile.
                    scanPage.setProcessedBitmap(BitmapUtils.toBitmap(transformMat));


                    Logger.log("loadThumb applyThumbDefaultEffect");
                    // The default filter comes from Settings through getFilterType.
                    scanPage.setFilter(getFilterType());
                    Bitmap appliedBitmap = FilterManager.getInstance().applyFilterTimed(transformMat, scanPage.getFilter(), 50);
                    // Read after the filter call, from FilterManager's paper type.
                    scanPage.setSelectedFilter(FilterManager.getInstance().getPaperType());
                    // A null filter result keeps any earlier preview bitmap, but the callback
                    // still receives null.
                    if(appliedBitmap != null) {
                        scanPage.setPreviewBitmap(appliedBitmap);
                    }
                    if (callback != null) {
                        callback.onProcessed(appliedBitmap);
                    }

                } catch (final Exception e) {
                    if (callback != null) {
                        callback.onFailed(e);
                    }
                }
            }
        });
    }

    // ===========================================
    // Save output (background thread)
    // ===========================================

    void saveDocument(final boolean pdf, final DocumentSaveCallback callback) {
        // A new thread for each call; the callback runs on it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ScanPage scanPage = InstantScannerApplication.getCurrentPage();
                Bitmap outBitmap = scanPage.render();
                // The name is PAGE_, then the page counter, then the day as dd_MM_yyyy, so two
                // saves with the same counter on the same day write to the same path.
                SimpleDateFormat sdf = new SimpleDateFormat("dd_MM_yyyy");
                String fileName = "PAGE_" + Settings.getPageNum() + "_" + sdf.format(new Date());
                String path = Settings.getOutputPath() + File.separator + fileName;
                // The mkdirs result is ignored; if the folder is missing, the write fails with an
                // IOException.
                new File(Settings.getOutputPath()).mkdirs();

                try {
                    if (pdf) {
                        // The PDF goes to path plus .pdf, and the JPEG, at quality 100, to the
                        // same name plus .jpg.
                        PdfExporter.savePdf(outBitmap, path + ".pdf", false);
                    } else {
                        File file = new File(Settings.getOutputPath(), fileName + ".jpg");
                        try (FileOutputStream outputStream = new FileOutputStream(file)) {
                            outBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                        }
                    }
                } catch (DocumentException | IOException e) {
                    e.printStackTrace();
                    if (callback != null) callback.onDocumentError(e);
                    return;
                }

                Settings.incrementPageNum();
                // The reported path carries no extension.
                if (callback != null) callback.onDocumentSaved(path);
            }
        }).start();
    }

    /**
     * Works like saveDocument, except that the JPEG uses a .jpeg extension and the reported path
     * includes the extension.
     */
    void saveDocumentChecked(final boolean isPdf, final FileSaveCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ScanPage scanPage = InstantScannerApplication.getCurrentPage();
                Bitmap outBitmap = scanPage.render();

                SimpleDateFormat sdf = new SimpleDateFormat("dd_MM_yyyy");
                String fileName = "PAGE_" + Settings.getPageNum() + "_" + sdf.format(new Date());
                String path = Settings.getOutputPath() + File.separator + fileName;
                new File(Settings.getOutputPath()).mkdirs();

                try {
                    if (isPdf) {
                        PdfExporter.savePdf(outBitmap, path + ".pdf", false);
                    } else {
                        try (FileOutputStream out = new FileOutputStream(path + ".jpeg")) {
                            outBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        }
                    }
                } catch (DocumentException | IOException e) {
                    e.printStackTrace();
                    if (callback != null) callback.onError(e);
                    return;
                }

                Settings.incrementPageNum();
                // The extension added here matches the file just written.
                if (callback != null) callback.onSaved(path + (isPdf ? ".pdf" : ".jpeg"));
            }
        }).start();
    }

    /**
     * Writes the rendered page as a JPEG to the output folder and passes it to PdfPrinter.print;
     * the page counter is not advanced.
     */
    void saveToGallery(final Context context, final ImageSaveCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ScanPage scanPage = InstantScannerApplication.getCurrentPage();
                Bitmap outBitmap = scanPage.render();
                SimpleDateFormat sdf = new SimpleDateFormat("dd_MM_yyyy");
                String fileName = "PAGE_" + Settings.getPageNum() + "_" + sdf.format(new Date());

                try {
                    new File(Settings.getOutputPath()).mkdirs();
                    File file = new File(Settings.getOutputPath(), fileName + ".jpg");
                    try (FileOutputStream outputStream = new FileOutputStream(file)) {
                        outBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    }
                    // The printer takes a list of paths; here it holds just the one JPEG.
                    ArrayList<String> fileList = new ArrayList<String>();
                    fileList.add(file.getPath());
                    PdfPrinter.print(context, fileList, fileName);
                    // Success is reported with a null path.
                    if (callback != null) callback.onImageSaved(null);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) callback.onImageError(e);
                }
            }
        }).start();
    }

    /**
     * onProcessed can receive null when the filter step returns nothing.
     */
    public interface ProcessCallback {
        void onProcessed(Bitmap bitmap);
        void onFailed(Exception e);
    }

    /**
     * saveToGallery always passes null to onImageSaved.
     */
    public interface ImageSaveCallback {
        void onImageSaved(String path);
        void onImageError(Exception e);
    }

    /**
     * onDocumentSaved receives the output path without an extension.
     */
    public interface DocumentSaveCallback {
        void onDocumentSaved(String path);
        void onDocumentError(Exception e);
    }

    /**
     * onSaved receives the full output path, extension included.
     */
    public interface FileSaveCallback {
        void onSaved(String path);
        void onError(Exception e);
    }

    // ===========================================
    // Helpers
    // ===========================================

    private FilterType getFilterType() {
        // Maps the stored setting to a filter; for example, 3 gives GRAY, and 0 or any value
        // outside 0 to 6 gives AUTO.
        int filterType = Settings.getFilter();
        switch (filterType) {
            case 0:
                return FilterType.AUTO;
            case 1:
                return FilterType.WHITE_COLOR;
            case 2:
                return FilterType.MAGIC_COLOR;
            case 3:
                return FilterType.GRAY;
            case 4:
                return FilterType.BW;
            case 5:
                return FilterType.LIGHTEN;
            case 6:
                return FilterType.ORIGINAL;
            default:
                return FilterType.AUTO;
        }
    }

}
