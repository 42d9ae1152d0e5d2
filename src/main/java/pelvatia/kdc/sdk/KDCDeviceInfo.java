/*
 * Holds a scanner device's identity and capabilities: serial number, firmware and Bluetooth
 * strings, data format, attachment flags and a set of feature booleans. The serial-number
 * constructor first copies the feature flags from a KDC.ModelConfig entry chosen by the third
 * character of a 10-character serial. parseModelFeatureStr can later overwrite them from a
 * comma-separated list, and on success it switches the config to KDCEX. Setters fill in firmware
 * and Bluetooth details afterwards, and a firmware string beginning with "5" marks the new
 * architecture. As a Parcelable, writeToParcel and the Parcel constructor must handle the fields
 * in the same order.
 */
package pelvatia.kdc.sdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import pelvatia.kdc.sdk.KDCConstants.DataFormat;
import pelvatia.kdc.sdk.KDCConstants.UHFDataFormat;
import pelvatia.kdc.sdk.KDCConstants.UHFModuleType;
import pelvatia.kdc.sdk.KDCConstantsPrivate.KDC;

public class KDCDeviceInfo implements Parcelable {

	private static final String TAG = "KDCDeviceInfo";

	/**
	 * Accepted serial lengths: 10 characters selects a model by table lookup, while 11 marks the
	 * new architecture and does no lookup.
	 */
	private static final int OLD_ARCHITECTURE_SERIAL_NUMBER_LENGTH = 10;
	private static final int NEW_ARCHITECTURE_SERIAL_NUMBER_LENGTH = 11;
	private static final String NEW_ARCHITECTURE_FIRMWARE_PREFIX = "5";
	/**
	 * Minimum comma-separated field counts for each feature-string layout; each longer layout adds
	 * flags at the end, in the order parseModelFeatureStr reads them.
	 */
	private static final int MODEL_FEATURE_LENGTH_V1 = 18;
	private static final int MODEL_FEATURE_LENGTH_V2 = 20;
	private static final int MODEL_FEATURE_LENGTH_V3 = 23;
	private static final int MODEL_FEATURE_LENGTH_V4 = 24;
	/**
	 * Thresholds on the last six serial digits that guessModelNameBySerialNumber uses to rename a
	 * series.
	 */
	private static final int NEW_MODEL_START_SN_1 = 100000;
	private static final int NEW_MODEL_START_SN_2 = 600000;
	private static final String KDC480_MODEL_NAME = "KDC480";
	private static final String KDC485_MODEL_NAME = "KDC485";
	private static final String SKX6PRO_MODEL_NAME = "SKX6PRO";

	/**
	 * Marker bytes written before each nullable string in a parcel; boolean bytes read back are
	 * also compared against NOT_NULL.
	 */
	private static final byte NULL = 0x00;
	private static final byte NOT_NULL = 0x01;

	private static final String STR_EMPTY = "";
	private static final String STR_FEATURE_DELIMITER = ",";

	private String _serialNumber;
	private String _firmwareVersion;
	private String _btName;
	private String _btAddress;
	private String _btFirmware;
	private DataFormat _dataFormat;
	private boolean isUHFAttached;
	private boolean isMSRICAttached;
	/**
	 * Set by an 11-character serial, by a firmware version starting with "5", or restored from a
	 * parcel; once true, no setter here turns it back to false.
	 */
	private boolean isNewArchitecture;

	/**
	 * Model table entry behind the feature flags: UNKNOWN until a serial matches, and KDCEX after
	 * a successful feature-string parse.
	 */
	private KDC.ModelConfig _connectKDC;

	private String modelName;
	private boolean is2D;
    private boolean isMSR;
	private boolean isGPS;
	private boolean isNFC;
	private boolean isUHF;
	private boolean isCDMA;
	private boolean isWiFi;
	private boolean isKeypad;
	private boolean isVibrator;
	private boolean isDisplay;
	private boolean isBarcode;
	private boolean isPos;
	private boolean isPassport;
	private boolean isFingerPrint;
	private boolean isBluetooth;
	private boolean isMSRIC;
    private boolean isSamePacketFormat;
	private boolean isBLE;
	private boolean isBLEDongle;
	private boolean isSocialDistance;
	private boolean isOCR;
	private boolean isMRZ;
	private boolean isSLED;

