package pelvatia.kdc.sdk;
import java.util.Arrays;
import java.util.Calendar;

@SuppressWarnings({ "ConstantConditions", "deprecation" })
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx2, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener, KDCConnectionSWAgentListener {
	private KDCConnection connection;
	private final KDCReaderSettingManager settingManager;
	private KDCConnectionAgent connectionAgent;

	public WakeResult doWakeupTest(int hz, int durationEachHz, int numberOfTest) {
		// The device-agent wakeup test runs only when a connection exists, reports that it needs
		// waking, the ACTIVATED setting is present and the agent is a KDCConnectionDeviceAgent.
		// Otherwise an empty WakeResult is returned.
		if( connection!=null && connection.isWakeupNeeded() && settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED) && connectionAgent instanceof KDCConnectionDeviceAgent)
			return ((KDCConnectionDeviceAgent)connectionAgent).doWakeupTest(hz, durationEachHz, numberOfTest);
		else
			return new WakeResult();
	}
	public boolean IsAgingTestEnabled() {
		KDCCommandResult result = execCommand(new KDCCommand("GyZSG"));
		return KDCConverter.ToBoolean(result.getRawResult());
	}
	public boolean EnableAgingTest(boolean enable) {
		KDCCommandResult result = execCommand(new KDCCommand("GyZSS", enable));
		return result.getStatus();
	}

	public KDCConstants.AgingTestMode GetAgingTestMode() {
		KDCCommandResult result = execCommand(new KDCCommand("GyZMG"));
		return KDCConstants.AgingTestMode.getAgingTestModeByRawValue(KDCConverter.ToInt32(result.getRawResult()));
	}

	public boolean SetAgingTestMode(KDCConstants.AgingTestMode mode) {
		// Unlike the getters, the aging-test setters end the command with a "#" terminator.
		KDCCommand command = new KDCCommand("GyZMS", mode.GetValue())
				.setTerminator("#");

		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}

	public int GetAgingTestInterval() {
		KDCCommandResult result = execCommand(new KDCCommand("GyZTG"));
		return KDCConverter.ToInt32Ex(result.getRawResult());
	}

	public boolean SetAgingTestInterval(int interval) {
		// This uses the same "#" terminator as SetAgingTestMode.
		KDCCommand command = new KDCCommand("GyZTS", interval)
				.setTerminator("#");
		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}
	public boolean IsImmediateSleepAfterScanEnabled() {
		KDCCommandResult result = execCommand(new KDCCommand("GySG"));
		return KDCConverter.ToBoolean(result.getRawResult());
	}
	public boolean EnableImmediateSleepAfterScan(boolean enable) {
		KDCCommandResult result = execCommand(new KDCCommand("GySS", enable));
		return result.getStatus();
	}

	public int SoftwareTrigger_POS() {
		// Every POS call first checks checkExecCondition. A nonzero code is returned as is, before
		// any command is built or sent.
		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x410B)));
		return result.getResultCode();
	}
	public int EnableNFC_POS() {
		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		// Enabling NFC sends four zero parameter bytes, while disabling it sends none.
		byte[] paramByte = new byte[4];
		paramByte [0] = 0;
		paramByte [1] = 0;
		paramByte [2] = 0;
		paramByte [3] = 0;
		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x4603), paramByte));
		return result.getResultCode();
	}
	public int DisableNFC_POS() {
		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x4604)));
		return result.getResultCode();
	}

	public int EnableMSR_POS() {
		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		byte[] paramByte = new byte[1];
		paramByte [0] = 0;
		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x4601), paramByte));
		return result.getResultCode();
	}
	public int DisableMSR_POS() {
		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x4602)));
		return result.getResultCode();
	}

	public int EnableCardReader_POS(short target) {
		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		byte[] paramByte = new byte[1];
		// Only the low byte of target is sent, so values above 255 lose their upper bits.
		paramByte [0] = (byte)(target & 0xFF);
		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x4605), paramByte));
		return result.getResultCode();
	}

	public int DisableCardReader_POS(short target) {
		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		byte[] paramByte = new byte[1];
		paramByte [0] = (byte)(target & 0xFF);
		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x4606), paramByte));
		return result.getResultCode();
	}


	public int ReadCard_POS(short target, short timeout) {
		// The public entry point always sends an encryption flag of 0.
		return readCard_POS(target, (short) 0, timeout);
	}
	@SuppressWarnings("deprecation")
	private int readCard_POS(short target, short encryptionFlag, short timeout) {
		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		// The payload is target, encryption flag, then the timeout as two bytes with the high byte
		// first.
		byte[] paramByte = new byte[4];
		paramByte [0] = (byte)(target & 0xFF);
		paramByte [1] = (byte)(encryptionFlag & 0xFF);
		paramByte [2] = (byte)(timeout>>8 & 0xFF);
		paramByte [3] = (byte)(timeout & 0xFF);
		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x5003), paramByte));
		return result.getResultCode();
	}
	public int CancelReadCard_POS(short target) {
		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		byte[] paramByte = new byte[1];
		paramByte [0] = (byte)(target & 0xFF);
		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x5004), paramByte));
		return result.getResultCode();
	}
	public int SelectEMVApplication_POS(short aid) {

		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		byte[] paramByte = new byte[1];
		paramByte [0] = (byte)(aid & 0xFF);
		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x500E), paramByte));
		return result.getResultCode();
	}
	public int InitiateEMVTransaction_POS(short pinblockFormat, short maxDigit, short transType, int amount, int otherAmount, short additionalOperation) {
		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		// The layout is format at 0, max digits at 1, transaction type at 2, amount at 3 to 6,
		// other amount at 7 to 10, and additional operation at 11.
		byte[] paramByte = new byte[12];
		paramByte [0] = (byte)(pinblockFormat & 0xFF);
		paramByte [1] = (byte)(maxDigit & 0xFF);
		paramByte [2] = (byte)(transType & 0xFF);

		byte[] amountByte = KDCConverter.To4ByteArray(amount);
		System.arraycopy(amountByte, 0, paramByte, 3, 4);
		byte[] otherAmountByte = KDCConverter.To4ByteArray(otherAmount);
		System.arraycopy(otherAmountByte, 0, paramByte, 7, 4);
		paramByte [11] = (byte)(additionalOperation & 0xFF);

		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x500F), paramByte));
		return result.getResultCode();
	}
	public int SelectApplicationAndInitiateEMVTransaction_POS(short pinblockFormat, short maxDigit, short aid, short transType, int amount, int otherAmount, short additionalOperation) {
		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		// This uses the same fields as InitiateEMVTransaction_POS, with the aid inserted at byte
		// 2. Every later field shifts by one, and the packet grows to 13 bytes.
		byte[] paramByte = new byte[13];
		paramByte [0] = (byte)(pinblockFormat & 0xFF);
		paramByte [1] = (byte)(maxDigit & 0xFF);
		paramByte [2] = (byte)(aid & 0xFF);
		paramByte [3] = (byte)(transType & 0xFF);

		byte[] amountByte = KDCConverter.To4ByteArray(amount);
		System.arraycopy(amountByte, 0, paramByte, 4, 4);
		byte[] otherAmountByte = KDCConverter.To4ByteArray(otherAmount);
		System.arraycopy(otherAmountByte, 0, paramByte, 8, 4);
		paramByte [12] = (byte)(additionalOperation & 0xFF);

		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x5009), paramByte));
		return result.getResultCode();
	}
	public int ReplyEMVTransaction_POS(KPOSEMVTagList sendTLVs) {
		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		short sendTLVsLength = 0;
		if( sendTLVs != null )
			sendTLVsLength = sendTLVs.GetLength();

		// The payload is a 2-byte length, high byte first, followed by the TLV bytes. For example,
		// 300 bytes of TLVs give 0x01, 0x2C. A null list sends just the two zero length bytes.
		byte[] paramByte = new byte[sendTLVsLength + 2];
		paramByte [0] = (byte)(sendTLVsLength>>8 & 0xFF);
		paramByte [1] = (byte)(sendTLVsLength & 0xFF);
		if( sendTLVsLength > 0 )
			System.arraycopy(sendTLVs.GetTLVs(), 0, paramByte, 2, sendTLVsLength);

		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x500A), paramByte));
		return result.getResultCode();
	}


	public int EnterPIN_POS(String pan, short pinblockFormat, short maxDigit, short timeout) {
		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		int panLength = 0;
		if( pan != null )
			panLength = pan.length();

		// The layout is 5 header bytes (format, max digits, 2-byte timeout high byte first, PAN
		// length) followed by the PAN as ASCII.
		byte[] paramByte = new byte[panLength + 5];
		Arrays.fill(paramByte, (byte) 0x00);
		paramByte [0] = (byte)(pinblockFormat & 0xFF);
		paramByte [1] = (byte)(maxDigit & 0xFF);
		paramByte [2] = (byte)(timeout>>8 & 0xFF);
		paramByte [3] = (byte)(timeout & 0xFF);
		paramByte [4] = (byte)panLength;
		if( panLength != 0 ) {
			byte[] panAsciiByte = null;
			try {
				panAsciiByte = pan.getBytes("US-ASCII");
			} catch (Exception e) {
				e.printStackTrace();
				panAsciiByte = new byte[panLength];
				Arrays.fill(panAsciiByte, (byte) 0x00);
			}
			System.arraycopy(panAsciiByte, 0, paramByte, 5, panAsciiByte.length);
		}


		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x5005), paramByte));
		return result.getResultCode();

	}
	public int CancelEnterPIN_POS() {
		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x5006)));
		return result.getResultCode();
	}

	public KPOSResult GetDeviceStatus_POS() {
		// Unlike the int-returning calls, a failed precondition here is carried inside the
		// returned KPOSResult.
		KPOSResult posResult = new KPOSResult();
		int resultCode = checkExecCondition();
		if( resultCode != 0 ) {
			posResult.setResultCode(resultCode);
			return posResult;
		};

		KDCCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x4620)));
		byte[] respMessage = result.getRawResult();
		if( respMessage != null ) {
			if( respMessage.length >= 12 ) {
				// The result code is taken from offset 10, so at least 12 bytes are needed. A
				// shorter or null response is reported as code 1, and on a nonzero device code
				// only the result code is filled in.
				posResult.setResultCode(respMessage, 10);
				if( posResult.GetResultCode() == 0 && respMessage.length >= 87 ) {
					// The one 13-byte buffer is refilled for each version field. Byte 12 is always
					// zeroed, and the serial copy fills only bytes 0 to 9, leaving 10 and 11 at
					// zero.
					byte[] bVersion = new byte[13];
					System.arraycopy(respMessage, 12, bVersion, 0, 10);
					bVersion[12] = 0x00;
					posResult.setSerialNumber(bVersion);
					System.arraycopy(respMessage, 22, bVersion, 0, 12);
					bVersion[12] = 0x00;
					posResult.setLoaderVersion(bVersion);
					System.arraycopy(respMessage, 34, bVersion, 0, 12);
					bVersion[12] = 0x00;
					posResult.setFirmwareVersion(bVersion);
					System.arraycopy(respMessage, 46, bVersion, 0, 12);
					bVersion[12] = 0x00;
					posResult.setApplicationVersion(bVersion);
					// Bytes 58 to 69 of the response are skipped; the Bluetooth version starts at
					// 70.
					System.arraycopy(respMessage, 70, bVersion, 0, 12);
					bVersion[12] = 0x00;
					posResult.setBluetoothVersion(bVersion);
					posResult.setBarcodeType((short) respMessage[82]);
					posResult.setBatteryStatus((short)respMessage[84]);
					// A response of 108 bytes or more also carries the batch count at 85, the
					// 14-byte name at 87 to 100, and the card enable status at 101.
					if( respMessage.length >= 108 ) {
						posResult.setNumOfEMVBatchData(respMessage, 85);
						byte[] bName = new byte[15];
						System.arraycopy(respMessage, 87, bName, 0, 14);
						bName[14] = 0x00;
						posResult.setBTName(bName);
						posResult.setCardEnableStatus((short)respMessage[101]);
						if( respMessage.length >= 109 )
							posResult.setKeypadMenuEntryEnabled((short)respMessage[106]);
					}
				}
			}
			else
				posResult.setResultCode(1);
		}
		else
			posResult.setResultCode(1);

		return posResult;
	}
	public int SetBeepSound_POS(short keytoneVolume, short beepVolume, boolean beepSoundFlag, boolean enableBeepPowerOn,
								boolean enableBeepBarcode, boolean enableBeepConnection) {
		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		// The six bytes are keytone volume, beep volume, then four flags sent as 1 or 0 in
		// parameter order.
		byte[] paramByte = new byte[6];
		paramByte[0] = (byte)(keytoneVolume&0xFF);
		paramByte[1] = (byte)(beepVolume&0xFF);
		paramByte[2] = (byte)(beepSoundFlag == true ? 1 : 0);
		paramByte[3] = (byte)(enableBeepPowerOn == true ? 1 : 0);
		paramByte[4] = (byte)(enableBeepBarcode == true ? 1 : 0);
		paramByte[5] = (byte)(enableBeepConnection == true ? 1 : 0);

		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x4621), paramByte));
		return result.getResultCode();
	}
	public KPOSResult GetBeepSound_POS() {
		KPOSResult posResult = new KPOSResult();
		int resultCode = checkExecCondition();
		if( resultCode != 0 ) {
			posResult.setResultCode(resultCode);
			return posResult;
		};

		KDCCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x4622)));
		byte[] respMessage = result.getRawResult();
		if( respMessage != null ) {
			if( respMessage.length >= 12 ) {
				posResult.setResultCode(respMessage, 10);
				// Bytes 12 to 17 hold the six beep settings, in the same order SetBeepSound_POS
				// sends them.
				if( posResult.GetResultCode() == 0 && respMessage.length >= 18 ) {
					posResult.setKeytoneVolume((short)respMessage[12]);
					posResult.setBeepVolume((short)respMessage[13]);
					posResult.setBeepSoundFlag((short)respMessage[14]);
					posResult.setBeepOnPowerOnEvent((short)respMessage[15]);
					posResult.setBeepOnBarcodeScanEvent((short)respMessage[16]);
					posResult.setBeepOnConnectionEvent((short)respMessage[17]);
				}
			}
			else
				posResult.setResultCode(1);
		}
		else
			posResult.setResultCode(1);

		return posResult;
	}
	public int SetKeypadMenuEntry_POS(boolean enableKeypad) {

		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		byte[] paramByte = new byte[1];
		paramByte [0] = (byte)(enableKeypad == true ? 1 : 0);

		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x4628), paramByte));
		return result.getResultCode();
	}


	public int SyncDateTime_POS() {
		Calendar appDateTime = Calendar.getInstance();
		return setDateTime_POS(appDateTime);
	}
	private int setDateTime_POS(Calendar cal) {
		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		byte[] paramByte = new byte[6];
		int index = 0;
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int date = cal.get(Calendar.DATE);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);

		// Out-of-range years return 0x0202 without sending anything. The year goes out as its
		// offset from 2000, so it fits one byte: 2000 is sent as 0 and 2099 as 99.
		if( year < 2000 || year > 2099 ) {
			return 0x0202;
		}
		year -= 2000;
		paramByte[index++] = (byte)(year&0xFF);
		// Calendar.MONTH counts from 0, so it is shifted to 1 to 12 before sending.
		month++;
		paramByte[index++] = (byte)(month&0xFF);
		paramByte[index++] = (byte)(date&0xFF);
		paramByte[index++] = (byte)(hour&0xFF);
		paramByte[index++] = (byte)(minute&0xFF);
		paramByte[index++] = (byte)(second&0xFF);

		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x462D), paramByte));
		return result.getResultCode();
	}
	public KPOSResult GetDateTime_POS() {
		KPOSResult posResult = new KPOSResult();
		int resultCode = checkExecCondition();
		if( resultCode != 0 ) {
			posResult.setResultCode(resultCode);
			return posResult;
		};

		KDCCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x462E)));
		byte[] respMessage = result.getRawResult();
		if( respMessage != null ) {
			if( respMessage.length >= 12 ) {
				posResult.setResultCode(respMessage, 10);
				if( posResult.GetResultCode() == 0 && respMessage.length >= 18 ) {
					// The raw bytes are widened as signed Java bytes and handed on unchanged, with
					// no offset added to the year.
					int year = (int)respMessage[12];
					int month = (int)respMessage[13];
					int date = (int)respMessage[14];
					int hour = (int)respMessage[15];
					int minute = (int)respMessage[16];
					int second = (int)respMessage[17];
					posResult.setDateTime(year, month, date, hour, minute, second);
				}
			}
			else
				posResult.setResultCode(1);
		}
		else
			posResult.setResultCode(1);

		return posResult;
	}

	public int EnableBatteryAlarm_POS(short interval, short level) {
		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		// Only 1 to 3600 is accepted; anything else returns 0x0202, the same code the date setter
		// uses, and nothing is sent. The interval is sent high byte first: 3600 is 0x0E10, giving
		// 0x0E then 0x10.
		if( interval > 0 && interval <= 3600 ) {
			byte[] paramByte = new byte[3];
			paramByte [0] = (byte)((interval>>8) & 0xFF);
			paramByte [1] = (byte)(interval & 0xFF);
			paramByte [2] = (byte)(level & 0xFF);

			KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x4607), paramByte));
			return result.getResultCode();
		}
		else
			return 0x0202;
	}
	public int DisableBatteryAlarm_POS() {

		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x4608)));
		return result.getResultCode();
	}


	public int ReadData_POS(short titleID, short target, short timeout, short maxDigit, boolean enableMask) {
		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		// The layout is title ID (2 bytes, high first), target, timeout (2 bytes, high first), max
		// digits and the mask flag, 7 bytes in all.
		byte[] paramByte = new byte[7];
		paramByte [0] = (byte)(titleID>>8 & 0xFF);
		paramByte [1] = (byte)(titleID & 0xFF);
		paramByte [2] = (byte)(target & 0xFF);
		paramByte [3] = (byte)(timeout>>8 & 0xFF);
		paramByte [4] = (byte)(timeout & 0xFF);
		paramByte [5] = (byte)(maxDigit & 0xFF);
		paramByte [6] = (byte)(enableMask == false ? 0 : 1);

		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x4105), paramByte));
		return result.getResultCode();
	}
	public int CancelReadData_POS() {

		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x4106)));
		return result.getResultCode();
	}
	public int FindMyKDC_POS(short count) {

		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		byte[] paramByte = new byte[1];
		paramByte [0] = (byte)(count & 0xFF);

		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x410A), paramByte));
		return result.getResultCode();
	}
	public int SetDisplayMessage_POS(String line1Message, String line2Message, String line3Message, String line4Message, short timeout) {

		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		// The 58 bytes start with a 2-byte timeout, high byte first. The four lines are then
		// packed in order, and each setMessageParam call returns the index where the next one
		// starts.
		byte[] paramByte = new byte[58];
		int index = 0;
		paramByte [index++] = (byte)(timeout>>8 & 0xFF);
		paramByte [index++] = (byte)(timeout & 0xFF);
		index = setMessageParam(line1Message, 0, paramByte, index, null);
		index = setMessageParam(line2Message, 0, paramByte, index, null);
		index = setMessageParam(line3Message, 0, paramByte, index, null);
		index = setMessageParam(line4Message, 0, paramByte, index, null);

		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x410C), paramByte));
		return result.getResultCode();
	}
	public int ClearDisplay_POS() {
		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x4102)));
		return result.getResultCode();
	}

}
