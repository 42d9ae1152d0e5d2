/*
 * Base for parcelable candidate devices, holding a numeric type code and the wrapped device
 * object.
 */
package pelvatia.kdc.sdk.candidate;

import android.os.Parcelable;

abstract class AbstractNodeDevice implements Parcelable {

    protected int _deviceType = 0;

    public int getDeviceType() {
        return _deviceType;
    }

    protected abstract Object getPhysicalDevice();
}
