package pelvatia.kdc.sdk;

import android.content.Context;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx2, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener, KDCConnectionSWAgentListener {
    private WeakReference<Context> wrContext;
    private KDCDeviceInfo kdcDeviceInfo;
    private KDCSyncOptions kdcSyncOptions;
    private KDCConnectionAgent connectionAgent;
    private KDCConnection connection;

    // Kill UHF Tag.
    public boolean KillUHFTag(byte[] killPassword, UHFStatus status) {

        boolean bRet = false;

        UHFStatus stat = status;
        if (stat == null) stat = new UHFStatus();
        // 256 is preset so that every early return leaves a non-zero error code in the caller's
        // status. It is overwritten only once a response header parses.
        stat.setErrorCode(256);

        if ((killPassword == null || killPassword.length == 0)) return bRet;

        // In HEX_DECIMAL mode the bytes are already ASCII hex text and are used as is. Otherwise
        // the raw bytes are converted to hex text.
        boolean isHexDecimal = (stat.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL);

        if (isUHFAttached() == true) {

            String killPasswordStr = (isHexDecimal == true) ? new String(killPassword) : KDCConverter.ToHexString(killPassword);

            final int KillPasswordHexLength = 8;

            // The password is forced to exactly 8 characters. Longer input is cut, and shorter
            // input is right-padded with '0', so "1234" becomes "12340000".
            if (killPasswordStr.length() > KillPasswordHexLength) {
                killPasswordStr = killPasswordStr.substring(0, KillPasswordHexLength);
            }
            else if (killPasswordStr.length() < KillPasswordHexLength) {
                StringBuilder resultBuilder = new StringBuilder(killPasswordStr);
                for (int i = killPasswordStr.length(); i < KillPasswordHexLength; i++)
                    resultBuilder.append("0");
                killPasswordStr = resultBuilder.toString();
            }

            KDCCommand command = new KDCCommand("GRUZ", killPasswordStr).setTerminator("#").setWaitTime(15000);
            KDCCommandResult result = execCommand(command);
            // Success needs both a parsed header and a device error code of 0.
            if (parseUHFResponseHeader(result, stat) && stat.GetErrorCode() == 0) bRet = true;
        }
        return bRet;
    }

    // Set UHF Untraceable Parameter.
    public boolean SetUHFUntraceable(int xpc, int epc, int tid, int user, int range, byte[] pwd, UHFStatus status) {

        boolean bRet = false;

        final List<Integer> controlParameters = new ArrayList<>();

        UHFStatus stat = status;
        if (stat == null) stat = new UHFStatus();
        stat.setErrorCode(256);

        if ((pwd == null || pwd.length == 0)) return bRet;

        boolean isHexDecimal = (stat.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL);

        // The insertion order xpc, epc, tid, user, range is the field order sent to the device.
        // Each value keeps only its low 8 bits, and the password follows the last ';'.
        controlParameters.add(xpc);
        controlParameters.add(epc);
        controlParameters.add(tid);
        controlParameters.add(user);
        controlParameters.add(range);

        if (isUHFAttached() == true) {

            StringBuilder parameterStrBuilder = new StringBuilder();
            for (int applyValue : controlParameters) {
                parameterStrBuilder.append(KDCConverter.ToHexString(applyValue & 0xFF));
                parameterStrBuilder.append(";");
            }

            String killPasswordStr = (isHexDecimal == true) ? new String(pwd) : KDCConverter.ToHexString(pwd);

            final int KillPasswordHexLength = 8;

            // The same 8-character rule as KillUHFTag applies: truncate when longer, pad with '0'
            // when shorter.
            if (killPasswordStr.length() > KillPasswordHexLength) {
                killPasswordStr = killPasswordStr.substring(0, KillPasswordHexLength);
            }
            else if (killPasswordStr.length() < KillPasswordHexLength) {
                StringBuilder resultBuilder = new StringBuilder(killPasswordStr);
                for (int i = killPasswordStr.length(); i < KillPasswordHexLength; i++)
                    resultBuilder.append("0");
                killPasswordStr = resultBuilder.toString();
            }

            parameterStrBuilder.append(killPasswordStr);

            KDCCommand command = new KDCCommand("GRUS", parameterStrBuilder.toString()).setTerminator("#").setWaitTime(15000);
            KDCCommandResult result = execCommand(command);
            if (parseUHFResponseHeader(result, stat) && stat.GetErrorCode() == 0) bRet = true;
        }
        return bRet;
    }

    // Set UHF Select Parameter.
    public boolean SetUHFSelectParameter(int target, int action, KDCConstants.UHFMemoryBank memoryBank, int bitPtrAddress, int maskBitLength, byte[] mask, boolean isTruncated, UHFStatus status) {

        boolean bRet = false;

        UHFStatus stat = status;
        if (stat == null) stat = new UHFStatus();
        stat.setErrorCode(256);

        // A zero-length mask is allowed here, unlike the password and message checks elsewhere.
        if ((memoryBank == null || mask == null)) return bRet;

        StringBuilder stringBuilder = new StringBuilder();
        boolean isHexDecimal = (stat.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL);

        // Both limits describe 256 bits: 64 hex characters in HEX_DECIMAL mode, or 32 raw bytes
        // otherwise.
        final int HEX_MASK_LIMIT = 64; /* 256/4 */
        final int ASCII_MASK_LIMIT = 32; /* 256/8 */

        int maskLimitSize = isHexDecimal == true ? HEX_MASK_LIMIT : ASCII_MASK_LIMIT;

        if (mask.length > maskLimitSize) { // MASK( 256 bit error ).
            return bRet;
        }

        int remainder = 0;

        if (isUHFAttached() == true) {

            String maskStr = (isHexDecimal == true) ? new String(mask) : KDCConverter.ToHexString(mask);

            final int byteUnit = 8;
            final int ascii_hex_unit = 2;

            // Fulfill a remainder value to last data.
            remainder = maskStr.length() % ascii_hex_unit;
            if (remainder != 0) {
                stringBuilder.setLength(0);
                stringBuilder.trimToSize();
                stringBuilder.append(maskStr);
                for (int i = remainder; i < ascii_hex_unit; i++)
                    stringBuilder.append("0");
                maskStr = stringBuilder.toString();

            }
            // Align to byte unit length.
            int byteUnitMaskBitLength = (maskBitLength / byteUnit) + ((maskBitLength % byteUnit) != 0 ? 1 : 0);
            int maskStrValue = byteUnitMaskBitLength * ascii_hex_unit;
            if (maskStrValue != 0) {
                if (maskStrValue > maskStr.length()) {
                    maskBitLength = ((maskStr.length() * byteUnit) / ascii_hex_unit);
                } else if (maskStrValue < maskStr.length()) {
                    maskStr = maskStr.substring(0, maskStrValue);
                }
            }
            stringBuilder.setLength(0);
            stringBuilder.trimToSize();
            stringBuilder.append(KDCConverter.ToHexString(target & 0xFF)).append(";")
                    .append(KDCConverter.ToHexString(action & 0xFF)).append(";")
                    .append(KDCConverter.ToHexString((memoryBank.ordinal()) & 0xFF)).append(";")
                    .append(KDCConverter.ToHexString(KDCConverter.To4ByteArray(bitPtrAddress))).append(";")
                    .append(KDCConverter.ToHexString(maskBitLength & 0xFF)).append(";")
                    .append(maskStr).append(";")
                    .append(KDCConverter.ToHexString((isTruncated == true) ? 1 : 0));

            KDCCommand command = new KDCCommand("GRUES", stringBuilder.toString()).setTerminator("#").setWaitTime(15000);
            KDCCommandResult result = execCommand(command);
            if (parseUHFResponseHeader(result, stat) && stat.GetErrorCode() == 0) bRet = true;
        }
        return bRet;
    }


    // Get UHF Select Parameter.
    public UHFResult GetUHFSelectParameter(UHFStatus status) {

        UHFResult uhfResult = null;

        UHFStatus stat = status;
        if (stat == null) stat = new UHFStatus();
        stat.setErrorCode(256);

        boolean isHexDecimal = (stat.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL);

        if (isUHFAttached() == true) {

            // This command carries no payload and no terminator, unlike the matching set command.
            KDCCommand command = new KDCCommand("GRUEG").setWaitTime(15000);
            KDCCommandResult result = execCommand(command);
            if (parseUHFResponseHeader(result, stat) && stat.GetErrorCode() == 0) {

                try {
                    // Skips the five-character header. Seven ';'-separated fields are required and
                    // any extras are ignored. Too few fields or a non-hex field returns null, even
                    // though the status already reads 0.
                    String parseStr = result.getResult().substring(5);
                    String[] applyValue = parseStr.split(";");

                    if (applyValue.length >= 7) { // at least,7
                        int target, action, bitPtrAddress, maskBitLength;
                        byte[] mask;
                        boolean isTruncated;
                        KDCConstants.UHFMemoryBank memoryBank;

                        target = Integer.valueOf(applyValue[0], 16); // field min 0 to max 0xFF.
                        action = Integer.valueOf(applyValue[1], 16); // field min 0 to max 0xFF.
                        memoryBank = KDCConstants.UHFMemoryBank.getMemoryBank(Integer.valueOf(applyValue[2], 16));
                        bitPtrAddress = Integer.valueOf(applyValue[3], 16);
                        maskBitLength = Integer.valueOf(applyValue[4], 16); // field min 0 to max 0xFF.

                        isTruncated = KDCConverter.ToBoolean(applyValue[6].getBytes());

                        // The mask keeps the form of the data-format setting: the hex text as
                        // bytes in HEX_DECIMAL mode, and decoded raw bytes otherwise.
                        if (isHexDecimal)
                            mask = applyValue[5].getBytes(); // field length min 0 to max 64 byte.
                        else
                            mask = KDCConverter.ASCIIHexString2HexArray(applyValue[5]); // field length min 0 to max 32 byte.

                        uhfResult = new UHFResult();
                        uhfResult.setSelectParameter(new UHFResult.SelectParameter(target, action, memoryBank, bitPtrAddress, maskBitLength, mask, isTruncated));
                    }
                } catch (NumberFormatException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
        return uhfResult;
    }

    // Set UHF Query Parameter.
    public boolean SetUHFQueryParameter(int dr, int m, int trExt, int sel, int session, int target, int q, UHFStatus status) {

        boolean bRet = false;

        UHFStatus stat = status;
        if (stat == null) stat = new UHFStatus();
        stat.setErrorCode(256);

        if (isUHFAttached() == true) {

            StringBuilder stringBuilder = new StringBuilder();

            // The seven fields are sent in this order, each reduced to its low 8 bits and
            // separated by ';'.
            stringBuilder.append(KDCConverter.ToHexString(dr & 0xFF)).append(";")
                    .append(KDCConverter.ToHexString(m & 0xFF)).append(";")
                    .append(KDCConverter.ToHexString(trExt & 0xFF)).append(";")
                    .append(KDCConverter.ToHexString(sel & 0xFF)).append(";")
                    .append(KDCConverter.ToHexString(session & 0xFF)).append(";")
                    .append(KDCConverter.ToHexString(target & 0xFF)).append(";")
                    .append(KDCConverter.ToHexString(q & 0xFF));

            KDCCommand command = new KDCCommand("GRUYS", stringBuilder.toString()).setTerminator("#").setWaitTime(15000);
            KDCCommandResult result = execCommand(command);

            if (parseUHFResponseHeader(result, stat) && stat.GetErrorCode() == 0) bRet = true;
        }
        return bRet;
    }

    // Get UHF Query Parameter.
    public UHFResult GetUHFQueryParameter(UHFStatus status) {

        UHFResult uhfResult = null;

        UHFStatus stat = status;
        if (stat == null) stat = new UHFStatus();
        stat.setErrorCode(256);

        if (isUHFAttached() == true) {

            KDCCommand command = new KDCCommand("GRUYG").setWaitTime(15000);
            KDCCommandResult result = execCommand(command);

            if (parseUHFResponseHeader(result, stat) && stat.GetErrorCode() == 0) {

                try {
                    // Skips the five-character header. Fewer than seven fields, or any field that
                    // is not hex, leaves the result null despite a zero error code.
                    String parseStr = result.getResult().substring(5);
                    String[] applyValue = parseStr.split(";");

                    if (applyValue.length >= 7) { // at least,7

                        int dr, m, trExt, sel, session, target, q;

                        dr = Integer.parseInt(applyValue[0], 16);
                        m = Integer.parseInt(applyValue[1], 16);
                        trExt = Integer.parseInt(applyValue[2], 16);
                        sel = Integer.parseInt(applyValue[3], 16);
                        session = Integer.parseInt(applyValue[4], 16);
                        target = Integer.parseInt(applyValue[5], 16);
                        q = Integer.parseInt(applyValue[6], 16);

                        uhfResult = new UHFResult();
                        uhfResult.setQueryParameter(new UHFResult.QueryParameter(dr, m, trExt, sel, session, target, q));
                    }
                } catch (NumberFormatException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
        return uhfResult;
    }

    // Authenticate UHF Tag.
    public byte[] AuthenticateUHFTag(int senRep, int incRepLen, int csi, int messageBitLength, byte[] message, UHFStatus status) {

        byte[] data = null;
        StringBuilder stringBuilder = new StringBuilder();

        UHFStatus stat = status;
        if (stat == null) stat = new UHFStatus();
        stat.setErrorCode(256);

        if ((message == null || message.length == 0)) return data;

        boolean isHexDecimal = (stat.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL);

        int remainder = 0;

        if (isUHFAttached() == true) {

            String messageStr = (isHexDecimal == true) ? new String(message) : KDCConverter.ToHexString(message);

            final int byteUnit = 8;
            final int ascii_hex_unit = 2;

            // Fulfill a remainder value to last data.
            remainder = messageStr.length() % ascii_hex_unit;
            if (remainder != 0) {
                stringBuilder.setLength(0);
                stringBuilder.trimToSize();
                stringBuilder.append(messageStr);
                for (int i = remainder; i < ascii_hex_unit; i++) stringBuilder.append("0");
                messageStr = stringBuilder.toString();
            }

            // Align to byte unit length.
            int byteUnitMaskBitLength = (messageBitLength / byteUnit) + ((messageBitLength % byteUnit) != 0 ? 1 : 0);
            int messageStrValue = (byteUnitMaskBitLength * ascii_hex_unit);
            if (messageStrValue != 0) {
                if (messageStrValue > messageStr.length()) {
                    messageBitLength = ((messageStr.length() * byteUnit) / ascii_hex_unit);
                } else if (messageStrValue < messageStr.length()) {
                    messageStr = messageStr.substring(0, messageStrValue);
                }
            }

            stringBuilder.setLength(0);
            stringBuilder.trimToSize();
            // The field order is fixed: three 2-digit fields, then the bit length as 4 hex digits
            // holding only its low 16 bits, then the message.
            stringBuilder.append(String.format(Locale.US, "%02X", (senRep & 0xFF))).append(";")
                    .append(String.format(Locale.US, "%02X", (incRepLen & 0xFF))).append(";")
                    .append(String.format(Locale.US, "%02X", (csi & 0xFF))).append(";")
                    .append(String.format(Locale.US, "%04X", (messageBitLength & 0xFFFF))).append(";")
                    .append(messageStr);

            KDCCommand command = new KDCCommand("GRUN", stringBuilder.toString()).setTerminator("#").setWaitTime(15000);
            KDCCommandResult result = execCommand(command);
            if (parseUHFResponseHeader(result, stat) && stat.GetErrorCode() == 0) {
                try {

                    // The first five characters are the "H" plus error-code header already checked
                    // by parseUHFResponseHeader. The rest is the tag's reply.
                    String parseStr = result.getResult().substring(5);
                    if (isHexDecimal)
                        data = parseStr.getBytes();
                    else
                        data = KDCConverter.ASCIIHexString2HexArray(parseStr);

                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }
        return data;
    }

    /**
     * Accepts only replies that start with "H" in either case followed by four hex characters
     * holding the device error code. It returns true whenever that header parses, even for a
     * non-zero code, so callers must also check GetErrorCode() == 0. A null or missing result
     * leaves the status at its preset 256.
     */
    private boolean parseUHFResponseHeader(KDCCommandResult result, UHFStatus status) {

        boolean bRet = false;

        if (result != null) {

            if (result.getResult() == null) return bRet;

            try {

                String pattern = result.getResult().substring(0, 1);

                if (pattern.equalsIgnoreCase("H")) {

                    String parseStr = result.getResult().substring(1, 5);
                    int errorStatus = KDCConverter.ToInt32(KDCConverter.HexString2HexBytes(parseStr));

                    if (status != null)
                        status.setErrorCode(errorStatus);

                    bRet = true;
                }

            }catch (IndexOutOfBoundsException e){
                e.printStackTrace();
            }


        }

        return bRet;

    }

    // Get the SD Finding Range.
    public KDCConstants.SDFindingRange GetSDFindingRange() {
        KDCCommandResult result = execCommand(new KDCCommand("bTS1G"));
        return KDCConstants.SDFindingRange.getSDFindingRangeByValue(KDCConverter.ToInt32Ex(result.getRawResult()));
    }

    // Set the SD Finding Range.
    public boolean SetSDFindingRange(KDCConstants.SDFindingRange range) {
        // A null range is rejected before any command is sent.
        if (range == null)
            return false;

        KDCCommand command = new KDCCommand("bTS1S", range.GetValue()).setTerminator("#");
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    // Get the status if HOST ALERT is ENABLED or DISABLED.
    public boolean IsSDFindingHostAlertEnabled() {
        KDCCommandResult result = execCommand(new KDCCommand("bTS2G"));
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    // Set the Host Alert ENABLED or DISABLED.
    public boolean EnableSDFindingHostAlert(boolean isEnable) {
        KDCCommandResult result = execCommand(new KDCCommand("bTS2S", isEnable));
        return result.getStatus();
    }

    // Get the status if BEEP is ENABLED or DISABLED.
    public boolean IsSDFindingBeepEnabled() {
        KDCCommandResult result = execCommand(new KDCCommand("bTS3G"));
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    // Set the Beep ENABLED or DISABLED.
    public boolean EnableSDFindingBeep(boolean isEnable) {
        KDCCommandResult result = execCommand(new KDCCommand("bTS3S", isEnable));
        return result.getStatus();
    }

    // Get the status if VIBRATOR is ENABLED or DISABLED.
    public boolean IsSDFindingVibratorEnabled() {
        KDCCommandResult result = execCommand(new KDCCommand("bTS4G"));
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    // Set the Vibrator ENABLED or DISABLED.
    public boolean EnableSDFindingVibrator(boolean isEnable) {
        KDCCommandResult result = execCommand(new KDCCommand("bTS4S", isEnable));
        return result.getStatus();
    }

    // Get the status if STORE is ENABLED or DISABLED.
    public boolean IsSDFindingStoreEnabled() {
        KDCCommandResult result = execCommand(new KDCCommand("bTS5G"));
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    // Set the Store ENABLED or DISABLED.
    public boolean EnableSDFindingStore(boolean isEnable) {
        KDCCommandResult result = execCommand(new KDCCommand("bTS5S", isEnable));
        return result.getStatus();
    }

    // Get the SD Finding Security Mode Data.
    public KDCConstants.SDFindingSecurity GetSDFindingSecurity() {
        KDCCommandResult result = execCommand(new KDCCommand("bTS6G"));
        return KDCConstants.SDFindingSecurity.getSDFindingSecurityByValue(KDCConverter.ToInt32Ex(result.getRawResult()));
    }

    // Set the SD Finding Security Mode Data.
    public boolean SetSDFindingSecurity(KDCConstants.SDFindingSecurity security) {
        // A null security mode is rejected before any command is sent.
        if (security == null)
            return false;

        KDCCommand command = new KDCCommand("bTS6S", security.GetValue()).setTerminator("#");
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    // Get the KEY data.
    public String GetSDFindingCustomKeyData() {
        KDCCommandResult result = execCommand(new KDCCommand("bTS7G"));
        String hexString = result.getResult();

        // Any reply that is not exactly 8 characters long is treated as missing. A valid reply is
        // returned in upper case.
        if (hexString == null || hexString.length() != 8)
            return null;

        return hexString.toUpperCase(Locale.US);
    }

    // Set the KEY data.
    public boolean SetSDFindingCustomKeyData(String hexKey) {
        // The key must be exactly 8 characters, all hex digits in either case. Any other input is
        // rejected without sending a command.
        final boolean isLengthValid = ((hexKey != null) && (hexKey.length() == 8));
        final boolean isHexValid = ((hexKey != null) && (hexKey.matches("[0-9a-fA-F]+")));

        if (!isLengthValid || !isHexValid)
            return false;

        KDCCommand command = new KDCCommand("bTS7S", hexKey).setTerminator("#");
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    // Get Interface Firmware Version
    public String GetInterfaceVersion() {
        // Only SKXPRO and SKX5 are queried. Other models, or no device info at all, return null
        // without sending a command.
        KDCConstantsPrivate.KDC.ModelConfig modelType = (kdcDeviceInfo != null) ? kdcDeviceInfo.getModelConfig() : null;
        boolean isLibraryMode = (modelType == KDCConstantsPrivate.KDC.ModelConfig.SKXPRO || modelType == KDCConstantsPrivate.KDC.ModelConfig.SKX5);

        if (isLibraryMode == true) {
            KDCCommandResult result = execCommand(new KDCCommand("Ib"));
            return result.getResult();
        }
        return null;
    }

    // Get Power Delivery Firmware Version
    public String GetPowerDeliveryVersion() {
        // Only SKXPRO and SKX5 are queried. Other models return null without contacting the
        // device.
        KDCConstantsPrivate.KDC.ModelConfig modelType = (kdcDeviceInfo != null) ? kdcDeviceInfo.getModelConfig() : null;
        boolean isLibraryMode = (modelType == KDCConstantsPrivate.KDC.ModelConfig.SKXPRO || modelType == KDCConstantsPrivate.KDC.ModelConfig.SKX5);

        if (isLibraryMode == true) {
            KDCCommandResult result = execCommand(new KDCCommand("Id"));
            return result.getResult();
        }
        return null;
    }

    // Get Bootloader Firmware Version
    public String GetBootloaderVersion() {
        KDCCommandResult result = execCommand(new KDCCommand("IB"));
        return result.getResult();
    }

    // Device firmware download.
    public void DownloadFirmware(KDCConstants.DownloadType downloadType, byte[] firmwareData, KDCDownloadListener listener) {

        KDCDownloader downloader = null;

        KDCFirmwareValidator validator = new KDCFirmwareValidator();

        // 62978 covers a missing type, missing data, data the validator rejects, and any case
        // where no downloader is chosen below.
        if (downloadType == null || firmwareData == null || !validator.validate(firmwareData)) {
            if (listener != null)
                listener.onError(62978);
            return;
        }

        // Any other agent is rejected with 62977. This includes the download agent installed
        // below, so a second download cannot start while one is running.
        if (!(connectionAgent instanceof KDCConnectionDeviceAgent)) {
            if (listener != null)
                listener.onError(62977);
            return;
        }

        byte[] binaryData = validator.getFirmware(firmwareData);

        switch (downloadType) {
            case KDC_FIRMWARE: {
                // Both versions are read here, while the regular device agent is still in place,
                // because the agent is replaced further down.
                String connectedFwVersion = GetKDCFirmwareVersion(true);
                String connectedBlVersion = GetBootloaderVersion();
                downloader = new KDCFirmwareDownloader(connectedFwVersion, connectedBlVersion);
            }
            break;

            case INTERFACE_FIRMWARE:
                downloader = new AtmegaDownloader();
                break;

            case POWER_DELIVERY_FIRMWARE:
                downloader = new CCGDownloader();
                break;

            case KDC_FIRMWARE_V2:
                downloader = new KDCFirmwareDownloaderV2(0);
                break;

            case BLE_FIRMWARE_V2:
                downloader = new KDCFirmwareDownloaderV2(1);
                break;

            // UHF firmware comes as hex text and is converted to binary first.
            case UHF_FIRMWARE_V2:
                try {

                    // If conversion yields no bytes, downloader stays null and the method reports
                    // 62978.
                    ArrayList<Byte> byteList = KDCConverter.ConvertHexToBinary(binaryData);
                    if (!byteList.isEmpty()) {
                        binaryData = new byte[byteList.size()];
                        int index = 0;
                        for(byte data : byteList){
                            binaryData[index++] = data;
                        }

                        downloader = new KDCFirmwareDownloaderV2(2);
                    }
                }catch (IndexOutOfBoundsException e){
                    e.printStackTrace();
                }
                break;

            case BOOTLOADER_FIRMWARE_V2:
                downloader = new KDCFirmwareDownloaderV2(128);
                break;

            default:
                break;
        }

        // if downloader is null returns.
        if (downloader == null) {
            if (listener != null)
                listener.onError(62978);
            return;
        }

        // V2 downloaders need the V2 download agent. Both agent types share the current
        // connection, sync options and this reader as listener.
        if (downloader instanceof KDCFirmwareDownloaderV2)
            connectionAgent = new KDCConnectionDownloadV2Agent(wrContext.get());
        else
            connectionAgent = new KDCConnectionDownloadAgent(wrContext.get());

        connectionAgent.initialize(kdcDeviceInfo, kdcSyncOptions);
        connectionAgent.setConnection(connection);
        connectionAgent.setAgentListener(this);

        downloader.setConnectionAgent(connectionAgent);

        downloader.setDownloadListener(listener);
        downloader.downloadToDevice(binaryData);

        downloader.dispose();

        // Restore the regular device agent after the download.
        connectionAgent = new KDCConnectionDeviceAgent(wrContext.get());
        connectionAgent.initialize(kdcDeviceInfo, kdcSyncOptions);
        connectionAgent.setConnection(connection);
        connectionAgent.setAgentListener(this);
    }

    public boolean IsDownloadV2Supported() {
        KDCCommandResult result = execCommand(new KDCCommand("Ix"));
        return result.getStatus();
    }

    /***
     * Gets the size of the test data.
     *
     * @return KDCConstants.TestDataSize
     */
    public KDCConstants.TestDataSize GetTestDataSize() {
        KDCCommandResult result = execCommand(new KDCCommand("GoBG"));
        // The reply is read as an index into TestDataSize, matching the ordinal that
        // SetTestDataSize sends.
        return KDCConstants.TestDataSize.getTestDataSizeByIndex(KDCConverter.ToInt32(result.getRawResult()));
    }

    /***
     * Sets the size of the test data.
     *
     * @param testDataSize   (KDCConstants.TestDataSize)
     * @return true if the command succeeded, otherwise false
     */
    public boolean SetTestDataSize(KDCConstants.TestDataSize testDataSize) {
        // The enum ordinal is the value sent, so reordering TestDataSize changes what the device
        // receives.
        KDCCommand command = new KDCCommand("GoBS", testDataSize.ordinal()).setTerminator("#");
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    /***
     * Reads the contents of the test data.
     *
     * @return Test data string.
     */
    public String ReadTestData() {
        // This command waits up to 10 seconds and does not wake the device first. A failed command
        // returns null rather than partial text.
        KDCCommand command = new KDCCommand("GoBP").setWaitTime(10000).setWakeupNeeded(false);
        KDCCommandResult result = execCommand(command);
        return result.getStatus() ? result.getResult() : null;
    }

}
