/* Stand-in for com.otaliastudios.cameraview.CameraListener (see CameraView). */
package com.otaliastudios.cameraview;

import android.graphics.PointF;

/**
 * Fewer callbacks than the library's CameraListener.
 */
public abstract class CameraListener {

    public void onPictureTaken(byte[] jpeg) {
    }

    public void onCameraError(CameraException exception) {
    }

    public void onFocusStart(PointF point) {
    }

    public void onFocusEnd(boolean successful, PointF point) {
    }
}
