package pelvatia.kdc.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Calendar;

/**
 * This class represents POS related Info from a device.
 * It contains information of a device like Serial Number, Firmware Version, Application Version, MSR Capability, etc.  
 */
public class KPOSResult implements Parcelable{

	/**
	 * Required by Parcelable; it rebuilds an instance through the Parcel constructor, which reads
	 * the Bundle written by writeToParcel.
	 */
	public static final Parcelable.Creator<KPOSResult> CREATOR = new Parcelable.Creator<KPOSResult>() {
		
		@Override
		public KPOSResult createFromParcel(Parcel in){
			
			return new KPOSResult(in);
		}
		
		@Override
		public KPOSResult[] newArray(int size){
			
			return new KPOSResult[size];
		}
		
	};	
	/**
	 * Stays 0 until a setResultCode overload is called.
	 */
	private int _retCode = 0;
	private short _cardTarget;

	private String _serialNumber;
	private String _loaderVersion;
	private String _firmwareVersion;

	private String _applicationVersion;
	private String _stringVersion;
	private String _bluetoothVersion;
	private short _barcodeType;
	private short _msrCapability;
	private short _batteryStatus;

	private short _keyToneVolume;
	private short _beepVolume;
	private short _beepSoundFlag;
	private short _beepPowerOn;
	private short _beepBarcodeScan;
	private short _beepConnection;

    private short _track1NullAllow;
    private short _track2NullAllow;
    private short _track3NullAllow;

	private int _numOfEMVBatchData;
	private String _btName;

	private boolean _msrEnabled;
	private boolean _nfcEnabled;

	private short _messageFormat;
	private boolean _keypadMenuEntryEnabled;
	private short _emvFallbackCondition;

	private Calendar _date;

	private byte[] _rklSerialNumber;
	private byte[] _rklSerialNumber_Signature;
	private byte[] _kdcPublicKey;
	private byte[] _kdcPublicKey_Signature;

	private byte[] _randomNumber;
	private byte[] _ktcHWModelNumber;
	private byte[] _kiccSessionKey;
	private KPOSKeyCheckValue[] _kcvs;
	private byte _locales;

	/**
	 * Package-private, so only this package builds results and fills them through the setters
	 * below.
	 */
	KPOSResult() {
	}
	
	KPOSResult(Parcel in){
		
		this.readFromParcel(in);
	}
		
	void setResultCode(int retCode){

		_retCode = retCode;
	}

	/**
	 * Reads the two bytes at startIndex and startIndex+1; byteData must hold at least startIndex+2
	 * bytes or an ArrayIndexOutOfBoundsException is thrown.
	 */
	void setResultCode(byte[] byteData, int startIndex) {

		byte[] resultCode = new byte[2];
		resultCode[0] = byteData[startIndex];
		resultCode[1] = byteData[startIndex+1];

		this._retCode = KDCConverter.ToInt(resultCode);
	}

	void setSerialNumber(byte[] byteData){

		// Decodes with the platform default charset; the whole array becomes the string, including
		// any padding bytes.
		this._serialNumber = new String(byteData);
	}

	void setLoaderVersion(byte[] byteData){

		this._loaderVersion = new String(byteData);
	}

	void setFirmwareVersion(byte[] byteData){

		this._firmwareVersion = new String(byteData);
	}

	void setApplicationVersion(byte[] byteData){

		this._applicationVersion = new String(byteData);
	}

	void setStringVersion(byte[] byteData){

		this._stringVersion = new String(byteData);
	}

	void setBluetoothVersion(byte[] byteData){

		this._bluetoothVersion = new String(byteData);
	}

	void setBarcodeType(short barcodeType){

		this._barcodeType = barcodeType;
	}

	void setMSRCapability(short capability){

		this._msrCapability = capability;
	}

	void setBatteryStatus(short batteryStatus){

		this._batteryStatus = batteryStatus;
	}

	void setCardTarget(short targetCard){

		this._cardTarget = targetCard;
	}

