/*
 * Shows a non-cancelable dialog where the user drags page corners over a scaled copy of the page
 * thumbnail, turns it in 90-degree steps, and then either applies a perspective crop or backs out.
 * Corners move between two coordinate spaces: the session's transform space, where the points
 * field and the session store them, and the screen space of the resized bitmap, shifted by
 * centering offsets plus a 10dp margin. Loading, rotating, warping and filtering run off the UI
 * thread, and each redraw goes through showBitmap, which posts back to the crop view. The busy
 * flag and the loading overlay block clicks from the start of a rotate or apply until that redraw
 * or the failure path clears them.
 */
package com.mirilor.instantscanner.view.filter.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.mirilor.instantscanner.R;
import com.mirilor.instantscanner.core.BitmapUtils;
import com.mirilor.instantscanner.core.InstantScannerApplication;
import com.mirilor.instantscanner.core.Logger;
import com.mirilor.instantscanner.core.ScanPage;
import com.mirilor.instantscanner.sdk.docscanner.PerspectiveUtils;
import com.mirilor.instantscanner.sdk.filter.FilterManager;
import com.mirilor.instantscanner.sdk.filter.FilterUtils;

import java.util.ArrayList;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;

public class CropDialog implements View.OnClickListener, PageCropView.PageCropCallback {

    private Context context;
    private ScanPage session;

    private Bitmap sourceBitmap;
    private DisplayCropView cropView;
    private PageCropView pageCropView;
    private AlertDialog dialog;
    private RelativeLayout resetLayout;
    private RelativeLayout collapseLayout;
    private RelativeLayout cancelLayout;
    private RelativeLayout doneLayout;
    private RelativeLayout rotateLayout;
    private RelativeLayout loadingLayout;
    /**
     * Corners edited in this session, kept in transform space so a redraw after rotation keeps the
     * user's edits; null means showBitmap falls back to the session's stored corners.
     */
    private ArrayList<Point> points;
    /**
     * Centering offsets of the resized bitmap inside cropView, recomputed on each redraw and
     * reset. For example, a 1000x800 view holding a 1000x600 bitmap gives offsetX 0 and offsetY
     * 100.
     */
    private float offsetX = 0;
    private float offsetY = 0;
    /**
     * 10dp converted to pixels and added to every displayed corner on top of the centering
     * offsets.
     */
    private float dpOffset;
    private CropListener listener;
    /**
     * Set by a corner drag or collapse. Together with rotation, it decides whether Done runs the
     * crop or only closes the dialog.
     */
    private boolean pointsChanged = false;
    /**
     * While true, onClick ignores every button.
     */
    private boolean busy = false;

    /**
     * Degrees turned in this dialog. Only 0, 90, 180 or 270, because it wraps at 360.
     */
    private int rotation = 0;

    public interface CropListener {
        void onFilterReady();
        void onCropApplied();
    }

    public CropDialog(Context context, ScanPage session, CropListener listener) {
        this.context = context;
        this.session = session;
        this.listener = listener;

        View layoutView = LayoutInflater.from(context).inflate(R.layout.filter_crop_menu_layout, null, false);
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layoutView);
        bindViews(layoutView);

        // For example, on a screen with density 3 this gives 30 pixels.
        dpOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        dialog = builder.create();
        // The user cannot close the dialog by back press or outside touch; only the buttons close
        // it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();

