package com.honeywell.camera2;

import android.content.Context;

/**
 * Stand-in for the outside decoder SDK's camera manager, which no registry serves. There is no
 * camera, so it has nothing to set.
 */
public class Camera_2_Manager {
    public static Camera_2_Manager getInstance(Context context) {
        return new Camera_2_Manager();
    }

    public void setFullResolutionDecoding(boolean enable) {
    }
}
