package pelvatia.kdc.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.license.ActivationManager;
import com.honeywell.license.ActivationResult;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Reader front end that sends commands through connectionAgent and receives scan, connection,
 * error and software-decoder callbacks. The POS methods return 0 on success, the
 * checkExecCondition code when it blocks, or 514 when an argument is out of range.
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx2, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener, KDCConnectionSWAgentListener {
    private final KDCReaderSettingManager settingManager;
    private final KDCSWDecoderActivationManager activationManager;
    private KDCBarcodeDataReceivedListener barcodeDataReceivedListener;
    private int mConnectionState = 0;
    private KDCConnectionAgent connectionAgent;

    private boolean bIsSoftwareTrigger;

    private WeakReference<Context> wrSWDecoderContext;
    private KDCSWBarcodeDataReceivedListener swBarcodeDataReceivedListener;
    private boolean isSwBarcodeListenerEnabled;

    public int SetDisplayMessage_POS(String line1Message, String line2Message, String line3Message, String line4Message, KPOSConstants.KPOSLocale locale, short timeout)
    {
        byte[] byteData;

        // Busy and not-activated checks run before argument checks, so they take priority over
        // 514.
        int rc = checkExecCondition();
        if(rc != 0)
            return rc;

        // A null locale falls back to ENGLISH, and its encoding is used for the message text.
        locale = locale != null ? locale : KPOSConstants.KPOSLocale.ENGLISH;

        // 59 = 3 header bytes + 4 lines of 14 bytes, so each setMessageParam call must advance i
        // by 14 or the array overflows.
        byteData = new byte[59];

        int i = 0;

        // The timeout goes high byte first. For example, 300 (0x012C) is written as 0x01, 0x2C.
        byteData[i++] = (byte) ((int)(timeout >> 8) & 0xFF);
        byteData[i++] = (byte) ((int)timeout & 0xFF);
        byteData[i++] = locale.getId();

        i = setMessageParam(line1Message, 0, byteData, i, locale);
        i = setMessageParam(line2Message, 0, byteData, i, locale);
        i = setMessageParam(line3Message, 0, byteData, i, locale);
        i = setMessageParam(line4Message, 0, byteData, i, locale);

        KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)20994), byteData));
        return result.getResultCode();
    }
    public int SetDisplayMessageAndReadKeypad_POS(short textID1, short textID2, short textID3, short textID4, KPOSConstants.KPOSLocale locale, short keypadType, boolean isUseMask, short row, KPOSConstants.KPOSAlign align, short length, short timeout)
    {
        byte[] byteData;

        int rc = checkExecCondition();
        if(rc != 0)
            return rc;

        locale = locale != null ? locale : KPOSConstants.KPOSLocale.ENGLISH;

        // All range checks return before any buffer is built, so nothing is sent for bad
        // arguments.
        if (keypadType != 0 && keypadType != 1)
        {
            rc = 514;
            return rc;
        }

        if (row < 1 || row > 4)
        {
            rc = 514;
            return rc;
        }

        if (length < 1 || length > 13)
        {
            rc = 514;
            return rc;
        }

        // 16 = 3 header bytes + 4 text IDs of 2 bytes each + 5 keypad bytes.
        byteData = new byte[16];

        int i = 0;

        byteData[i++] = (byte)((int)(timeout >> 8) & 0xFF);
        byteData[i++] = (byte)((int)timeout & 0xFF);
        byteData[i++] = locale.getId();

        short[] texts = new short[] { textID1,textID2,textID3, textID4 };

        // Each text ID goes high byte first, just like the timeout.
        for (short id : texts)
        {
            byteData[i++] = (byte)((int)(id >> 8) & 0xFF);
            byteData[i++] = (byte)((int)id & 0xFF);
        }

        byteData[i++] = (byte)(keypadType & 0xFF);
        byteData[i++] = (byte)(isUseMask ? 1 : 0);
        byteData[i++] = (byte)(row & 0xFF);
        byteData[i++] = align.value();
        // This is the last byte of the buffer, so i is not advanced.
        byteData[i] = (byte)(length & 0xFF);

        KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)20995), byteData));
        return result.getResultCode();
    }
    public int SetDisplayMessageAndReadKeypad_POS(String line1Message, String line2Message, String line3Message, String line4Message, KPOSConstants.KPOSLocale locale, short keypadType, boolean isUseMask, short row, KPOSConstants.KPOSAlign align, short length, short timeout)
    {
        byte[] byteData;

        int rc = checkExecCondition();
        if(rc != 0)
            return rc;

        locale = locale != null ? locale : KPOSConstants.KPOSLocale.ENGLISH;

        if (keypadType != 0 && keypadType != 1)
        {
            rc = 514;
            return rc;
        }

        if (row < 1 || row > 4)
        {
            rc = 514;
            return rc;
        }

        if (length < 1 || length > 13)
        {
            rc = 514;
            return rc;
        }

        // 64 = 3 header bytes + 4 lines of 14 bytes + 5 keypad bytes, so the keypad fields land in
        // the last five slots.
        byteData = new byte[64];

        int i = 0;

        byteData[i++] = (byte) ((int)(timeout >> 8) & 0xFF);
        byteData[i++] = (byte) ((int)timeout & 0xFF);
        byteData[i++] = locale.getId();

        i = setMessageParam(line1Message, 0, byteData, i, locale);
        i = setMessageParam(line2Message, 0, byteData, i, locale);
        i = setMessageParam(line3Message, 0, byteData, i, locale);
        i = setMessageParam(line4Message, 0, byteData, i, locale);

        byteData[i++] = (byte)(keypadType & 0xFF);
        byteData[i++] = (byte)(isUseMask ? 1 : 0);
        byteData[i++] = (byte)(row & 0xFF);
        byteData[i++] = align.value();
        byteData[i] = (byte)(length & 0xFF);

        KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)20996), byteData));
        return result.getResultCode();
    }
    public int SetDisplayMessageAndSelectItem_POS(String line1Message, String line2Message, String line3Message, KPOSConstants.KPOSLocale locale, short startItem, String[] items, short timeout)
    {
        byte[] byteData;

        int rc = checkExecCondition();
        if(rc != 0)
            return rc;

        locale = locale != null ? locale : KPOSConstants.KPOSLocale.ENGLISH;

        if (items == null || items.length == 0)
        {
            rc = 514;
            return rc;
        }

        if (startItem < 1 || startItem > 4)
        {
            rc = 514;
            return rc;
        }

        // At most 8 items are sent; the rest are dropped
        List<String> itemList;
        if (items.length > 8)
        {
            itemList = Arrays.asList(items).subList(0, 8);
        }
        else
        {
            itemList = Arrays.asList(items);
        }

        // Header is 2 timeout bytes, 1 locale byte, 3 message lines of 14 bytes, then start item
        // and item count, so 3 + 42 + 2 = 47. Each item adds a 13-byte slot; 3 items give 47 + 39
        // = 86 bytes.
        int length = 47 + (13 * itemList.size());

        byteData = new byte[length];

        int i = 0;

        byteData[i++] = (byte) ((int)(timeout >> 8) & 0xFF);
        byteData[i++] = (byte) ((int)timeout & 0xFF);
        byteData[i++] = locale.getId();

        i = setMessageParam(line1Message, 0, byteData, i, locale);
        i = setMessageParam(line2Message, 0, byteData, i, locale);
        i = setMessageParam(line3Message, 0, byteData, i, locale);

        byteData[i++] = (byte) (int) startItem;
        // The count sent is the trimmed size, which is at most 8.
        byteData[i++] = (byte) itemList.size();

        byte[] temp;
        // Every item takes exactly 13 bytes. Longer text is cut to 13 and shorter text is left
        // zero-padded.
        for (String item : itemList)
        {
            try {
                temp = item.getBytes(locale.getEncoding());
                System.arraycopy(temp, 0, byteData, i, Math.min(temp.length, 13));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // i moves on even when encoding fails, so that slot stays zeroed and later items keep
            // their positions.
            i += 13;
        }

        KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)20997), byteData));
        return result.getResultCode();
    }
    public int ClearDisplayAndCancelKeypad_POS()
    {
        int rc = checkExecCondition();
        if(rc != 0)
            return rc;

        KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)20998)));
        return result.getResultCode();
    }
    public int StartDownload_POS()
    {
        int rc = checkExecCondition();
        if(rc != 0)
            return rc;

        KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)17409)));
        return result.getResultCode();
    }
    public int SendDownloadData_POS(short sequenceNumber, byte[] data)
    {
        byte[] byteData;

        int rc = checkExecCondition();
        if(rc != 0)
            return rc;

        // The payload is a 2-byte big-endian sequence number followed by data unchanged. data must
        // not be null.
        byteData = new byte[2 + data.length];

        int i = 0;

        byteData[i++] = (byte)((int)(sequenceNumber >> 8) & 0xFF);
        byteData[i] = (byte)((int)sequenceNumber & 0xFF);

        System.arraycopy(data, 0, byteData, 2, data.length);

        // Download chunks go through execDownloadCommand rather than execCommand.
        KPOSCommandResult result = execDownloadCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)17410), byteData));
        return result.getResultCode();
    }

    public boolean IsKDCReaderActivated() {
        return settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED);
    }

    public boolean IsReInitProcessEnabled() {
        return settingManager.exist(KDCReaderSettingManager.Setting.REINITIALIZATION_PROCESS);
    }

    public void EnableReInitProcess(boolean bEnabled) {
    }

    public boolean SendDisconnectNotification() {
        // Returns the command status, waiting with a wait time of 2000.
        KDCCommandResult result = execCommand(new KDCCommand("bTX").setWaitTime(2000));
        return result.getStatus();
    }

    public boolean IsBleAutoReconnectEnabled() {
        return settingManager.exist(KDCReaderSettingManager.Setting.AUTO_BLE_RECONNECTION);
    }

    public void EnableBleAutoReconnect(boolean bEnabled) {
        if (bEnabled) {
            settingManager.add(KDCReaderSettingManager.Setting.AUTO_BLE_RECONNECTION);
        } else {
            settingManager.remove(KDCReaderSettingManager.Setting.AUTO_BLE_RECONNECTION);
        }
    }

    /**
     * @return status code
     */
    private int checkExecCondition()
    {
        // Busy (3) is checked before activation (5), so a busy reader reports 3 even when it is
        // not activated.
        if(connectionAgent.isBusy())
        {
            return 3;
        }

        if(!settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED))
        {
            return 5;
        }

        return 0;
    }

    public String GetSDKRevisionHistory() {
        return "Please refer to Android.SDK.ReleaseNote.pdf instead.";
    }

    public KDCSWBarcodeDataReceivedListener GetSWBarcodeDataReceivedListener() {
        return swBarcodeDataReceivedListener;
    }

    public void SetSWBarcodeDataReceivedListener(KDCSWBarcodeDataReceivedListener listener) {
        this.swBarcodeDataReceivedListener = listener;
    }

    @Override
    public void onSWDecoderDataReceived(List<KDCSWData> swDataList) {
        // Decoded data is dropped unless the connection state is 3.
        if (mConnectionState != 3) {
            Log.e("KDCReader", "KDC Device is not connected.");
            return;
        }

        // When enabled, the list listener gets the whole batch at once. Otherwise each non-null
        // entry goes to the single-barcode listener. With no listener set, the data is discarded.
        if (isSwBarcodeListenerEnabled) {
            if (swBarcodeDataReceivedListener != null) {
                // The software-trigger flag is cleared before every delivery.
                bIsSoftwareTrigger = false;
                swBarcodeDataReceivedListener.SwBarcodeDataReceived(swDataList);
            }
        } else {
            for(KDCSWData kdcSwData:swDataList) {
                if(kdcSwData == null) {
                    Log.e("KDCReader", "wedgeData is null.");
                    continue;
                }

                if (barcodeDataReceivedListener != null) {
                    bIsSoftwareTrigger = false;
                    barcodeDataReceivedListener.BarcodeDataReceived(kdcSwData);
                }
            }
        }
    }

    public void SetSoftwareDecoderContext(Context context) {
        // This is held weakly so the reader does not keep the context alive.
        // ActivateSoftwareDecoder falls back to its own context once this one is gone.
        wrSWDecoderContext = new WeakReference<>(context);
    }

    /**
     * The result code starts at 62720 and stays there, with a null message and null device ID,
     * when context is null. It also stays there when the cached path finds no stored entitlement
     * ID.
     */
    public KDCSWDecoderActivationResult ActivateSoftwareDecoder(Context context, String pelvatiaActivationCode) {
        KDCSWDecoderActivationResult swDecoderActivationResult = new KDCSWDecoderActivationResult();

        ActivationResult honeywellActivationResult = null;
        int resultCode = 62720;
        String resultMsg = null;
        String deviceId = null;

        if (!isSwiftDecoderLoaded()) {
            swDecoderActivationResult.setResultCode(62772);
            swDecoderActivationResult.setResultMessage("Software decoder library not loaded.");
            return swDecoderActivationResult;
        }

        Map<ActivationResult, Integer> HONEYWELL_MAPPING_TABLE = new HashMap<>();
        HONEYWELL_MAPPING_TABLE.put(ActivationResult.FAILED_UNKNOWN, 62774);
        HONEYWELL_MAPPING_TABLE.put(ActivationResult.SUCCESS, 0);
        HONEYWELL_MAPPING_TABLE.put(ActivationResult.FAILED_NOT_CREATED, 62721);
        HONEYWELL_MAPPING_TABLE.put(ActivationResult.FAILED_INSUFFICIENT_MEMORY, 62722);
        HONEYWELL_MAPPING_TABLE.put(ActivationResult.FAILED_ALREADY_CREATED, 62723);
        HONEYWELL_MAPPING_TABLE.put(ActivationResult.FAILED_FOLDER_PATH_ERROR, 62724);
        HONEYWELL_MAPPING_TABLE.put(ActivationResult.FAILED_DEVICEID_ERROR, 62725);
        HONEYWELL_MAPPING_TABLE.put(ActivationResult.FAILED_DEVICETYPE_ERROR, 62726);
        HONEYWELL_MAPPING_TABLE.put(ActivationResult.FAILED_CUSTOMERID_ERROR, 62727);
        HONEYWELL_MAPPING_TABLE.put(ActivationResult.FAILED_DEACTIVATION_NOT_ALLOWED, 62728);
        HONEYWELL_MAPPING_TABLE.put(ActivationResult.FAILED_CURL_FAILURE, 62729);
        HONEYWELL_MAPPING_TABLE.put(ActivationResult.FAILED_FLEXERA_FAILURE, 62730);
        HONEYWELL_MAPPING_TABLE.put(ActivationResult.FAILED_INVALID_KEY, 62731);
        HONEYWELL_MAPPING_TABLE.put(ActivationResult.FAILED_CLOCK_WINDBACK_DETECTED, 62732);
        HONEYWELL_MAPPING_TABLE.put(ActivationResult.FAILED_FLEXERA_COM, 62734);
        HONEYWELL_MAPPING_TABLE.put(ActivationResult.FAILED_FLEXERA_NO_RESPONSE, 62735);
        HONEYWELL_MAPPING_TABLE.put(ActivationResult.FAILED_NOT_ACTIVATED, 62770);
        HONEYWELL_MAPPING_TABLE.put(ActivationResult.FAILED_CURL_HOST_NOT_FOUND, 62737);
        HONEYWELL_MAPPING_TABLE.put(ActivationResult.FAILED_ALL_FEATURES_EXPIRED, 62738);
        HONEYWELL_MAPPING_TABLE.put(ActivationResult.FAILED_PERPETUAL_LICENSE, 62739);
        HONEYWELL_MAPPING_TABLE.put(ActivationResult.FAILED_LICENSE_INACTIVE, 62740);
        HONEYWELL_MAPPING_TABLE.put(ActivationResult.FAILED_BLANK_ID, 62741);

        Map<Integer, String> HONEYWELL_DESC_MAPPING_TABLE = new HashMap<>();
        HONEYWELL_DESC_MAPPING_TABLE.put(62774, "[SW] Activation unknown fail.");
        HONEYWELL_DESC_MAPPING_TABLE.put(62721, "[SW] License Manager not created.");
        HONEYWELL_DESC_MAPPING_TABLE.put(62722, "[SW] LM has insufficient memory.");
        HONEYWELL_DESC_MAPPING_TABLE.put(62723, "[SW] LM already created.");
        HONEYWELL_DESC_MAPPING_TABLE.put(62724, "[SW] LM cannot write to specified path.");
        HONEYWELL_DESC_MAPPING_TABLE.put(62725, "[SW] LM Device Id error");
        HONEYWELL_DESC_MAPPING_TABLE.put(62726, "[SW] LM device type error.");
        HONEYWELL_DESC_MAPPING_TABLE.put(62727, "[SW] License Manager customer Id error.");
        HONEYWELL_DESC_MAPPING_TABLE.put(62728, "[SW] Deactivation not allowed for your license type.");
        HONEYWELL_DESC_MAPPING_TABLE.put(62729, "[SW] No valid activation id attached to the entitlement Id.");
        HONEYWELL_DESC_MAPPING_TABLE.put(62730, "[SW] Communication with server was successful, but activation has failed for an unknown reason.");
        HONEYWELL_DESC_MAPPING_TABLE.put(62731, "[SW] Invalid key error");
        HONEYWELL_DESC_MAPPING_TABLE.put(62732, "[SW] Clock windback detected. System time has been altered.");
        HONEYWELL_DESC_MAPPING_TABLE.put(62733, "[SW] No license available.");
        HONEYWELL_DESC_MAPPING_TABLE.put(62734, "[SW] Communication with server was successful, but it is not responding.");
        HONEYWELL_DESC_MAPPING_TABLE.put(62735, "[SW] No response from server, please check the access to Internet.");
        HONEYWELL_DESC_MAPPING_TABLE.put(62770, "[SW] Deactivation failed, Not activated.");
        HONEYWELL_DESC_MAPPING_TABLE.put(62737, "[SW] Resolve host name failed. Not activated.");
        HONEYWELL_DESC_MAPPING_TABLE.put(62738, "[SW] Activation failed. Features expired.");
        HONEYWELL_DESC_MAPPING_TABLE.put(62739, "[SW] Validity check failed. License Perpetual.");
        HONEYWELL_DESC_MAPPING_TABLE.put(62740, "[SW] Validity check failed. License inactive.");
        HONEYWELL_DESC_MAPPING_TABLE.put(62741, "[SW] Entitlement or Activation ID is blank.");

        Map<Integer, Integer> PELVATIA_MAPPING_TABLE = new HashMap<>();
        PELVATIA_MAPPING_TABLE.put(1001, 62821);
        PELVATIA_MAPPING_TABLE.put(1002, 62822);
        PELVATIA_MAPPING_TABLE.put(1003, 62823);
        PELVATIA_MAPPING_TABLE.put(1004, 62824);
        PELVATIA_MAPPING_TABLE.put(1005, 62825);
        PELVATIA_MAPPING_TABLE.put(1006, 62826);
        PELVATIA_MAPPING_TABLE.put(1100, 62827);

        if (context != null) {
            deviceId = GetSoftwareDecoderDeviceId(context);
            Calendar calendar = Calendar.getInstance();

            // The given code is saved before the activation checks below.
            if (!activationManager.isSamePelvatiaCode(context, pelvatiaActivationCode)) {
                activationManager.setPelvatiaCode(context, pelvatiaActivationCode);
            }

            // The cached path is used only when the code is already activated and no recheck is
            // due. Anything else goes through online activation.
            if (activationManager.isPelvatiaCodeActivated(context) && !activationManager.isPelvatiaCodeCheckRequired(context, calendar.getTime())) {
                String entitlementId = activationManager.getHoneywellCode(context);
                if (entitlementId != null && !entitlementId.isEmpty()) {
                    // The library is activated only if it is not already. An already-active
                    // library counts as SUCCESS.
                    if (!ActivationManager.isActivated(context)) {
                        honeywellActivationResult = ActivationManager.activateEntitlement(context, entitlementId);
                    } else {
                        honeywellActivationResult = ActivationResult.SUCCESS;
                    }
                }
            } else {
                try {
                    HashMap<String, Object> mapResult = activationManager.activate(context, pelvatiaActivationCode, deviceId);
                    String entitlementId = (String) mapResult.get("refKey");
                    Integer returnCode = (Integer) mapResult.get("code");
                    resultMsg = (String) mapResult.get("codeMsg");

                    if (returnCode != null) {
                        // Only server code 1000 with a non-empty refKey counts as success. The
                        // entitlement ID must also be stored before the library is activated,
                        // otherwise the result is 62771.
                        if (returnCode == 1000 && entitlementId != null && !entitlementId.isEmpty()) {
                            if (activationManager.setHoneywellCode(context, entitlementId)) {
                                if (!ActivationManager.isActivated(context)) {
                                    honeywellActivationResult = ActivationManager.activateEntitlement(context, entitlementId);
                                } else {
                                    honeywellActivationResult = ActivationResult.SUCCESS;
                                }

                                // If Honeywell activation is performed successfully, set PELVATIA activation status to true.
                                if (honeywellActivationResult == ActivationResult.SUCCESS) {
                                    activationManager.setPelvatiaCodeActivationStatus(context, true, calendar.getTime());
                                }
                            } else {
                                resultCode = 62771;
                            }
                        } else {
                            Integer code;
                            code = PELVATIA_MAPPING_TABLE.get(returnCode);
                            // Server codes missing from PELVATIA_MAPPING_TABLE become 62720.
                            resultCode = code != null ? code : 62720;

                            // When activation fails, set the Honeywell code to blank and the activation status value to false.
                            activationManager.setHoneywellCode(context, "");
                            activationManager.setPelvatiaCodeActivationStatus(context, false, null);
                        }
                    } else {
                        // A response without "code" is treated the same as an unparsable one.
                        resultCode = 62773;
                        resultMsg = "Invalid response.";
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    resultCode = 62773;
                    // Both exceptions share code 62773 and differ only in the message.
                    if (e instanceof JSONException)
                        resultMsg = "Invalid response.";
                    else
                        resultMsg = "Network problem.";
                }
            }
        }

        // A library result overrides both the code and the server message set above.
        if (honeywellActivationResult != null) {
            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_SW, "KDCReader", "Activation result from engine is " + honeywellActivationResult.getValue());

            Integer code;
            code = HONEYWELL_MAPPING_TABLE.get(honeywellActivationResult);
            // Library results missing from the table become 62774.
            resultCode = code != null ? code : 62774;

            // SUCCESS maps to 0, which has no description, so the message is null on success.
            resultMsg = HONEYWELL_DESC_MAPPING_TABLE.get(resultCode);

            // Engine initialization (HSMDecoder)
            if (honeywellActivationResult == ActivationResult.SUCCESS) {
                Context swDecoderCtx = wrSWDecoderContext.get();
                if (swDecoderCtx != null) {
                    HSMDecoder.getInstance(swDecoderCtx);
                } else {
                    HSMDecoder.getInstance(context);
                }
            }
        }

        swDecoderActivationResult.setResultCode(resultCode);
        swDecoderActivationResult.setResultMessage(resultMsg);
        swDecoderActivationResult.setDeviceId(deviceId);

        return swDecoderActivationResult;
    }

    public boolean IsSoftwareDecoderActivated(Context context) {
        boolean bRet = false;

        // Check the activation state of software decoder library and PELVATIA
        if (isSwiftDecoderLoaded() && context != null && activationManager != null) {
            if (activationManager.isPelvatiaCodeActivated(context)){
                bRet = ActivationManager.isActivated(context);
            }
        }

        return bRet;
    }

    public void SetSoftwareDecoderActivationPeriod(Context context, int period) {
        if(context != null && activationManager != null)
            activationManager.setActivationPeriod(context, Math.max(period, 0));
    }

    @SuppressLint("HardwareIds")
    public String GetSoftwareDecoderDeviceId(Context context) {
        String androidId = null;

        if (context != null) {
            // ANDROID_ID is also sent as the device ID during online activation. It is null when
            // context is null.
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return androidId;
    }

    public boolean SetSoftwareDecoderSetting(KDCSWDecoderSetting swDecoderSetting) {
        boolean bRet = false;

        // This applies only when connected through the software-decode agent. It returns false if
        // serialization yields null.
        if (isSwiftDecoderLoaded() && connectionAgent instanceof KDCConnectionSWDecodeAgent) {
            byte[] byteParam;

            byteParam = KDCUtils.serialize(swDecoderSetting);
            if (byteParam != null) {
                KDCCommandResult result = execCommand(new KDCCommand("SWdS", byteParam.length, byteParam));
                bRet = result.getStatus();
            }
        }

        return bRet;
    }
}
