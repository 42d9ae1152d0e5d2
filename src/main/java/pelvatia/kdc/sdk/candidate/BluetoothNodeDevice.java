/*
 * Wraps an Android BluetoothDevice as a parcelable candidate with device type 1, so it can be
 * passed through a Parcel. writeToParcel and the Parcel constructor must stay in step: a presence
 * byte, the device only if present, then the type.
 */
package pelvatia.kdc.sdk.candidate;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

class BluetoothNodeDevice extends AbstractNodeDevice {

    private BluetoothDevice _device;

    private BluetoothNodeDevice() {    	
        this._deviceType = 1;
    }

    /**
     * Presence markers written before the device, so a null device round-trips without writing a
     * parcelable.
     */
    private static final byte NULL = 0, EXIST = 1;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        if (_device != null) {
            dest.writeByte(EXIST);

            dest.writeParcelable(_device, flags);
        } else {
            dest.writeByte(NULL);
        }

        // The type is written after the optional device, matching the read order in the Parcel
        // constructor.
        dest.writeInt(this._deviceType);
    }

    protected BluetoothNodeDevice(Parcel in) {

        if (in.readByte() == EXIST) {

            this._device = in.readParcelable(BluetoothDevice.class
                    .getClassLoader());
        }

        // A device marked NULL leaves _device null, and the type is still read.
        this._deviceType = in.readInt();
    }

    public static final Parcelable.Creator<BluetoothNodeDevice> CREATOR = new Parcelable.Creator<BluetoothNodeDevice>() {

        @Override
        public BluetoothNodeDevice createFromParcel(Parcel source) {
            return new BluetoothNodeDevice(source);
        }

        @Override
        public BluetoothNodeDevice[] newArray(int size) {
            return new BluetoothNodeDevice[size];
        }
    };

    @Override
    protected Object getPhysicalDevice() {
        return this._device;
    }
}
