/*
 * Wraps a device object (Bluetooth, USB or software decoder) with string type and subtype tags and
 * display names, and passes it between processes as a Parcelable. The one-argument constructor
 * works out the tags from the object's class. The three-argument constructor takes the tags from
 * the caller and only fills in the names. Package-level setters change fields after construction.
 * writeToParcel and the Parcel constructor share one Bundle with fixed keys.
 */
package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class KDCDevice<T extends Parcelable> implements Parcelable {

	public static class Type {

		public static final String UNKNOWN = "UNKNOWN";
		public static final String BLUETOOTH = "BLUETOOTH";
		public static final String USB = "USB";
		public static final String SOFTWARE = "SOFTWARE";
	}

	public static class Subtype {

		public static final String UNKNOWN = "UNKNOWN";
		public static final String BLUETOOTH_CLASSIC = "CLASSIC";
		public static final String BLUETOOTH_SMART = "SMART";
		public static final String USB_DEVICE = "USBDEVICE";
		public static final String SOFTWARE_DECODER = "SWDECODER";
	}

	private static final String TAG = "KDCDevice";

	/**
	 * These stay UNKNOWN when the one-argument constructor gets an object of no recognised kind;
	 * device and both names then stay null.
	 */
	private String type = Type.UNKNOWN;
	private String subtype = Subtype.UNKNOWN;
	private String deviceName;
	private String kdcName;
	private T device;

	/**
	 * Leaves both tags UNKNOWN and everything else null until the setters fill them in.
	 */
	KDCDevice() {}

	public KDCDevice(String _type, String _subtype, T _deviceObject) {
		this.type = _type;
		this.subtype = _subtype;
		this.device = _deviceObject;

		// Only Bluetooth and USB objects get names here; for a SoftwareDevice both names stay null
		// even when the tags say SOFTWARE.
		if (_deviceObject instanceof BluetoothDevice) {
			BluetoothDevice bDevice = (BluetoothDevice) _deviceObject;
			this.deviceName = bDevice.getName();
			this.kdcName = bDevice.getName();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1
				&& _deviceObject instanceof UsbDevice) {
			// The SDK check matters because UsbDevice only exists from API 12 (HONEYCOMB_MR1). USB
			// sets deviceName only, so kdcName stays null.
			UsbDevice usb = (UsbDevice) _deviceObject;
			this.deviceName = usb.getDeviceName();
		}
	}

	public KDCDevice(T _deviceObject) {

		if (_deviceObject instanceof BluetoothDevice) {
			BluetoothDevice bDevice = (BluetoothDevice) _deviceObject;
			this.type = Type.BLUETOOTH;
			this.device = _deviceObject;
			this.deviceName = bDevice.getName();
			this.kdcName = bDevice.getName();

			// Classic is the starting value. It is kept below API 18, where getType is not
			// available, and for any type value the switch does not match.
			this.subtype = Subtype.BLUETOOTH_CLASSIC;

			// Bluetooth Type
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

				// This value is only logged; the switch below calls getType again.
				int bluetoothType = 0;
				bluetoothType = bDevice.getType();
				LogUtils.LOGD(KDCConstants.DebugCategory.KDC_DEVICE, TAG, "Bluetooth Type: " + bluetoothType);

				switch (bDevice.getType()) {
					case BluetoothDevice.DEVICE_TYPE_CLASSIC:
						this.subtype = Subtype.BLUETOOTH_CLASSIC;
						break;
					case BluetoothDevice.DEVICE_TYPE_LE:
					// Dual-mode devices are grouped with LE devices as Smart.
					case BluetoothDevice.DEVICE_TYPE_DUAL:
						this.subtype = Subtype.BLUETOOTH_SMART;
						break;
					// The subtype stays Classic only if isClassicDevice returns true; for example,
					// an unknown-type device that it rejects becomes SMART.
					case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
						// Unknown type: treat as Smart unless the device reports itself as Classic
						if (!KDCBluetoothConnection.isClassicDevice(bDevice)) {
							this.subtype = Subtype.BLUETOOTH_SMART;
						}
						break;
					default:
						// do nothing
						break;
				}
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1
				&& _deviceObject instanceof UsbDevice) {
			// Unlike the Bluetooth and software branches, USB leaves kdcName null.
			UsbDevice usb = (UsbDevice) _deviceObject;
			this.type = Type.USB;
			this.subtype = Subtype.USB_DEVICE;
			this.device = _deviceObject;
			this.deviceName = usb.getDeviceName();
		} else if (_deviceObject instanceof SoftwareDevice) {
			SoftwareDevice sDevice = (SoftwareDevice) _deviceObject;
			this.type = Type.SOFTWARE;
			this.subtype = Subtype.SOFTWARE_DECODER;
			this.device = _deviceObject;
			this.deviceName = sDevice.getDeviceName();
			this.kdcName = sDevice.getDeviceName();
		}
	}

	/**
	 * Reads the Bundle from writeToParcel, using this class's loader to rebuild the nested device
	 * parcelable. Any missing key yields null.
	 */
	protected KDCDevice(Parcel in) {

		Bundle b = in.readBundle(this.getClass().getClassLoader());

		this.type = b.getString("type");
		this.subtype = b.getString("subtype");
		this.deviceName = b.getString("deviceName");
		this.kdcName = b.getString("kdcName");
		this.device = b.getParcelable("device");
	}

    public String GetType() {
        return this.type;
    }

    public String GetSubType() {
        return this.subtype;
    }

    public String GetDeviceName() {
        return this.deviceName;
    }

    public String GetKdcName() {
        return this.kdcName;
    }

    public T GetDevice() {
        return this.device;
    }

    void setType(String _type) {
        this.type = _type;
    }

    void setSubType(String _subtype) {
        this.subtype = _subtype;
    }

    void setDeviceName(String _name) {
		this.deviceName = _name;
	}

	void setKdcName(String _name) {
		this.kdcName = _name;
	}

	/**
	 * Refreshes the names from the new object but leaves type and subtype unchanged. For a
	 * SoftwareDevice or other object, the old names are kept. For USB, only deviceName changes.
	 */
	void setDevice(T d) {
		this.device = d;

		if (d instanceof BluetoothDevice) {
			BluetoothDevice bDevice = (BluetoothDevice) d;
			this.deviceName = bDevice.getName();
			this.kdcName = bDevice.getName();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 && d instanceof UsbDevice) {
			UsbDevice usb = (UsbDevice) d;
			this.deviceName = usb.getDeviceName();
		}
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Bundle b = new Bundle();

		b.putString("type", this.type);
		b.putString("subtype", this.subtype);
		b.putString("deviceName", this.deviceName);
		b.putString("kdcName", this.kdcName);
		// The wrapped object is written as whatever Parcelable T is, so it must be rebuildable
		// with the class loader used in the Parcel constructor.
		b.putParcelable("device", this.device);
		dest.writeBundle(b);
	}

	/**
	 * Declared with the raw type, so the T of a rebuilt KDCDevice is not checked at compile time.
	 */
	public static final Parcelable.Creator<KDCDevice> CREATOR = new Parcelable.Creator<KDCDevice>() {
		@Override
		public KDCDevice createFromParcel(Parcel source) {
			return new KDCDevice(source);
		}

		@Override
		public KDCDevice[] newArray(int size) {
			return new KDCDevice[size];
		}
	};

}