	/**
	 * Returns KDC or data transfer result.
	 * @return The integer value of KDC or data transfer result.
	 */
	public int GetResultCode(){

		return _retCode;
	}

    
	/**
	 * Returns POS device serial number.
	 * @return The String value of device serial number.
	 */
	public String GetSerialNumber(){

		return _serialNumber;
	}

    
	/**
	 * Returns POS device loader version.
	 * @return The String value of loader version.
	 */
	public String GetLoaderVersion(){

		return _loaderVersion;
	}

    
	/**
	 * Returns POS device firmware version.
	 * @return The String value of firmware version.
	 */
	public String GetFirmwareVersion(){

		return _firmwareVersion;
	}

    
	/**
	 * Returns POS device application version.
	 * @return The String value of application version.
	 */
	public String GetApplicationVersion(){

		return _applicationVersion;
	}

    
	/**
	 * Returns bluetooth version.
	 * @return The String value of bluetooth version.
	 */
	public String GetBluetoothVersion(){

		return _bluetoothVersion;
	}

    
	/**
	 * Returns barcode type.
	 * @return The short value of barcode type.
	 */
	public short GetBarcodeType(){

		return _barcodeType;
	}

    
	/**
	 * Returns battery status of KDC device.
	 * @return The short value of battery status.
	 */
	public short GetBatteryStatus(){

		return _batteryStatus;
	}

	void setKeytoneVolume(short volume){

		this._keyToneVolume = volume;
	}

	void setBeepVolume(short volume){

		this._beepVolume = volume;
	}

	void setBeepSoundFlag(short flag){

		this._beepSoundFlag = flag;
	}

	void setBeepOnPowerOnEvent(short beepOnOff){

		this._beepPowerOn = beepOnOff;
	}

	void setBeepOnBarcodeScanEvent(short beepOnOff){

		this._beepBarcodeScan = beepOnOff;
	}

	void setBeepOnConnectionEvent(short beepOnOff){

		this._beepConnection = beepOnOff;
	}

    
	/**
	 * Returns device key tone volume setting.
	 * @return The short value of key tone volume.
	 */
	public short GetKeyToneVolume(){

		return _keyToneVolume;
	}

    
	/**
	 * Returns device beep volume setting.
	 * @return The short value of beep volume.
	 */
	public short GetBeepVolume(){

		return _beepVolume;
	}

    
	/**
	 * Returns <b>true</b> if beep sound is enabled.
	 * @return The boolean value of beep sound enable/disable status.
	 */
	public boolean GetBeepSoundFlag(){

		// Only exactly 1 counts as enabled; 0, 2 or any other value returns false. The other beep
		// flags below follow the same rule.
		if(_beepSoundFlag == 1){

			return true;
		}
		else{

			return false;
		}
	}

    
	/**
	 * Returns the status of beep on power on event.
	 * @return The boolean value of beep on power on event status.
	 */
	public boolean IsBeepOnPowerOnEvent(){

		if(_beepPowerOn == 1){

			return true;
		}
		else{

			return false;
		}
	}

    
	/**
	 * Returns the status of beep on barcode scan event.
	 * @return The boolean value of beep on barcode scan event status.
	 */
	public boolean IsBeepOnBarcodeScanEvent(){

		if(_beepBarcodeScan == 1){

			return true;
		}
		else{

			return false;
		}
	}

    
	/**
	 * Returns the status of beep on connection event.
	 * @return The boolean value of beep on connection event status.
	 */
	public boolean IsBeepOnConnectionEvent(){

		if(_beepConnection == 1){

			return true;
		}
		else{

			return false;
		}
	}

    void setTrack1NullAllow(short nullAllow){

        this._track1NullAllow = nullAllow;
    }

    void setTrack2NullAllow(short nullAllow){

        this._track2NullAllow = nullAllow;
    }

    void setTrack3NullAllow(short nullAllow){

        this._track3NullAllow = nullAllow;
    }

	/**
	 * Same two-byte rule as setResultCode: byteData needs at least startIndex+2 bytes.
	 */
	void setNumOfEMVBatchData(byte[] byteData, int startIndex){

		byte[] numOfEMVBatchData = new byte[2];
		numOfEMVBatchData[0] = byteData[startIndex];
		numOfEMVBatchData[1] = byteData[startIndex+1];

		this._numOfEMVBatchData = KDCConverter.ToInt(numOfEMVBatchData);
	}

	void setBTName(byte[] byteData){

		this._btName = new String(byteData);
	}

