package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

public class KDCReader implements  KDCConnectionObserver.ConnectionStateListenerEx2, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener, KDCConnectionSWAgentListener {
   private WeakReference<Context> wrContext;
   private KDCConnectionAgent connectionAgent;
   private final ReentrantLock connLock = new ReentrantLock();
   private final Condition connCond = connLock.newCondition();
   private KDCErrorListener kdcErrorListener;
   private volatile boolean disconnectByUser;
   private KDCDeviceInfo kdcDeviceInfo;
   private KDCSyncOptions kdcSyncOptions;
   private final KDCReaderSettingManager settingManager;
   private KDCConnection connection;
   private UsbActionThread usbActionThread;
   private boolean bIsSoftwareTrigger;

   private static enum ReaderState {
      IDLE, READY;
   }
   
   private ReaderState readerState = ReaderState.IDLE;
   
   // Tries attached USB devices first, then bonded Bluetooth devices, then the software decoder.
   public boolean ConnectEx() {
      ArrayList<KDCDevice<?>> devices = GetAvailableDeviceListEx("AttachedUsbDevice");
   
      for(KDCDevice<?> dev : devices) {
         // A missing USB permission ends the whole search with error 62464, so bonded Bluetooth
         // devices and the software decoder are not tried after it.
         if (!hasUsbPermission(dev)) {
            if (kdcErrorListener != null) {
               kdcErrorListener.ErrorReceived(dev, 62464);
            }
      
            return false;
         }
   
         if (connectSync(dev)) {
            return true;
         } else {
            // Disconnect() sets disconnectByUser, so a user disconnect or a thread interrupt
            // during the search stops it instead of moving on to the next candidate.
            if (disconnectByUser || Thread.currentThread().isInterrupted()) {
               return false;
            }
         }
      }
      
      // Listing bonded Bluetooth devices can throw SecurityException; it is only logged, and the
      // search falls through to the software decoder.
      try {
         devices = GetAvailableDeviceListEx("BondedBluetooth");

         for(KDCDevice<?> dev : devices) {
            if (connectSync(dev)) {
               return true;
            } else {
               if (disconnectByUser || Thread.currentThread().isInterrupted()) {
                  return false;
               }
            }
         }
      } catch (SecurityException e) {
         e.printStackTrace();
      }
   
      if (IsSoftwareDecoderActivated((Context)wrContext.get())) {
         devices = GetAvailableDeviceListEx("SoftwareDecoder");

         for(KDCDevice<?> dev : devices) {
            if (connectSync(dev)) {
               return true;
            }
   
            if (disconnectByUser || Thread.currentThread().isInterrupted()) {
               return false;
            }
         }
      }

      return false;
   }
   
   public boolean ConnectEx(KDCDevice<?> _device) {
      boolean bRet = false;
      KDCDevice<?> prevDevice = null;
   
      // The previous device must be read before Disconnect(), because disconnecting clears the
      // connection state that says whether a device was linked.
      if ((connection != null) && connection.isConnected()) {
         prevDevice = getCurrentDevice();
      }

      Disconnect();

		// Reconnecting straight after a Bluetooth link waits another 1500 ms on top of the pause
		// inside Disconnect(), for about 3 s in all.
		if (prevDevice != null && prevDevice.GetType().equals("BLUETOOTH")) {
         try {
            Thread.sleep(1500L);
         } catch (InterruptedException localInterruptedException) {
            localInterruptedException.printStackTrace();
            Thread.currentThread().interrupt();
         }
      }
   
      // A null device is rejected only after the current connection has been torn down, so passing
      // null still disconnects.
      if (_device == null) {
         return false;
      }
      synchronized (this) {
         // Disconnect() just set disconnectByUser to true; it must be cleared, or the new attempt
         // would be taken as cancelled by the user.
         disconnectByUser = false;
      }
   
      if (_device.GetSubType().equals("USBDEVICE")) {
         if (!hasUsbPermission(_device)) {
            if (kdcErrorListener != null) {
               kdcErrorListener.ErrorReceived(_device, 62464);
            }
            return false;
         }
      } else if ((_device.GetSubType().equals("SWDECODER")) &&
            (!IsSoftwareDecoderActivated((Context)wrContext.get()))) {
         if (kdcErrorListener != null) {
            kdcErrorListener.ErrorReceived(_device, 62770);
         }
         return false;
      }
      synchronized (this) {
         // The connection mode is chosen from the device before connecting, so connection refers
         // to the transport that matches _device.
         selectConnectionMode(_device);
         setCurrentDevice(_device);
         if (connection != null) {
            bRet = connection.connect(_device);
         }
      }
      return bRet;
   }
   
