/*
 * Starts the app under Robolectric and checks, in order, that the application class, the app's
 * native library and OpenCV's natives are loaded, then that the launch activity ends on the camera
 * screen with its controls shown and the splash hidden.
 */
package com.mirilor.instantscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.mirilor.instantscanner.core.InstantScannerApplication;
import com.mirilor.instantscanner.sdk.docscanner.NativeMethods;
import com.mirilor.instantscanner.view.camera.LiveCameraActivity;
import com.mirilor.instantscanner.view.camera.LiveCameraFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsOnTheCameraScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof InstantScannerApplication);
        // the native library and OpenCV's natives are loaded
        double[] params = new double[11];
        // getParams fills the array it is given; only its first slot is checked.
        NativeMethods.getParams(params);
        assertEquals(500, params[0], 0);
        // Building a Mat calls into OpenCV's native code, so this line fails if those natives are
        // not loaded.
        assertEquals(4, new Mat(2, 2, CvType.CV_8UC4).channels());

        LiveCameraActivity activity = Robolectric.buildActivity(LiveCameraActivity.class).setup().get();
        // Runs a second of main-looper time, so delayed main-thread work has happened before the
        // views are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content)
                instanceof LiveCameraFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.splash).getVisibility());
        // isShown is true only when the view and each of its ancestors are visible, so this also
        // proves the containers are on screen.
        for (int id : new int[]{R.id.camera, R.id.btLiveCamera, R.id.lnFlashButton, R.id.lnGallery, R.id.lnBackButton}) {
            assertTrue(activity.findViewById(id).isShown());
        }
    }
}
