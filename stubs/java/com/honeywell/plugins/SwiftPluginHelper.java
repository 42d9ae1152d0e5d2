package com.honeywell.plugins;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

/**
 * Stand-in for the outside decoder SDK's plugin helper, which no registry serves.
 */
public class SwiftPluginHelper {
    /**
     * Display rotation in degrees (0, 90, 180 or 270).
     */
    public static int getScreenRotation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getRotation() * 90;
    }

    /**
     * No sound in this stand-in.
     */
    public static void beep(Context context) {
    }

    public static Point imgCoordToViewCoord(Point imgCoord, int viewWidth, int viewHeight, int imgWidth, int imgHeight, int screenRotationDegrees) {
        return imgCoordToViewCoord(imgCoord, viewWidth, viewHeight, imgWidth, imgHeight, screenRotationDegrees, false);
    }

    /**
     * Turns the image point by the screen rotation (clockwise), mirrors it horizontally for the
     * front camera, then scales it from image size to view size.
     */
    public static Point imgCoordToViewCoord(Point imgCoord, int viewWidth, int viewHeight, int imgWidth, int imgHeight, int screenRotationDegrees, boolean frontCameraEnabled) {
        int x = imgCoord.x, y = imgCoord.y, width = imgWidth, height = imgHeight;
        switch (screenRotationDegrees) {
            case 90:
                x = imgHeight - imgCoord.y;
                y = imgCoord.x;
                width = imgHeight;
                height = imgWidth;
                break;
            case 180:
                x = imgWidth - imgCoord.x;
                y = imgHeight - imgCoord.y;
                break;
            case 270:
                x = imgCoord.y;
                y = imgWidth - imgCoord.x;
                width = imgHeight;
                height = imgWidth;
                break;
        }
        if (frontCameraEnabled)
            x = width - x;
        return new Point(x * viewWidth / width, y * viewHeight / height);
    }
}
