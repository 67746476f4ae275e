/*
 * Helpers that let tests run the app's screens and wait on its background threads. waitFor polls a
 * condition for up to 30 seconds and idles the main looper between checks, so results posted from
 * worker threads get delivered. previewOf puts a ScanPage holding raw JPEG bytes as the current
 * page, launches PagePreviewActivity, and waits until processing has used up the bytes and built a
 * preview. answerPermission fakes the system's reply to a permission request, and touch sends one
 * touch event.
 */
package com.mirilor.instantscanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mirilor.instantscanner.core.InstantScannerApplication;
import com.mirilor.instantscanner.core.ScanPage;
import com.mirilor.instantscanner.view.preview.PagePreviewActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** Drives the app's screens as a user would, waiting for the app's background work. */
public class Screens {

    public static void waitFor(Callable<Boolean> done) throws Exception {
        // The deadline is 30 000 ms from the start; passing it fails the test with an
        // AssertionError.
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Idling runs main-thread work posted by background tasks, which may be what makes
            // done true. The sleep gives worker threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // This last idle runs anything posted between the final check and the return.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The preview of a page taken with the camera, once the page is processed. */
    public static PagePreviewActivity preview(java.io.File dir) throws Exception {
        return previewOf(TestPages.jpeg(dir));
    }

    /** The preview of the given JPEG taken with the camera, once the page is processed. */
    public static PagePreviewActivity previewOf(java.io.File picture) throws Exception {
        final ScanPage page = new ScanPage();
        page.imageBytes = Files.readAllBytes(picture.toPath());
        // The page is made current before the activity is built.
        InstantScannerApplication.setCurrentPage(page);
        PagePreviewActivity activity = Robolectric.buildActivity(PagePreviewActivity.class,
                new Intent()).setup().get();
        // A null imageBytes shows that processing has used up the raw JPEG. The preview bitmap and
        // the image view must also exist before the test goes on.
        waitFor(() -> page.getPreviewBitmap() != null && page.imageBytes == null
                && activity.findViewById(R.id.previewImage) != null);
        return activity;
    }

    /** Answers the activity's pending permission request as the system's dialog does. */
    public static void answerPermission(Activity activity, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // Every requested permission gets the same answer.
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // On a grant, the application shadow is updated too, so later permission checks agree with
        // the answer.
        if (granted) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // Activity's non-public dispatchRequestPermissionsResult is called by reflection; it reads
        // the two extras above and delivers the result to the activity.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, answer));
    }

    public static void touch(View view, int action, float x, float y) {
        // The down time and event time are both the current uptime, and the meta state is 0.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