        if (null != window) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.getAttributes().windowAnimations = R.style.FadeDialogTheme;
        }
    }

    /**
     * Posting to cropView lets the code run on the UI thread once the view has been laid out, so
     * getWidth and getHeight are its real size. It is called from the worker threads in show and
     * rotateImage.
     */
    private void showBitmap(final Bitmap source) {
        cropView.post(new Runnable() {
            @Override
            public void run() {
                cropView.setVisibility(View.VISIBLE);
                pageCropView.setVisibility(View.VISIBLE);

                // Fits the source into the view's size. The gap left on one axis is split evenly
                // by the offsets below.
                Bitmap resizeBitmap = BitmapUtils.scaleBitmap(source, cropView.getWidth(), cropView.getHeight());
                Logger.log("displayCropView: " + cropView.getWidth() + ", " + cropView.getHeight());
                Logger.log("Cropview mapped resizeBitmap: " + resizeBitmap.getWidth() + ", " + resizeBitmap.getHeight());

                //scale to displayCropView dimention
                ArrayList<Point> scaleCorners = PerspectiveUtils.scalePoints(points == null ? session.getCorners() : points, session.getTransform(), new Size(resizeBitmap.getWidth(), resizeBitmap.getHeight()));

                // Half the leftover space on each axis centers the bitmap. The dpOffset added
                // below shifts each corner a further 10dp.
                offsetX = (float) (cropView.getWidth() - resizeBitmap.getWidth()) / 2;
                offsetY = (float) (cropView.getHeight() - resizeBitmap.getHeight()) / 2;

                for (Point point : scaleCorners) {
                    point.x += offsetX + dpOffset;
                    point.y += offsetY + dpOffset;
                    Logger.log("[x,y] = [" + point.x +", " + point.y + "]");
                }

                //display bitmap on cropView
                pageCropView.setDisplayBitmap(resizeBitmap);
                pageCropView.updatePoints(scaleCorners);
                // Limits corner dragging to the bitmap's own width and height.
                pageCropView.setBoundary(resizeBitmap.getWidth(), resizeBitmap.getHeight());
                cropView.setBackground(resizeBitmap);
                // The loading overlay is hidden and the buttons work again only after the bitmap
                // and corners are in place.
                loadingLayout.setVisibility(View.GONE);
                busy = false;
            }
        });
    }

    private void bindViews(View view) {
        resetLayout = view.findViewById(R.id.resetButton);
        collapseLayout = view.findViewById(R.id.collapseButton);
        rotateLayout = view.findViewById(R.id.rotateButton);
        cancelLayout = view.findViewById(R.id.cancelButton);
        doneLayout = view.findViewById(R.id.doneButton);
        loadingLayout = view.findViewById(R.id.loadingView);
        loadingLayout.setOnClickListener(this);
        cancelLayout.setOnClickListener(this);
        doneLayout.setOnClickListener(this);
        resetLayout.setOnClickListener(this);
        collapseLayout.setOnClickListener(this);
        rotateLayout.setOnClickListener(this);
        cropView = view.findViewById(R.id.displayCropView);
        pageCropView = view.findViewById(R.id.pageCropView);
        pageCropView.setCallback(this);
    }

    private void dismissDialog() {
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void applyCrop() {
        busy = true;
        // The points are converted back from the displayed bitmap's size to transform space before
        // the check, so the same values can be stored in the session.
        ArrayList<Point> scales = PerspectiveUtils.scalePoints(pageCropView.getPoints(), new Size(cropView.getBackGround().getWidth(), cropView.getBackGround().getHeight()), session.getTransform());
        // With no drag, collapse or rotation there is nothing to redo. The dialog closes with busy
        // left set, which is harmless because it is gone.
        if (!pointsChanged && rotation == 0) {
            Logger.log("Crop points not changed, do nothing but dismiss the dialog");
            dismissDialog();
        } else {
            Logger.log("Crop points changed by user");
            loadingLayout.setVisibility(View.VISIBLE);
            // The corners are saved before the background work, which reads them back from the
            // session.
            session.setCorners(scales);
            InstantScannerApplication.getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    Mat source = BitmapUtils.toMat(sourceBitmap);
                    // The corners are scaled from transform space to the full source size, then
                    // the page is warped to a rectangle the size of the source. The source Mat is
                    // released right after, as only dst is used from here.
                    Mat dst = PerspectiveUtils.warpPerspective(source, PerspectiveUtils.scalePoints(session.getCorners(), session.getTransform(), source.size()), source.size());
                    source.release();

                    session.setProcessedBitmap(BitmapUtils.toBitmap(dst));
                    FilterManager.getInstance().setPaperType(session.getSelectedFilter());
                    Bitmap previewBitmap = FilterManager.getInstance().applyFilterWithOptions(dst, session);
                    // The preview is rendered first for the selected filter; then the filter set
                    // is prepared from the same warped Mat.
                    FilterManager.getInstance().prepareFilters(dst, session.getFilter());
                    // If no preview bitmap comes back, the dialog stays open and the listener is
                    // not called; its buttons work again.
                    if (null != previewBitmap) {
                        session.setPreviewBitmap(previewBitmap);
                        // The displayed bitmap is recycled only on success, because on failure the
                        // dialog stays open and still shows it.
                        FilterUtils.recycleBitmap(cropView.getBackGround());
                        dismissDialog();
                        if (listener != null) {
                            listener.onFilterReady();
                        }
                    } else {
                        // The failure path posts back to the UI thread to hide the overlay and
                        // clear busy, as showBitmap does.
                        cropView.post(new Runnable() {
                            @Override
                            public void run() {
                                loadingLayout.setVisibility(View.GONE);
                                busy = false;
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void onCornerPressed() {
        pointsChanged = true;
    }

    @Override
    public void onCornerReleased() {
        // The dragged corners are captured in transform space when the finger lifts, so a later
        // rotate or redraw starts from them.
        points = PerspectiveUtils.scalePoints(pageCropView.getPoints(),
                new Size(cropView.getBackGround().getWidth(), cropView.getBackGround().getHeight()),
                session.getTransform());
    }

    /**
     * rotate original bitmap if user rotated
     */
    private void rotateImage() {
        // busy blocks further clicks while the bitmap rotates on the background handler. The
        // redraw in showBitmap clears it.
        busy = true;
        loadingLayout.setVisibility(View.VISIBLE);
        // For example, 270 plus 90 gives 360, which wraps back to 0.
        rotation += 90;
        if (rotation == 360) {
            rotation = 0;
        }

        // The current on-screen corners are taken to transform space before rotateCorners turns
        // them with the page.
        points = PerspectiveUtils.scalePoints(pageCropView.getPoints(),
                new Size(cropView.getBackGround().getWidth(), cropView.getBackGround().getHeight()),
                session.getTransform());

        //rotate current points, original bitmap and session corners
        points = FilterManager.rotateCorners(points, session.getTransform());

        InstantScannerApplication.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                // The bitmap and the session turn together here by the same 90 degrees the points
                // were turned above; showBitmap then redraws and clears busy.
                sourceBitmap = FilterManager.getInstance().rotateBitmap(sourceBitmap, 90);
                session.rotate90();
                showBitmap(sourceBitmap);
            }
        });
    }

    private void cancelCrop() {
        Logger.log("rotation: " + rotation);
        // Each rotate added one rotate90 to the session. Adding (360 - rotation) / 90 more brings
        // the total to a full turn. For example, rotation 90 gives 3 more calls, or 4 in all.
        if (rotation != 0) {
            // transform back to original (not rotated) bitmap
            for (int r = 0; r < (360 - rotation) / 90; r++) {
                session.rotate90();
            }
        }

        // The filters are rebuilt from the processed bitmap with the restored transform. Success
        // and failure close the dialog and report onCropApplied the same way.
        FilterManager.getInstance().initializeAsync(session.getProcessedBitmap(), session.getFilter(), session.getTransform(), new FilterManager.FilterCallback() {
            @Override
            public void onSuccess() {
                dismissDialog();
                Logger.log("onIniCompleted: " + rotation);
                if (listener != null) {
                    listener.onCropApplied();
                }
            }

            @Override
            public void onFailure() {
                dismissDialog();
                Logger.log("onIniError: " + rotation);
                if (listener != null) {
                    listener.onCropApplied();
                }
            }
        });
        // The listener hears from the callbacks above, once the filters are ready again.
        dismissDialog();
    }

    /**
     * The thumbnail is loaded and turned on a new thread, not the background handler, and is then
     * drawn through showBitmap.
     */
    public void show() {
        if (dialog != null) {
            dialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sourceBitmap = session.getThumbBitmap();
                    // The thumbnail is turned by the session's stored rotation, so the dialog
                    // opens showing the page as it is oriented in the session.
                    if (session.getRotation() != 0) {
                        sourceBitmap = FilterManager.getInstance().rotateBitmap(sourceBitmap, session.getRotation());
                    }
                    showBitmap(sourceBitmap);
                }
            }).start();
        }
    }

    @Override
    public void onClick(View v) {
        // The loading overlay is also registered here, so taps on it are consumed: they reach this
        // method, match no case and do nothing.
        if (busy) return;
        switch (v.getId()) {
            case R.id.cancelButton:
                cancelCrop();
                break;
            case R.id.collapseButton:
                // Collapse counts as an edit. The new corners from resetPoints are captured at
                // once, as a drag release would capture them.
                pointsChanged = true;
                pageCropView.resetPoints();
                //keep track of the updated corners
                points = PerspectiveUtils.scalePoints(pageCropView.getPoints(),
                        new Size(cropView.getBackGround().getWidth(), cropView.getBackGround().getHeight()),
                        session.getTransform());
                break;
            case R.id.doneButton:
                applyCrop();
                break;
            // Reset drops the edited points and redraws the session's saved corners over the
            // current bitmap. It leaves pointsChanged as it was, so an earlier edit still makes
            // Done run the crop.
            case R.id.resetButton:
                //restore previous fresh copy
                points = null;
                Bitmap previewBitmap = cropView.getBackGround();

                ArrayList<Point> scaleCorners = PerspectiveUtils.scalePoints(session.getCorners(), session.getTransform(), new Size(previewBitmap.getWidth(), previewBitmap.getHeight()));

                // These are the same centering offsets and margin as in showBitmap, so reset
                // corners line up with the drawn bitmap.
                offsetX = (float) (cropView.getWidth() - previewBitmap.getWidth()) / 2;
                offsetY = (float) (cropView.getHeight() - previewBitmap.getHeight()) / 2;

                for (Point point : scaleCorners) {
                    point.x += offsetX + dpOffset;
                    point.y += offsetY + dpOffset;
                    Logger.log("[x,y] = [" + point.x +", " + point.y + "]");
                }

                pageCropView.updatePoints(scaleCorners);
                break;
            case R.id.rotateButton:
                rotateImage();
                break;
        }
    }
}
