package com.belrazo.mxvideo.util;

import android.hardware.Camera;

/**
 * Stand-in for the camera helper of the native video engine mxvideo: finds the device's cameras
 * through the platform camera service; -1 when there is none facing that way.
 */
public class MXCamerasUtil {

    public static int getFrontCameraId() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public static int getBackCameraId() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public static int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) return i;
        }
        return -1;
    }
}
