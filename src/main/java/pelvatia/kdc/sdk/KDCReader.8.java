package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothDevice;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.util.Log;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Receives device data and connection events, and hands each data kind to its registered listener
 * on a new worker thread, so listener code never runs on the connection's thread.
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx2, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener, KDCConnectionSWAgentListener {

    private final ReentrantLock connLock = new ReentrantLock();
    private final Condition connCond = connLock.newCondition();
    private volatile boolean disconnectByUser;
    private boolean bIsSoftwareTrigger;
    private KDCConnection connection;
    private KDCBarcodeDataReceivedListener barcodeDataReceivedListener;
    private KDCDataReceivedListener dataReceivedListener;
    private KDCMSRDataReceivedListener msrDataReceivedListener;
    private KDCNFCDataReceivedListener nfcDataReceivedListener;
    private KDCGPSDataReceivedListener gpsDataReceivedListener;
    private KDCDeviceInfo kdcDeviceInfo;
    private KDCSyncOptions kdcSyncOptions;
    private BarcodeDataThread barcodeThread;
    private NFCDataThread nfcThread;
    private MSRDataThread msrThread;
    private GPSDataThread gpsThread;
    private DataThread dataThread;
    private KPOSDataReceivedListener posDataReceivedListener;
    private KPOSDataThread posThread;
    private ConfigThread configThread;
    private boolean isDecryptEnabled;
    private byte[] aesKey;
    private int mConnectionState = 0;
    private KDCConnectionAgent connectionAgent;
    private KDCConstants.ReadingBeep readingBeep = KDCConstants.ReadingBeep.NONE;
    private final ToneGenerator toneGenerator;
    private int toneType = 92;
    private final SoundPool soundPool;
    private int soundId;
    private final Map<String, String> uniqueUhfData;
    private boolean isUniqueUhfEnabled;

    private static class BarcodeDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData kdcData;

        BarcodeDataThread(KDCReader kdcReader, KDCData kdcData) {
            // The weak reference keeps a pending worker from holding the reader alive. If the
            // reader is collected first, run returns without firing the event.
            wrReader = new WeakReference<>(kdcReader);
            this.kdcData = kdcData;
        }

        public void run() {
            KDCReader kdcReader = wrReader.get();
            if (null == kdcReader)
                return;

            // The software trigger flag is cleared before the listener runs, so a later no-barcode
            // event can't synthesize a second empty record for the same trigger.
            kdcReader.bIsSoftwareTrigger = false;
            if (kdcReader.barcodeDataReceivedListener != null)
                kdcReader.barcodeDataReceivedListener.BarcodeDataReceived(kdcData);

            // A barcode record carrying a location also goes to the GPS listener, after the
            // barcode listener returns.
            if (kdcData._gpsData != null && kdcReader.gpsDataReceivedListener != null)
                kdcReader.gpsDataReceivedListener.GPSDataReceived(kdcData);

            kdcReader.setEventFired(true);
        }
    }

    private static class NFCDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData kdcData;

        NFCDataThread(KDCReader kdcReader, KDCData kdcData) {
            wrReader = new WeakReference<>(kdcReader);
            this.kdcData = kdcData;
        }

        public void run() {
            KDCReader kdcReader = wrReader.get();
            if (null == kdcReader)
                return;

            if (kdcReader.nfcDataReceivedListener != null)
                kdcReader.nfcDataReceivedListener.NFCDataReceived(kdcData);

            kdcReader.setEventFired(true);
        }
    }

    private static class MSRDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData kdcData;

        MSRDataThread(KDCReader kdcReader, KDCData kdcData) {
            wrReader = new WeakReference<>(kdcReader);
            this.kdcData = kdcData;
        }

        public void run() {
            KDCReader kdcReader = wrReader.get();
            if (null == kdcReader)
                return;

            if (kdcReader.msrDataReceivedListener != null)
                kdcReader.msrDataReceivedListener.MSRDataReceived(kdcData);

            kdcReader.setEventFired(true);
        }
    }

    private static class GPSDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData kdcData;

        GPSDataThread(KDCReader kdcReader, KDCData kdcData) {
            wrReader = new WeakReference<>(kdcReader);
            this.kdcData = kdcData;
        }

        public void run() {
            KDCReader kdcReader = wrReader.get();
            if (null == kdcReader)
                return;

            if (kdcReader.gpsDataReceivedListener != null)
                kdcReader.gpsDataReceivedListener.GPSDataReceived(kdcData);

            kdcReader.setEventFired(true);
        }
    }

    private static class DataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData kdcData;

        DataThread(KDCReader kdcReader, KDCData kdcData) {
            wrReader = new WeakReference<>(kdcReader);
            this.kdcData = kdcData;
        }

        public void run() {
            KDCReader kdcReader = wrReader.get();
            if (null == kdcReader)
                return;

            if (kdcReader.dataReceivedListener != null)
                kdcReader.dataReceivedListener.DataReceived(kdcData);

            kdcReader.setEventFired(true);
        }
    }

    @Override
    public void onDeviceDataReceived(KDCData kdcData) {
        // The event flag is cleared before any check, so every early return below leaves it
        // unfired. Only a worker thread that runs to the end sets it back to true.
        setEventFired(false);

        if (null == kdcData) {
            Log.e("KDCReader", "wedgeData is null.");
            return;
        }

        // 3 is the connected state
        int connState = mConnectionState;
        if (3 != connState) {
            Log.e("KDCReader", "KDC Device is not connected.");
            return;
        }

        boolean isHandled = false;

        switch (kdcData._dataType) {
            case BARCODE:
                if (barcodeDataReceivedListener != null) {
                    // Interrupting the previous worker only sets its interrupt flag. A listener
                    // already running keeps running unless it checks that flag, so two callbacks
                    // can overlap.
                    if (barcodeThread != null)
                        barcodeThread.interrupt();

                    // The beep plays only for the device agent and only when the record carries
                    // data. A barcode with null data, such as one made by onNoBarcodeDataReceived,
                    // reaches the listener silently.
                    if (connectionAgent instanceof KDCConnectionDeviceAgent && kdcData._data != null) {
                        switch (readingBeep) {
                            case TONE: {
                                try {
                                    if (toneGenerator != null) {
                                        // Stopping first restarts the tone on rapid scans instead
                                        // of leaving the earlier one playing; the tone lasts 150
                                        // ms.
                                        toneGenerator.stopTone();
                                        toneGenerator.startTone(toneType, 150);
                                    }
                                } catch (RuntimeException e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                            case SOUND: {
                                if (soundPool != null) {
                                    soundPool.stop(soundId);
                                    // Plays at full left and right volume, priority 0, no loop and
                                    // normal rate.
                                    soundPool.play(soundId, 1f, 1f, 0, 0, 1f);
                                }
                                break;
                            }
                        }
                    }

                    barcodeThread = new BarcodeDataThread(this, kdcData);
                    barcodeThread.start();
                    isHandled = true;
                }
                break;
            case NFC:
            case UHF_LIST: {
                // A UHF tag already seen returns from the whole method, not just the switch. A
                // repeat therefore reaches neither the NFC listener nor the generic data listener,
                // and the event stays unfired. Tags with null data are never recorded and always
                // pass.
                if (isUniqueUhfEnabled) {
                    if (kdcData.GetNFCTagType() == KDCConstants.NFCTag.RFID) {
                        String uhfData = kdcData.GetNFCData();
                        if (uhfData != null) {
                            if (uniqueUhfData.containsKey(uhfData))
                                return;
                            // The tag data is both key and value; the map serves only as a set of
                            // data values already delivered.
                            uniqueUhfData.put(uhfData, uhfData);
                        }
                    }
                }

                if (nfcDataReceivedListener != null) {
                    if (nfcThread != null)
                        nfcThread.interrupt();

                    nfcThread = new NFCDataThread(this, kdcData);
                    nfcThread.start();
                    isHandled = true;
                }
                break;
            }
            case MSR:
                if (msrDataReceivedListener != null) {
                    if (msrThread != null)
                        msrThread.interrupt();

                    msrThread = new MSRDataThread(this, kdcData);
                    msrThread.start();
                    isHandled = true;
                }
                break;
            case GPS:
                if (gpsDataReceivedListener != null) {
                    if (gpsThread != null)
                        gpsThread.interrupt();

                    gpsThread = new GPSDataThread(this, kdcData);
                    gpsThread.start();
                    isHandled = true;
                }
                break;
            default:
                break;
        }

        // The generic listener is a fallback. It gets a record only when no listener exists for
        // its type, or when the type has no case above. A barcode record with a barcode listener
        // never reaches it.
        if (!isHandled && dataReceivedListener != null) {
            if (dataThread != null)
                dataThread.interrupt();

            dataThread = new DataThread(this, kdcData);
            dataThread.start();
        }
    }

    @Override
    public void onDeviceDataReceived(KPOSData posData) {
        // Data that fails to parse is dropped without any callback.
        if (posData.ParseData()) {
            if (posDataReceivedListener == null)
                return;

            if (posThread != null)
                posThread.interrupt();

            posThread = new KPOSDataThread(this, posData);
            posThread.start();
        }
    }

    @Override
    public void onNoBarcodeDataReceived() {
        // Only a pending software trigger gets a reply. The empty barcode record lets the barcode
        // listener see that the trigger read nothing; a hardware trigger gets no callback.
        if (bIsSoftwareTrigger) {
            KDCData wedgeData = new KDCData();
            wedgeData._dataType = KDCConstants.DataType.BARCODE;
            onDeviceDataReceived(wedgeData);
        }
    }

    @Override
    public boolean isDecryptRequired() {
        return isDecryptEnabled;
    }

    @Override
    public byte[] requestDecryptKey() {
        return aesKey;
    }

    /**
     * Interrupts any configuration work, then wakes every thread waiting on connCond.
     */
    private void connectionNone() {
        if (configThread != null) {
            configThread.interrupt();
        }

        long time = System.currentTimeMillis();

        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "connLock cnt:" + connLock.getHoldCount());
        notifyDisconnection();
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "The time used to send signal all " + (System.currentTimeMillis() - time) + "ms");
    }

    private void connectionLost() {
        if (configThread != null) {
            configThread.interrupt();
        }

        long time = System.currentTimeMillis();

        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "connLock cnt:" + connLock.getHoldCount());
        notifyDisconnection();
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "The time used to send signal all " + (System.currentTimeMillis() - time) + "ms");

        // disconnectByUser is reset only on a lost connection, never on the none or failed paths.
        synchronized (KDCReader.this) {
            disconnectByUser = false;
        }
    }

    /**
     * Unlike the other two paths, this one leaves configThread running.
     */
    private void connectionFailed() {
        long time = System.currentTimeMillis();

        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "connLock cnt:" + connLock.getHoldCount());
        notifyDisconnection();
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "The time used to send signal all " + (System.currentTimeMillis() - time) + "ms");
    }

    /**
     * The lock must be held around signalAll, or the Condition throws
     * IllegalMonitorStateException; the finally releases it even if signalling throws.
     */
    private void sendSignal(final Lock lock, final Condition condition) {
        lock.lock();
        try {
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    private void notifyDisconnection() {
        // The agent handles the disconnection before waiters wake, so a woken waiter sees the
        // agent already updated.
        connectionAgent.handleDisconnection();
        sendSignal(connLock, connCond);
    }

    public KDCDevice<?> GetConnectedDeviceEx() {
        // Returns null while not connected, even if a current device is set.
        return IsConnected() ? getCurrentDevice() : null;
    }

    public KDCDevice<?> GetCurrentDeviceEx() {
        return getCurrentDevice();
    }

    public String GetConnectedDeviceName() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.GetBluetoothName() : "";
    }

    void enableSecureSocket(boolean isSecure) {
        if (connection != null) {
            connection.enableSecureSocket(isSecure);
        }
    }

    public void EnableAttachType(boolean attach) {
        kdcSyncOptions.attachType = attach;
    }

    public void EnableAttachSerialNumber(boolean attach) {
        kdcSyncOptions.attachSerialNumber = attach;
    }

    public void EnableAttachTimestamp(boolean attach) {
        kdcSyncOptions.attachTimestamp = attach;
    }

    public void EnableAttachLocation(boolean attach) {
        kdcSyncOptions.attachLocation = attach;
    }

    public void EnableAttachAppQuantity(boolean attach) {
        kdcSyncOptions.attachAppQuantity = attach;
    }

    public void SetDataDelimiter(KDCConstants.DataDelimiter delimiter) {
        kdcSyncOptions.dataDelimiter = delimiter;
    }

    public void SetRecordDelimiter(KDCConstants.RecordDelimiter delimiter) {
        kdcSyncOptions.recordDelimiter = delimiter;
    }

    public KDCDeviceInfo GetKDCDeviceInfo() {
        return kdcDeviceInfo;
    }

    public String GetKDCModelName() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.GetModelName() : "";
    }

    public String GetKDCSerialNumber() {
        if (kdcDeviceInfo != null) {
            // The cached serial is replaced only by a non-empty reply. A null or empty reply keeps
            // the old value, and "" is returned when there is no device info.
            String serialNumber = getSerialNumber();
            if (serialNumber != null && !serialNumber.isEmpty()) {
                kdcDeviceInfo.setSerialNumber(serialNumber);
            }
        }

        return kdcDeviceInfo != null ? kdcDeviceInfo.GetSerialNumber() : "";
    }

    public String GetKDCFirmwareVersion() {
        return GetKDCFirmwareVersion(false);
    }

    public String GetKDCFirmwareVersion(boolean goToPeripheral) {
        // With goToPeripheral the device is queried, and a non-null reply also refreshes the
        // cache. Without it only the cached value is read, and "" is returned when nothing is
        // cached.
        if (goToPeripheral) {
            String version = getFirmwareVersion();
            if (kdcDeviceInfo != null && version != null) {
                kdcDeviceInfo.setFirmwareVersion(version);
            }

            return version != null ? version : "";
        }
        return kdcDeviceInfo != null ? kdcDeviceInfo.GetFirmwareVersion() : "";
    }

    public String GetKDCFirmwareBuild() {
        KDCCommandResult res = execCommand(new KDCCommand("Iv"));
        return res.getResult();
    }

    public BluetoothDevice GetBluetoothDevice() {
        KDCDevice<?> device = getCurrentDevice();
        // A connected device that is not a Bluetooth device yields null.
        if (device != null && device.GetDevice() instanceof BluetoothDevice) {
            return (BluetoothDevice) device.GetDevice();
        }
        return null;
    }

    public String GetBluetoothName() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.GetBluetoothName() : "";
    }

    public String GetBluetoothAddress() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.GetBluetoothAddress() : "";
    }

    public BluetoothDevice GetConnectedDevice() {
        KDCDevice<?> device = getCurrentDevice();
        if (device != null && device.GetDevice() instanceof BluetoothDevice) {
            return (BluetoothDevice) device.GetDevice();
        }
        return null;
    }

    public boolean IsModel2D() {
        // Every capability check answers false while no device info is present.
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsModel2D() : false;
    }

    public boolean IsDisplay() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsDisp() : false;
    }

    public boolean IsMSRSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsMSR() : false;
    }

    public boolean IsGPSSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsGPS() : false;
    }

    public boolean IsUHFSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsUHF() : false;
    }

    public boolean IsNFCSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsNFC() : false;
    }

    public boolean IsVibratorSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsVib() : false;
    }

    public boolean IsFlashSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsFlash() : false;
    }

    public boolean IsKeyPadSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsKeypad() : false;
    }

    public boolean IsBarcodeSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsBarcode() : false;
    }

    public boolean IsWiFiSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsWiFi() : false;
    }

    public boolean IsPOSSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsPOS() : false;
    }

    public boolean IsPassportReaderSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsPassportReader() : false;
    }

    public boolean IsFingerPrintSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsFingerPrint() : false;
    }

    public boolean IsBluetoothSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsBluetooth() : false;
    }

    public boolean IsMSRICSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsMSRIC() : false;
    }

    public boolean IsSocialDistanceSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsSocialDistance() : false;
    }

    public boolean IsOCRSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsOCR() : false;
    }

    public boolean IsMRZSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsMRZ() : false;
    }

    public boolean IsNewArchitectureModel() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsNewArchitectureModel() : false;
    }

    public boolean IsFeatureInformationExSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsFeatureInformationEx() : false;
    }

    public boolean IsSLEDSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsSLED() : false;
    }

    private boolean isUHFAttached() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.isUHFAttached() : false;
    }

    private boolean isMSRICAttached() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.isMSRICAttached() : false;
    }

    public boolean IsWiFiInstalled() {
        // Unsupported Wi-Fi returns false without sending a command. Most other Wi-Fi calls below
        // send regardless of IsWiFiSupported.
        if (!IsWiFiSupported())
            return false;

        KDCCommandResult ret = execCommand(new KDCCommand("GwQ"));

        return KDCConverter.ToBoolean(ret.getRawResult());
    }

    public boolean EnableWiFiPower(boolean enable) {
        if (!IsWiFiSupported())
            return false;

        KDCCommandResult res = execCommand(new KDCCommand("GwPS",
                enable));

        return res.getStatus();
    }

    public boolean IsWiFiPowerEnabled() {
        KDCCommandResult ret = execCommand(new KDCCommand("GwPG"));

        return KDCConverter.ToBoolean(ret.getRawResult());
    }

    public boolean EnableWiFiAutoConnect(boolean enable) {
        KDCCommandResult res = execCommand(new KDCCommand(
                "GwCS",
                enable));
        return res.getStatus();
    }

    public boolean IsWiFiAutoConnectEnabled() {
        KDCCommandResult ret = execCommand(new KDCCommand(
                "GwCG"));
        return KDCConverter.ToBoolean(ret.getRawResult());
    }

    public boolean SetWiFiServerIPAddress(String ipAddress) {
        KDCCommand command;

        command = new KDCCommand(
                "GwSIS",
                ipAddress != null ? ipAddress : "0.0.0.0").setTerminator("\r");

        KDCCommandResult res = execCommand(command);

        return res.getStatus();
    }

    public String GetWiFiServerIPAddress() {
        KDCCommandResult ret = execCommand(new KDCCommand("GwSIG"));

        return ret.getResult();
    }

    public boolean SetWiFiServerURLAddress(String urlAddress) {
        KDCCommand command;

        command = new KDCCommand(
                "GwSUS",
                urlAddress != null ? urlAddress : "").setTerminator("\r");

        KDCCommandResult res = execCommand(command);

        return res.getStatus();
    }

    public String GetWiFiServerURLAddress() {
        KDCCommandResult ret = execCommand(new KDCCommand("GwSUG"));

        return ret.getResult();
    }

    public boolean SetWiFiServerPortNumber(int portNumber) {
        KDCCommand command;

        command = new KDCCommand(
                "GwSNS",
                portNumber).setTerminator("#");

        KDCCommandResult res = execCommand(command);

        return res.getStatus();
    }

    public int GetWiFiServerPortNumber() {
        KDCCommandResult ret = execCommand(new KDCCommand("GwSNG"));

        return KDCConverter.ToInt32(ret.getRawResult());
    }

    public boolean SetWiFiProtocol(KDCConstants.WiFiProtocol protocol) {
        KDCCommand command;

        // A null protocol returns false without contacting the device.
        if (null == protocol)
            return false;

        command = new KDCCommand(
                "GwSLS",
                protocol.ordinal()).setTerminator("#");

        KDCCommandResult res = execCommand(command);

        return res.getStatus();
    }

    public KDCConstants.WiFiProtocol GetWiFiProtocol() {
        KDCCommandResult ret = execCommand(new KDCCommand("GwSLG"));

        // UDP is returned when the reply matches no ordinal, including a reply that fails to
        // convert to a known index.
        KDCConstants.WiFiProtocol protocol = KDCConstants.WiFiProtocol.UDP;

        int index = KDCConverter.ToInt32(ret.getRawResult());
        for (KDCConstants.WiFiProtocol item : KDCConstants.WiFiProtocol.values()) {
            if (index == item.ordinal()) {
                protocol = item;
                break;
            }
        }

        return protocol;
    }

    public boolean EnableWiFiSSL(boolean enable) {
        KDCCommandResult res = execCommand(new KDCCommand(
                "GwSSS",
                enable));

        return res.getStatus();
    }

    public boolean IsWiFiSSLEnabled() {
        KDCCommandResult ret = execCommand(new KDCCommand("GwSSG"));

        return KDCConverter.ToBoolean(ret.getRawResult());
    }

    public boolean SetWiFiServerPage(String page) {
        KDCCommand command;

        command = new KDCCommand(
                "GwSPS",
                page != null ? page : "").setTerminator("\r");

        KDCCommandResult res = execCommand(command);

        return res.getStatus();
    }

    public String GetWiFiServerPage() {
        KDCCommandResult ret = execCommand(new KDCCommand("GwSPG"));

        return ret.getResult();
    }

    public boolean SetWiFiCertification(byte[] certData) {
        // A null certificate returns false without sending. Otherwise the byte length is sent
        // ahead of the data.
        if (null == certData)
            return false;

        KDCCommandResult res = execCommand(new KDCCommand(
                "GwSCS", certData.length, certData));

        return res.getStatus();
    }

    public byte[] GetWiFiCertification() {
        KDCCommandResult ret = execCommand(new KDCCommand(
                "GwSCG"));

        byte[] certData = null;
        // A failed status or missing raw result yields null rather than an empty array.
        if (ret.getStatus() && ret.getRawResult() != null) {
            // the first two bytes of the raw result are skipped
            certData = new byte[ret.getRawResult().length - 2];
            // For a 10-byte raw result, bytes 2 through 9 are copied into an 8-byte certificate.
            System.arraycopy(ret.getRawResult(), 2, certData, 0, ret.getRawResult().length - 2);
        }

        return certData;
    }
}
