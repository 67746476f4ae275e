/* Stand-in for com.otaliastudios.cameraview.GestureAction (see CameraView). */
package com.otaliastudios.cameraview;

public enum GestureAction { FOCUS_WITH_MARKER }
