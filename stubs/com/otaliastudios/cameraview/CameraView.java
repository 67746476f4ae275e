/*
 * Stand-in for the camera device behind com.otaliastudios.cameraview.CameraView (1.x API, the
 * members that LiveCameraFragment calls). There is no camera here: capturePicture() reads the
 * picture file that the system property "instantscanner.camera.picture" names and hands its bytes
 * to the listeners' onPictureTaken on the main thread, as a camera hands its JPEG. With no such
 * file it reports onCameraError.
 */
package com.otaliastudios.cameraview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class CameraView extends FrameLayout {

    public static final String PICTURE_PROPERTY = "instantscanner.camera.picture";

    private final List<CameraListener> listeners = new ArrayList<>();
    private Flash flash = Flash.OFF;
    private boolean started;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public void destroy() {
        stop();
        listeners.clear();
    }

    public void setFlash(Flash flash) {
        this.flash = flash;
    }

    public void mapGesture(Gesture gesture, GestureAction action) {
    }

    public void addCameraListener(CameraListener listener) {
        listeners.add(listener);
    }

    /**
     * Takes a picture.
     */
    public void capturePicture() {
        String path = System.getProperty(PICTURE_PROPERTY);
        byte[] picture = null;
        String error = "no picture: set " + PICTURE_PROPERTY;
        if (path != null && started) {
            try {
                picture = Files.readAllBytes(new File(path).toPath());
            } catch (IOException e) {
                error = "cannot read " + path + ": " + e.getMessage();
            }
        } else if (!started) {
            error = "the camera is not started";
        }
        final byte[] jpeg = picture;
        final CameraException exception = new CameraException(new IOException(error));
        post(new Runnable() {
            @Override
            public void run() {
                for (CameraListener listener : new ArrayList<>(listeners)) {
                    if (jpeg != null) listener.onPictureTaken(jpeg);
                    else listener.onCameraError(exception);
                }
            }
        });
    }
}