	private UHFModuleType uhfModuleType;
	private UHFDataFormat uhfDataFormat;

	/**
	 * initialize() runs first, so a null or wrong-length serial only logs and leaves every field
	 * at its default; the serial field then stays empty rather than holding the rejected value.
	 */
	KDCDeviceInfo(String serialNumber) {
		initialize();
		if (serialNumber != null && (serialNumber.length() == OLD_ARCHITECTURE_SERIAL_NUMBER_LENGTH || serialNumber.length() == NEW_ARCHITECTURE_SERIAL_NUMBER_LENGTH)) {
			this._serialNumber = serialNumber;
			if (serialNumber.length() == OLD_ARCHITECTURE_SERIAL_NUMBER_LENGTH) {
				// The model code is the single character at index 2; if no config's _modelNumber
				// equals it, UNKNOWN from initialize() stays in place.
				String modelByte = _serialNumber.substring(2, 3);
				for (KDC.ModelConfig connectKDC : KDC.ModelConfig.values()) {
					if (connectKDC._modelNumber.equals(modelByte)) {
						this._connectKDC = connectKDC;
						break;
					}
				}
			} else {
				// No table lookup here, so _connectKDC remains UNKNOWN and the flags below are
				// copied from that entry.
				isNewArchitecture = true;
			}
			// The copy covers both serial lengths, but only the first-layout flags;
			// isSamePacketFormat, BLE, OCR, MRZ, SLED and the others keep their initialize()
			// values.
			modelName = _connectKDC._modelName;
			is2D = _connectKDC._is2D;
			isMSR = _connectKDC._isMSR;
			isGPS = _connectKDC._isGPS;
			isNFC = _connectKDC._isNFC;
			isUHF = _connectKDC._isUHF;
			isCDMA = _connectKDC._isCDMA;
			isWiFi = _connectKDC._isWiFi;
			isKeypad = _connectKDC._isKeypad;
			isVibrator = _connectKDC._isVib;
			isDisplay = _connectKDC._isDisp;
			isBarcode = _connectKDC._isBarcode;
			isPos = _connectKDC._isPOS;
			isPassport = _connectKDC._isPassport;
			isFingerPrint = _connectKDC._isFingerPrint;
			isBluetooth = _connectKDC._isBluetooth;
			isMSRIC = _connectKDC._isMSRIC;
			Log.d(TAG,"KDCDeviceInfo:Found model " + modelName);
		} else {
			Log.d(TAG,"KDCDeviceInfo:Invalid Serial Number: " + serialNumber);
		}
	}

