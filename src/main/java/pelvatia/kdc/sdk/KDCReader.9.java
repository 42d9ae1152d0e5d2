package pelvatia.kdc.sdk;

import android.content.Context;
import android.media.SoundPool;

/**
 * Wraps the reader's text commands as typed getters and setters. In this class, command codes
 * ending in G read a setting and those ending in S write it. Most setters return the status of
 * execCommand, and getters map the raw reply through KDCConverter.
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx2
								, KDCConnectionObserver.ScanListener
			 					, KDCConnectionObserver.ErrorListener
			 					, KDCConnectionSWAgentListener
{
	/**
	 * May be null. The UHF power-level methods then fall back to MODULE_DETACHED, and
	 * SetUHFDataFormat skips updating the cache.
	 */
	private KDCDeviceInfo kdcDeviceInfo;
	/**
	 * Initialized to NONE and kept non-null by GenerateReadingBeep.
	 */
	private KDCConstants.ReadingBeep readingBeep = KDCConstants.ReadingBeep.NONE;
	/**
	 * Final but may be null, which SetReadingBeepSound checks before use.
	 */
	private final SoundPool soundPool;
	/**
	 * Holds the SoundPool id of the current reading sound so it can be unloaded when replaced.
	 */
	private int soundId;
	/**
	 * Default tone type, changed only through SetReadingBeepToneType.
	 */
	private int toneType = 92;

	/**
	 * <br/>
	 * Sets the SSID used by the reader's Wi-Fi Access Point (AP) mode.
	 * <br/>
	 * <br/>
	 * @param ssid the new SSID to set
	 * @return true if the SSID was set successfully; false otherwise
	 */
	public boolean SetWiFiApSSID(String ssid)
	{
		// A null SSID is sent as an empty argument. This command ends with "\r", whereas the
		// numeric setters in this class end with "#".
		KDCCommand cmd = new KDCCommand("GwASS", (ssid != null) ? ssid : "").setTerminator("\r");
		KDCCommandResult result = execCommand(cmd);
		return result.getStatus();
	}

	/**
	 * <br/>
	 * Gets the SSID currently in use by the reader's Wi-Fi Access Point (AP) mode.
	 * <br/>
	 * <br/>
	 * @return the current SSID string
	 */
	public String GetWiFiApSSID()
	{
		KDCCommandResult result = execCommand(new KDCCommand("GwASG"));
		return result.getResult();
	}

	/**
	 * <br/>
	 * Sets the passcode for the reader's Wi-Fi Access Point (AP) mode.
	 * <br/>
	 * <br/>
	 * @param passcode the new passcode to set
	 * @return true if the passcode was set successfully; false otherwise
	 */
	public boolean SetWiFiApPasscode(String passcode)
	{
		// A null passcode is sent as an empty argument, terminated with "\r" like the SSID setter.
		KDCCommand cmd = new KDCCommand("GwAPS", (passcode != null) ? passcode : "").setTerminator("\r");
		KDCCommandResult result = execCommand(cmd);
		return result.getStatus();
	}

	/**
	 * <br/>
	 * Gets the passcode currently in use by the reader's Wi-Fi Access Point (AP) mode.
	 * <br/>
	 * <br/>
	 * @return the current passcode string
	 */
	public String GetWiFiApPasscode()
	{
		KDCCommandResult result = execCommand(new KDCCommand("GwAPG"));
		return result.getResult();
	}

	/**
	 * <br/>
	 * Gets the KDC Reader's current connection mode.
	 * <br/>
	 * <br/>
	 * @return {@link KDCConnectionMode} indicating the current KDC connection mode
	 */
	public KDCConstants.KDCConnectionMode GetKDCConnectionMode()
	{
		KDCCommandResult result = execCommand(new KDCCommand("GhCG"));
		return KDCConstants.KDCConnectionMode.getMode(KDCConverter.ToInt32(result.getRawResult()));
	}

	/**
	 * <br/>
	 * Sets the desired KDC Reader connection mode.
	 * <br/>
	 * <br/>
	 * @param mode desired {@link KDCConnectionMode} to set up
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean SetKDCConnectionMode(KDCConstants.KDCConnectionMode mode)
	{
		if (mode == null)
			return false;

		// A null mode returns false before anything is sent. The enum's getValue() is the wire
		// value.
		KDCCommand cmd = new KDCCommand("GhCS", mode.getValue()).setTerminator("#");
		KDCCommandResult result = execCommand(cmd);
		return result.getStatus();
	}

	/**
	 * <br/>
	 * Gets the state indicating whether the KDC Reader is currently charging.
	 * <br/>
	 * <br/>
	 * @return true if the reader is charging; false otherwise
	 */
	public boolean GetChargingStatus()
	{
		KDCCommandResult result = execCommand(new KDCCommand("GhPG"));
		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * <br/>
	 * Starts or stops charging on the KDC Reader.
	 * <br/>
	 * <br/>
	 * @param isStart pass in true to start charging; false to stop it
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean SetChargingStatus(boolean isStart)
	{
		// The boolean form of KDCCommand carries the on/off argument. No terminator is set, unlike
		// the numeric setters.
		KDCCommandResult result = execCommand(new KDCCommand("GhPS", isStart));
		return result.getStatus();
	}

	/**
	 * <br/>
	 * Gets the reader's current threshold to start charging.
	 * <br/>
	 * <br/>
	 * @return {@link ChargingThreshold} indicating the battery level to start charging
	 */
	public KDCConstants.ChargingThreshold GetChargingThreshold()
	{
		KDCCommandResult result = execCommand(new KDCCommand("GhTG"));
		return KDCConstants.ChargingThreshold.getThreshold(KDCConverter.ToInt32(result.getRawResult()));
	}

	/**
	 * <br/>
	 * Sets the battery charge level to start charging.
	 * <br/>
	 * <br/>
	 * @param threshold desired {@link ChargingThreshold} to set up
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean SetChargingThreshold(KDCConstants.ChargingThreshold threshold)
	{
		if (threshold == null)
			return false;

		// A null threshold returns false before anything is sent. GetValue() is sent with a "#"
		// terminator.
		KDCCommand command = new KDCCommand("GhTS", threshold.GetValue()).setTerminator("#");
		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}

	/**
	 * <br/>
	 * Gets the time when the KDC Reader automatically turns itself off.
	 * <br/>
	 * <br/>
	 * @return {@link HibernationTimeout} of the current hibernation timeout value
	 */
	public KDCConstants.HibernationTimeout GetHibernationTimeout()
	{
		KDCCommandResult result = execCommand(new KDCCommand("GPHG"));
		return KDCConstants.HibernationTimeout.getHibernationTimeoutByValue(KDCConverter.ToInt32(result.getRawResult()));
	}

	/**
	 * <br/>
	 * Sets the desired hibernation timeout of the KDC Reader.
	 * <br/>
	 * <br/>
	 * @param timeout desired {@link HibernationTimeout} to set up
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean SetHibernationTimeout(KDCConstants.HibernationTimeout timeout)
	{
		if (timeout == null)
			return false;

		// A null timeout returns false before anything is sent. GetValue() is sent with a "#"
		// terminator.
		KDCCommand command = new KDCCommand("GPHS", timeout.GetValue()).setTerminator("#");
		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}

	/**
	 * <br/>
	 * Sends an KDC command to the KDC Reader.
	 * <br/>
	 * <br/>
	 * @param cmd command array to send to the KDC Reader
	 * @param timeoutMs timeout in millisecond to wait for the response
	 * @param isNeedWakeup pass in true to wake up the device first; false otherwise
	 * @return an instance of {@link KDCRawResult}; null if not connected or not waiting for a response
	 */
	public KDCRawResult SendKDCCommand(byte[] cmd, int timeoutMs, boolean isNeedWakeup)
	{
		KDCCommand command = new KDCCommand(cmd);
		KDCRawResult rawResult = null;

		// A null command or missing connection skips sending entirely and returns null. A
		// non-positive timeout also returns null, because nothing waits for a reply.
		if (cmd != null && IsConnected())
		{
			command.setWakeupNeeded(isNeedWakeup);

			if (timeoutMs > 0)
			{
				// Send command with specific timeout in ms
				command.setWaitTime(timeoutMs);

				KDCCommandResult result = execCommand(command);
				// Raw bytes and status are returned together, so callers can tell a failed
				// exchange from an empty reply.
				rawResult = new KDCRawResult(result.getRawResult(), result.getStatus());
			}
			else
			{
				// timeoutMs of 0 or less means do not wait
				execCommandNoWait(command);
			}
		}

		return rawResult;
	}

	/**
	 * <br/>
	 * Gets the KDC Reader battery level.
	 * <br/>
	 * <br/>
	 * @return the battery level value
	 */
	public int GetExtendedBatteryLevel()
	{
		KDCCommandResult result = execCommand(new KDCCommand("Gx"));
		return KDCConverter.ToInt32(result.getRawResult());
	}

	/**
	 * <br/>
	 * Indicates whether low battery power off is enabled or not.
	 * <br/>
	 * <br/>
	 * @return true if low battery power off is enabled; false otherwise
	 */
	public boolean IsLowBatteryPowerOffEnabled()
	{
		KDCCommandResult result = execCommand(new KDCCommand("GyPG"));
		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * <br/>
	 * Enables low battery power off.
	 * <br/>
	 * <br/>
	 * @param isEnabled pass in true to enable; false otherwise
	 * @return true if the operation was successfully completed; false otherwise
	 */
	public boolean EnableLowBatteryPowerOff(boolean isEnabled)
	{
		KDCCommandResult result = execCommand(new KDCCommand("GyPS", isEnabled));
		return result.getStatus();
	}

	/**
	 * <br/>
	 * Gets the USB mode the KDC Reader is currently configured
	 * <br/>
	 * <br/>
	 * @return {@link USBMode} of the current USB mode; null if the operation failed.
	 */
	public KDCConstants.USBMode GetUSBMode()
	{
		KDCCommandResult result = execCommand(new KDCCommand("GnUG"));
		// A failed query returns null instead of mapping whatever raw bytes came back.
		return (result.getStatus()) ?
				KDCConstants.USBMode.getUSBModeByValue(KDCConverter.ToInt32Ex(result.getRawResult())) :
				null;
	}

	/**
	 * <br/>
	 * Sets the desired USB mode to the KDC Reader.
	 * <br/>
	 * <br/>
	 * The command is sent without waiting for a response.
	 * <br/>
	 * @param mode desired {@link USBMode} to set up
	 */
	public void SetUSBMode(KDCConstants.USBMode mode)
	{
		if (mode == null)
			return;

		KDCCommand command = new KDCCommand("GnUS", mode.GetValue()).setTerminator("#");
		// Sent without waiting, so this method cannot report whether the device accepted the new
		// USB mode.
		execCommandNoWait(command);
	}

	/**
	 * <br/>
	 * Sets the KDC Reader's internal reading beep.
	 * <br/>
	 * <br/>
	 * @param beep desired {@link ReadingBeep} to set up
	 */
	public void GenerateReadingBeep(KDCConstants.ReadingBeep beep)
	{
		// A null argument maps to NONE, so readingBeep is never null.
		this.readingBeep = (beep != null) ? beep : KDCConstants.ReadingBeep.NONE;
	}

	/**
	 * <br/>
	 * Sets the desired type of tone used by the device itself to generate a beep.
	 * <br/>
	 * <br/>
	 * @param toneType desired {@link ToneGenerator#TONE_DTMF_0} ~ {@link ToneGenerator#TONE_PROP_PROMPT}
	 */
	public void SetReadingBeepToneType(int toneType)
	{
		// Stored as given, with no range check against the documented ToneGenerator range.
		this.toneType = toneType;
	}

	/**
	 * <br/>
	 * Overrides the device's internal beep and sets up a user provided audio file as an audio on reading.
	 * <br/>
	 * <br/>
	 * @param context Context
	 * @param resId Resource id of the audio file
	 */
	public void SetReadingBeepSound(Context context, int resId)
	{
		// With no SoundPool this is a no-op. Otherwise the previous sound is unloaded before the
		// new one is loaded, so only one reading sound is held at a time.
		if (soundPool != null)
		{
			soundPool.unload(soundId);
			soundId = soundPool.load(context, resId, 1);
		}
	}

	/**
	 * <br/>
	 * Indicates whether the scan key event is enabled or not.
	 * <br/>
	 * <br/>
	 * @return true if enabled; false otherwise
	 */
	public boolean IsScanKeyEventEnabled()
	{
		KDCCommandResult result = execCommand(new KDCCommand("GVEG"));
		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * <br/>
	 * Enables or disables the scan key event.
	 * <br/>
	 * <br/>
	 * @param isEnabled pass in true to enable; false to disable
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean EnableScanKeyEvent(boolean isEnabled)
	{
		KDCCommandResult result = execCommand(new KDCCommand("GVES", isEnabled));
		return result.getStatus();
	}


	/**
	 * Gets the state indicating whether the KDC Reader is currently being charged or not.
	 * <br/>
	 * <br/>
	 * @return true if the reader is charged; false otherwise
	 */
	public boolean IsKDCChargingStatus()
	{
		KDCCommandResult result = execCommand(new KDCCommand("GVb"));
		return result.getStatus();
	}


	/**
	 * Gets the model features string available in the KDC Reader
	 * <br/>
	 * <br/>
	 * @return model features string
	 */
	public String GetModelFeatureString()
	{
		KDCCommandResult result = execCommand(new KDCCommand("IC"));
		return result.getResult();
	}

	/**
	 * <br/>
	 * Tries to wake up the KDC for the specified period of time.
	 * <br/>
	 * <br/>
	 * @param timeoutMs integer value of time to stay awake (wait) in milliseconds
	 * @return true if successful; false otherwise
	 */
	public boolean Wakeup(int timeoutMs)
	{
		// This command is itself the wake-up, so the automatic wake-up step is turned off.
		// timeoutMs is used directly as the wait time.
		KDCCommand command = new KDCCommand("W")
				.setWakeupNeeded(false)
				.setWaitTime(timeoutMs);
		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}

	/**
	 * <br/>
	 * Indicates whether Power supply to UHF enabled or not.
	 * <br/>
	 * <br/>
	 * @return true if enabled; false otherwise
	 */
	public boolean IsUHFPowerEnabled()
	{
		// Gated on isUHFAttached, while most UHF settings below are gated on IsUHFSupported
		// instead. Both return false without sending anything when the gate fails.
		if (!isUHFAttached())
			return false;

		KDCCommandResult result = execCommand(new KDCCommand("GRUPG"));
		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * <br/>
	 * Enables or disables power supply to UHF.
	 * <br/>
	 * <br/>
	 * @param isEnabled pass in true to enable power; false otherwise
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean EnableUHFPower(boolean isEnabled)
	{
		if (!isUHFAttached())
			return false;

		KDCCommandResult result = execCommand(new KDCCommand("GRUPS", isEnabled));
		return result.getStatus();
	}

	/**
	 * <br/>
	 * Gets the time interval for automatically powering on the UHF device.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @return {@link UHFPowerTime} the current power on time; null if the operation failed
	 */
	public KDCConstants.UHFPowerTime GetUHFPowerOnTime()
	{
		KDCConstants.UHFPowerTime powerOnTime = null;

		if (IsUHFSupported())
		{
			KDCCommandResult result = execCommand(new KDCCommand("GRUOG"));
			powerOnTime = (result.getStatus()) ?
					KDCConstants.UHFPowerTime.getPowerTime(KDCConverter.ToInt32(result.getRawResult())) :
					null;
		}

		return powerOnTime;
	}

	/**
	 * <br/>
	 * Sets the time interval for automatically power On UHF device.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @param powerTime {@link UHFPowerTime}
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean SetUHFPowerOnTime(KDCConstants.UHFPowerTime powerTime)
	{
		boolean bRet = false;

		if (IsUHFSupported() && powerTime != null)
		{
			// The enum ordinal is what goes on the wire, while the getter maps back with
			// getPowerTime(int). Reordering UHFPowerTime constants changes both directions.
			KDCCommand command = new KDCCommand("GRUOS", powerTime.ordinal()).setTerminator("#");
			KDCCommandResult result = execCommand(command);
			bRet = result.getStatus();
		}

		return bRet;
	}

	/**
	 * <br/>
	 * Gets the time interval for automatically powering off the UHF device
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @return {@link UHFPowerTime} the current power off time; null if the operation failed
	 */
	public KDCConstants.UHFPowerTime GetUHFPowerOffTime()
	{
		KDCConstants.UHFPowerTime powerOffTime = null;

		if (IsUHFSupported())
		{
			KDCCommandResult result = execCommand(new KDCCommand("GRUFG"));
			powerOffTime = (result.getStatus()) ?
					KDCConstants.UHFPowerTime.getPowerTime(KDCConverter.ToInt32(result.getRawResult())) :
					null;
		}

		return powerOffTime;
	}

	/**
	 * <br/>
	 * Sets the time interval for automatically power Off UHF device.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @param powerOffTime {@link UHFPowerTime}
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean SetUHFPowerOffTime(KDCConstants.UHFPowerTime powerOffTime)
	{
		boolean bRet = false;

		if (IsUHFSupported() && powerOffTime != null)
		{
			// Same ordinal encoding as SetUHFPowerOnTime, so the same UHFPowerTime ordering
			// governs both the on and off intervals.
			KDCCommand command = new KDCCommand("GRUFS", powerOffTime.ordinal()).setTerminator("#");
			KDCCommandResult result = execCommand(command);
			bRet = result.getStatus();
		}

		return bRet;
	}

	/**
	 * <br/>
	 * Gets the current report format command in used.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @return {@link UHFDataFormat} of the current data format; null if the operation failed
	 */
	public KDCConstants.UHFDataFormat GetUHFDataFormat()
	{
		KDCConstants.UHFDataFormat dataFormat = null;

		if (IsUHFSupported())
		{
			KDCCommandResult result = execCommand(new KDCCommand("GRUDG"));
			dataFormat = (result.getStatus()) ?
					KDCConstants.UHFDataFormat.getDataFormat(KDCConverter.ToInt32(result.getRawResult())) :
					null;
		}

		return dataFormat;
	}

	/**
	 * <br/>
	 * sets the desired data format to be used.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @param dataFormat the {@link UHFDataFormat} to use
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean SetUHFDataFormat(KDCConstants.UHFDataFormat dataFormat)
	{
		boolean bRet = false;

		if (IsUHFSupported() && dataFormat != null)
		{
			// The ordinal is sent, so the UHFDataFormat constant order must match what
			// getDataFormat(int) expects when reading it back.
			KDCCommand command = new KDCCommand("GRUDS", dataFormat.ordinal()).setTerminator("#");
			KDCCommandResult result = execCommand(command);
			bRet = result.getStatus();

			// The cached format in kdcDeviceInfo is updated only after the device accepts the
			// change. It is skipped when no device info is held.
			if (bRet && kdcDeviceInfo != null)
				kdcDeviceInfo.setUhfDataFormat(dataFormat);
		}

		return bRet;
	}

	/**
	 * <br/>
	 * Gets the power level which has been set in the UHF device.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @return {@link UHFPowerLevel} of the current power level; null if the operation failed
	 */
	public KDCConstants.UHFPowerLevel GetUHFPowerLevel()
	{
		KDCConstants.UHFPowerLevel powerLevel = null;

		if (IsUHFSupported())
		{
			KDCCommandResult result = null;
			int powerLevelInt;

			// With no cached device info, the type falls back to MODULE_DETACHED, which lands in
			// the default branch and uses the GRUAG command instead of GRUIG.
			KDCConstants.UHFModuleType moduleType = (kdcDeviceInfo != null) ?
					kdcDeviceInfo.getUhfModuleType() :
					KDCConstants.UHFModuleType.MODULE_DETACHED;

			switch (moduleType)
			{
				// Valid operation for all below constants
				case MODULE_0_5W_TYPE2:
				case MODULE_1_0W_TYPE3:
				case MODULE_1_0W_TYPE4:
				{
					result = execCommand(new KDCCommand("GRUIG"));
					if (result.getStatus())
					{
						powerLevelInt = KDCConverter.ToInt32Ex(result.getRawResult());
						// The device reports the power level offset by 18, so the raw value is
						// shifted down to an enum index. For example, a raw 21 gives
						// getPowerLevel(3). A raw value below 18 leaves powerLevel null, the same
						// as a failed query.
						if (powerLevelInt >= 18) // Limited to UHFPowerLevel 0 or above (18 is 0x12)
							powerLevel = KDCConstants.UHFPowerLevel.getPowerLevel(powerLevelInt - 18);
					}
					break;
				}
				default:
				{
					result = execCommand(new KDCCommand("GRUAG"));
					powerLevel = (result.getStatus()) ?
							KDCConstants.UHFPowerLevel.getPowerLevel(KDCConverter.ToInt32(result.getRawResult())) :
							null;
					break;
				}
			}

		}

		return powerLevel;
	}

	/**
	 * <br/>
	 * Sets the power measured in db.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @param powerLevel {@link UHFPowerLevel}
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean SetUHFPowerLevel(KDCConstants.UHFPowerLevel powerLevel)
	{
		boolean bRet = false;

		// Gated on isUHFAttached, whereas GetUHFPowerLevel is gated on IsUHFSupported.
		if (isUHFAttached() && powerLevel != null)
		{
			KDCCommand command = null;
			KDCCommandResult result = null;

			KDCConstants.UHFModuleType moduleType = (kdcDeviceInfo != null) ?
					kdcDeviceInfo.getUhfModuleType() :
					KDCConstants.UHFModuleType.MODULE_DETACHED;

			switch (moduleType)
			{
				// Valid operation for all below constants
				case MODULE_0_5W_TYPE2:
				case MODULE_1_0W_TYPE3:
				case MODULE_1_0W_TYPE4:
				{
					// For these module types the written value is the ordinal plus 18, which
					// mirrors the subtraction in GetUHFPowerLevel. For example, ordinal 3 is sent
					// as 21. Reordering UHFPowerLevel constants changes what reaches the device.
					// The 5000 ms wait applies to both branches.
					command = new KDCCommand("GRUIS", powerLevel.ordinal() + 18).setTerminator("#").setWaitTime(5000);
					result = execCommand(command);
					bRet = result.getStatus();
					break;
				}
				default:
				{
					// Other module types, including the MODULE_DETACHED fallback when
					// kdcDeviceInfo is null, take the plain ordinal with no offset.
					command = new KDCCommand("GRUAS", powerLevel.ordinal()).setTerminator("#").setWaitTime(5000);
					result = execCommand(command);
					bRet = result.getStatus();
					break;
				}
			}
		}

		return bRet;
	}

	/**
	 * <br/>
	 * Indicates whether UHF single read is enabled or not.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @return true if enabled; false otherwise
	 */
	public boolean IsUHFSingleReadEnabled()
	{
		int rawReadMode = -1;

		if (IsUHFSupported())
		{
			KDCCommandResult result = execCommand(new KDCCommand("GROG"));
			rawReadMode = (result.getStatus()) ?
					KDCConverter.ToInt32(result.getRawResult()) :
					-1;
		}

		// When UHF is unsupported or the query fails, -1 stays in place, so the result is false
		// rather than an error.
		return rawReadMode == 0; // 0 = Single Read
	}

	/**
	 * <br/>
	 * Enables UHF single read.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean EnableUHFSingleRead()
	{
		boolean bRet = false;

		if (IsUHFSupported())
		{
			// 0 selects single read, matching the value IsUHFSingleReadEnabled checks for.
			KDCCommandResult result = execCommand(new KDCCommand("GROS", 0));
			bRet = result.getStatus();
		}

		return bRet;
	}

	/**
	 * <br/>
	 * Indicates whether UHF multiple read is enabled or not.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @return true if enabled; false otherwise
	 */
	public boolean IsUHFMultipleReadEnabled()
	{
		int rawReadMode = -1;

		if (IsUHFSupported())
		{
			KDCCommandResult result = execCommand(new KDCCommand("GROG"));
			rawReadMode = KDCConverter.ToInt32(result.getRawResult());
		}

		// Single read is 0 and multiple read is 1. Any other value, including the -1 default when
		// UHF is unsupported, reports false for both methods.
		return rawReadMode == 1; // 1 = Multiple Read
	}

	/**
	 * <br/>
	 * Enables UHF multiple read.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean EnableUHFMultipleRead()
	{
		boolean bRet = false;

		if (IsUHFSupported())
		{
			// 1 selects multiple read, matching the value IsUHFMultipleReadEnabled checks for.
			KDCCommandResult result = execCommand(new KDCCommand("GROS", 1));
			bRet = result.getStatus();
		}

		return bRet;
	}

	/**
	 * <br/>
	 * Gets the set UHF Reading Mode.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @return {@link UHFReadMode} of the current reading mode; null if the operation failed
	 */
	public KDCConstants.UHFReadMode GetUHFReadMode()
	{
		KDCConstants.UHFReadMode readMode = null;

		if (IsUHFSupported())
		{
			KDCCommandResult result = execCommand(new KDCCommand("GRRG"));
			readMode = (result.getStatus()) ?
					KDCConstants.UHFReadMode.getReadMode(KDCConverter.ToInt32(result.getRawResult())) :
					null;
		}

		return readMode;
	}

	/**
	 * <br/>
	 * Sets the desired UHF Read mode.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @param readMode {@link UHFReadMode}
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean SetUHFReadMode(KDCConstants.UHFReadMode readMode)
	{
		boolean bRet = false;

		if (IsUHFSupported() && readMode != null)
		{
			// ReadMode is sent by ordinal with no terminator, unlike the other UHF setters in this
			// class, which append "#".
			KDCCommand command = new KDCCommand("GRRS", readMode.ordinal());
			KDCCommandResult result = execCommand(command);
			bRet = result.getStatus();
		}

		return bRet;
	}

	/**
	 * <br/>
	 * Gets the UHF data type currently in use.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @return {@link UHFDataType} of the current data type; null if the operation failed
	 */
	public KDCConstants.UHFDataType GetUHFDataType()
	{
		KDCConstants.UHFDataType readDataType = null;

		if (IsUHFSupported())
		{
			KDCCommandResult result = execCommand(new KDCCommand("GRUMG"));
			readDataType = (result.getStatus()) ?
					KDCConstants.UHFDataType.getDataType(KDCConverter.ToInt32(result.getRawResult())) :
					null;
		}

		return readDataType;
	}

	/**
	 * <br/>
	 * Sets the desired UHF data type.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @param dataType {@link UHFDataType}
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean SetUHFDataType(KDCConstants.UHFDataType dataType)
	{
		boolean bRet = false;

		if (IsUHFSupported() && dataType != null)
		{
			// The ordinal is sent, so UHFDataType constant order must match getDataType(int) for
			// values to round-trip.
			KDCCommand command = new KDCCommand("GRUMS", dataType.ordinal()).setTerminator("#");
			KDCCommandResult result = execCommand(command);
			bRet = result.getStatus();
		}

		return bRet;
	}

	/**
	 * <br/>
	 * Indicates whether the duplicate check on UHF operation is enabled or not.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @return true if enabled; false otherwise
	 */
	public boolean IsUHFDuplicateCheckEnabled()
	{
		if (IsUHFSupported() == false) return false;

		KDCCommandResult result = execCommand(new KDCCommand("GRUdG"));
		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * <br/>
	 * Enables or disables the duplicate check on UHF operations.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @param isEnable pass in true to enable; false to disable
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean EnableUHFDuplicateCheck(boolean isEnable)
	{
		if (IsUHFSupported() == false) return false;

		KDCCommandResult result = execCommand(new KDCCommand("GRUdS", isEnable));
		return result.getStatus();
	}

	/**
	 * <br/>
	 * Gets UHF ID information
	 * <br/>
	 * <br/>
	 * @return UHF ID information; null if the operation failed
	 */
	public String GetUHFId()
	{
		String result = null;

		if (isUHFAttached())
		{
			KDCCommandResult cmdResult = execCommand(new KDCCommand("GRUq"));
			result = (cmdResult.getStatus()) ? cmdResult.getResult() : null;
		}

		return result;
	}

	/**
	 * <br/>
	 * Gets the time allocated for UHF reading for active and single reading.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @return an integer value; -1 if the operation failed
	 */
	public int GetUHFReadingTimeout()
	{
		// -1 means unsupported or failed, since valid timeouts are 0 or more.
		if (IsUHFSupported() == false) return -1;

		KDCCommandResult result = execCommand(new KDCCommand("GRUtG"));
		return (result.getStatus()) ? KDCConverter.ToInt32(result.getRawResult()) : -1;
	}

	/**
	 * <br/>
	 * Sets the time allocated for UHF reading for active and single reading.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @param sec an integer value between 0 ~ 65535
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean SetUHFReadingTimeout(int sec)
	{
		if (IsUHFSupported() == false) return false;

		// Out-of-range values are clamped instead of rejected. For example, -5 is sent as 0 and
		// 70000 as 65535.
		if (sec < 0)
			sec = 0;
		else if (sec > 65535)
			sec = 65535;

		// Sends the clamped seconds value with a "#" terminator.
		KDCCommand command = new KDCCommand("GRUtS", sec).setTerminator("#");
		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}

	/**
	 * <br/>
	 * Gets the currently set UHF Tag Reading Mode.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @return {@link UHFReadTagMode} the current tag reading mode; null if the operation failed
	 */
	public KDCConstants.UHFReadTagMode GetUHFReadTagMode()
	{
		KDCConstants.UHFReadTagMode readTagMode = null;

		if (IsUHFSupported())
		{
			KDCCommandResult result = execCommand(new KDCCommand("GRUsG"));

			if (result.getStatus())
			{
				int value = KDCConverter.ToInt32(result.getRawResult());

				// GRUsG alone only separates Active from non-Active reading. A zero takes a second
				// query (GROG) to tell Single (0) from Multiple (anything else). If the second
				// query fails, the result stays null even though the first one succeeded.
				if (value == 0) // Single or Multiple
				{
					result = execCommand(new KDCCommand("GROG"));

					if (result.getStatus())
					{
						value = KDCConverter.ToInt32(result.getRawResult());
						readTagMode = (value == 0) ? KDCConstants.UHFReadTagMode.SINGLE : KDCConstants.UHFReadTagMode.MULTIPLE;
					}
				}
				else // (value != 0)
					readTagMode = KDCConstants.UHFReadTagMode.ACTIVE;
			}
		}

		return readTagMode;
	}

	/**
	 * <br/>
	 * Sets up the desired UHF reading mode.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @param readTagMode {@link UHFReadTagMode}
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean SetUHFReadTagMode(KDCConstants.UHFReadTagMode readTagMode)
	{
		boolean bRet = false;

		if (IsUHFSupported() && readTagMode != null)
		{
			// First set up Active Reading as Single/Multiple Reading
			// depends on this mode is Active Reading or not
			KDCCommandResult result = execCommand(new KDCCommand("GRUsS", readTagMode == KDCConstants.UHFReadTagMode.ACTIVE));
			bRet = result.getStatus();

			if (bRet && readTagMode != KDCConstants.UHFReadTagMode.ACTIVE)
			{
				// Second set up Multiple Reading for Single/Multiple Reading
				result = execCommand(new KDCCommand("GROS", readTagMode == KDCConstants.UHFReadTagMode.MULTIPLE));
				bRet = result.getStatus();
			}
		}

		return bRet;
	}

	/**
	 * <br/>
	 * Indicates whether the UHF Auto Stop for Active Read is enabled or not.
	 * <br/>
	 * <br/>
	 * @return true if enabled; otherwise false
	 */
	public boolean IsUHFStopActiveReadEnabled()
	{
		if (IsUHFSupported() == false) return false;

		KDCCommandResult result = execCommand(new KDCCommand("GRUoG"));
		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * <br/>
	 * Enables or disables UHF Auto Stop for Active Read.
	 * <br/>
	 * <br/>
	 * @param isEnable pass in true to enable; false otherwise
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean EnableUHFStopActiveRead(boolean isEnable)
	{
		if (IsUHFSupported() == false) return false;

		KDCCommandResult result = execCommand(new KDCCommand("GRUoS", isEnable));
		return result.getStatus();
	}

	/**
	 * <br/>
	 * Gets the number of beep when the device reads UHF tag.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @return integer value of the set count; -1 if the operation failed
	 */
	public int GetUHFBeepCount()
	{
		// -1 means unsupported or failed, since valid counts are 0 to 50.
		if (IsUHFSupported() == false) return -1;

		KDCCommandResult result = execCommand(new KDCCommand("GRUcG"));
		return (result.getStatus())? KDCConverter.ToInt32(result.getRawResult()) : -1;
	}

	/**
	 * <br/>
	 * Sets the number of beep when the device reads UHF tag.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @param beepCount an integer value between 0 ~ 50
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean SetUHFBeepCount(int beepCount)
	{
		if (IsUHFSupported() == false) return false;

		// Out-of-range counts are clamped instead of rejected. For example, -1 is sent as 0 and 80
		// as 50.
		if (beepCount < 0)
			beepCount = 0;
		else if (beepCount > 50)
			beepCount = 50;

		KDCCommand command = new KDCCommand("GRUcS", beepCount).setTerminator("#");
		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}

	/**
	 * <br/>
	 * Indicates whether the UHF module stores read data or not.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @return true if device is set to be storing; false otherwise
	 */
	public boolean IsUHFStoreDataEnabled()
	{
		if (IsUHFSupported() == false) return false;
		
		KDCCommandResult result = execCommand(new KDCCommand("GRUrG"));
		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * <br/>
	 * Makes the UHF module store data or not.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @param isEnable pass in true to store data; false otherwise
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean EnableUHFStoreData(boolean isEnable)
	{
		if (IsUHFSupported() == false) return false;

		KDCCommandResult result = execCommand(new KDCCommand("GRUrS", isEnable));
		return result.getStatus();
	}

	/**
	 * <br/>
	 * Indicates whether the charging function in the UHF module is enabled or disabled.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @return true if the charging function is enabled; false otherwise
	 */
	public boolean IsUHFChargingEnabled()
	{
		if (IsUHFSupported() == false) return false;

		KDCCommandResult result = execCommand(new KDCCommand("GRUpG"));
		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * <br/>
	 * Enables or disables the charging function in the UHF module.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @param isEnable pass in true to enable the charging function; false otherwise
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean EnableUHFCharging(boolean isEnable)
	{
		if (IsUHFSupported() == false) return false;

		KDCCommandResult result = execCommand(new KDCCommand("GRUpS", isEnable));
		return result.getStatus();
	}

	/**
	 * <br/>
	 * Enables Burst Mode for Active reading.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean EnableUHFBurstMode()
	{
		if (!isUHFAttached())
			return false;

		// This overload takes no argument and sends GRUf, which is a different command from the
		// GRUBS used by EnableUHFBurstMode(boolean).
		return (execCommand(new KDCCommand("GRUf")).getStatus());
	}

	/**
	 * <br/>
	 * Indicates whether Burst Mode for Active Reading is enabled.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @return true if enabled; otherwise false
	 */
	public boolean IsUHFBurstModeEnabled()
	{
		if (!isUHFAttached())
			return false;

		KDCCommandResult result = execCommand(new KDCCommand("GRUBG"));
		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * <br/>
	 * Enables or disables Burst Mode for Active Reading.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @param isEnable pass in true to enable; false to disable
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean EnableUHFBurstMode(boolean isEnable)
	{
		if (!isUHFAttached())
			return false;

		KDCCommandResult result = execCommand(new KDCCommand("GRUBS", isEnable));
		return result.getStatus();
	}

	/**
	 * <br/>
	 * Indicates whether UHF Key Event is enabled.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @return true if enabled; otherwise false
	 */
	public boolean IsUHFKeyEventEnabled()
	{
		if (!isUHFAttached())
			return false;

		KDCCommandResult result = execCommand(new KDCCommand("GRUGG"));
		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * <br/>
	 * Enables or disables UHF Key Event
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @param isEnable pass in true to enable; false to disable
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean EnableUHFKeyEvent(boolean isEnable)
	{
		if (!isUHFAttached())
			return false;

		KDCCommandResult result = execCommand(new KDCCommand("GRUGS", isEnable));
		return result.getStatus();
	}

	/**
	 * <br/>
	 * Indicates whether UHF module is currently attached or not.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @return true if the UHF module is currently attached; false otherwise
	 */
	public boolean IsUHFModuleAttached()
	{
		if (IsUHFSupported() == false) return false;

		// Attachment is judged only by whether the GRUQ command succeeds. No payload is read.
		return (execCommand(new KDCCommand("GRUQ")).getStatus());
	}

	/**
	 * Gets the UHF operating region the device is currently in.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @return {@link UHFRegion}; null if the UHF module is not attached
	 */
	public KDCConstants.UHFRegion GetUHFRegion()
	{
		KDCConstants.UHFRegion region = null;

		if (isUHFAttached())
		{
			// Region queries get a 5000 ms wait, longer than the default used by most other
			// queries here.
			KDCCommand command = new KDCCommand("GRUCG").setWaitTime(5000);
			KDCCommandResult result = execCommand(command);
			// The raw reply is mapped without checking the command status.
			region = KDCConstants.UHFRegion.getRegion(KDCConverter.ToInt32(result.getRawResult()));
		}

		return region;
	}

	/**
	 * Sets the UHF operating region the device should be in.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @param region desired {@link UHFRegion}
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean SetUHFRegion(KDCConstants.UHFRegion region)
	{
		boolean bRet = false;

		if (isUHFAttached() && region != null)
		{
			// Region is sent with GetValue() rather than its ordinal. The 5000 ms wait matches the
			// region query.
			KDCCommand command = new KDCCommand("GRUCS", region.GetValue()).setTerminator("#").setWaitTime(5000);
			KDCCommandResult result = execCommand(command);
			bRet = result.getStatus();
		}

		return bRet;
	}

}
