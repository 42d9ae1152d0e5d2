/*
 * Static entry points that forward each call unchanged to SwiftPluginHelper for screen rotation, a
 * beep, and mapping a point in camera-image coordinates to view coordinates.
 */
package pelvatia.kdc.sdk;

import android.content.Context;
import android.graphics.Point;

import com.honeywell.plugins.SwiftPluginHelper;

public class KDCSWDecoderHelper {
    public static int GetScreenRotation(Context context) {
        return SwiftPluginHelper.getScreenRotation(context);
    }

    public static void Beep(Context context) {
        SwiftPluginHelper.beep(context);
    }

    public static Point ImgCoordToViewCoord(Point imgCoord, int viewWidth, int viewHeight, int imgWidth, int imgHeight, int screenRotationDegrees) {
        return SwiftPluginHelper.imgCoordToViewCoord(imgCoord, viewWidth, viewHeight, imgWidth, imgHeight, screenRotationDegrees);
    }

    /**
     * Same as the six-argument overload but passes the front-camera flag through, which the
     * shorter form leaves to the plugin helper.
     */
    public static Point ImgCoordToViewCoord(Point imgCoord, int viewWidth, int viewHeight, int imgWidth, int imgHeight, int screenRotationDegrees, boolean frontCameraEnabled) {
        return SwiftPluginHelper.imgCoordToViewCoord(imgCoord, viewWidth, viewHeight, imgWidth, imgHeight, screenRotationDegrees, frontCameraEnabled);
    }
}