	/**
	 * Must read exactly what writeToParcel wrote, in the same order: a marker byte before each
	 * string, one byte per boolean, and ints for enum ordinals. A string written as NULL is
	 * skipped and keeps the empty default from initialize(), so a null field comes back as an
	 * empty string.
	 */
	protected KDCDeviceInfo(Parcel in) {
		initialize();
		if(in.readByte() == NOT_NULL) {
			this._serialNumber = in.readString();
		}
		if(in.readByte() == NOT_NULL) {
			this._firmwareVersion = in.readString();
		}
		if(in.readByte() == NOT_NULL) {
			this._btName = in.readString();
		}
		if(in.readByte() == NOT_NULL) {
			this._btAddress = in.readString();
		}
		if(in.readByte() == NOT_NULL) {
			this._btFirmware = in.readString();
		}
		this.isUHFAttached = (in.readByte() == NOT_NULL);
		this.isMSRICAttached = (in.readByte() == NOT_NULL);
		this.isNewArchitecture = (in.readByte() == NOT_NULL);
		// Ordinals are turned back into constants by position, so the enum declaration order must
		// be the same on the writing and reading side.
		this._dataFormat = DataFormat.values()[in.readInt()];
		this._connectKDC = KDC.ModelConfig.values()[in.readInt()];
		if(in.readByte() == NOT_NULL) {
			this.modelName = in.readString();
		}
		this.is2D = (in.readByte() == NOT_NULL);
		this.isMSR = (in.readByte() == NOT_NULL);
		this.isGPS = (in.readByte() == NOT_NULL);
		this.isNFC = (in.readByte() == NOT_NULL);
		this.isUHF = (in.readByte() == NOT_NULL);
		this.isCDMA = (in.readByte() == NOT_NULL);
		this.isWiFi = (in.readByte() == NOT_NULL);
		this.isKeypad = (in.readByte() == NOT_NULL);
		this.isVibrator = (in.readByte() == NOT_NULL);
		this.isDisplay = (in.readByte() == NOT_NULL);
		this.isBarcode = (in.readByte() == NOT_NULL);
		this.isPos = (in.readByte() == NOT_NULL);
		this.isPassport = (in.readByte() == NOT_NULL);
		this.isFingerPrint = (in.readByte() == NOT_NULL);
		this.isBluetooth = (in.readByte() == NOT_NULL);
		this.isMSRIC = (in.readByte() == NOT_NULL);
		this.isSamePacketFormat = (in.readByte() == NOT_NULL);
		this.isBLE = (in.readByte() == NOT_NULL);
		this.isBLEDongle = (in.readByte() == NOT_NULL);
		this.isSocialDistance = (in.readByte() == NOT_NULL);
		this.isOCR = (in.readByte() == NOT_NULL);
		this.isMRZ = (in.readByte() == NOT_NULL);
		this.isSLED = (in.readByte() == NOT_NULL);
		this.uhfModuleType = UHFModuleType.values()[in.readInt()];
		this.uhfDataFormat = UHFDataFormat.values()[in.readInt()];
	}

	/**
	 * Baseline for both constructors: empty strings, PACKET_DATA format, UNKNOWN config, and UHF
	 * detached with BINARY data. The first-layout flags such as is2D are not set here and rely on
	 * Java's false default.
	 */
	private void initialize() {
		this._serialNumber = STR_EMPTY;
		this._firmwareVersion = STR_EMPTY;
		this._btName = STR_EMPTY;
		this._btAddress = STR_EMPTY;
		this._btFirmware = STR_EMPTY;
		this._dataFormat = DataFormat.PACKET_DATA;
		this._connectKDC = KDC.ModelConfig.UNKNOWN;
		this.isUHFAttached = false;
		this.isMSRICAttached = false;
		this.isNewArchitecture = false;
		this.modelName = STR_EMPTY;
		this.isSamePacketFormat = false;
		this.isBLE = false;
		this.isBLEDongle = false;
		this.isSocialDistance = false;
		this.isOCR = false;
		this.isMRZ = false;
		this.isSLED = false;
		this.uhfModuleType = UHFModuleType.MODULE_DETACHED;
		this.uhfDataFormat = UHFDataFormat.BINARY;

	}

	/**
	 * Refines a series name from the last six digits of the serial. For the KDC4XXLD and KDC4XXC
	 * series, a tail of at least 100000 replaces the first six characters with KDC480, and a tail
	 * of at least 600000 then replaces them with KDC485. For example, tail 650000 passes both
	 * tests and ends as KDC485 plus the rest of the series name. SKX5 becomes SKX6PRO from 100000,
	 * and a non-numeric tail returns the series name unchanged.
	 */
	private String guessModelNameBySerialNumber(String seriesName, String serialNumber) {
		String name = seriesName;
		try {
			int sn = Integer.parseInt(serialNumber.substring(serialNumber.length()-6));
			if (TextUtils.equals(KDC.ModelConfig.KDC4XXLD._modelName, seriesName) ||
					TextUtils.equals(KDC.ModelConfig.KDC4XXC._modelName, seriesName)){
				if (NEW_MODEL_START_SN_1 <= sn ) {
					name = KDC480_MODEL_NAME + name.substring(KDC480_MODEL_NAME.length());
				}
				// Runs after the first test, so a tail of 600000 or more overwrites the KDC480
				// result.
				if (NEW_MODEL_START_SN_2 <= sn ) {
					name = KDC485_MODEL_NAME + name.substring(KDC485_MODEL_NAME.length());
				}
			} else if (TextUtils.equals(KDC.ModelConfig.SKX5._modelName, seriesName)) {
				if (NEW_MODEL_START_SN_1 <= sn ) {
					name = SKX6PRO_MODEL_NAME;
				}
			}
		} catch (NumberFormatException e) {
		}
		return name;
	}