   public void Listen() {
      Disconnect();
		// Under auto connection mode, every mode except EZVSP is switched to Bluetooth Classic
		// before listening.
		if (settingManager.exist(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE)) {
          if (GetConnectionMode() != KDCConstants.ConnectionMode.EZVSP)
          {
              SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_CLASSIC);
          }
      }
      synchronized (this) {
         // Listening starts with an empty KDCDevice as the current device, so no earlier device is
         // kept.
         setCurrentDevice(new KDCDevice());
         disconnectByUser = false;
         if (connection != null) {
            connection.start();
         }
      }
   }
   
   /**
    * Reads identity and features from the reader, runs the setup commands and caches the result on
    * the connection. Returns false if the link drops, the reader is not activated, the thread is
    * interrupted or the model stays unknown.
    */
   private boolean configureKDCReader(KDCConnection storedConnection) {
      Log.i("KDCReader", "ConfigureKDCReader SDK V3.05.45.SW14");
   
      boolean bRet = false;
      if (connectionAgent == null) {
         return false;
      }
      connectionAgent.clearBuffer();
      connectionAgent.setAgentListener(this);
      connectionAgent.setConnection(connection);
   
      // Cached info is reused only when its model is known; an unknown cached model is dropped so
      // the device is queried again.
      if (connection != null && (kdcDeviceInfo = connection.getCachedKDCDeviceInfo()) != null) {
         if (kdcDeviceInfo.getModelConfig() != KDCConstantsPrivate.KDC.ModelConfig.UNKNOWN) {
            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "get Cached KDCDeviceInfo ");
            connectionAgent.initialize(kdcDeviceInfo, kdcSyncOptions);
            return true;
         }
         LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "get Cached KDCDeviceInfo but invalid.");
         connection.setCachedKDCDeviceInfo(null);
      }

      LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "getSerialNumber");
      // Up to four attempts to read a valid serial number and model features.
      for (int i = 0; i < 4; i++) {
         bRet = false;
         // This is checked on every attempt so that a dropped link or a missing activation ends
         // the retries at once.
         if ((!storedConnection.isConnected()) || (!settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED))) {
            Log.i("KDCReader", "isConnected: " + IsConnected() + " " + storedConnection.isConnected() + " activate: " + settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED));
            return false;
         }
         String sn = getSerialNumber();
         if (Thread.currentThread().isInterrupted()) {
            return false;
         }
         if (sn != null) {
            // With matches() the whole serial number must be ASCII letters and digits; an empty
            // string fails.
            if (Pattern.matches("^[0-9a-zA-Z]+", sn)) {
               kdcDeviceInfo = new KDCDeviceInfo(sn);
               String modelFeature = GetModelFeatureString();
               if (Thread.currentThread().isInterrupted()) {
                  return false;
               }
               bRet = kdcDeviceInfo.parseModelFeatureStr(modelFeature);
               if ((bRet) || (kdcDeviceInfo.getModelConfig() != KDCConstantsPrivate.KDC.ModelConfig.UNKNOWN)) {
                  break;
               }
               Log.e("KDCReader", "Detected as unknown device");
            } else {
               Log.e("KDCReader", "Invalid Serial Number: " + sn);
            }
            // The info is reset so that a failed attempt cannot pass the check after the loop.
            kdcDeviceInfo = null;
         }
      }
      // After four failed attempts, or when no attempt gives a known model, configuration fails.
      if ((kdcDeviceInfo == null) || (kdcDeviceInfo.getModelConfig() == KDCConstantsPrivate.KDC.ModelConfig.UNKNOWN)) {
         return false;
      }
      Log.i("KDCReader", "Found model name: " + kdcDeviceInfo.GetModelName() + " S/N: " + kdcDeviceInfo.GetSerialNumber());
      connectionAgent.initialize(kdcDeviceInfo, kdcSyncOptions);
      // POS devices skip firmware, data format, MSR, NFC and UHF setup.
      if (!IsPOSSupported()) {
         Log.i("KDCReader", "Non POS device");

         // The link can drop between commands, so it is checked again before each device query and
         // the setup stops on the first loss.
         if (!storedConnection.isConnected()) {
            return false;
         }
         String version = getFirmwareVersion();
         // getFirmwareVersion does not check the command status, so a null reply is stored as an
         // empty string.
         kdcDeviceInfo.setFirmwareVersion(version != null ? version : "");

		   if (!storedConnection.isConnected()) {
            return false;
         }
         SetDataFormat(KDCConstants.DataFormat.PACKET_DATA);

		   if (kdcDeviceInfo.IsMSRIC()) {
            if (!storedConnection.isConnected()) {
               return false;
            }
            kdcDeviceInfo.setMSRICAttached(IsMSRICModuleAttached());
         }
		  if ((kdcDeviceInfo.IsMSR()) || (kdcDeviceInfo.isMSRICAttached())) {
           if (!storedConnection.isConnected()) {
              return false;
           }
           SetMSRDataType(KDCConstants.MSRDataType.PACKET);
        }

		  kdcDeviceInfo.setDataFormat(KDCConstants.DataFormat.PACKET_DATA);
		  if (kdcDeviceInfo.IsNFC()) {
           if (!storedConnection.isConnected()) {
              return false;
           }
           if (this.IsNFCInstalled())
              this.EnableNFCUIDOnly(true);
        }

		  if (kdcDeviceInfo.IsUHF()) {
            if (!storedConnection.isConnected()) {
               return false;
            }
            kdcDeviceInfo.setUHFAttached(IsUHFModuleAttached());
            if (kdcDeviceInfo.isUHFAttached()) {
               kdcDeviceInfo.setUhfDataFormat(GetUHFDataFormat());
               kdcDeviceInfo.setUhfModuleType(GetUHFModuleType());
            }
         }
         Log.i("KDCReader", "Non POS device init done");
      } else {
         Log.i("KDCReader", "POS device");
      }
      // Bluetooth name and address come only from a current device of type BLUETOOTH; otherwise
      // all three Bluetooth fields are set to empty strings.
      if (kdcDeviceInfo.IsBluetooth()) {
         boolean btInfoRead = false;
         KDCDevice device = getCurrentDevice();
         if ((device != null) &&
                 (device.GetType().equals("BLUETOOTH"))) {
            BluetoothDevice btDevice = (BluetoothDevice)device.GetDevice();
            kdcDeviceInfo.setBluetoothName(btDevice.getName());
            kdcDeviceInfo.setBluetoothAddress(btDevice.getAddress());
            if (!IsPOSSupported()) {
               if (!storedConnection.isConnected()) {
                  return false;
               }
               kdcDeviceInfo.setBluetoothFirmware(GetBluetoothFirmwareVersion());
            }
            btInfoRead = true;
         }
         if (!btInfoRead) {
            kdcDeviceInfo.setBluetoothName("");
            kdcDeviceInfo.setBluetoothAddress("");
            kdcDeviceInfo.setBluetoothFirmware("");
         }
      }
      if (connection != null) {
         // This cache lets the next configuration on this connection skip the queries.
         connection.setCachedKDCDeviceInfo(kdcDeviceInfo);
      }
      return true;
   }
   
   public boolean IsConnected() {
      return (connection != null) && (connection.isConnected());
   }
   
   public boolean IsConnecting() {
      return (connection != null) && (connection.isConnecting());
   }
   
   public boolean IsKDCReaderAvailable() {
      // Unlike IsConnected, this also requires the reader state to be READY.
      return (connection != null) && (connection.isConnected()) && (readerState == ReaderState.READY);
   }
   
   public void Disconnect() {
      disconnect(false, true, true);
   }

	/**
	 * Always sleeps: 1500 ms after stopping a connection that is active or forced, 750 ms when
	 * there is nothing to stop.
	 */
	private void disconnect(boolean bForce, boolean stopAll, boolean byUser) {
      int waitTime = 1500;

		synchronized (this) {
         disconnectByUser = byUser;

		  if ((connection != null) && ((bForce) || (connection.isConnected()) || (connection.isConnecting()))) {
           // The cached device info is dropped together with the link, so the next connection
           // queries the device again.
           connection.stop(disconnectByUser);
           connection.setCachedKDCDeviceInfo(null);
        } else {
           waitTime = 750;
        }
      }

		try {
         Thread.sleep(waitTime);
      } catch (InterruptedException e1) {
         e1.printStackTrace();
         // Restores the interrupt flag so callers such as the ConnectEx loops still see the
         // interrupt.
         Thread.currentThread().interrupt();
      }

		kdcDeviceInfo = null;
      if (stopAll) {
         if ((usbActionThread != null) && (usbActionThread.isAlive())) {
            usbActionThread.interrupt();
         }
         // Only a full stop interrupts the USB thread and wakes threads waiting on connCond.
         sendSignal(connLock, connCond);
      }
   }
   
   private String getFirmwareVersion() {
      KDCCommandResult result = execCommand(new KDCCommand("V"));
      return result.getResult();
   }

	private String getSerialNumber() {
      KDCCommandResult result = execCommand(new KDCCommand("M"));
      // A failed command gives null, which the retry loop in configureKDCReader treats as no
      // answer.
      return result.getStatus() ? result.getResult() : null;
   }

	public boolean EnableButtonLock(boolean isEnable) {
      KDCCommandResult result = execCommand(new KDCCommand("GB", isEnable));
      return result.getStatus();
   }
   
   public boolean EnableScanButtonLock(boolean isEnable) {
      // GNS takes the opposite flag: 0 locks the scan button and 1 unlocks it, as in LockButtons.
      KDCCommandResult result = execCommand(new KDCCommand("GNS", !isEnable));
      return result.getStatus();
   }
   
   public boolean LockButtons(KDCConstants.ButtonLockType buttonLockType) {
      KDCCommandResult result = null;
      // Switching on a null buttonLockType throws NullPointerException.
      switch (buttonLockType) {
         case UP_DOWN_SCAN:
            result = execCommand(new KDCCommand("GB", true));
            break;
         case SCAN_BUTTON_ONLY:
            result = execCommand(new KDCCommand("GNS", Integer.valueOf(0)));
            break;
         case ALL_BUTTONS:
            result = execCommand(new KDCCommand("GB", true));
            // The first command's result is overwritten, so the return value reflects only the GNS
            // command.
            result = execCommand(new KDCCommand("GNS", Integer.valueOf(0)));
            break;
      }
      return (result != null) && (result.getStatus());
   }
   
   public boolean UnlockButtons(KDCConstants.ButtonLockType buttonLockType) {
      KDCCommandResult result = null;
      switch (buttonLockType) {
         case UP_DOWN_SCAN:
            result = execCommand(new KDCCommand("GB", false));
            break;
         case SCAN_BUTTON_ONLY:
            result = execCommand(new KDCCommand("GNS", Integer.valueOf(1)));
            break;
         case ALL_BUTTONS:
            result = execCommand(new KDCCommand("GB", false));
            // The return value reflects only the GNS command, not the GB command before it.
            result = execCommand(new KDCCommand("GNS", Integer.valueOf(1)));
            break;
      }
      return (result != null) && (result.getStatus());
   }
   
   public int GetBatteryLevel() {
      KDCCommandResult result = execCommand(new KDCCommand("B"));
      return KDCConverter.ToInt32(result.getRawResult());
   }
   
   public boolean SetTime(Date dateTime) {
      KDCCommandResult result = execCommand(new KDCCommand("C", dateTime));
      return result.getStatus();
   }
   
   public Date GetTime() {
      KDCCommandResult result = execCommand(new KDCCommand("c"));
      return KDCConverter.ToDateTime(result.getRawResult());
   }
   
   public boolean SyncSystemTime() {
      return SetTime(new Date(System.currentTimeMillis()));
   }
   
   public boolean ResetSystemTime() {
      Calendar calendar = Calendar.getInstance();
      // Calendar months are zero-based, and set() leaves the millisecond field at its current
      // value.
      calendar.set(2000, 0, 1, 0, 0, 0);
      return SetTime(calendar.getTime());
   }
   
   public void SoftwareTrigger() {
      // Only this overload sets bIsSoftwareTrigger; the wakeup overload leaves it unchanged.
      bIsSoftwareTrigger = true;
      execCommandNoWait(new KDCCommand("D"));
   }
   
   public void SoftwareTrigger(boolean isWakeup) {
      KDCCommand command = new KDCCommand("D").setWakeupNeeded(isWakeup);
      execCommandNoWait(command);
   }
   
   public boolean EraseMemory() {
      KDCCommandResult result = execCommand(new KDCCommand("E").
            setWaitTime(Integer.valueOf(30000)));
      return result.getStatus();
   }
   
   public boolean EraseLastData() {
      KDCCommandResult result = execCommand(new KDCCommand("e"));
      return result.getStatus();
   }
   
   public boolean SetFactoryDefault() {
      KDCCommandResult result = execCommand(new KDCCommand("F")
            .setWaitTime(Integer.valueOf(60000)));
      return result.getStatus();
   }
   
   public int GetMemoryLeft() {
      KDCCommandResult result = execCommand(new KDCCommand("GnS1"));
      return KDCConverter.ToInt32(result.getRawResult());
   }
   
   public KDCConstants.SleepTimeout GetSleepTimeout() {
      KDCCommandResult result = execCommand(new KDCCommand("GnTG"));
      return KDCConstants.SleepTimeout.
            GetSleepTimeout(KDCConverter.ToInt32(result.getRawResult()));
   }
   
   public boolean SetSleepTimeout(KDCConstants.SleepTimeout sleepTimeout) {
      KDCCommand command = new KDCCommand("GnTS", Integer.valueOf(sleepTimeout.GetValue())).
            setTerminator("#");
      KDCCommandResult result = execCommand(command);
      return result.getStatus();
   }
   
   public KDCConstants.HIDAutoLockTime GetHIDAutoLockTime() {
      KDCCommandResult result = execCommand(new KDCCommand("GHTG"));
      return KDCConstants.HIDAutoLockTime.
            GetHIDAutoLockTime(KDCConverter.ToInt32(result.getRawResult()));
   }
   
   public boolean SetHIDAutoLockTime(KDCConstants.HIDAutoLockTime timeout) {
      KDCCommand command = new KDCCommand("GHTS", Integer.valueOf(timeout.GetValue())).
            setTerminator("#");
      KDCCommandResult result = execCommand(command);
      return result.getStatus();
   }
   
   public KDCConstants.HIDKeyboard GetHIDKeyboard() {
      KDCCommandResult result = execCommand(new KDCCommand("GHKG"));
      return KDCConstants.HIDKeyboard.
            GetHIDKeyboard(KDCConverter.ToInt32(result.getRawResult()));
   }
   
   public boolean SetHIDKeyboard(KDCConstants.HIDKeyboard keyboard) {
      KDCCommand command = new KDCCommand("GHKS", Integer.valueOf(keyboard.GetValue())).
            setTerminator("#");
      KDCCommandResult result = execCommand(command);
      return result.getStatus();
   }
   
   public KDCConstants.HIDInitialDelay GetHIDInitialDelay() {
      KDCCommandResult result = execCommand(new KDCCommand("GndBG"));
      return KDCConstants.HIDInitialDelay.GetHIDInitialDelay(KDCConverter.ToInt32(result.getRawResult()));
   }
   
   public boolean SetHIDInitialDelay(KDCConstants.HIDInitialDelay delay) {
      KDCCommand command = new KDCCommand("GndBS", Integer.valueOf(delay.GetValue())).
            setTerminator("#");
      KDCCommandResult result = execCommand(command);
      return result.getStatus();
   }
   
   public KDCConstants.HIDInterDelay GetHIDInterDelay() {
      KDCCommandResult result = execCommand(new KDCCommand("GndCG"));
      return KDCConstants.HIDInterDelay.
            GetHIDInterDelay(KDCConverter.ToInt32(result.getRawResult()));
   }
   
   public boolean SetHIDInterDelay(KDCConstants.HIDInterDelay delay) {
      KDCCommand command = new KDCCommand("GndCS", Integer.valueOf(delay.GetValue())).
            setTerminator("#");
      KDCCommandResult result = execCommand(command);
      return result.getStatus();
   }
   
   public KDCConstants.HIDControlCharacter GetHIDControlCharacter() {
      KDCCommandResult result = execCommand(new KDCCommand("GnCG"));
      return KDCConstants.HIDControlCharacter.
            GetHIDControlCharacter(KDCConverter.ToInt32(result.getRawResult()));
   }
   
   public boolean SetHIDControlCharacter(KDCConstants.HIDControlCharacter controlChar) {
      // This sends the enum ordinal rather than a device value, so reordering the
      // HIDControlCharacter constants changes what is sent.
      KDCCommand command = new KDCCommand("GnCS", Integer.valueOf(controlChar.ordinal())).
            setTerminator("#");
      KDCCommandResult result = execCommand(command);
      return result.getStatus();
   }
   
   public boolean EnableDisplayConnectionStatus(boolean displayConnectionStatusFlag) {
      KDCCommandResult result = execCommand(new KDCCommand("GC", displayConnectionStatusFlag));
      return result.getStatus();
   }

	public boolean IsDisplayConnectionStatusEnabled() {
      KDCCommandResult result = execCommand(new KDCCommand("GC2"));
      // Only a '1' in the reply counts as enabled.
      return KDCConverter.ToBoolean(result.getRawResult(), '1');
   }
   
   public boolean LockDateTimeSetting(boolean isEnable) {
      KDCCommandResult result = execCommand(new KDCCommand("GD", isEnable));
      return result.getStatus();
   }
   
   public KDCConstants.OperationMode GetKDCMode() {
      KDCCommandResult result = execCommand(new KDCCommand("GKG"));
      return KDCConstants.OperationMode.GetOperationMode(KDCConverter.ToInt32(result.getRawResult()));
   }
   
   public boolean SetKDCMode(KDCConstants.OperationMode operationMode) {
      KDCCommand command = new KDCCommand("GKS", Integer.valueOf(operationMode.GetMode())).
            setTerminator("#");
      KDCCommandResult result = execCommand(command);
      return result.getStatus();
   }

   public boolean IsMenuBarcodeStateEnabled() {
      KDCCommandResult result = execCommand(new KDCCommand("GnBG"));
      return KDCConverter.ToBoolean(result.getRawResult());
   }

	public boolean EnableMenuBarcodeState(boolean enabled) {
      KDCCommandResult result = execCommand(new KDCCommand("GnBS", enabled));
      return result.getStatus();
   }

   public int GetCurrentDBMemorySize() {
      KDCCommandResult result = execCommand(new KDCCommand("GFM"));
      return KDCConverter.ToInt32(result.getRawResult());
   }

   public boolean EnableEnterKeyFunction(boolean enableEnterKeyFunction) {
      KDCCommandResult result = execCommand(new KDCCommand("GESE", Boolean.valueOf(enableEnterKeyFunction)));
      return result.getStatus();
   }

	public boolean IsEnterKeyFunctionEnabled() {
      KDCCommandResult result = execCommand(new KDCCommand("GEGE"));
      return KDCConverter.ToBoolean(result.getRawResult());
   }
   
   public boolean EnableExtendKeypad(boolean enableExtendKey) {
      KDCCommandResult result = execCommand(new KDCCommand("GESX", Boolean.valueOf(enableExtendKey)));
      return result.getStatus();
   }
   
   public boolean IsExtendKeypadEnabled() {
      KDCCommandResult result = execCommand(new KDCCommand("GEGX"));
      return KDCConverter.ToBoolean(result.getRawResult());
   }
   
   public boolean EnableKeypad(boolean enable) {
      KDCCommandResult result = execCommand(new KDCCommand("GkNS", Boolean.valueOf(enable)));
      return result.getStatus();
   }

	public boolean IsKeypadEnabled() {
      KDCCommandResult result = execCommand(new KDCCommand("GkNG"));
      return KDCConverter.ToBoolean(result.getRawResult());
   }
   
   public boolean EnableMFiMode(boolean enable) {
      KDCCommandResult result = execCommand(new KDCCommand("GfS", Boolean.valueOf(enable)));
      return result.getStatus();
   }

	public boolean IsMFiEnabled() {
      KDCCommandResult result = execCommand(new KDCCommand("GfG"));
      return KDCConverter.ToBoolean(result.getRawResult());
   }
   
   public boolean IsMFiAuthChipInstalled() {
      KDCCommandResult result = execCommand(new KDCCommand("bTi"));
      return KDCConverter.ToBoolean(result.getRawResult());
   }

   public boolean EnablePortConnectionStatusMessage(boolean enablePortConnectionstatusDisplay) {
      // Sends the same "GC" command as EnableDisplayConnectionStatus.
      KDCCommandResult result = execCommand(new KDCCommand("GC", Boolean.valueOf(enablePortConnectionstatusDisplay)));
      return result.getStatus();
   }
}
