/* Stand-in for com.otaliastudios.cameraview.Gesture (see CameraView). */
package com.otaliastudios.cameraview;

public enum Gesture { TAP }