	/**
	 * Field 0 is the model name and fields 1 onward are flags, each true only when it parses to
	 * exactly 1, so "2" gives false. A list with fewer than 18 fields changes nothing and returns
	 * false. The method returns true only when every present flag parses.
	 */
	boolean parseModelFeatureStr(String featureStr) {
		boolean bRet = false;
		if (featureStr != null) {
			String[] features = featureStr.split(STR_FEATURE_DELIMITER);
			if (features.length >= MODEL_FEATURE_LENGTH_V1) {
				// Set before parsing, so the model name sticks even if a later field fails.
				modelName = features[0];

				try {
					is2D = Integer.parseInt(features[1]) == 1;
					isMSR = Integer.parseInt(features[2]) == 1;
					isGPS = Integer.parseInt(features[3]) == 1;
					isNFC = Integer.parseInt(features[4]) == 1;
					isUHF = Integer.parseInt(features[5]) == 1;
					isCDMA = Integer.parseInt(features[6]) == 1;
					isWiFi = Integer.parseInt(features[7]) == 1;
					isKeypad = Integer.parseInt(features[8]) == 1;
					isVibrator = Integer.parseInt(features[9]) == 1;
					isDisplay = Integer.parseInt(features[10]) == 1;
					isBarcode = Integer.parseInt(features[11]) == 1;
					isPos = Integer.parseInt(features[12]) == 1;
					isPassport = Integer.parseInt(features[13]) == 1;
					isFingerPrint = Integer.parseInt(features[14]) == 1;
					isBluetooth = Integer.parseInt(features[15]) == 1;
					isMSRIC = Integer.parseInt(features[16]) == 1;
					isSamePacketFormat = Integer.parseInt(features[17]) == 1;
					// Optional groups are read only when the list is long enough, and flags of an
					// absent group keep their previous values. For example, 20 fields set BLE and
					// BLEDongle but leave SocialDistance, OCR, MRZ and SLED untouched.
					if (features.length >= MODEL_FEATURE_LENGTH_V2) {
						isBLE = Integer.parseInt(features[18]) == 1;
						isBLEDongle = Integer.parseInt(features[19]) == 1;
					}

					if (features.length >= MODEL_FEATURE_LENGTH_V3) {
						isSocialDistance = Integer.parseInt(features[20]) == 1;
						isOCR = Integer.parseInt(features[21]) == 1;
						isMRZ = Integer.parseInt(features[22]) == 1;
					}

					if (features.length >= MODEL_FEATURE_LENGTH_V4) {
						isSLED = Integer.parseInt(features[23]) == 1;
					}

					this._connectKDC = KDC.ModelConfig.KDCEX;
					bRet = true;
				} catch (NumberFormatException e) {
					e.printStackTrace();
					this._connectKDC = KDC.ModelConfig.UNKNOWN;
				}
				Log.d(TAG,"KDCDeviceInfo: model updated " + this._connectKDC);
			}
		}
		return bRet;
	}

	public String GetModelName() {
		return this.modelName;
	}
	
	KDC.ModelConfig getModelConfig() {
		return this._connectKDC;
	}

	public String GetFirmwareVersion() {
        return this._firmwareVersion;
    }

	public String GetSerialNumber() {
        return this._serialNumber;
    }

	public String GetBluetoothName() {
        return this._btName;
    }

	public String GetBluetoothAddress() {
        return this._btAddress;
    }

	public String GetBluetoothFirmware() {
        return this._btFirmware;
    }

	public DataFormat GetDataFormat() {
        return this._dataFormat;
    }

    void setFirmwareVersion(String firmwareVersion) {
        this._firmwareVersion = firmwareVersion;

		// Only ever sets the flag; a later firmware string without the prefix does not clear it.
		if ((_firmwareVersion != null) && _firmwareVersion.startsWith(NEW_ARCHITECTURE_FIRMWARE_PREFIX)) {
			isNewArchitecture = true;
		}
    }