	/**
	 * Both flags are cleared first, so a bit that is not set always leaves its flag false. For
	 * example, status 3 enables both and status 2 enables only NFC.
	 */
	void setCardEnableStatus(short status){

		_msrEnabled = false;
		_nfcEnabled = false;

		// bit 0: magnetic card, bit 1: NFC
		if((status & KPOSConstants.CARD_ENABLED_MSR) == KPOSConstants.CARD_ENABLED_MSR) {

			_msrEnabled = true;
		}

		if((status & KPOSConstants.CARD_ENABLED_NFC) == KPOSConstants.CARD_ENABLED_NFC) {

			_nfcEnabled = true;
		}
	}

	void setMessageFormat(short messageFormat){

		this._messageFormat = messageFormat;
	}

	void setEMVFallbackCondition(short condition){

		this._emvFallbackCondition = condition;
	}

	/**
	 * Returns the number of EMV transaction data.
	 * @return The integer value of EMV transaction data.
	 */
	public int GetNumOfEMVBatchData(){

		return _numOfEMVBatchData;
	}

	/**
	 * Returns bluetooth name.
	 * @return The String value of bluetooth name.
	 */
	public String GetBluetoothName(){

		return _btName;
	}

	/**
	 * Returns the status of magnetic card read.
	 * @return The boolean value of magnetic card status.
	 */
	public boolean isMSREnabled(){

		return _msrEnabled;
	}

	/**
	 * Returns the status of near field communication (Contactless) card read.
	 * @return The boolean value of near field communication card status.
	 */
	public boolean isNFCEnabled(){

		return _nfcEnabled;
	}

	/**
	 * Returns the device's Key Pad Menu entry mode.
	 * @return The boolean value of Key Pad Menu entry mode status.
	 */
	public boolean isKeypadMenuEntryEnabled(){

		return _keypadMenuEntryEnabled;
	}

	void setKeypadMenuEntryEnabled(short value){

		// As with the beep flags, only the value 1 enables it.
		this._keypadMenuEntryEnabled = value == 1;
	}

	void setDateTime(int year, int month, int date, int hour, int minute, int second){
		// getInstance starts from the current time, and set() leaves milliseconds and the time
		// zone untouched.
		_date = Calendar.getInstance();
		// The year arrives as an offset from 2000 and the month as 1-12, while Calendar months are
		// zero-based. For example, (24, 3, 15) becomes 15 March 2024.
		_date.set(year + 2000, month - 1, date, hour, minute, second);
	}

	/**
	 * Returns the calendar object containing device's date/time values.
	 * @return The Calendar object with device date/time.
	 */
	public Calendar GetDateTime(){

		return _date;
	}

	/**
	 * Copies the first length bytes, so later changes to serialNumber do not affect this object; length
	 * greater than serialNumber.length throws.
	 */
	void setRKLSerialNumber(byte[] serialNumber, int length){
		_rklSerialNumber = new byte[length];
		System.arraycopy(serialNumber, 0, this._rklSerialNumber, 0, length);
	}

	/**
	 * Returns IPEK remote key loader's serial number.
	 * @return The string with rkl serial number.
	 */
	public String GetRKLSerialNumber(){

		// Null when the setter was never called, including after a parcel round trip.
		if(_rklSerialNumber != null){

			return new String(_rklSerialNumber);
		}
		else{
			return null;
		}
	}

	void setRKLSerialNumberSignature(byte[] signature){

		// Stores the converter's output rather than the raw input bytes.
		_rklSerialNumber_Signature = KDCConverter.ASCIIHexArray2HexArray(signature);
	}

	/**
	 * Returns IPEK remote key loader's serial number signature.
	 * @return The binary data with rkl serial number signature.
	 */
	public byte[] GetRKLSerialNumberSignatureBytes(){
		// Returns the internal array itself, so changes made by the caller alter this result. The
		// other byte-array getters behave the same way.
		return _rklSerialNumber_Signature; // byte array
	}

	void setKDCPublicKey(byte[] pubKey, int length){

		_kdcPublicKey = KDCConverter.ASCIIHexArray2HexArray(pubKey);
	}

	/**
	 * Returns KDC public key.
	 * @return The binary data with KDC public key.
	 */
	public byte[] GetKDCPublicKeyBytes(){

		return _kdcPublicKey;
	}

	void setKDCPublicKeySignature(byte[] pubKeySig){

		_kdcPublicKey_Signature = KDCConverter.ASCIIHexArray2HexArray(pubKeySig);
	}

