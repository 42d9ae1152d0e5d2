package pelvatia.kdc.sdk;
import java.util.Arrays;
import java.util.Locale;

public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx2, KDCConnectionObserver.ScanListener,
        KDCConnectionObserver.ErrorListener, KDCConnectionSWAgentListener {
	/**
	 * This field may be null. SetDataFormat updates it only when it is present.
	 */
	private KDCDeviceInfo kdcDeviceInfo;
	/**
	 * This flag and aesKey are written only by EnableDecryptMSRData. The flag is true only after a
	 * key of the requested length has been built.
	 */
	private boolean isDecryptEnabled;
	private byte[] aesKey;

	/**
	 * Gets the MRZ mode supported by the device.
	 *
	 * @param deviceInfo
	 *            the device information.
	 * @return the MRZ mode of the device. (Returns
	 *         {@code MRZ_MODE_NONE} if the reader does not support MRZ)
	 */
	public KDCConstants.MRZMode GetMRZMode(KDCDeviceInfo deviceInfo) {
		KDCConstants.MRZMode mrzMode = KDCConstants.MRZMode.MRZ_MODE_NONE;
		// Devices that are not 2D barcode readers return MRZ_MODE_NONE before their model config
		// is read.
		if (deviceInfo == null || !deviceInfo.IsBarcode() || !deviceInfo.IsModel2D()) {
            return mrzMode;
		}
		KDCConstantsPrivate.KDC.ModelConfig modelConfig = deviceInfo.getModelConfig();
		// A switch on an enum throws NullPointerException if getModelConfig returns null.
		switch (modelConfig) {
		case KDCEX:
			// Both capabilities are tested first so that a device with OCR and MRZ gets the
			// combined mode. A KDCEX with neither capability stays MRZ_MODE_NONE.
			if (deviceInfo.IsOCR() && deviceInfo.IsMRZ()) {
				mrzMode = KDCConstants.MRZMode.MRZ_MODE_OCR_MRZ;
			} else if (deviceInfo.IsOCR()) {
				mrzMode = KDCConstants.MRZMode.MRZ_MODE_OCR;
			} else if (deviceInfo.IsMRZ()) {
				mrzMode = KDCConstants.MRZMode.MRZ_MODE_MRZ;
			}
			break;
		// These models are listed explicitly so they never reach the default branch and its scan
		// engine query.
		case KDC30:
		case KDC30i:
			mrzMode = KDCConstants.MRZMode.MRZ_MODE_NONE;
			break;
		case KDC300:
		case KDC420:
		case KDC425:
		case KDC350C:
		case KDC350C2:
		case KDC350C2KT:
		case KDC350C2CDMA:
		case KDC350C2WiFi:
		case KDC450:
		case KDC425R2:
		case KDC421:
		case KDC450UHF:
		case KDCSWDECODER:
			mrzMode = KDCConstants.MRZMode.MRZ_MODE_OCR;
			break;
		default:
			// other models: a "BD" Opticon scan engine supports MRZ
			String scanEngineInfo = getOpticonScanEngineInfo();
			// A null engine string or any other prefix leaves the mode at MRZ_MODE_NONE.
			if (scanEngineInfo != null && scanEngineInfo.startsWith("BD")) {
				mrzMode = KDCConstants.MRZMode.MRZ_MODE_MRZ;
			}
			break;
		}
		return mrzMode;
	}

	/**
	 * Gets the device's scanning timeout value.
	 *
	 * @return the device's scanning timeout in milliseconds.
	 */
	public int GetScanTimeout() {
		KDCCommand command = new KDCCommand("t");
		KDCCommandResult result = execCommand(command);

		return KDCConverter.ToInt32(result.getRawResult());
	}

	/**
	 * Sets the device scan timeout value.
	 *
	 * @param timeoutInMilliSec
	 *            the device scan timeout value in milliseconds. Values are
	 *            clamped to the range from 100ms to 10000ms
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean SetScanTimeout(int timeoutInMilliSec) {
		// Values are clamped, not rejected. For example, 50 is sent as 100 and 20000 as 10000.
		if (timeoutInMilliSec < 100) timeoutInMilliSec = 100;
		else if (timeoutInMilliSec > 10000) timeoutInMilliSec = 10000;

		// Among these commands, only this setter sets an explicit wait time on the command.
		KDCCommand command = new KDCCommand("T", timeoutInMilliSec).setWaitTime(5000).setTerminator("#");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Sets data process mode option.
	 *
	 * @param dataProcess
	 *            the data process mode for the device.
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean SetDataProcessMode(KDCConstants.DataProcess dataProcess) {
		// The wire value is the enum ordinal, sent as text here. Reordering DataProcess constants
		// changes what the device receives.
		KDCCommand command = new KDCCommand("U", Integer.toString(dataProcess.ordinal())).setTerminator("#");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Retrieves the data process mode option.
	 *
	 * @return the data process mode for the device.
	 */
	public KDCConstants.DataProcess GetDataProcessMode() {
		KDCCommand command = new KDCCommand("u");
		KDCCommandResult result = execCommand(command);

		return KDCConstants.DataProcess.GetDataProcess(KDCConverter.ToInt32(result.getRawResult()));
	}

	/**
	 * Sets the data format.
	 *
	 * @param dataFormat
	 *            the data format for the device.
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean SetDataFormat(KDCConstants.DataFormat dataFormat) {
		// The enum ordinal is the value sent, so the order of DataFormat constants is part of the
		// command encoding.
		KDCCommand command = new KDCCommand("w", dataFormat.ordinal()).setTerminator("#");
		KDCCommandResult result = execCommand(command);

		// The cached format is updated even when the command fails, so it can differ from the
		// device after a failed call.
		if (kdcDeviceInfo != null) kdcDeviceInfo.setDataFormat(dataFormat);

		return result.getStatus();
	}

	/**
	 * Retrieves the data format.
	 *
	 * @return the data format for the device if command successful, otherwise
	 *         null.
	 */
	public KDCConstants.DataFormat GetDataFormat() {
		KDCCommand command = new KDCCommand("GnF");
		KDCCommandResult result = execCommand(command);

		// This is the only getter in this class that checks status. It returns null on failure,
		// where the others convert the raw reply whatever the status.
		return (result.getStatus()) ? KDCConstants.DataFormat.GetDataFormat(KDCConverter.ToInt32(result.getRawResult()))
				: null;
	}

	/**
	 * Sets the data security level.
	 *
	 * @param dataSecurity
	 *            the data security level for the device.
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean SetSecurityLevel(int dataSecurity) {
		KDCCommand command = new KDCCommand("Z", dataSecurity).setTerminator("#");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Retrieves the data security level.
	 *
	 * @return the data security level for the device.
	 */
	public int GetSecurityLevel() {
		KDCCommand command = new KDCCommand("z");
		KDCCommandResult result = execCommand(command);

		return KDCConverter.ToInt32(result.getRawResult());
	}

	/**
	 * Retrieves the data prefix.
	 *
	 * @return the data prefix, if prefix not exists, it will return an empty
	 *         string.
	 */
	public String GetDataPrefix() {
		KDCCommand command = new KDCCommand("GEGP");
		KDCCommandResult result = execCommand(command);

		String dataPrefix = result.getResult();
		// Null becomes an empty string only on success. On failure, whatever getResult returned is
		// passed back, which may be null.
		if (result.getStatus() && dataPrefix == null) {
			dataPrefix = "";
		}

		return dataPrefix;
	}

	/**
	 * Sets the data prefix.
	 *
	 * @param dataPrefix
	 *            the data prefix to set.
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean SetDataPrefix(String dataPrefix) {
		// A null prefix throws NullPointerException at length(). The text is sent through
		// execCommandWoTerminator with no setTerminator call.
		KDCCommand command = new KDCCommand("GESP", dataPrefix.length(), dataPrefix);
		KDCCommandResult result = execCommandWoTerminator(command);

		return result.getStatus();
	}

	/**
	 * Retrieves the data suffix.
	 *
	 * @return the data suffix, if suffix not exists, it will return an empty
	 *         string.
	 */
	public String GetDataSuffix() {
		KDCCommand command = new KDCCommand("GEGS");
		KDCCommandResult result = execCommand(command);

		String dataSuffix = result.getResult();
		if (result.getStatus() && dataSuffix == null) {
			dataSuffix = "";
		}

		return dataSuffix;
	}

	/**
	 * Sets the data suffix.
	 *
	 * @param dataSuffix
	 *            the data suffix to set.
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean SetDataSuffix(String dataSuffix) {
		// A null suffix throws NullPointerException at length(). It is sent the same way as the
		// prefix.
		KDCCommand command = new KDCCommand("GESS", dataSuffix.length(), dataSuffix);
		KDCCommandResult result = execCommandWoTerminator(command);

		return result.getStatus();
	}

	/**
	 * Enables or Disables age verification function if it is supported in the
	 * device.
	 * 
	 * @param isEnable
	 *            {@code true} if you want to enable the age verification
	 *            function and {@code false} if you want to disable it.
	 *
	 * @return {@code true} if the command is successful, otherwise false.
	 */
	public boolean EnableAgeVerify(boolean isEnable) {
		KDCCommand command = new KDCCommand("GVAS", isEnable);
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Gets the age verification function status.
	 * 
	 * @return {@code true} if the age verification function is enabled and
	 *         {@code false} if the function is disabled.
	 */
	public boolean IsAgeVerifyEnabled() {
		KDCCommand command = new KDCCommand("GVAG");
		KDCCommandResult result = execCommand(command);

		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * Enables or Disables barcode scan illumination light if it is supported in
	 * the device.
	 * 
	 * @param isEnable
	 *            {@code true} if you want to enable the barcode scan
	 *            illumination light and {@code false} if you want to disable
	 *            it.
	 *
	 * @return {@code true} if the command is successful, otherwise false.
	 */
	public boolean EnableIllumination(boolean isEnable) {
		KDCCommand command = new KDCCommand("GONS", isEnable);
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Gets the barcode scan illumination light status.
	 * 
	 * @return {@code true} if the barcode scan illumination light is enabled
	 *         and {@code false} if it is disabled.
	 */
	public boolean IsIlluminationEnabled() {
		KDCCommand command = new KDCCommand("GONG");
		KDCCommandResult result = execCommand(command);

		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * Sets the AIM ID setting.
	 *
	 * @param aimIDStatus
	 *            the AIM ID setting.
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean SetAIMIDSetting(KDCConstants.AIMIDStatus aimIDStatus) {
		// This sends GetValue() rather than the ordinal, so the AIMIDStatus value, not its
		// position, is the wire encoding.
		KDCCommand command = new KDCCommand("GESA", aimIDStatus.GetValue()).setTerminator("#");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Retrieves the AIM ID setting.
	 *
	 * @return the AIM ID setting.
	 */
	public KDCConstants.AIMIDStatus GetAIMIDSetting() {
		KDCCommand command = new KDCCommand("GEGA");
		KDCCommandResult result = execCommand(command);

		return KDCConstants.AIMIDStatus.GetAIMIDStatus(KDCConverter.ToInt32(result.getRawResult()));
	}

	/**
	 * Gets the partial data options used to reduce the total length of
	 * barcode data.
	 *
	 * @return the object which stores partial data options.
	 */
	public KDCPartialDataOptions GetBarcodePartialDataOption() {
		// These are three separate device round trips. Java evaluates the arguments left to right,
		// so the order is start position, length, action.
		return new KDCPartialDataOptions(this.GetPartialDataStartPosition(), this.GetPartialDataLength(),
				this.GetPartialDataAction());
	}

	/**
	 * Sets the partial data options used to reduce the total length of
	 * barcode data.
	 *
	 * @param kdcPartialDataOption
	 *            the object which stores partial data options that is to be
	 *            set.
	 *
	 */
	public void SetBarcodePartialDataOption(KDCPartialDataOptions kdcPartialDataOption) {
		// Each setter's result is discarded. A failure in one does not stop the others, and the
		// caller gets no indication of it.
		this.SetPartialDataStartPosition(kdcPartialDataOption.GetStartingPosition());
		this.SetPartialDataLength(kdcPartialDataOption.GetLength());
		this.SetPartialDataAction(kdcPartialDataOption.GetDataAction());

	}

	/**
	 * Sets the start position of the partial data from the barcode.
	 *
	 * @param offset
	 *            the start offset for the partial data to set.
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean SetPartialDataStartPosition(int offset) {
		KDCCommand command = new KDCCommand("GESO", offset).setTerminator("#");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Retrieves the start position of the partial data from the barcode.
	 *
	 * @return the start position of the partial data from the barcode.
	 */
	public int GetPartialDataStartPosition() {
		KDCCommand command = new KDCCommand("GEGO");
		KDCCommandResult result = execCommand(command);

		return KDCConverter.ToInt32(result.getRawResult());
	}

	/**
	 * Sets the length of the partial data from the barcode.
	 *
	 * @param partialDataLength
	 *            the length of partial data from the barcode to set.
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean SetPartialDataLength(int partialDataLength) {
		KDCCommand command = new KDCCommand("GESL", partialDataLength).setTerminator("#");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Retrieves the length of the partial data from the barcode.
	 *
	 * @return the length of the partial data from the barcode.
	 */
	public int GetPartialDataLength() {
		KDCCommand command = new KDCCommand("GEGL");
		KDCCommandResult result = execCommand(command);

		return KDCConverter.ToInt32(result.getRawResult());
	}

	/**
	 * Sets the action flag for the partial data from the barcode.
	 *
	 * @param actionFlag
	 *            the action flag for the partial data from barcode. Possible
	 *            value are kept in KDCConstants.PartialDataAction Enum.
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean SetPartialDataAction(KDCConstants.PartialDataAction actionFlag) {
		// The ordinal is sent, so PartialDataAction constant order is part of the encoding.
		KDCCommand command = new KDCCommand("GEST", actionFlag.ordinal()).setTerminator("#");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Retrieves the action flag for the partial data from the barcode.
	 *
	 * @return the action flag for the partial data from barcode. Possible value
	 *         are kept in KDCConstants.PartialDataAction Enum.
	 */
	public KDCConstants.PartialDataAction GetPartialDataAction() {
		KDCCommand command = new KDCCommand("GEGT");
		KDCCommandResult result = execCommand(command);

		return KDCConstants.PartialDataAction.GetActionFlag(KDCConverter.ToInt32(result.getRawResult()));
	}

	/**
	 * Checks whether the auto duplicate check mode is enabled.
	 *
	 * @return true if the mode is on, false if the mode is off
	 */
	public boolean IsDuplicateCheckEnabled() {
		KDCCommand command = new KDCCommand("GnDG");
		KDCCommandResult result = execCommand(command);

		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * Enable the built in auto duplicate check mode. The data transmitted to
	 * the host will be checked and reject the same data if it is transmitted
	 * twice consecutively.
	 *
	 * @param duplicateCheckON
	 *            {if true, enable auto duplicate check mode; otherwise disable
	 *            auto duplicate check mode.}
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean EnableDuplicateCheck(boolean duplicateCheckON) {
		KDCCommand command = new KDCCommand("GnDS", duplicateCheckON);
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Gets whether the auto erase function is enabled.
	 *
	 * @return true if auto erase is enabled, otherwise false
	 */
	public boolean IsAutoEraseEnabled() {
		KDCCommand command = new KDCCommand("GnEG");
		KDCCommandResult result = execCommand(command);

		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * Set the function of data eraser
	 *
	 * @param autoEraseON
	 *            set it to 'true' if you want the device to delete the scanned
	 *            data once it is transmitted; otherwise 'false'.
	 *
	 * @return true, if the command is successful, otherwise false;
	 */
	public boolean EnableAutoErase(boolean autoEraseON) {
		KDCCommand command = new KDCCommand("GnES", autoEraseON);
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Gets whether the center button scans only when the device is connected
	 * to the host.
	 *
	 * @return true if the setting is enabled, otherwise false.
	 */
	public boolean IsScanIfConnectedEnabled() {
		KDCCommand command = new KDCCommand("GnsG");
		KDCCommandResult result = execCommand(command);

		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * Sets whether the center button scans only when the device is connected
	 * to the host.
	 *
	 * @param isEnable
	 *            if true, the center button scans only while the device is
	 *            connected to the host; otherwise it scans regardless.
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean EnableScanIfConnected(boolean isEnable) {
		KDCCommand command = new KDCCommand("GnsS", isEnable);
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Gets the MSR error beep configuration.
	 * 
	 * @return {@code true} if MSR error beep is enabled; {@code false}
	 *         otherwise.
	 */
	public boolean IsMSRErrorBeepEnabled() {
		// Either built-in MSR support or an attached MSR IC is enough. With neither, false is
		// returned without contacting the device.
		if (!IsMSRSupported() && !isMSRICAttached()) {
			return false;
		}
		KDCCommand command = new KDCCommand("GnMBG");
		KDCCommandResult result = execCommand(command);

		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * Sets the MSR error beep configuration.
	 * 
	 * @param isEnable
	 *            if {@code true}, enables the MSR error beep; otherwise
	 *            disables the MSR error beep.
	 * 
	 * @return {@code true} if the command is successful; {@code false}
	 *         otherwise.
	 */
	public boolean EnableMSRErrorBeep(boolean isEnable) {
		// The same capability gate as the getter applies. False here can mean "unsupported" as
		// well as "command failed".
		if (!IsMSRSupported() && !isMSRICAttached()) {
			return false;
		}
		KDCCommand command = new KDCCommand("GnMBS", isEnable).setTerminator("#");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Gets the MSR data type configuration.
	 *
	 * @return the MSR data type configuration.
	 */
	public KDCConstants.MSRDataType GetMSRDataType() {
		KDCCommand command = new KDCCommand("GnMDG");
		KDCCommandResult result = execCommand(command);

		return KDCConstants.MSRDataType.GetMSRDataType(KDCConverter.ToInt32(result.getRawResult()));
	}

	/**
	 * Sets the MSR data type configuration.
	 *
	 * @param dataType
	 *            the MSR data type configuration value to set. The possible
	 *            values are kept inside <code>KDCConstants.MSRDataType</code>
	 *            Enum class.
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean SetMSRDataType(KDCConstants.MSRDataType dataType) {
		// The ordinal is sent, so MSRDataType constant order matters.
		KDCCommand command = new KDCCommand("GnMDS", dataType.ordinal()).setTerminator("#");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Gets the MSR data encryption configuration.
	 *
	 * @return the MSR data encryption configuration.
	 */
	public KDCConstants.MSRDataEncryption GetMSRDataEncryption() {
		KDCCommand command = new KDCCommand("GnMEG");
		KDCCommandResult result = execCommand(command);

		return KDCConstants.MSRDataEncryption.GetMSRDataEncryption(KDCConverter.ToInt32(result.getRawResult()));
	}

	/**
	 * Sets the MSR data encryption configuration.
	 *
	 * @param dataEncryption
	 *            the MSR data encryption configuration to set. The possible
	 *            values are stored in
	 *            <code>KDCConstants.MSRDataEncryption</code> Enum.
	 *
	 * @return true if command is successful, otherwise false.
	 * 
	 */
	public boolean SetMSRDataEncryption(KDCConstants.MSRDataEncryption dataEncryption) {
		// The ordinal is sent, so MSRDataEncryption constant order matters.
		KDCCommand command = new KDCCommand("GnMES", dataEncryption.ordinal()).setTerminator("#");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Gets the MSR Track Separator
	 *
	 * @return the <code>MSRTrackSeparator</code> enum.
	 */
	public KDCConstants.MSRTrackSeparator GetMSRTrackSeparator() {
		KDCCommand command = new KDCCommand("GnMSG");
		KDCCommandResult result = execCommand(command);

		return KDCConstants.MSRTrackSeparator.GetMSRTrackSeparator(KDCConverter.ToInt32(result.getRawResult()));
	}

	/**
	 * Sets the MSR track separator.
	 *
	 * @param trackSeparator
	 *            the <code>MSRTrackSeparator</code> to set
	 *
	 * @return {@code true} if command successful; otherwise {@code false}
	 */
	public boolean SetMSRTrackSeparator(KDCConstants.MSRTrackSeparator trackSeparator) {
		// The ordinal is sent, so MSRTrackSeparator constant order matters.
		KDCCommand command = new KDCCommand("GnMSS", trackSeparator.ordinal()).setTerminator("#");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Gets the MSR Track Selection status
	 *
	 * @return the <code>KDCMSRTrack</code> object with information for current
	 *         selection status for MSR track.
	 */
	public KDCMSRTrack GetMSRTrackSelection() {
		KDCCommand command = new KDCCommand("GnMTG");
		KDCCommandResult result = execCommand(command);

		return new KDCMSRTrack(result.getRawResult());
	}

	/**
	 * Sets the MSR track selection configuration.
	 *
	 * @param msrTrack
	 *            the MSRTrack object to set
	 *
	 * @return true if command is successful, otherwise false.
	 */
	public boolean SetMSRTrackSelection(KDCMSRTrack msrTrack) {
		// The track selection travels as a hex string built from GetTracks(), not as an integer.
		KDCCommand command = new KDCCommand("GnMTS", KDCConverter.ToHexString(msrTrack.GetTracks())).setTerminator("#");

		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * De-Synchronizes data transmission over specific KDC.
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean FinishSynchronization() {
		KDCCommand command = new KDCCommand("GS0");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Synchronizes data transmission for specific KDC.
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean StartSynchronization() {
		KDCCommand command = new KDCCommand("GS1");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Sets the Data Terminator option, the terminator used to indicate the end
	 * of data.
	 *
	 * @param terminator
	 *            the Data Terminator option.
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean SetDataTerminator(KDCConstants.DataTerminator terminator) {
		// The ordinal is sent. GetDataTerminator reads the reply as a string rather than through
		// ToInt32.
		KDCCommand command = new KDCCommand("GTS", terminator.ordinal()).setTerminator("#");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Gets Data Terminator option. Get the terminator option to indicate the
	 * end of data
	 *
	 * @return the data terminator option <code>KDCConstants.DataTerminator</code> Enum
	 */
	public KDCConstants.DataTerminator GetDataTerminator() {
		KDCCommand command = new KDCCommand("GTG");
		KDCCommandResult result = execCommand(command);

		// This converts the text result, not the raw bytes used by the other getters.
		return KDCConstants.DataTerminator.GetDataTerminator(result.getResult());
	}

	/**
	 * Gets the delay time in successive auto trigger mode.
	 *
	 * @return the delay time in successive auto trigger mode.
	 */
	public KDCConstants.RereadDelay GetAutoTriggerRereadDelay() {
		KDCCommand command = new KDCCommand("GtGD");
		KDCCommandResult result = execCommand(command);

		return KDCConstants.RereadDelay.GetRereadDelay(KDCConverter.ToInt32(result.getRawResult()));
	}

	/**
	 * Sets the delay time in successive auto trigger mode.
	 *
	 * @param delay
	 *            the RereadDelay value.
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean SetAutoTriggerRereadDelay(KDCConstants.RereadDelay delay) {
		// The ordinal is sent, so RereadDelay constant order matters.
		KDCCommand command = new KDCCommand("GtSD", delay.ordinal()).setTerminator("#");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Checks if is automatic trigger mode.
	 * 
	 * @return {@code -1} if the reply is not 4 bytes long, otherwise the
	 *         trigger mode value reported by the device.
	 */
	public int IsAutoTriggerEnabled() {
		KDCCommand command = new KDCCommand("GtGM");
		KDCCommandResult result = execCommand(command);

		// A reply of any length other than 4 bytes yields -1. The method returns an int mode, not
		// a boolean.
		if (result.getRawResult().length != 4)
			return -1;

		return KDCConverter.ToInt(result.getRawResult());
	}

	/**
	 * Enables or disables the automatic trigger mode.
	 * 
	 * @param autoTriggerON
	 *            automatic trigger mode; {@code true} if enables, {@code false}
	 *            if disables.
	 * @return {@code true} if the command is successful, otherwise
	 *         {@code false}.
	 */
	public boolean EnableAutoTrigger(boolean autoTriggerON) {
		KDCCommand command = new KDCCommand("GtSM", autoTriggerON);
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Sets the device configuration menu password.
	 * 
	 * @param password
	 *            the device configuration menu password. If this value is null
	 *            or "0", then there is no config menu password.
	 * 
	 * @return {@code true} if the command is successful, otherwise
	 *         {@code false}
	 */
	public boolean SetMenuPassword(String password) {
		// Null and "0" both clear the password with a separate command that carries no argument.
		if (password == null || password.equals("0")) {
			KDCCommand command = new KDCCommand("GW0");
			KDCCommandResult result = execCommand(command);

			return result.getStatus();
		} else {
			// Any length other than exactly five characters is rejected without contacting the
			// device.
			if (password.length() != 5) {
				return false;
			}

			// Locale.US keeps case mapping independent of the default locale, so the same input
			// always produces the same letters.
			password = password.toUpperCase(Locale.US);

			for (int i = 0; i < 5; i++) {
				// Every character must map to a PasswordValue. One unmapped character rejects the
				// whole password before anything is sent.
				if (KDCConstantsPrivate.KDC.PasswordValue.GetPasswordValue(password.charAt(i)) == null) {
					return false;
				}
			}

			KDCCommand command = new KDCCommand("GW1", password).setTerminator("#");
			KDCCommandResult result = execCommand(command);

			return result.getStatus();
		}
	}

	/**
	 * Sets the auto menu exit function if it is supported.
	 *
	 * @param autoExitMenuON
	 *            if true, enable auto menu exit function; otherwise disable
	 *            auto menu exit function
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean EnableAutoMenuExit(boolean autoExitMenuON) {
		KDCCommand command = new KDCCommand("GX", autoExitMenuON);
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Gets the setting of the auto menu exit function.
	 *
	 * @return true if auto menu exit function is enabled; otherwise false.
	 */
	public boolean IsAutoMenuExitEnabled() {
		KDCCommand command = new KDCCommand("GX2");
		KDCCommandResult result = execCommand(command);

		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * Sets the scanning display format.
	 *
	 * @param displayFormat
	 *            the display format to set
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean SetDisplayFormat(KDCConstants.DisplayFormat displayFormat) {
		// This sends GetValue(), and GetDisplayFormat maps the reply back through
		// GetDisplayFormat(int).
		KDCCommand command = new KDCCommand("GY", displayFormat.GetValue()).setTerminator("#");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Gets the display format for the scan data.
	 *
	 * @return the current display format for the scan data.
	 */
	public KDCConstants.DisplayFormat GetDisplayFormat() {
		KDCCommand command = new KDCCommand("GYG");
		KDCCommandResult result = execCommand(command);

		return KDCConstants.DisplayFormat.GetDisplayFormat(KDCConverter.ToInt32(result.getRawResult()));
	}

	/**
	 * Sets the Power On/Off mode of the GPS module.
	 *
	 * @param powerFlag
	 *            the power mode for the GPS module.
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean EnableGPSModulePower(boolean powerFlag) {
		KDCCommand command = new KDCCommand("GG1", powerFlag);
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Sets the GPS module data bypass mode.
	 *
	 * @param GPSByPassModeFlag
	 *            the GPS by passing mode to set
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean EnableGPSBypassDataMode(boolean GPSByPassModeFlag) {
		KDCCommand command = new KDCCommand("GG2", GPSByPassModeFlag);
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Resets the GPS module.
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean ResetGPSModule() {
		KDCCommand command = new KDCCommand("GG3");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Runs the GPS acquire test.
	 * 
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean GPSAcquireTest() {
		KDCCommand command = new KDCCommand("GG4");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Sets the configuration of the GPS Module so that it can be
	 * automatically turned off.
	 *
	 * @param autoPowerOffFlag
	 *            the flag to set.
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean EnableGPSAutoPowerOff(boolean autoPowerOffFlag) {
		KDCCommand command = new KDCCommand("GG5", autoPowerOffFlag);
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Gets the power mode of the GPS Module.
	 *
	 * @return the <code>GPSPowerMode</code>.
	 */
	public KDCConstants.GPSPowerMode GetGPSPowerMode() {
		KDCCommand command = new KDCCommand("GG6G");
		KDCCommandResult result = execCommand(command);

		return KDCConstants.GPSPowerMode.GetGPSPowerMode(KDCConverter.ToInt32(result.getRawResult()));
	}

	/**
	 * Sets the Power Mode of the GPS Module.
	 *
	 * @param mode
	 *            the GPSPower mode to set
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean SetGPSPowerMode(KDCConstants.GPSPowerMode mode) {
		// Unlike most setters here, this sends GetValue() with no "#" terminator.
		KDCCommand command = new KDCCommand("GG6S", mode.GetValue());
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Gets the value of the timeout for the GPS auto power off feature.
	 *
	 * @return the auto power off timeout value.
	 */
	public int GetGPSAutoPowerOffTimeout() {
		// This sends the same command as GetAutoPowerOffTimeout, so both getters read the same
		// device value.
		KDCCommand command = new KDCCommand("GG7G");
		KDCCommandResult result = execCommand(command);

		return KDCConverter.ToInt32(result.getRawResult());
	}

	/**
	 * Sets the value of the timeout for the GPS auto power off feature.
	 *
	 * @param autoPowerOffTimeout
	 *            the auto power off timeout to set.
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean SetGPSAutoPowerOffTimeout(int autoPowerOffTimeout) {
		// This sends the same command as SetAutoPowerOffTimeout, so setting either changes both.
		KDCCommand command = new KDCCommand("GG7S", autoPowerOffTimeout).setTerminator("#");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Gets the auto power off timeout.
	 * 
	 * @return the auto power off timeout.
	 */
	public int GetAutoPowerOffTimeout() {
		KDCCommand command = new KDCCommand("GG7G");
		KDCCommandResult result = execCommand(command);

		return KDCConverter.ToInt32(result.getRawResult());
	}

	/**
	 * Sets the auto power off timeout.
	 * 
	 * @param autoPowerOffTimeout
	 *            the auto power off timeout to set.
	 * 
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean SetAutoPowerOffTimeout(int autoPowerOffTimeout) {
		KDCCommand command = new KDCCommand("GG7S", autoPowerOffTimeout).setTerminator("#");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Gets whether the Near Field Communication (NFC) power is enabled.
	 * 
	 * @return {@code true} if the NFC power is enabled; {@code false} if it is
	 *         disabled or NFC is not supported.
	 */
	public boolean IsNFCPowerEnabled() {
		// Devices without NFC support return false without sending the query.
		if (!IsNFCSupported()) {
			return false;
		}

		KDCCommand command = new KDCCommand("GRNG");
		KDCCommandResult result = execCommand(command);

		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * Enables or disables the Near Field Communication (NFC) power.
	 * 
	 * @param enableNFCPower
	 *            new setting. {@code true} to enable the NFC power;
	 *            {@code false} to disable it.
	 * 
	 * @return result of the operation, or {@code false} if NFC is not
	 *         supported.
	 */
	public boolean EnableNFCPower(boolean enableNFCPower) {
		if (!IsNFCSupported()) {
			return false;
		}

		KDCCommand command = new KDCCommand("GRNS", enableNFCPower);
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Gets, if only the UID will be returned from a NFC tag.
	 * 
	 * @return {@code true} if only the UID will be returned from a NFC tag.
	 */
	public boolean IsNFCUIDOnlyEnabled() {
		KDCCommand command = new KDCCommand("GRFG");
		KDCCommandResult result = execCommand(command);

		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * Enables, if only the UID will be returned from a NFC tag.
	 * 
	 * @param enableNFCUIDOnly
	 *            new setting. {@code true}, if only the UID will be returned
	 *            from a NFC tag.
	 * @return result (or success) of the operation.
	 */
	public boolean EnableNFCUIDOnly(boolean enableNFCUIDOnly) {
		KDCCommand command = new KDCCommand("GRFS", enableNFCUIDOnly);
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Gets the extended NFC format setting.
	 * 
	 * @return {@code true} if the extended NFC format is enabled.
	 */
	public boolean IsNFCExtendedFormatEnabled() {
		KDCCommand command = new KDCCommand("GRfG");
		KDCCommandResult result = execCommand(command);

		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * Sets the NFC extended format setting.
	 * 
	 * @param enableNFCExtendedFormat
	 *            new setting. {@code true} to enable the extended format.
	 * @return result (or success) of the operation.
	 */
	public boolean EnableNFCExtendedFormat(boolean enableNFCExtendedFormat) {
		KDCCommand command = new KDCCommand("GRfS", enableNFCExtendedFormat);
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Checks, if the device has a NFC component in it.
	 * 
	 * @return {@code true} if the device has a NFC component in it. If
	 *         {@code false} there is no NFC support.
	 */
	public boolean IsNFCInstalled() {
		KDCCommand command = new KDCCommand("GRQN");
		KDCCommandResult result = execCommand(command);

		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * Sends NDEF data to a NFC device for writing.
	 * 
	 * @param nfcNDEFData
	 *            the NDEF data to be written to NFC device.
	 * @return {@code true} if the command was sent; {@code false} if NFC is
	 *         not supported or the data is empty.
	 */
	public boolean WriteNDEFDataToNFCTag(byte[] nfcNDEFData) {
		if (!IsNFCSupported()) {
			return false;
		}
		// A null or empty message is rejected, so the wrapped buffer always holds at least one
		// data byte.
		if (nfcNDEFData == null || nfcNDEFData.length < 1) {
			return false;
		}
		// wrap the NDEF message: 0x03, length, data, 0xFE
		byte[] nfcData = new byte[2 + nfcNDEFData.length + 1];
		nfcData[0] = (byte) 03;
		// Only the low 8 bits of the length fit in this byte. A 300-byte message is stored as 44,
		// and lengths from 128 to 255 become negative Java bytes with the same bit pattern.
		nfcData[1] = (byte) (nfcNDEFData.length);
		nfcData[nfcData.length - 1] = (byte) (0xFE);
		// The data is copied after the two header bytes and stops just before the trailing 0xFE,
		// so the trailer set above is not overwritten.
		System.arraycopy(nfcNDEFData, 0, nfcData, 2, nfcNDEFData.length);

		// The declared length is the whole wrapped buffer, framing bytes included, not the NDEF
		// length stored in nfcData[1].
		KDCCommand command = new KDCCommand("GRW", nfcData.length, nfcData);
		// The command result is ignored. A true return means the command was handed to
		// execCommand, not that the tag was written.
		execCommand(command);
		return true;
	}

	/**
	 * Sends binary data to a NFC device for writing.
	 * 
	 * @param nfcData
	 *            the data to be written to NFC device.
	 * @param dataSize
	 *            the size of data in bytes, this value must be equal or smaller
	 *            than the length of the data.
	 * @return {@code true} if the command was sent; {@code false} if NFC is
	 *         not supported or there is no data.
	 */
	public boolean WriteBinaryDataToNFCTag(byte[] nfcData, int dataSize) {
		if (!IsNFCSupported()) {
			return false;
		}
		if (nfcData == null || dataSize < 1) {
			return false;
		}
		// dataSize is passed through unchanged next to the array. Callers keep it at or below
		// nfcData.length, because nothing here compares the two.
		KDCCommand command = new KDCCommand("GRW", dataSize, nfcData);
		execCommand(command);
		return true;
	}

	/**
	 * Sets Data Format for NFC tag reading.
	 *
	 * @param dataFormat
	 *            the NFC data format to set.
	 *
	 * @return true if the command was executed successful. Otherwise, false.
	 */
	public boolean SetNFCDataFormat(KDCConstants.NFCDataFormat dataFormat) {
		// The ordinal is sent as text, so NFCDataFormat constant order matters.
		KDCCommand command = new KDCCommand("GRDS", "" + dataFormat.ordinal()).setTerminator("#");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Retrieves current Data Format for NFC tag reading.
	 *
	 * @return Data Format for NFC tag reading.
	 */
	public KDCConstants.NFCDataFormat GetNFCDataFormat() {
		KDCCommand command = new KDCCommand("GRDG");
		KDCCommandResult result = execCommand(command);
		return KDCConstants.NFCDataFormat.GetNFCDataFormat(KDCConverter.ToInt32(result.getRawResult()));
	}

	/**
	 * Sets up decryption of MSR data.
	 *
	 * @param enable
	 *            flag to indicate decryption is enabled or not.
	 * @param key
	 *            AES encryption key. If this value is null, the key and its
	 *            length are read from the device.
	 * @param keyLength
	 *            AES encryption key length.
	 *
	 * @return true if setting has been done successfully, otherwise false.
	 */
	public boolean EnableDecryptMSRData(boolean enable, String key, KDCConstants.AESBitLengths keyLength) {
		// Only IsMSRSupported is checked here, while GetAESKey also accepts an attached MSR IC.
		// With only an IC present, this method returns false before reading the key.
		if (!IsMSRSupported())
			return false;

		// The flag is set before the key is validated. Every failure path below must reset it, as
		// the null check does, so it never stays true without a usable key.
		isDecryptEnabled = enable;

		if (isDecryptEnabled) {
			// When no key is given, both the key and its length come from the device, and any
			// keyLength the caller passed is replaced.
			if (key == null) {
				key = GetAESKey();
				keyLength = GetAESKeyLength();
			}

			// This catches a device that returned no key, and a keyLength that was null from the
			// caller or from the device.
			if (key == null || keyLength == null) {
				isDecryptEnabled = false;
				return false;
			}

			// key bytes, zero-padded or truncated to the key length
			aesKey = new byte[keyLength.GetValue()];
			Arrays.fill(aesKey, (byte) 0);
			// getBytes() uses the platform default charset. Keys with non-ASCII characters can
			// produce a different byte count on different platforms, which changes what is padded
			// or cut.
			System.arraycopy(key.getBytes(), 0, aesKey, 0, Math.min(key.getBytes().length, aesKey.length));
		}
		// This also returns true when decryption is being turned off. In that case aesKey keeps
		// whatever value it last had.
		return true;
	}

	/**
	 * Gets the AES encryption key stored in the device.
	 *
	 * @return the AES encryption key stored in the device, or null if MSR is
	 *         not supported.
	 */
	public String GetAESKey() {
		// Null is returned without a device query when neither MSR nor an MSR IC is present. A
		// query can also return null through getResult.
		if (!IsMSRSupported() && !isMSRICAttached())
			return null;

		KDCCommand command = new KDCCommand("GnMKG");
		KDCCommandResult result = execCommand(command);

		return result.getResult();
	}

}
