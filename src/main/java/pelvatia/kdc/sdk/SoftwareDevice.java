/*
 * Represents the software decoder device as an Android Parcelable with no instance state, so it
 * can cross process boundaries and always reports the fixed name held in DEVICE_NAME.
 */
package pelvatia.kdc.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Software Device Class
 */

public class SoftwareDevice implements Parcelable {
    public static final Parcelable.Creator<SoftwareDevice> CREATOR = new Parcelable.Creator<SoftwareDevice>() {
        @Override
        public SoftwareDevice createFromParcel(Parcel source) {
            return new SoftwareDevice(source);
        }

        @Override
        public SoftwareDevice[] newArray(int size) {
            return new SoftwareDevice[size];
        }
    };

    private static final String DEVICE_NAME = "KDC8";

    SoftwareDevice() {
    }

    /**
     * Reads nothing, which mirrors writeToParcel writing nothing. Any added field must be written
     * and read in the same order in both methods.
     */
    protected SoftwareDevice(Parcel in) {
    }

    /**
     * Get SW device name.
     * @return String (Device name)
     */
    public String getDeviceName() {
        return DEVICE_NAME;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