	/**
	 * Returns KDC public key signature.
	 * @return The binary data with KDC public key signature.
	 */
	public byte[] GetKDCPublicKeySignatureBytes(){

		return _kdcPublicKey_Signature;
	}

	void setRandomNumber(byte[] randNum, int length){
		_randomNumber = new byte[length];
		System.arraycopy(randNum, 0, _randomNumber, 0, length);
	}

	/**
	 * Returns device's random number.
	 * @return The binary array with device random number.
	 */
	public byte[] GetRandomNumberBytes(){

		return _randomNumber;
	}

	// Copies the 16-byte model number starting at pos.
	void setKTCHWModelNumber(byte[] hwModNum, int pos) {
		// hwModNum must hold at least pos+16 bytes, or arraycopy throws.
		_ktcHWModelNumber = new byte[16];
		System.arraycopy(hwModNum, pos, _ktcHWModelNumber, 0, 16);
	}

	/**
	 * Returns Hardware Model Number of KTC.
	 * @return The string with hardware model number.
	 */
	public String GetKTCHWModelNumber(){

		if(_ktcHWModelNumber != null){
			return new String(_ktcHWModelNumber);
		}
		else{
			return null;
		}
	}

	/**
	 * Copies the first length bytes; length must not exceed sessionKeyBytes.length.
	 */
	void setKICCSessionKeyBytes(byte[] sessionKeyBytes, int length) {
		_kiccSessionKey = new byte[length];
		System.arraycopy(sessionKeyBytes, 0, this._kiccSessionKey, 0, length);
	}
	
	/**
	 * Returns the KICC session key bytes.
	 * @return The binary array with KICC session key contents.
	 */
	public byte[] GetKICCSessionKeyBytes(){

		return _kiccSessionKey;
	}

	void setKeyCheckValueList(KPOSKeyCheckValue[] keyCheckValueList) {
		// Keeps the caller's array reference, not a copy.
		_kcvs = keyCheckValueList;
	}

	/**
	 * Returns a list of Key Check Values of KPOS.
	 * @return The array of Key Check Value class containing key types and their value.
	 */
	public KPOSKeyCheckValue[] GetKeyCheckValueList(){

		return _kcvs;
	}

	void setSupportedLocales(byte locales){
		_locales = locales;
	}

	/**
	 * Returns the supported locales of the device.
	 * @return The byte value of supported locales.
	 */
	public byte GetSupportedLocales(){

		return _locales;
	}

	/**
	 * No file descriptors are written, so 0 is returned.
	 */
	public int describeContents(){

		return 0;
	}

	private void readFromParcel(Parcel in){
		
		// The class loader is passed so the Bundle can instantiate KPOSKeyCheckValue entries and
		// the serialized Calendar.
		Bundle bundle = in.readBundle(this.getClass().getClassLoader());

		// A key that is absent yields 0, false or null, matching a field that was never set.
		_retCode = bundle.getInt("_retCode");
		_cardTarget = bundle.getShort("_cardTarget");

		_serialNumber = bundle.getString("_serialNumber");
		_loaderVersion = bundle.getString("_loaderVersion");
		_firmwareVersion = bundle.getString("_firmwareVersion");

		_applicationVersion = bundle.getString("_applicationVersion");
		_stringVersion = bundle.getString("_stringVersion");
		_bluetoothVersion = bundle.getString("_bluetoothVersion");
		_barcodeType = bundle.getShort("_barcodeType");
		_msrCapability = bundle.getShort("_msrCapability");
		_batteryStatus = bundle.getShort("_batteryStatus");

		_keyToneVolume = bundle.getShort("_keyToneVolume");
		_beepVolume = bundle.getShort("_beepVolume");
		_beepSoundFlag = bundle.getShort("_beepSoundFlag");
		_beepPowerOn = bundle.getShort("_beepPowerOn");
		_beepBarcodeScan = bundle.getShort("_beepBarcodeScan");
		_beepConnection = bundle.getShort("_beepConnection");

		_track1NullAllow = bundle.getShort("_track1NullAllow");
		_track2NullAllow = bundle.getShort("_track2NullAllow");
		_track3NullAllow = bundle.getShort("_track3NullAllow");

		_numOfEMVBatchData = bundle.getInt("_numOfEMVBatchData");
		_btName = bundle.getString("_btName");

		_msrEnabled = bundle.getBoolean("_msrEnabled");
		_nfcEnabled = bundle.getBoolean("_nfcEnabled");

		_messageFormat = bundle.getShort("_messageFormat");
		_keypadMenuEntryEnabled = bundle.getBoolean("_keypadMenuEntryEnabled");
		_emvFallbackCondition = bundle.getShort("_emvFallbackCondition");

		// Null when the writer had no date set.
		_date = (Calendar)bundle.getSerializable("_date");

		_rklSerialNumber = bundle.getByteArray("_rklSerialNumber");
		_rklSerialNumber_Signature = bundle.getByteArray("_rklSerialNumber_Signature");
		_kdcPublicKey = bundle.getByteArray("_kdcPublicKey");
		_kdcPublicKey_Signature = bundle.getByteArray("_kdcPublicKey_Signature");

		_randomNumber = bundle.getByteArray("_randomNumber");
		_ktcHWModelNumber = bundle.getByteArray("_ktcHWModelNumber");
		_kiccSessionKey = bundle.getByteArray("_kiccSessionKey");
		// An unparceled Bundle gives Parcelable[], which is copied into the typed array.
		Parcelable[] kcvs = bundle.getParcelableArray("_kcvs");
		_kcvs = (kcvs != null) ? Arrays.copyOf(kcvs, kcvs.length, KPOSKeyCheckValue[].class) : null;
		_locales = bundle.getByte("_locales");
	}

