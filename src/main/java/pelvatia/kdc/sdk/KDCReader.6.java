package pelvatia.kdc.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

/**
 * Reader facade that turns each setting into a device command sent through execCommand, and
 * receives connection, scan and error callbacks from the active connection. Settings that choose
 * an enum usually send its ordinal, so reordering those enum constants changes the values the
 * device receives.
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx2, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener, KDCConnectionSWAgentListener
{
    private final KDCReaderSettingManager settingManager;
    private KDCConnectionListener kdcConnectionListener;
    private KDCBarcodeDataReceivedListener barcodeDataReceivedListener;
    private KDCDataReceivedListener dataReceivedListener;
    private KDCMSRDataReceivedListener msrDataReceivedListener;
    private KDCNFCDataReceivedListener nfcDataReceivedListener;
    private KDCGPSDataReceivedListener gpsDataReceivedListener;
    private KDCConnectionListenerEx kdcConnectionListenerEx;
    private KDCConnectionListenerEx2 kdcConnectionListenerEx2;
    private KDCErrorListener kdcErrorListener;
    private KDCDeviceInfo kdcDeviceInfo;
    private WeakReference<Context> wrContext;
    private WeakReference<Context> wrSWDecoderContext;
    private KDCUsbBroadcastReceiver mKdcUsbReceiver;
    private KDCConnectionAgent connectionAgent;
    private KDCConnection connection;
    private KDCConstants.ConnectionMode mConnectionMode;
    private KPOSDataReceivedListener posDataReceivedListener;
    private boolean secureSocket;

    /**
     * Returns false when neither MSR nor an attached MSR IC module is available, or when key is
     * null. The parameter is the key length in hex, then '#', then the key itself.
     */
    public boolean SetAESKey(String key) {
        if (!IsMSRSupported() && !isMSRICAttached())  return false;
        if (key != null) {
            // The length is cast to byte before conversion, so only key lengths that fit in a byte
            // keep their value.
            KDCCommand cmd = new KDCCommand("GnMKS", KDCConverter.ToHexString((byte)key.length()) + "#" + key).setTerminator("#");
            KDCCommandResult result = execCommand(cmd);
            return  result.getStatus();
        }
        return  false;
    }

    public KDCConstants.AESBitLengths GetAESKeyLength() {
        KDCCommandResult result = execCommand(new KDCCommand("GnMkG"));
        return KDCConstants.AESBitLengths.GetAESBitLengths(KDCConverter.ToInt32(result.getRawResult()));
    }

    public boolean SetAESKeyLength(KDCConstants.AESBitLengths Length) {
        if (!IsMSRSupported() && !isMSRICAttached())  return false;
        KDCCommand cmd = new KDCCommand("GnMkS", Length.ordinal()).setTerminator("#");
        KDCCommandResult result = execCommand(cmd);
        return  result.getStatus();
    }

    /**
     * Returns null when MSR is unavailable. Otherwise it makes three separate device reads: start
     * position, length, then action.
     */
    public KDCPartialDataOptions GetMSRPartialDataOption() {
        if (!IsMSRSupported() && !isMSRICAttached())  return null;
        return new KDCPartialDataOptions(GetPartialDataMSRStartPosition(), GetPartialDataMSRLength(), GetPartialDataMSRAction());
    }

    /**
     * The three values are written as separate commands and their results are ignored, so if one
     * fails the device can be left with a mix of old and new values.
     */
    public void SetMSRPartialDataOption(KDCPartialDataOptions option) {
        if (!IsMSRSupported() && !isMSRICAttached())  return;
        SetPartialDataMSRStartPosition(option.GetStartingPosition());
        SetPartialDataMSRLength(option.GetLength());
        SetPartialDataMSRAction(option.GetDataAction());
    }

    /**
     * Returns -1 when MSR is unavailable. The guarded setters and readers below use the same check
     * and return false, -1 or null.
     */
    public int GetPartialDataMSRStartPosition() {
        if (!IsMSRSupported() && !isMSRICAttached())  return -1;
        KDCCommandResult result = execCommand(new KDCCommand("GnMPOG"));
        return KDCConverter.ToInt32(result.getRawResult());
    }

    public boolean SetPartialDataMSRStartPosition(int value) {
        if (!IsMSRSupported() && !isMSRICAttached())  return false;
        KDCCommand cmd = new KDCCommand("GnMPOS", value).setTerminator("#");
        KDCCommandResult result = execCommand(cmd);
        return  result.getStatus();
    }

    public KDCConstants.PartialDataAction GetPartialDataMSRAction() {
        KDCCommandResult result = execCommand(new KDCCommand("GnMPTG"));
        return KDCConstants.PartialDataAction.GetActionFlag(KDCConverter.ToInt32(result.getRawResult()));
    }

    public boolean SetPartialDataMSRAction(KDCConstants.PartialDataAction value) {
        if (!IsMSRSupported() && !isMSRICAttached())  return false;
        KDCCommand cmd = new KDCCommand("GnMPTS", value.ordinal()).setTerminator("#");
        KDCCommandResult result = execCommand(cmd);
        return  result.getStatus();
    }

    public int GetPartialDataMSRLength() {
        if (!IsMSRSupported() && !isMSRICAttached())  return -1;
        KDCCommandResult result = execCommand(new KDCCommand("GnMPLG"));
        return KDCConverter.ToInt32(result.getRawResult());
    }

    public boolean SetPartialDataMSRLength(int value) {
        if (!IsMSRSupported() && !isMSRICAttached())  return false;
        // Length is converted to a hex string first, unlike the start position, which is passed to
        // KDCCommand as an int.
        KDCCommand cmd = new KDCCommand("GnMPLS", KDCConverter.ToHexString(value)).setTerminator("#");
        KDCCommandResult result = execCommand(cmd);
        return  result.getStatus();
    }

    public KDCConstants.MSRCardType GetMSRCardType() {
        KDCCommandResult result = execCommand(new KDCCommand("GnMYG"));
        return KDCConstants.MSRCardType.GetMSRCardType(KDCConverter.ToInt32(result.getRawResult()));
    }

    public boolean SetMSRCardType(KDCConstants.MSRCardType Caardtype) {
        if (!IsMSRSupported() && !isMSRICAttached())  return false;
        // The ordinal is sent as a decimal string, so card type 2 becomes "2".
        KDCCommand cmd = new KDCCommand("GnMYS", "" + Caardtype.ordinal()).setTerminator("#");
        KDCCommandResult result = execCommand(cmd);
        return  result.getStatus();
    }

    public boolean IsMSRSentinelEnabled() {
        KDCCommandResult result = execCommand(new KDCCommand("GnMIG"));
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableMSRSentinel(boolean isEnable) {
        KDCCommand cmd = new KDCCommand("GnMIS", isEnable).setTerminator("#");
        KDCCommandResult result = execCommand(cmd);
        return  result.getStatus();
    }

    public boolean IsMSRICModuleAttached() {
        if(!IsMSRICSupported()) return false;
        KDCCommandResult result = execCommand(new KDCCommand("GnIQ"));
        return result.getStatus();
    }

    /**
     * Hex-string form of the IC exchange. Returns null if no IC module is attached, if the input
     * is empty, of odd length, longer than 514 characters (257 bytes) or not hex, or if the
     * command fails.
     */
    public String SendMSRICData(String data) {
        if (!isMSRICAttached()) return null;

        if (data == null || data.isEmpty() || data.length() % 2 != 0 || data.length() > 514)  return null;
        if (!data.matches("[0-9a-fA-F]+"))  return null;

        // The prefix is the byte count as four hex digits, so "0A0B" (2 bytes) gives the parameter
        // "0002;0A0B".
        String len = String.format(Locale.US,"%04X", (data.length()/2) & 0xFFFF);
        String param = String.format(Locale.US,"%s;%s", len, data);

        // Uses a wait time of 10000, longer than the default used by the other commands here.
        KDCCommand cmd = new KDCCommand("GnIA", param).setTerminator("#").setWaitTime(10000);
        KDCCommandResult result = execCommand(cmd);
        return result.getStatus() ? result.getResult() : null;
    }

    /**
     * Byte-array form of the same exchange with the same 257-byte limit. Returns null on any
     * rejected input or a failed command.
     */
    public byte[] SendMSRICData(byte[] data) {
        byte[] baRet = null;

        if (!isMSRICAttached())  return null;
        if (data == null || data.length == 0 || data.length > 257)  return null;
        // For 257 bytes this gives "0101", followed by ';' and the hex encoding of the data.
        String len = String.format(Locale.US,"%04X", (data.length) & 0xFFFF);
        String dataHex = KDCConverter.ToHexString(data);
        String param = String.format(Locale.US,"%s;%s", len, dataHex);

        KDCCommand cmd = new KDCCommand("GnIA", param).setTerminator("#").setWaitTime(10000);
        KDCCommandResult result = execCommand(cmd);

        if(result.getStatus()) baRet = KDCConverter.ASCIIHexString2HexArray(result.getResult());
        return  baRet;
    }

    public boolean SetFailureAlertBeep()
    {
        KDCCommandResult result = execCommand(new KDCCommand("GMB0"));
        return  result.getStatus();
    }

    public boolean SetSuccessAlertBeep() {
        KDCCommandResult result = execCommand(new KDCCommand("GMB1"));
        return  result.getStatus();
    }

    public boolean SetCustomBeepTone(int one, int two, int three) {
        // The three values are sent as lowercase hex without padding, separated by '#', so 10,
        // 255, 3 becomes "a#ff#3".
        KDCCommand cmd = new KDCCommand("GMBC", Integer.toHexString(one) + "#" + Integer.toHexString(two) + "#" + Integer.toHexString(three)).setTerminator("#");
        KDCCommandResult result = execCommand(cmd);
        return  result.getStatus();
    }

    public boolean SetCustomVibration(int one, int two, int three) {
        KDCCommand cmd = new KDCCommand("GMVC", Integer.toHexString(one) + "#" + Integer.toHexString(two) + "#" + Integer.toHexString(three)).setTerminator("#");
        KDCCommandResult result = execCommand(cmd);
        return  result.getStatus();
    }

    public boolean SetLEDState(KDCConstants.LEDState state) {
        KDCCommand cmd = new KDCCommand("GML", state.ordinal()).setTerminator("#");
        KDCCommandResult result = execCommand(cmd);
        return  result.getStatus();
    }

    public boolean SetLEDControlMode(KDCLedState.LEDControlMode mode) {
        KDCCommand command = new KDCCommand("GnlS", mode.ordinal()).setTerminator("#");
        KDCCommandResult result = execCommand(command);
        return  result.getStatus();
    }

    public KDCLedState.LEDControlMode GetLEDControlMode() {
        KDCCommandResult result = execCommand(new KDCCommand("GnlG"));
        return KDCLedState.LEDControlMode.GetMode(KDCConverter.ToInt32Ex(result.getRawResult()));
    }

    /**
     * Returns false for a null or empty list.
     */
    public boolean SetLEDStateEx(List<KDCLedState> stateList) {
        if (stateList == null || stateList.isEmpty()) return false;

        StringBuilder sb = new StringBuilder();

        // Each entry takes 12 hex characters: id, on flag, brightness and color as 2 digits each,
        // and rgb as 6. Brightness and the ordinals must fit in a byte, and rgb in 24 bits, or the
        // fixed widths shift.
        for(KDCLedState state : stateList) {
            // Entries with no id or no color are skipped. If every entry is skipped, an empty
            // parameter with length 0 is still sent.
            if (state.getId() == null || state.getColor() == null)  continue;
            sb.append(String.format(Locale.ENGLISH, "%02X", state.getId().ordinal()));
            sb.append(String.format(Locale.ENGLISH, "%02X", state.isOn() ? 1 : 0));
            sb.append(String.format(Locale.ENGLISH, "%02X", state.getBrightness()));
            sb.append(String.format(Locale.ENGLISH, "%02X", state.getColor().ordinal()));
            sb.append(String.format(Locale.ENGLISH, "%06X", state.getRgb()));
        }
        String parameter = sb.toString();
        // The length passed is the character count, so two entries give 24.
        KDCCommand command = new KDCCommand("GnlL", parameter.length(), parameter).setTerminator("#");
        KDCCommandResult result = execCommand(command);
        return  result.getStatus();
    }

    public boolean SetLEDBrightnessLevel(int iBrightnessLevel) {
        KDCCommand command = new KDCCommand("GnkS", iBrightnessLevel).setTerminator("#");
        KDCCommandResult result = execCommand(command);
        return  result.getStatus();
    }

    public int GetLEDBrightnessLevel() {
        KDCCommandResult result = execCommand(new KDCCommand("GnkG"));
        return KDCConverter.ToInt32Ex(result.getRawResult());
    }

    public boolean SetBrightnessLevel(KDCConstants.BrightnessLevel value) {
        KDCCommand command = new KDCCommand("GMOS", value.ordinal()).setTerminator("#");
        KDCCommandResult result = execCommand(command);
        return  result.getStatus();
    }

    public KDCConstants.BrightnessLevel GetBrightnessLevel() {
        KDCCommandResult result = execCommand(new KDCCommand("GMOG"));
        return KDCConstants.BrightnessLevel.GetBrightnessLevel(KDCConverter.ToInt32(result.getRawResult()));
    }

    public boolean SetLanguage(KDCConstants.Language language) {
        // Sends the language's own value, not its ordinal.
        KDCCommand command = new KDCCommand("GnOLS", language.GetValue()).setTerminator("#");
        KDCCommandResult result = execCommand(command);
        return  result.getStatus();
    }

    public KDCConstants.Language GetLanguage() {
        KDCCommandResult result = execCommand(new KDCCommand("GnOLG"));
        return KDCConstants.Language.GetLanguage(KDCConverter.ToInt32(result.getRawResult()));
    }

    public boolean SetPartialDisplayActionFlag(KDCConstants.PartialDataAction actionFlag) {
        KDCCommand command = new KDCCommand("Gpt", actionFlag.ordinal()).setTerminator("#");
        KDCCommandResult result = execCommand(command);
        return  result.getStatus();
    }

    /**
     * Same command as SetPartialDisplayActionFlag, but a null action returns false instead of
     * failing on ordinal().
     */
    public boolean SetPartialDisplayAction(KDCConstants.PartialDataAction action) {
        if (action == null) return  false;
        KDCCommand command = new KDCCommand("Gpt", action.ordinal()).setTerminator("#");
        KDCCommandResult result = execCommand(command);
        return  result.getStatus();
    }

    public KDCConstants.PartialDataAction GetPartialDisplayAction()
    {
        KDCCommandResult result = execCommand(new KDCCommand("Gpt2"));
        return KDCConstants.PartialDataAction.GetActionFlag(KDCConverter.ToInt32(result.getRawResult()));
    }

    public boolean EnableAutoReconnect(boolean enableAutoReconnect) {
        KDCCommandResult result = execCommand(new KDCCommand("bTRS", enableAutoReconnect));
        return result.getStatus();
    }

    public boolean IsAutoReconnectEnabled() {
        KDCCommandResult result = execCommand(new KDCCommand("bTRG"));
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableWakeupLeadingNullBytes(boolean enableLeadingNullBytes) {
        // Enabling and disabling are two distinct commands, not one command with a flag.
        KDCCommandResult result = execCommand(new KDCCommand(enableLeadingNullBytes ? "bTW1" : "bTW0"));
        return result.getStatus();
    }

    public KDCConstants.DataFormat GetCurrentDataFormat() {
        // Returns null until device info is available.
        return kdcDeviceInfo != null ? kdcDeviceInfo.GetDataFormat() : null;
    }

    public KDCConnectionListener GetKDCConnectionListener() {
        return kdcConnectionListener;
    }

    public void SetKDCConnectionListener(KDCConnectionListener kdcConnectionListener) {
        this.kdcConnectionListener = kdcConnectionListener;
    }

    public KDCConnectionListenerEx GetKDCConnectionListenerEx() {
        return kdcConnectionListenerEx;
    }

    public void SetKDCConnectionListenerEx(KDCConnectionListenerEx kdcConnectionListenerEx) {
        this.kdcConnectionListenerEx = kdcConnectionListenerEx;
    }

    public KDCConnectionListenerEx2 GetKDCConnectionListenerEx2() {
        return kdcConnectionListenerEx2;
    }

    public void SetKDCConnectionListenerEx2(KDCConnectionListenerEx2 kdcConnectionListenerEx2)
    {
        this.kdcConnectionListenerEx2 = kdcConnectionListenerEx2;
    }

    public KDCBarcodeDataReceivedListener GetBarcodeDataReceivedListener() {
        return barcodeDataReceivedListener;
    }

    public void SetBarcodeDataReceivedListener(KDCBarcodeDataReceivedListener barcodeDataReceivedListener) {
        this.barcodeDataReceivedListener = barcodeDataReceivedListener;

    }

    public KDCDataReceivedListener GetDataReceivedListener() {
        return dataReceivedListener;
    }

    public void SetDataReceivedListener(KDCDataReceivedListener dataReceivedListener) {
        this.dataReceivedListener = dataReceivedListener;
    }

    public KDCMSRDataReceivedListener GetMSRDataReceivedListener() {
        return msrDataReceivedListener;
    }

    public void SetMSRDataReceivedListener(KDCMSRDataReceivedListener msrDataReceivedListener) {
        this.msrDataReceivedListener = msrDataReceivedListener;
    }

    public KDCNFCDataReceivedListener GetNFCDataReceivedListener() {
        return nfcDataReceivedListener;
    }

    public void SetNFCDataReceivedListener(KDCNFCDataReceivedListener nfcDataReceivedListener) {
        this.nfcDataReceivedListener = nfcDataReceivedListener;
    }

    public KDCGPSDataReceivedListener GetGPSDataReceivedListener() {
        return gpsDataReceivedListener;
    }

    public void SetGPSDataReceivedListener(KDCGPSDataReceivedListener gpsDataReceivedListener) {
        this.gpsDataReceivedListener = gpsDataReceivedListener;
    }

    public KDCErrorListener GetKDCErrorListener()
    {
        return kdcErrorListener;
    }

    public void SetKDCErrorListener(KDCErrorListener errorListener)
    {
        this.kdcErrorListener = errorListener;
    }

    public KPOSDataReceivedListener GetKPOSDataReceivedListener() {
        return posDataReceivedListener;
    }

    public void SetKPOSDataReceivedListener(KPOSDataReceivedListener POSListener) {
        this.posDataReceivedListener = POSListener;
    }

    /**
     * Only a weak reference is kept, so the caller must keep the context alive. The context is
     * also passed to the current connection agent.
     */
    public void SetContext(Context context) {
        wrContext = new WeakReference<>(context);

        if (connectionAgent != null) connectionAgent.setContext(context);
    }

    public boolean IsUsbAutoReconnectEnabled() {
        return settingManager.exist(KDCReaderSettingManager.Setting.AUTO_USB_RECONNECTION);
    }

    /**
     * Returns 0 on success, or 61952 when context is null or the API level is below 18.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public int EnableUsbAutoReconnect(Context context, boolean isEnable) {
        int iRet = 61952;
        if (context == null)  return iRet;

        if (Build.VERSION.SDK_INT < 18)  return iRet;

        iRet = 0;

        // Any earlier receiver is unregistered first, so enabling twice never registers two
        // receivers. Android throws if the receiver was not registered on this same context.
        if (mKdcUsbReceiver != null) context.unregisterReceiver(mKdcUsbReceiver);
        mKdcUsbReceiver = null;

        if (isEnable) {
            IntentFilter attachfilter = new IntentFilter();
            attachfilter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
            attachfilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
            mKdcUsbReceiver = new KDCUsbBroadcastReceiver(this);
            context.registerReceiver(mKdcUsbReceiver, attachfilter);
            // The setting is recorded so that IsUsbAutoReconnectEnabled reflects it.
            settingManager.add(KDCReaderSettingManager.Setting.AUTO_USB_RECONNECTION);
        } else {
            settingManager.remove(KDCReaderSettingManager.Setting.AUTO_USB_RECONNECTION);
        }
        return iRet;
    }


    /**
     * <p>Set <SPAN style="text-decoration:underline">Connection Mode</SPAN>.<BR>
     * @see                 KDCConstants.ConnectionMode
     * @param mode        Connection Mode
     * @return    iRet      see below<BR>
     *            iRet : Result<br><br>
     *            <code>0:</code> the mode is set or was already active<BR>
     *            <code>61952:</code> the mode is not available on this device<BR>
     */
    public int SetConnectionMode(KDCConstants.ConnectionMode mode) {
        // The current connection is only replaced when the new one was built, so a failed switch
        // keeps the old mode and connection.
        KDCConnection newConnection = null;
        int iRet = 61952;

        if (GetConnectionMode() != mode) {
            switch(mode) {
                case BLUETOOTH_CLASSIC:
                    newConnection = new KDCBluetoothConnection(this, null, secureSocket);
                    settingManager.add(KDCReaderSettingManager.Setting.ACTIVATED);
                    iRet = 0;
                    break;
                case BLUETOOTH_SMART:
                    // BLE mode needs API level 18 and the bluetooth_le system feature. If the weak
                    // context has been cleared, the result is 61952.
                    if (Build.VERSION.SDK_INT < 18)  break;

                    Context context = wrContext.get();

                    if (context != null && context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
                        newConnection = new KDCLeSmartConnection(context, this, null, this, this);
                        settingManager.add(KDCReaderSettingManager.Setting.ACTIVATED);
                        iRet = 0;
                    }
                    break;
                case EZVSP:
                    newConnection = new KDCServiceConnection(this, null, secureSocket);
                    // EZVSP is the only mode that clears ACTIVATED.
                    settingManager.remove(KDCReaderSettingManager.Setting.ACTIVATED);
                    iRet = 0;
                    break;
                case USB_HOST:
                    // USB host mode needs API level 12 and the usb.host system feature.
                    if (Build.VERSION.SDK_INT < 12) break;

                    context = wrContext.get();

                    if (context != null && context.getPackageManager().hasSystemFeature("android.hardware.usb.host")) {
                        newConnection = new KDCUsbConnection(context, this, null, this);
                        settingManager.add(KDCReaderSettingManager.Setting.ACTIVATED);
                        iRet = 0;
                    }
                    break;
                case SOFTWARE_DECODER:
                    context = wrContext.get();

                    if (context != null) {
                        newConnection = new KDCSWDecoderConnection(context, this, null, this);
                        settingManager.add(KDCReaderSettingManager.Setting.ACTIVATED);
                        iRet = 0;
                    }
                    break;
                default:
                    break;
            }

            if(iRet == 0) {
                Log.i("KDCReader", "New Connection Mode : " + mode);
                // The old connection is cleaned up before the new one becomes current.
                cleanupConnection();

                mConnectionMode = mode;
                connection = newConnection;
            }
        } else {
            iRet = 0;
        }

        return  iRet;
    }

    /**
     * Picks the connection mode and agent for targetDevice by its sub-type.
     */
    private void selectConnectionMode(KDCDevice targetDevice) {
        boolean isDecoderAgentUsed = false;

        // Auto mode switching only runs when AUTO_CONNECTION_MODE is set and the mode is not
        // EZVSP. Sub-types other than those listed fall back to Bluetooth classic. If
        // SetConnectionMode fails, it is ignored and the previous mode remains.
        if (settingManager.exist(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE) && GetConnectionMode() != KDCConstants.ConnectionMode.EZVSP) {
            switch (targetDevice.GetSubType()) {
                case "SMART":
                    SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_SMART);
                    break;
                case "USBDEVICE":
                    SetConnectionMode(KDCConstants.ConnectionMode.USB_HOST);
                    break;
                case "SWDECODER":
                    SetConnectionMode(KDCConstants.ConnectionMode.SOFTWARE_DECODER);
                    break;
                default:
                    SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_CLASSIC);
                    break;
            }
        }

        if (GetConnectionMode() != KDCConstants.ConnectionMode.EZVSP) {
            switch (targetDevice.GetSubType()) {
                case "SWDECODER":
                    isDecoderAgentUsed = true;
                    // An existing software-decode agent is reused rather than rebuilt.
                    if (connectionAgent instanceof KDCConnectionSWDecodeAgent) break;

                    if (connectionAgent != null) connectionAgent.dispose();

                    // The decoder context is preferred, with the main context as the fallback.
                    Context context = wrSWDecoderContext.get();

                    if (context != null) {
                        connectionAgent = new KDCConnectionSWDecodeAgent(context);
                    } else connectionAgent = new KDCConnectionSWDecodeAgent(wrContext.get());
                    break;
            }
        }

        // Every other case needs a device agent. An existing one is kept; any other agent is
        // disposed before it is replaced.
        if (isDecoderAgentUsed || connectionAgent instanceof KDCConnectionDeviceAgent) return;

        if (connectionAgent != null) connectionAgent.dispose();

        connectionAgent = new KDCConnectionDeviceAgent(wrContext.get());
    }

    /**
     * <p>Get <SPAN style="text-decoration:underline">Connection Mode</SPAN>.<BR>
     * @see         KDCConstants.ConnectionMode
     * @return            Connection Mode<BR>
     */
    public KDCConstants.ConnectionMode GetConnectionMode() { return mConnectionMode; }
}
