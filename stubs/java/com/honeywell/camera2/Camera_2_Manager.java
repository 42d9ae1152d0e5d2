package com.honeywell.camera2;

import android.content.Context;

/**
 * Stand-in for the outside decoder SDK's camera manager, which no registry serves. There is no
 * camera; it only keeps the flag it is given.
 */
public class Camera_2_Manager {
    private static Camera_2_Manager instance;

    private boolean fullResolutionDecoding;

    public static synchronized Camera_2_Manager getInstance(Context context) {
        if (instance == null)
            instance = new Camera_2_Manager();
        return instance;
    }

    public void setFullResolutionDecoding(boolean enable) {
        fullResolutionDecoding = enable;
    }
}