	public void writeToParcel(Parcel dest, int flags) {
		
		// Field order inside the Bundle does not matter, but each key must match the one read in
		// readFromParcel.
		Bundle bundle = new Bundle();
		bundle.putInt("_retCode", _retCode);
		bundle.putShort("_cardTarget", _cardTarget);

		bundle.putString("_serialNumber", _serialNumber);
		bundle.putString("_loaderVersion", _loaderVersion);
		bundle.putString("_firmwareVersion", _firmwareVersion);

		bundle.putString("_applicationVersion", _applicationVersion);
		bundle.putString("_stringVersion", _stringVersion);
		bundle.putString("_bluetoothVersion", _bluetoothVersion);
		bundle.putShort("_barcodeType", _barcodeType);
		bundle.putShort("_msrCapability", _msrCapability);
		bundle.putShort("_batteryStatus", _batteryStatus);

		bundle.putShort("_keyToneVolume", _keyToneVolume);
		bundle.putShort("_beepVolume", _beepVolume);
		bundle.putShort("_beepSoundFlag", _beepSoundFlag);
		bundle.putShort("_beepPowerOn", _beepPowerOn);
		bundle.putShort("_beepBarcodeScan", _beepBarcodeScan);
		bundle.putShort("_beepConnection", _beepConnection);

        bundle.putShort("_track1NullAllow", _track1NullAllow);
        bundle.putShort("_track2NullAllow", _track2NullAllow);
        bundle.putShort("_track3NullAllow", _track3NullAllow);

		bundle.putInt("_numOfEMVBatchData", _numOfEMVBatchData);
		bundle.putString("_btName", _btName);

		bundle.putBoolean("_msrEnabled", _msrEnabled);
		bundle.putBoolean("_nfcEnabled", _nfcEnabled);

		bundle.putShort("_messageFormat", _messageFormat);
		bundle.putBoolean("_keypadMenuEntryEnabled", _keypadMenuEntryEnabled);
		bundle.putShort("_emvFallbackCondition", _emvFallbackCondition);

		// Calendar is Serializable, so it travels by serialization rather than as a Parcelable.
		bundle.putSerializable("_date", _date);

		bundle.putByteArray("_rklSerialNumber", _rklSerialNumber);
		bundle.putByteArray("_rklSerialNumber_Signature", _rklSerialNumber_Signature);
		bundle.putByteArray("_kdcPublicKey", _kdcPublicKey);
		bundle.putByteArray("_kdcPublicKey_Signature", _kdcPublicKey_Signature);

		bundle.putByteArray("_randomNumber", _randomNumber);
		bundle.putByteArray("_ktcHWModelNumber", _ktcHWModelNumber);
		bundle.putByteArray("_kiccSessionKey", _kiccSessionKey);
		bundle.putParcelableArray("_kcvs", _kcvs);
		bundle.putByte("_locales", _locales);

		dest.writeBundle(bundle);
	}
}
