/* Stand-in for com.otaliastudios.cameraview.Flash (see CameraView). */
package com.otaliastudios.cameraview;

public enum Flash { OFF, ON, AUTO }