    void setSerialNumber(String serialNumber) {
        this._serialNumber = serialNumber; 
    }

    void setBluetoothName(String btName) {
        this._btName = btName;
    }

    void setBluetoothAddress(String btAddress) {
        this._btAddress = btAddress;
    }
    
    void setBluetoothFirmware(String btFirmware) {
        this._btFirmware = btFirmware;
    }

    void setDataFormat(DataFormat dataFormat) {
        this._dataFormat = dataFormat;
    }

	boolean isUHFAttached() {
		return this.isUHFAttached;
	}

	void setUHFAttached(boolean uhfAttached) {
		this.isUHFAttached = uhfAttached;
	}

	boolean isMSRICAttached() {
		return this.isMSRICAttached;
	}

	void setMSRICAttached(boolean msricAttached) {
		this.isMSRICAttached = msricAttached;
	}

    /**
     * True when the firmware version begins with "3"; null or empty gives false.
     */
    public boolean IsFlash() {
        if ((this._firmwareVersion != null) && (this._firmwareVersion.startsWith("3"))) {
			return true;
		}
        return false;
    }

    public boolean IsModel2D() { return this.is2D; }

    public boolean IsMSR() {
        return this.isMSR;
    }

    public boolean IsNFC() { return this.isNFC; }

    public boolean IsGPS() {
        return this.isGPS;
    }

    public boolean IsUHF() {
        return this.isUHF;
    }

    public boolean IsCDMA() {
        return this.isCDMA;
    }

    public boolean IsWiFi() {
        return this.isWiFi;
    }

    public boolean IsKeypad() {
        return this.isKeypad;
    }

    public boolean IsVib() { return this.isVibrator; }

    public boolean IsDisp() { return this.isDisplay; }

    public boolean IsBarcode() {
        return this.isBarcode;
    }

    public boolean IsPOS() {
        return this.isPos;
    }

    public boolean IsPassportReader() {
        return this.isPassport;
    }

    public boolean IsFingerPrint() {
        return this.isFingerPrint;
    }

    public boolean IsBluetooth() {
        return this.isBluetooth;
    }

    public boolean IsMSRIC() {
        return this.isMSRIC;
    }

	boolean IsSamePacketFormat() { return isSamePacketFormat; }

	public boolean IsSocialDistance() { return isSocialDistance; }

	public boolean IsOCR() { return isOCR; }
	
	public boolean IsMRZ() { return isMRZ; }

	public boolean IsSLED() { return isSLED; }

	public boolean IsNewArchitectureModel() { return isNewArchitecture; }

	/**
	 * True only after a successful parseModelFeatureStr, or when a parcel carried KDCEX.
	 */
	public boolean IsFeatureInformationEx() { return _connectKDC == KDC.ModelConfig.KDCEX; }

