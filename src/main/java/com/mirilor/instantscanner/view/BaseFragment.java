package com.mirilor.instantscanner.view;

import android.support.v4.app.Fragment;

/**
 * The app's screens; each overrides the hooks it handles.
 */
public class BaseFragment extends Fragment {

    public void onCameraReady() {
    }

    public void close() {
    }

    public void showDiscardDialog() {
    }

    public void onCropDismissed() {
    }
}
