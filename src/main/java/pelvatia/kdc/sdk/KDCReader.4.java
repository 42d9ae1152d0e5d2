package pelvatia.kdc.sdk;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Each public getter and setter sends one command through execCommand and returns what the reply
 * yields. Setters return the device's status flag.
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx2, KDCConnectionObserver.ScanListener,
		KDCConnectionObserver.ErrorListener, KDCConnectionSWAgentListener {
	private KDCDeviceInfo kdcDeviceInfo;
	/**
	 * Holds only the most recent stored-data retrieval thread. Each GetStoredDataSingle call
	 * replaces it.
	 */
	private GetStoredDataSingleThread getStoredDataThread;

	/* Memory */
	public KDCConstants.MemoryConfiguration GetMemoryConfiguration() {
		// Without flash the configuration is not queried; this fixed value is returned.
		if (!IsFlashSupported())
			return KDCConstants.MemoryConfiguration.MEMORY_0P5M_3P5M;

		KDCCommandResult result = execCommand(new KDCCommand("GFCG"));
		return KDCConstants.MemoryConfiguration.GetMemoryConfiguration(KDCConverter.ToInt32(result.getRawResult()));
	}

	public boolean SetMemoryConfiguration(KDCConstants.MemoryConfiguration memoryConfiguration) {
		// Short-circuit order matters: GFCC is sent only when flash is supported and the argument
		// is non-null, and GFCS only when GFCC succeeds.
		if (!IsFlashSupported() || memoryConfiguration == null || !confirmMemoryConfigurationChange())
			return false;

		KDCCommand command = new KDCCommand("GFCS", memoryConfiguration.GetValue()).setTerminator("#");
		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}

	private boolean confirmMemoryConfigurationChange() {
		KDCCommandResult result = execCommand(new KDCCommand("GFCC"));
		return result.getStatus();
	}

	/* Display */
	public boolean EnableDisplayScroll(boolean scrollStatus) {
		KDCCommandResult result = execCommand(new KDCCommand("GL", scrollStatus));
		return result.getStatus();
	}

	public boolean IsScrollingEnabled() {
		KDCCommandResult result = execCommand(new KDCCommand("GL2"));
		return KDCConverter.ToBoolean(result.getRawResult(), '1');
	}

	public boolean SetDisplayPosition(int row, int column) {
		// Row and column are sent as lowercase hex joined by ';', so row 10, column 3 gives "a;3".
		// A negative value becomes eight hex digits, for example -1 gives "ffffffff".
		KDCCommand command = new KDCCommand("GM", Integer.toHexString(row) + ";" + Integer.toHexString(column))
				.setTerminator("#");
		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}

	public boolean ClearDisplay() {
		KDCCommandResult result = execCommand(new KDCCommand("GMC0"));
		return result.getStatus();
	}

	public boolean DisplayBitmap(int bitmapIndex) {
		KDCCommand command = new KDCCommand("GMd", bitmapIndex).setTerminator("#");
		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}

	public boolean DisplayBitmapWithClearScreen(int bitmapIndex) {
		KDCCommand command = new KDCCommand("GMD", bitmapIndex).setTerminator("#");
		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}

	public boolean SetDisplayMessageFontSize(KDCConstants.FontSize fontSize) {
		// The enum ordinal is the value sent, so reordering FontSize constants changes what the
		// device receives.
		KDCCommand command = new KDCCommand("GMf", fontSize.ordinal()).setTerminator("#");
		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}

	/**
	 * Set Message Display Duration.
	 *
	 * @param messageDisplayDuration the message display duration
	 * @return the boolean
	 * @see #SetMessageTextAttribute(KDCConstants.MessageTextAttribute)
	 */
	public boolean SetDisplayMessageDuration(int messageDisplayDuration) {
		KDCCommand command = new KDCCommand("GMS", messageDisplayDuration).setTerminator("#");
		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}

	public boolean SetMessageTextAttribute(KDCConstants.MessageTextAttribute messageTextAttribute) {
		// Only REVERSE_TEXT sends true. Every other attribute, including null, sends false.
		KDCCommand command = new KDCCommand("GMR", messageTextAttribute == KDCConstants.MessageTextAttribute.REVERSE_TEXT)
				.setTerminator("#");
		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}

	public boolean SetDisplayMessage(String message) {
		KDCCommandResult result = execCommand(new KDCCommand("GMT", message));
		return result.getStatus();
	}

	/**
	 * A null or empty message returns false without sending. Otherwise the bytes follow the "GMT"
	 * prefix unchanged, so 5 message bytes make an 8-byte command, sent with no terminator.
	 */
	public boolean SetDisplayMessage(byte[] message) {
		byte cmd[] = "GMT".getBytes();
		if (message == null || message.length == 0)
			return false;
		byte[] commandBytes = new byte[cmd.length + message.length];
		System.arraycopy(cmd, 0, commandBytes, 0, cmd.length);
		System.arraycopy(message, 0, commandBytes, cmd.length, message.length);
		KDCCommandResult result = execCommandWoTerminator(new KDCCommand(commandBytes));
		return result.getStatus();
	}

	public String SetDisplayMessageAndGetUserConfirmation(String message) {
		// The wait of 60000 is far above the 10000 used for option and symbology writes, because
		// this reply carries the user's answer.
		KDCCommand command = new KDCCommand("GMQ", message).setWaitTime(60000);
		KDCCommandResult result = execCommandWoTerminator(command);
		return result.getResult();
	}

	/**
	 * A null or empty message returns null without sending anything.
	 */
	public String SetDisplayMessageAndGetUserConfirmation(byte[] message) {
		byte cmd[] = "GMQ".getBytes();
		if (message != null && message.length != 0){
			byte[] commandBytes = new byte[cmd.length + message.length];
			System.arraycopy(cmd, 0, commandBytes, 0, cmd.length);
			System.arraycopy(message, 0, commandBytes, cmd.length, message.length);
			KDCCommand command = new KDCCommand(commandBytes).setWaitTime(60000);
			KDCCommandResult result = execCommandWoTerminator(command);
			return result.getResult();
		}
		return null;
	}

	public boolean EnablePartialDisplayMenuEntry(boolean partialDisplayMenuEntry) {
		KDCCommandResult result = execCommand(new KDCCommand("Gpm", partialDisplayMenuEntry));
		return result.getStatus();
	}

	public boolean SetPartialDataDisplayStartPosition(int partialDisplayStartPostion) {
		KDCCommand command = new KDCCommand("Gps", partialDisplayStartPostion).setTerminator("#");
		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}

	public boolean SetPartialDataDisplayLength(int partialDisplayDatalength) {
		KDCCommand command = new KDCCommand("Gpl", partialDisplayDatalength).setTerminator("#");
		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}

	/* Beep */
	public KDCConstants.Volume GetBeepVolume() {
		// Sends one command when beep is off and two when it is on. A disabled beep reports NONE
		// whatever level is stored.
		return IsBeepSoundEnabled() ? getBeeperVolume() : KDCConstants.Volume.NONE;
	}

	/**
	 * NONE only disables beep sound and leaves the stored level as it was. Any other value enables
	 * beep before setting the level. Both statuses are discarded.
	 */
	public void SetBeepVolume(KDCConstants.Volume volume) {
		if (volume == KDCConstants.Volume.NONE)
			EnableBeepSound(false);
		else {
			EnableBeepSound(true);
			setBeeperVolume(volume);
		}
	}

	private KDCConstants.Volume getBeeperVolume() {
		KDCCommandResult result = execCommand(new KDCCommand("Gb3"));
		// The device level is offset by one from Volume's values, so a raw 0 looks up
		// GetVolume(1).
		return KDCConstants.Volume.GetVolume(KDCConverter.ToInt32(result.getRawResult()) + 1);
	}

	private boolean setBeeperVolume(KDCConstants.Volume volume) {
		// Only HIGH sends true. LOW and every other value send false, so just two levels can be
		// written.
		KDCCommandResult result = execCommand(new KDCCommand("GbV", volume == KDCConstants.Volume.HIGH));
		return result.getStatus();
	}

	public boolean EnableHighBeepVolume(boolean isEnable) {
		KDCConstants.Volume volume = KDCConstants.Volume.LOW;
		if (isEnable)
			volume = KDCConstants.Volume.HIGH;

		return setBeeperVolume(volume);
	}

	public boolean IsHighBeepVolumeEnabled() {
		KDCConstants.Volume volume = getBeeperVolume();
		return (volume == KDCConstants.Volume.HIGH);
	}

	public boolean EnableBeepSound(boolean isEnable) {
		KDCCommandResult result = execCommand(new KDCCommand("Gb", isEnable));
		return result.getStatus();
	}

	public boolean IsBeepSoundEnabled() {
		KDCCommandResult result = execCommand(new KDCCommand("Gb2"));
		return KDCConverter.ToBoolean(result.getRawResult());
	}

	public boolean EnablePowerOnBeep(boolean isEnable) {
		KDCCommandResult result = execCommand(new KDCCommand("GbPS", isEnable));
		return result.getStatus();
	}

	public boolean IsPowerOnBeepEnabled() {
		KDCCommandResult result = execCommand(new KDCCommand("GbPG"));
		return KDCConverter.ToBoolean(result.getRawResult());
	}

	public boolean EnableBeepOnScan(boolean isEnable) {
		KDCCommandResult result = execCommand(new KDCCommand("GbSS", isEnable));
		return result.getStatus();
	}

	public boolean IsBeepOnScanEnabled() {
		KDCCommandResult result = execCommand(new KDCCommand("GbSG"));
		return KDCConverter.ToBoolean(result.getRawResult());
	}

	public boolean EnableBeepOnConnect(boolean isEnable) {
		KDCCommandResult result = execCommand(new KDCCommand("GbCS", isEnable));
		return result.getStatus();
	}

	public boolean IsBeepOnConnectEnabled() {
		KDCCommandResult result = execCommand(new KDCCommand("GbCG"));
		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/* Motor */
	
	public boolean EnableVibrator(boolean isEnable) {
		KDCCommandResult result = execCommand(new KDCCommand("GnVS", isEnable));
		return result.getStatus();
	}
	
	public boolean IsVibratorEnabled() {
		KDCCommandResult result = execCommand(new KDCCommand("GnVG"));
		return KDCConverter.ToBoolean(result.getRawResult());
	}
	
	/* BT */
	public boolean EnableBluetoothPower(boolean isEnable) {
		KDCCommandResult result = execCommand(new KDCCommand("bT1", isEnable));
		return result.getStatus();
	}

	public boolean IsBluetoothPowerEnabled() {
		// All Bluetooth flag queries send bT0 and differ only in the power of two given to
		// ToBoolean: 1 toggle, 2 power, 4 power-off message, 8 auto connect, 16 auto power-on, 32
		// auto power-off, 64 beep warning, 128 wakeup nulls. A new flag needs a value not in this
		// list.
		KDCCommandResult result = execCommand(new KDCCommand("bT0"));
		return KDCConverter.ToBoolean(result.getRawResult(), 2);
	}

	/*
	 * Enable/Disable Bluetooth auto connect
	 */
	public boolean EnableBluetoothAutoConnect(boolean autoBTConnectON) {
		KDCCommandResult result = execCommand(new KDCCommand("bT3", autoBTConnectON));
		return result.getStatus();
	}

	public boolean IsAutoConnectEnabled() {
		KDCCommandResult result = execCommand(new KDCCommand("bT0"));
		return KDCConverter.ToBoolean(result.getRawResult(), 8);
	}

	public boolean EnableBluetoothAutoPowerOn(boolean autoBTPowerON ) {
		KDCCommandResult result = execCommand(new KDCCommand("bT4", autoBTPowerON));
		return result.getStatus();
	}

	public boolean IsAutoPowerOnEnabled() {
		KDCCommandResult result = execCommand(new KDCCommand("bT0"));
		return KDCConverter.ToBoolean(result.getRawResult(), 16);
	}

	public boolean EnableBluetoothAutoPowerOff(boolean autoBTPowerOff) {
		KDCCommandResult result = execCommand(new KDCCommand("bT5", autoBTPowerOff));
		return result.getStatus();
	}

	public boolean IsBluetoothAutoPowerOffEnabled() {
		KDCCommandResult result = execCommand(new KDCCommand("bT0"));
		return KDCConverter.ToBoolean(result.getRawResult(), 32);
	}

	public boolean EnableBluetoothBeepWarning(boolean enableDisconnectionBeepWarning) {
		KDCCommandResult result = execCommand(new KDCCommand("bT6", enableDisconnectionBeepWarning));
		return result.getStatus();
	}

	public boolean IsBluetoothBeepWarningEnabled() {
		KDCCommandResult result = execCommand(new KDCCommand("bT0"));
		return KDCConverter.ToBoolean(result.getRawResult(), 64);
	}

	public boolean SetDeviceProfile(KDCConstants.DeviceProfile profile) {
		KDCCommand command = new KDCCommand("bTc", profile.GetValue()).setTerminator("#");
		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}

	public KDCConstants.DeviceProfile GetDeviceProfile() {
		KDCCommandResult result = execCommand(new KDCCommand("bTcG"));
		return KDCConstants.DeviceProfile.GetDeviceProfile(KDCConverter.ToInt32(result.getRawResult()));
	}

	public KDCConstants.BluetoothAutoPowerOffDelay GetBluetoothAutoPowerOffTimeout() {
		KDCCommandResult result = execCommand(new KDCCommand("bT70"));
		return KDCConstants.BluetoothAutoPowerOffDelay.GetBluetoothAutoPowerOffDelay(KDCConverter.ToInt32(result.getRawResult()));
	}

	public boolean SetBluetoothAutoPowerOffTimeout(KDCConstants.BluetoothAutoPowerOffDelay bluetoothAutoPowerOffDelay) {
		KDCCommand command = new KDCCommand("bT71", bluetoothAutoPowerOffDelay.GetValue()).setTerminator("#");
		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}

	public boolean EnableBluetoothPowerOffMessage(boolean btPowerMessageToHostOn) {
		KDCCommandResult result = execCommand(new KDCCommand("bT8", btPowerMessageToHostOn));
		return result.getStatus();
	}

	public boolean IsPowerOffMessageEnabled() {
		KDCCommandResult result = execCommand(new KDCCommand("bT0"));
		return KDCConverter.ToBoolean(result.getRawResult(), 4);
	}

	/*
	 * return MAC address in String format
	 */
	public String GetBluetoothMACAddress() {
		KDCCommandResult result = execCommand(new KDCCommand("bT9"));
		return result.getResult();
	}

	public KDCConstants.BluetoothAutoPowerOnDelay GetBluetoothAutoPowerOnDelay() {
		KDCCommandResult result = execCommand(new KDCCommand("bTO0"));
		// Read through GetBluetoothAutoPowerOnDelay but written by ordinal, so the enum's
		// declaration order must match the device values.
		return KDCConstants.BluetoothAutoPowerOnDelay.GetBluetoothAutoPowerOnDelay(KDCConverter.ToInt(result.getRawResult()));
	}

	public boolean SetBluetoothAutoPowerOnDelay(KDCConstants.BluetoothAutoPowerOnDelay delay) {
		KDCCommand command = new KDCCommand("bTO1", delay.ordinal()).setTerminator("#");
		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}

	public String GetBluetoothFirmwareVersion() {
		KDCCommandResult result = execCommand(new KDCCommand("bTV"));
		return result.getResult();
	}

	/* BT Null String */
	public boolean EnableBluetoothWakeupNull(boolean BTWakeupNullON) {
		KDCCommandResult result = execCommand(new KDCCommand("bTW", BTWakeupNullON));
		return result.getStatus();
	}

	public boolean IsWakeupNullsEnabled() {
		KDCCommandResult result = execCommand(new KDCCommand("bT0"));
		return KDCConverter.ToBoolean(result.getRawResult(), 128);
	}

	/* BT Toggle */
	public boolean EnableBluetoothToggle(boolean isEnable) {
		KDCCommandResult result = execCommand(new KDCCommand("bTHA", isEnable));
		return result.getStatus();
	}

	public boolean IsBluetoothToggleEnabled() {
		KDCCommandResult result = execCommand(new KDCCommand("bT0"));
		return KDCConverter.ToBoolean(result.getRawResult(), 1);	
	}

	/* BT Disconnect */
	public boolean EnableBluetoothDisconnectButton(boolean isEnable) {
		KDCCommandResult result = execCommand(new KDCCommand("bTdS", isEnable));
		return result.getStatus();
	}

	public boolean IsBluetoothDisconnectButtonEnabled() {
		KDCCommandResult result = execCommand(new KDCCommand("bTdG"));
		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/* Barcode */
	public int GetMinimumBarcodeLength() {
		KDCCommandResult result = execCommand(new KDCCommand("l"));
		return KDCConverter.ToInt32(result.getRawResult());
	}

	public boolean SetMinimumBarcodeLength(int minimumBarcodeLength) {
		// The minimum-length, option and symbology writes all wait 10000 for the reply.
		KDCCommand command = new KDCCommand("L", minimumBarcodeLength).setTerminator("#").setWaitTime(10000);
		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}

	public int GetNumberOfStoredBarcode() {
		KDCCommandResult result = execCommand(new KDCCommand("N"));
		return KDCConverter.ToInt32(result.getRawResult());
	}

	public void GetStoredDataSingle() {
		GetStoredDataSingle(null);
	}

	public void GetStoredDataSingle(KDCProgressListener progressListener) {
		LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "GetStoredDataSingle");
		// Only one retrieval may run at a time. A live previous thread is interrupted, and any
		// previous thread is cancelled, before the new one starts. The call returns at once; a
		// null listener is allowed.
		if (getStoredDataThread != null) {
			if (getStoredDataThread.isAlive())
				getStoredDataThread.interrupt();

			getStoredDataThread.cancel();
		}

		getStoredDataThread = new GetStoredDataSingleThread(this, progressListener);
		getStoredDataThread.start();
	}

	public KDCBarcodeOption GetBarcodeOption() {
		KDCBarcodeOption kdcBarcodeOption = null;
		if (kdcDeviceInfo != null) {
			// The expected reply is 8 bytes on 2D models and 4 otherwise. Null is returned if
			// device info is unset or the command fails.
			KDCCommand command = new KDCCommand("o").setResponseLength(kdcDeviceInfo.IsModel2D() ? 8 : 4);
			KDCCommandResult result = execCommand(command);
			if (result.getStatus())
				kdcBarcodeOption = new KDCBarcodeOption(result.getRawResult());
		}

		return kdcBarcodeOption;
	}

	/**
	 * Uses the kdcDeviceInfo argument, not the field, and returns false without sending when it is
	 * null.
	 */
	public boolean SetBarcodeOption(KDCBarcodeOption barcodeOption, KDCDeviceInfo kdcDeviceInfo) {
		if (kdcDeviceInfo == null)
			return false;

		KDCCommand command = new KDCCommand("O", barcodeOption.GetCommand(kdcDeviceInfo)).setTerminator("#")
				.setWaitTime(10000);
		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}

	public boolean DisableAllOptions() {
		// The same 8 zero bytes are used for 1D and 2D models. GetCommand receives the device info
		// to shape the command.
		byte[] disabledAllOptions = new byte[8];
		Arrays.fill(disabledAllOptions, (byte) 0);
		return SetBarcodeOption(new KDCBarcodeOption(disabledAllOptions), kdcDeviceInfo);
	}

	/**
	 * Null when the command fails or returns no text. EnableAllSymbologies treats null and empty
	 * alike.
	 */
	private String getHoneywellScanEngineInfo(){
		String sRet = null;
		KDCCommandResult result = execCommand(new KDCCommand("IHM"));
		if (result.getStatus() && (null != result.getResult())) {
			sRet = result.getResult();
		}
		return sRet;
	}

	private String getOpticonScanEngineInfo(){
		String sRet = null;
		KDCCommandResult result = execCommand(new KDCCommand("IDV"));
		if (result.getStatus() && (null != result.getResult())) {
			sRet = result.getResult();
		}
		return sRet;
	}

	/*
	 * Option bit masks: 8 bytes for 2D models, 4 bytes for 1D models.
	 */
	public boolean EnableAllOptions() {
		byte[] enabledAllOptions;
		if (IsModel2D()) {
			// ByteBuffer is big-endian by default. The relative putInt fills bytes 0-3 and the
			// absolute putInt fills 4-7, giving 80 10 00 08 04 44 4E 63.
			enabledAllOptions = ByteBuffer.allocate(8).putInt(0x80100008).putInt(4, 0x04444E63).array();
		} else {
			// The 1D mask is the 4 bytes FC C8 FE 01.
			enabledAllOptions = ByteBuffer.allocate(4).putInt(0xFCC8FE01).array();
		}
		return SetBarcodeOption(new KDCBarcodeOption(enabledAllOptions), kdcDeviceInfo);
	}

	/* Symbology */
	public KDCSymbology GetSymbology() {
		KDCSymbology kdcSymbology = null;
		if (kdcDeviceInfo != null) {
			KDCCommand command = new KDCCommand("s").setResponseLength(kdcDeviceInfo.IsModel2D() ? 8 : 4);
			KDCCommandResult result = execCommand(command);
			// The MRZ mode is read even when the symbology reply failed; it is used only on
			// success.
			KDCConstants.MRZMode mode = GetMRZMode(kdcDeviceInfo);

			if (result.getStatus())
				kdcSymbology = new KDCSymbology(result.getRawResult(), kdcDeviceInfo, mode);
		}
		return kdcSymbology;
	}

	public boolean SetSymbology(KDCSymbology symbology, KDCDeviceInfo kdcDeviceInfo) {
		if (kdcDeviceInfo == null)
			return false;

		KDCCommand command = new KDCCommand("S", symbology.GetCommand(kdcDeviceInfo)).setTerminator("#")
				.setWaitTime(10000);
		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}

	public boolean DisableAllSymbologies() {
		byte[] disabledAllSymbol = new byte[8];
		Arrays.fill(disabledAllSymbol, (byte) 0);
		return SetSymbology(new KDCSymbology(disabledAllSymbol), kdcDeviceInfo);
	}

	public boolean EnableAllSymbologies() {
		ByteBuffer byteBuffer;
		// The buffer size must match the mask written below: 8 bytes for 2D, 4 otherwise.
		if (IsModel2D())
			byteBuffer = ByteBuffer.allocate(8);
		else
			byteBuffer = ByteBuffer.allocate(4);
		if (IsModel2D()) {
			// a Honeywell engine reports its info; it gets a reduced symbology mask
			String scanEngineInfo = getHoneywellScanEngineInfo();
			// Compared with the full mask, the reduced one clears 0x00003000 in the first word and
			// 0x0000001A in the second.
			if (scanEngineInfo != null && !scanEngineInfo.isEmpty()) {
				byteBuffer.putInt(0x01FFCFFF).putInt(4, 0x000007E5);
			} else {
				// Full 2D mask bytes: 01 FF FF FF 00 00 07 FF.
				byteBuffer.putInt(0x01FFFFFF).putInt(4, 0x000007FF);
			}
		} else {
			// 1D mask bytes: 00 0F FF FF.
			byteBuffer.putInt(0x000FFFFF);
		}
		return SetSymbology(new KDCSymbology(byteBuffer.array()), kdcDeviceInfo);
	}
}