    /**
     * Tests firmware characters by position. A '2' at index 1 needs the character at index 9 to
     * sort at or above "S", and a '3' at index 1 needs the character at index 3 at or above "6";
     * for example, '3' at index 1 with '7' at index 3 returns true. A string too short for the
     * index being read yields false through the catch.
     */
    public boolean IsFirmwareVersionS() {

        if ( _firmwareVersion == null ) {
            return false;
        }

        try {
            if ((_firmwareVersion.charAt(1) == '2') && (_firmwareVersion.substring(9, 10).compareTo("S") >= 0)) {
                return true;
            }
            else if (_firmwareVersion.charAt(1) == '3') {
                if (_firmwareVersion.substring(3, 4).compareTo("6") >= 0) return true;
            }
        }catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

	UHFModuleType getUhfModuleType() {
		return uhfModuleType;
	}

	/**
	 * A null argument is ignored and the current type is kept.
	 */
	void setUhfModuleType(UHFModuleType uhfModuleType) {
		if (uhfModuleType != null) {
			this.uhfModuleType = uhfModuleType;
		}
	}

	UHFDataFormat getUhfDataFormat() {
		return uhfDataFormat;
	}

	/**
	 * A null argument is ignored and the current format is kept.
	 */
	void setUhfDataFormat(UHFDataFormat uhfDataFormat) {
		if (uhfDataFormat != null) {
			this.uhfDataFormat = uhfDataFormat;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Each nullable string gets a NOT_NULL marker followed by its value, or a lone NULL
		// marker, so the reader knows whether to call readString.
		if (this._serialNumber != null) {
			dest.writeByte(NOT_NULL);
			dest.writeString(this._serialNumber);
		} else {
			dest.writeByte(NULL);
		}

		if (this._firmwareVersion != null) {
			dest.writeByte(NOT_NULL);
			dest.writeString(this._firmwareVersion);
		} else {
			dest.writeByte(NULL);
		}

		if (this._btName != null) {
			dest.writeByte(NOT_NULL);
			dest.writeString(this._btName);
		} else {
			dest.writeByte(NULL);
		}

		if (this._btAddress != null) {
			dest.writeByte(NOT_NULL);
			dest.writeString(this._btAddress);
		} else {
			dest.writeByte(NULL);
		}

		if (this._btFirmware != null) {
			dest.writeByte(NOT_NULL);
			dest.writeString(this._btFirmware);
		} else {
			dest.writeByte(NULL);
		}

		// Booleans go out as 1 or 0, which the reader compares with NOT_NULL.
		dest.writeByte((byte) (this.isUHFAttached ? 1 : 0));
		dest.writeByte((byte) (this.isMSRICAttached ? 1 : 0));
		dest.writeByte((byte) (this.isNewArchitecture ? 1 : 0));
		dest.writeInt(this._dataFormat.ordinal());
		dest.writeInt(this._connectKDC.ordinal());

		if (this.modelName != null) {
			dest.writeByte(NOT_NULL);
			dest.writeString(this.modelName);
		} else {
			dest.writeByte(NULL);
		}

		dest.writeByte((byte) (this.is2D ? 1 : 0));
		dest.writeByte((byte) (this.isMSR ? 1 : 0));
		dest.writeByte((byte) (this.isGPS ? 1 : 0));
		dest.writeByte((byte) (this.isNFC ? 1 : 0));
		dest.writeByte((byte) (this.isUHF ? 1 : 0));
		dest.writeByte((byte) (this.isCDMA ? 1 : 0));
		dest.writeByte((byte) (this.isWiFi ? 1 : 0));
		dest.writeByte((byte) (this.isKeypad ? 1 : 0));
		dest.writeByte((byte) (this.isVibrator ? 1 : 0));
		dest.writeByte((byte) (this.isDisplay ? 1 : 0));
		dest.writeByte((byte) (this.isBarcode ? 1 : 0));
		dest.writeByte((byte) (this.isPos ? 1 : 0));
		dest.writeByte((byte) (this.isPassport ? 1 : 0));
		dest.writeByte((byte) (this.isFingerPrint ? 1 : 0));
		dest.writeByte((byte) (this.isBluetooth ? 1 : 0));
		dest.writeByte((byte) (this.isMSRIC ? 1 : 0));
		dest.writeByte((byte) (this.isSamePacketFormat ? 1 : 0));
		dest.writeByte((byte) (this.isBLE ? 1 : 0));
		dest.writeByte((byte) (this.isBLEDongle ? 1 : 0));
		dest.writeByte((byte) (this.isSocialDistance ? 1 : 0));
		dest.writeByte((byte) (this.isOCR ? 1 : 0));
		dest.writeByte((byte) (this.isMRZ ? 1 : 0));
		dest.writeByte((byte) (this.isSLED ? 1 : 0));
		// The last two ints close the parcel; any field added here needs a matching read at the
		// same position in the Parcel constructor.
		dest.writeInt(this.uhfModuleType.ordinal());
		dest.writeInt(this.uhfDataFormat.ordinal());
	}

	/**
	 * Required by the Parcelable contract; rebuilds an instance through the Parcel constructor.
	 */
	public static final Parcelable.Creator<KDCDeviceInfo> CREATOR = new Parcelable.Creator<KDCDeviceInfo>() {
		public KDCDeviceInfo createFromParcel(Parcel source) {
			return new KDCDeviceInfo(source);
		}

		public KDCDeviceInfo[] newArray(int size) {
			return new KDCDeviceInfo[size];
		}
	};
}
