/*
 * Opens the app on the camera screen by placing a LiveCameraFragment in the activity's content
 * area.
 */
package com.mirilor.instantscanner.view.camera;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * The app's start: the camera screen.
 */
public class LiveCameraActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: after recreation the fragment manager restores the fragment
        // itself, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new LiveCameraFragment())
                    .commit();
        }
    }
}
