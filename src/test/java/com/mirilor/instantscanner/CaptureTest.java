/*
 * Drives the capture-to-preview path under Robolectric: the camera takes its picture from a file
 * named by a system property, the preview activity is built from the intent the camera starts, and
 * the tests then work the filter tiles, the drag on the page, the crop dialog's corners, rotation
 * and cancel, the tip dialogs and discard. Page state is read from the application's current page,
 * which the camera, the preview and the crop dialog all share. Work that finishes later is awaited
 * with Screens.waitFor and by idling the main looper before asserting.
 */
package com.mirilor.instantscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.mirilor.instantscanner.core.InstantScannerApplication;
import com.mirilor.instantscanner.core.Prefs;
import com.mirilor.instantscanner.core.ScanPage;
import com.mirilor.instantscanner.core.Settings;
import com.mirilor.instantscanner.sdk.filter.FilterManager.FilterType;
import com.mirilor.instantscanner.view.camera.LiveCameraActivity;
import com.mirilor.instantscanner.view.customview.BottomBarMenu;
import com.mirilor.instantscanner.view.filter.dialog.CropDialog;
import com.mirilor.instantscanner.view.filter.dialog.DisplayCropView;
import com.mirilor.instantscanner.view.filter.dialog.PageCropView;
import com.mirilor.instantscanner.view.filter.dialog.PreviewTipDialog;
import com.mirilor.instantscanner.view.preview.PagePreviewActivity;
import com.otaliastudios.cameraview.CameraView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.Point;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    /**
     * A fresh folder per test holds the JPEG that TestPages writes.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The bitmap now in the preview's image view; tests compare it by identity with the page's
     * bitmaps to tell which one is displayed.
     */
    private static Bitmap shown(PagePreviewActivity activity) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.previewImage)).getDrawable()).getBitmap();
    }

    /**
     * The resource id the drawable was created from, read through Robolectric's shadow, so icon
     * changes can be checked without comparing pixels.
     */
    private static int drawableRes(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aCaptureReachesThePreviewWithThePageCorners() throws Exception {
        // The capture reads its picture from the path in this property; noPictureIsACameraError
        // clears it to get the failing case.
        System.setProperty(CameraView.PICTURE_PROPERTY, TestPages.jpeg(folder.getRoot()).getPath());
        LiveCameraActivity camera = Robolectric.buildActivity(LiveCameraActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View capture = camera.findViewById(R.id.btLiveCamera);
        // The down event alone switches the button to its selected icon; the capture follows the
        // up event, and idling the looper lets the started activity be recorded.
        Screens.touch(capture, MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals(R.drawable.ic_camera_selected, drawableRes(capture));
        Screens.touch(capture, MotionEvent.ACTION_UP, 10, 10);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(camera).getNextStartedActivity();
        assertEquals(PagePreviewActivity.class.getName(), started.getComponent().getClassName());

        // Read before the preview is built, because the camera has already made this page the
        // current one.
        ScanPage page = InstantScannerApplication.getCurrentPage();
        PagePreviewActivity preview = Robolectric.buildActivity(PagePreviewActivity.class, started).setup().get();
        // Waits until the page has a preview bitmap and its imageBytes field has been cleared.
        Screens.waitFor(() -> page.getPreviewBitmap() != null && page.imageBytes == null);
        // the picture fits into half the 720 x 1280 screen as it is
        double scale = 0.4;
        assertEquals(400, page.getTransform().height, 0);
        // CORNERS reversed, the bottom-left-first order the detector returns.
        Point[] expected = {TestPages.CORNERS[3], TestPages.CORNERS[2], TestPages.CORNERS[1], TestPages.CORNERS[0]};
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[i].x * scale, page.getCorners().get(i).x, 5);
            assertEquals(expected[i].y * scale, page.getCorners().get(i).y, 5);
        }
        // Identity, not equality: the preview shows the page's own preview bitmap object.
        assertTrue(shown(preview) == page.getPreviewBitmap());
        ImageView originalTile = preview.findViewById(R.id.filterOriginal).findViewById(R.id.effectBitmap);
        // The original-filter tile shows the page's processed bitmap object.
        assertTrue(((BitmapDrawable) originalTile.getDrawable()).getBitmap() == page.getProcessedBitmap());
        assertNotNull(page.getOriginalBitmap());
        // Every dialog shown during processing has been closed again.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing()));
    }

    @Test
    public void aPictureThatCannotBeReadClosesThePreviewWithAMessage() throws Exception {
        // a gallery picture whose file is gone
        ScanPage page = new ScanPage();
        // A file Uri in the temporary folder that was never written, so reading it fails.
        page.imageUri = Uri.fromFile(new File(folder.getRoot(), "deleted.jpg"));
        InstantScannerApplication.setCurrentPage(page);
        PagePreviewActivity preview = Robolectric.buildActivity(PagePreviewActivity.class,
                new Intent().putExtra("FROM_GALLERY", true)).setup().get();
        // A failed read is expected to finish the activity and leave the processing_failed text as
        // the latest toast.
        Screens.waitFor(preview::isFinishing);
        assertEquals(preview.getString(R.string.processing_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(preview.getSupportFragmentManager().findFragmentByTag("saving_pages") == null);
    }

    @Test
    public void noPictureIsACameraError() {
        // With no picture path set, the capture fails and the camera activity is expected to
        // finish rather than start the preview.
        System.clearProperty(CameraView.PICTURE_PROPERTY);
        LiveCameraActivity camera = Robolectric.buildActivity(LiveCameraActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Screens.touch(camera.findViewById(R.id.btLiveCamera), MotionEvent.ACTION_DOWN, 10, 10);
        Screens.touch(camera.findViewById(R.id.btLiveCamera), MotionEvent.ACTION_UP, 10, 10);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(camera.isFinishing());
    }

    @Test
    public void flashCyclesOffOnAuto() {
        LiveCameraActivity camera = Robolectric.buildActivity(LiveCameraActivity.class).setup().get();
        View flash = camera.findViewById(R.id.lnFlashButton);
        int[] icons = {R.drawable.ic_flash_on, R.drawable.ic_flash_auto, R.drawable.ic_flash_off};
        // Each click moves the flash to its next mode; after one, two and three clicks the icons
        // are on, auto and then off again.
        for (int icon : icons) {
            flash.performClick();
            assertEquals(icon, drawableRes(camera.findViewById(R.id.ivFlashIcon)));
        }
    }

    @Test
    public void aTileAppliesItsFilter() throws Exception {
        PagePreviewActivity preview = Screens.preview(folder.getRoot());
        ScanPage page = InstantScannerApplication.getCurrentPage();
        preview.findViewById(R.id.filterBW).performClick();
        assertEquals(FilterType.BW, page.getFilter());
        // BW must leave only pure black and pure white pixels in the shown bitmap.
        for (int pixel : TestPages.pixels(shown(preview))) {
            assertTrue(pixel == Color.BLACK || pixel == Color.WHITE);
        }
        // The cover marks the chosen tile: BW's is visible and Gray's is gone.
        assertEquals(View.VISIBLE, preview.findViewById(R.id.filterBW).findViewById(R.id.cover).getVisibility());
        assertEquals(View.GONE, preview.findViewById(R.id.filterGray).findViewById(R.id.cover).getVisibility());
    }

    @Test
    public void aDragChangesTheLevel() throws Exception {
        PagePreviewActivity preview = Screens.preview(folder.getRoot());
        ScanPage page = InstantScannerApplication.getCurrentPage();
        Bitmap before = shown(preview);
        View area = preview.findViewById(R.id.previewLayout);
        // The drag goes from x 100 to x 460, so 360 pixels, half of 720; the wait expects 75, the
        // level before the drag plus 25.
        Screens.touch(area, MotionEvent.ACTION_DOWN, 100, 300);
        Screens.touch(area, MotionEvent.ACTION_MOVE, 400, 300);
        Screens.touch(area, MotionEvent.ACTION_UP, 460, 300);
        // a drag of 360 pixels across a 720 pixel screen moves the level by 25
        Screens.waitFor(() -> page.getFilterLevel() == 75 && shown(preview) != before);
        // One pixel inside the page must differ between the old and the new rendering.
        assertNotEquals(before.getPixel(180, 200), shown(preview).getPixel(180, 200));
    }

    @Test
    public void cropDoneWithAMovedCornerChangesThePage() throws Exception {
        PagePreviewActivity preview = Screens.preview(folder.getRoot());
        ScanPage page = InstantScannerApplication.getCurrentPage();
        // Corners and processed bitmap from before the crop, kept to compare with after Done.
        ArrayList<Point> detected = page.getCorners();
        Bitmap warped = page.getProcessedBitmap();
        Dialog crop = openCrop(preview);
        PageCropView corners = crop.findViewById(R.id.pageCropView);
        Bitmap shownPage = ((DisplayCropView) crop.findViewById(R.id.displayCropView)).getBackGround();
        // getPoints gives the corners on the page shown centred in the view
        float x = (float) corners.getPoints().get(3).x + (corners.getWidth() - shownPage.getWidth()) / 2;
        float y = (float) corners.getPoints().get(3).y + (corners.getHeight() - shownPage.getHeight()) / 2;
        // Drags corner 3 by 40 right and 40 up; corner 1 is left alone to check that only the
        // moved corner changes.
        Screens.touch(corners, MotionEvent.ACTION_DOWN, x, y);
        Screens.touch(corners, MotionEvent.ACTION_MOVE, x + 40, y - 40);
        Screens.touch(corners, MotionEvent.ACTION_UP, x + 40, y - 40);
        crop.findViewById(R.id.doneButton).performClick();
        // Done is complete once the dialog has closed and the preview again shows the page's
        // preview bitmap.
        Screens.waitFor(() -> !crop.isShowing() && shown(preview) == page.getPreviewBitmap());
        // A new processed bitmap object shows the page was processed again with the moved corner.
        assertTrue(page.getProcessedBitmap() != warped);
        assertNotEquals(detected.get(3), page.getCorners().get(3));
        assertEquals(detected.get(1), page.getCorners().get(1));
    }

    @Test
    public void rotateTurnsThePage() throws Exception {
        PagePreviewActivity preview = Screens.preview(folder.getRoot());
        ScanPage page = InstantScannerApplication.getCurrentPage();
        int width = page.getProcessedBitmap().getWidth(), height = page.getProcessedBitmap().getHeight();
        Dialog crop = openCrop(preview);
        rotate(crop, page);
        crop.findViewById(R.id.doneButton).performClick();
        Screens.waitFor(() -> !crop.isShowing());
        // A quarter turn swaps width and height; up to 10 pixels of difference are allowed.
        assertEquals(height, page.getProcessedBitmap().getWidth(), 10);
        assertEquals(width, page.getProcessedBitmap().getHeight(), 10);
    }

    @Test
    public void cancelUndoesTheCropDialogsRotation() throws Exception {
        PagePreviewActivity preview = Screens.preview(folder.getRoot());
        ScanPage page = InstantScannerApplication.getCurrentPage();
        ArrayList<Point> detected = page.getCorners();
        Dialog crop = openCrop(preview);
        rotate(crop, page);
        crop.findViewById(R.id.cancelButton).performClick();
        Screens.waitFor(() -> !crop.isShowing());
        // Cancel restores rotation 0 and the detected corners to within 1e-6, although rotate()
        // had turned the page to 90.
        assertEquals(0, page.getRotation());
        for (int i = 0; i < 4; i++) {
            assertEquals(detected.get(i).x, page.getCorners().get(i).x, 1e-6);
            assertEquals(detected.get(i).y, page.getCorners().get(i).y, 1e-6);
        }
    }

    @Test
    public void cancelTellsTheListenerOnceWhenTheFiltersAreReady() throws Exception {
        PagePreviewActivity preview = Screens.preview(folder.getRoot());
        List<Thread> calls = new CopyOnWriteArrayList<>();
        // A listener of its own records the thread of each onCropApplied call, so both the count
        // and the calling thread can be checked.
        new CropDialog(preview, InstantScannerApplication.getCurrentPage(), new CropDialog.CropListener() {
            @Override
            public void onFilterReady() {
            }

            @Override
            public void onCropApplied() {
                calls.add(Thread.currentThread());
            }
        }).show();
        Dialog crop = ShadowDialog.getLatestDialog();
        // Cancel is clicked only after loading ends.
        Screens.waitFor(() -> crop.findViewById(R.id.loadingView).getVisibility() == View.GONE);
        crop.findViewById(R.id.cancelButton).performClick();
        // the filters are set up again on a thread of their own, which then calls the listener
        Screens.waitFor(() -> calls.stream().anyMatch(thread -> thread != Looper.getMainLooper().getThread()));
        // Exactly one call has been made, and the dialog has closed.
        assertEquals(1, calls.size());
        assertFalse(crop.isShowing());
    }

    @Test
    public void theTipsShowUntilTheUserIsDone() throws Exception {
        PagePreviewActivity preview = Screens.preview(folder.getRoot());
        // The tip appears only after main-looper time passes, so two seconds are run before
        // looking for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip instanceof PreviewTipDialog && tip.isShowing());
        // Checking the box and then pressing the button makes isSwipeGuideShown false.
        tip.findViewById(R.id.checkbox).performClick();
        tip.findViewById(R.id.positiveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Settings.isSwipeGuideShown());
        // The crop tooltip flag is untouched by the swipe tip and changes only once the crop
        // dialog is opened.
        assertTrue(Prefs.getBoolean(preview, "KEY_IS_SHOW_CROP_TOOLTIP", true));
        openCrop(preview);
        assertFalse(Prefs.getBoolean(preview, "KEY_IS_SHOW_CROP_TOOLTIP", true));
    }

    @Test
    public void theSwipeTipIsNotShownOnAClosedPreview() throws Exception {
        PagePreviewActivity preview = Screens.preview(folder.getRoot());
        preview.finish();
        // A preview that has finished must not show the tip when its delayed show comes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(ShadowDialog.getLatestDialog() instanceof PreviewTipDialog);
    }

    @Test
    public void discardClosesThePreview() throws Exception {
        PagePreviewActivity preview = Screens.preview(folder.getRoot());
        preview.findViewById(R.id.cancelButton).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Confirming the discard dialog finishes the preview.
        confirm.findViewById(R.id.positiveButton).performClick();
        assertTrue(preview.isFinishing());
    }

    /** Turns the page a quarter in the crop dialog and waits for the turn. */
    private static void rotate(Dialog crop, ScanPage page) throws Exception {
        crop.findViewById(R.id.rotateButton).performClick();
        // Waits for both the 90-degree rotation and the end of loading, so the next click acts on
        // the turned page.
        Screens.waitFor(() -> page.getRotation() == 90
                && crop.findViewById(R.id.loadingView).getVisibility() == View.GONE);
    }

    /**
     * Opens crop through the first bottom-bar item and returns the dialog once its loading view
     * has gone.
     */
    private static Dialog openCrop(PagePreviewActivity preview) throws Exception {
        BottomBarMenu menu = preview.findViewById(R.id.filter_bottom_menu);
        menu.getItem(0).getView().performClick();
        Dialog crop = ShadowDialog.getLatestDialog();
        Screens.waitFor(() -> crop.findViewById(R.id.loadingView).getVisibility() == View.GONE);
        return crop;
    }
}
