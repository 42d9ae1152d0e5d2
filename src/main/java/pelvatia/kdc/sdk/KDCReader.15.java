package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import com.honeywell.barcode.HSMDecodeResult;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives connection, scan and error callbacks, and hands each kind of received data to its own
 * listener on a separate short-lived thread.
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx2, KDCConnectionObserver.ScanListener,
        KDCConnectionObserver.ErrorListener, KDCConnectionSWAgentListener {

    private KDCDataReceivedListener dataReceivedListener;
    private KDCBarcodeDataReceivedListener barcodeDataReceivedListener;
    private KDCMSRDataReceivedListener msrDataReceivedListener;
    private KDCGPSDataReceivedListener gpsDataReceivedListener;
    private KDCErrorListener kdcErrorListener;
    private KPOSDataReceivedListener posDataReceivedListener;
    private KDCNFCDataReceivedListener nfcDataReceivedListener;

    private KDCConnection connection;
    private KDCConnectionAgent connectionAgent;
    private KDCDeviceInfo kdcDeviceInfo;
    private boolean isSwBarcodeListenerEnabled;

    private final ReentrantLock connLock = new ReentrantLock();
    private final Condition connCond = connLock.newCondition();

    private boolean bIsSoftwareTrigger;


    private static class DataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData kdcData;

        DataThread(KDCReader kdcReader, KDCData kdcData) {
            this.wrReader = new WeakReference<>(kdcReader);
            this.kdcData = kdcData;
        }

        @Override
        public void run() {
            // The reader is held weakly so a pending thread does not keep it alive. If it has been
            // collected, nothing is delivered and the event flag stays unset.
            KDCReader kdcReader = wrReader.get();
            if (kdcReader == null) {
                return;
            }
            if (kdcReader.dataReceivedListener != null) {
                kdcReader.dataReceivedListener.DataReceived(kdcData);
            }

            // The event flag is set only after the listener returns. GetStoredDataSingleThread
            // waits on this flag, so it requests the next stored record only once the previous one
            // has been handled.
            kdcReader.setEventFired(true);
        }
    }

    private static class GPSDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData kdcData;

        GPSDataThread(KDCReader kdcReader, KDCData kdcData) {
            this.wrReader = new WeakReference<>(kdcReader);
            this.kdcData = kdcData;
        }

        @Override
        public void run() {
            KDCReader kdcReader = wrReader.get();
            if (kdcReader == null) {
                return;
            }
            if (kdcReader.gpsDataReceivedListener != null) {
                kdcReader.gpsDataReceivedListener.GPSDataReceived(kdcData);
            }

            kdcReader.setEventFired(true);
        }
    }

    private static class MSRDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData kdcData;

        MSRDataThread(KDCReader kdcReader, KDCData kdcData) {
            this.wrReader = new WeakReference<>(kdcReader);
            this.kdcData = kdcData;
        }

        @Override
        public void run() {
            KDCReader kdcReader = wrReader.get();
            if (kdcReader == null) {
                return;
            }
            if (kdcReader.msrDataReceivedListener != null) {
                kdcReader.msrDataReceivedListener.MSRDataReceived(kdcData);
            }

            kdcReader.setEventFired(true);
        }
    }

    private static class NFCDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData kdcData;

        NFCDataThread(KDCReader kdcReader, KDCData kdcData) {
            this.wrReader = new WeakReference<>(kdcReader);
            this.kdcData = kdcData;
        }

        @Override
        public void run() {
            KDCReader kdcReader = wrReader.get();
            if (kdcReader == null) {
                return;
            }
            if (kdcReader.nfcDataReceivedListener != null) {
                kdcReader.nfcDataReceivedListener.NFCDataReceived(kdcData);
            }

            kdcReader.setEventFired(true);
        }
    }

    private static class BarcodeDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData kdcData;

        BarcodeDataThread(KDCReader kdcReader, KDCData kdcData) {
            this.wrReader = new WeakReference<>(kdcReader);
            this.kdcData = kdcData;
        }

        @Override
        public void run() {
            KDCReader kdcReader = wrReader.get();
            if (kdcReader == null) {
                return;
            }
            // The software-trigger flag is cleared before the listener runs, so the listener
            // already sees it as false.
            kdcReader.bIsSoftwareTrigger  = false;
            if (kdcReader.barcodeDataReceivedListener != null) {
                kdcReader.barcodeDataReceivedListener.BarcodeDataReceived(kdcData);
            }
            // Barcode data that carries GPS data is also delivered to the GPS listener, after the
            // barcode listener.
            if (kdcData._gpsData != null) {
                if (kdcReader.gpsDataReceivedListener != null) {
                    kdcReader.gpsDataReceivedListener.GPSDataReceived(kdcData);
                }
            }

            kdcReader.setEventFired(true);
        }
    }

    private static class KPOSDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KPOSData posData;

        KPOSDataThread(KDCReader kdcReader, KPOSData posData) {
            this.wrReader = new WeakReference<>(kdcReader);
            this.posData = posData;
        }

        @Override
        public void run() {
            KDCReader kdcReader = wrReader.get();
            if (kdcReader == null) {
                return;
            }
            if (kdcReader.posDataReceivedListener != null) {
                kdcReader.posDataReceivedListener.POSDataReceived(posData);
            }

            kdcReader.setEventFired(true);
        }
    }

    /**
     * Reacts to a USB attach or detach. On attach it connects to the first permitted attached
     * device; on detach it looks for a bonded Bluetooth device with the same name as the device
     * used before.
     */
    private static class UsbActionThread extends Thread {
        private static final String NAME = "UsbActionThread";
        private static final String KDC4XX_SERIES_NAME_PREFIX = "KDC4XX";
        private static final String KDC47X_SERIES_NAME_PREFIX = "KDC47";	
        private static final String KDC48X_SERIES_NAME_PREFIX = "KDC48";

        private static final int WAIT_TIME = 1000;

        private final WeakReference<KDCReader> wrReader;
        private final boolean isAttached;

        UsbActionThread(KDCReader kdcReader, boolean isAttached) {
            super(NAME);
            this.wrReader = new WeakReference<>(kdcReader);
            this.isAttached = isAttached;
        }

        @Override
        public void run() {
            KDCReader kdcReader = wrReader.get();
            if (kdcReader == null) {
                return;
            }
            KDCDevice prevDevice = kdcReader.getCurrentDevice();

            if (isAttached) {
                ArrayList<KDCDevice<?>> devices = kdcReader.GetAvailableDeviceListEx("AttachedUsbDevice");
                for (KDCDevice device : devices) {
                    // A single device without USB permission reports the error and stops the whole
                    // scan, even if later devices could connect.
                    if (!kdcReader.hasUsbPermission(device)) {
                        if (kdcReader.kdcErrorListener != null) {
                            kdcReader.kdcErrorListener.ErrorReceived(device, 62464);
                        }
                        return;
                    }
                    // If the thread is interrupted, it returns at the first device without trying
                    // to connect. A failed connect moves on to the next attached device, and the
                    // first success ends the loop.
                    if (!isInterrupted() && !kdcReader.connectSync(device)) {
                        continue;
                    }
                    return;
                }
            } else {
                try {
                    // Interruption during this one-second wait ends the thread without
                    // reconnecting.
                    Thread.sleep(WAIT_TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
                // Reconnecting over Bluetooth needs the name of the device that was in use before
                // the USB change; without it there is nothing to match.
                if (prevDevice == null || TextUtils.isEmpty(prevDevice.GetKdcName())) {
                    return;
                }
                ArrayList<KDCDevice<?>> devices = kdcReader.GetAvailableDeviceListEx("BondedBluetooth");
                for (KDCDevice device : devices) {
                    String prevKdcName = prevDevice.GetKdcName();
                    String deviceKdcName = device.GetKdcName();
                    if (TextUtils.isEmpty(deviceKdcName)) {
                        continue;
                    }
                    if (prevKdcName.equals(deviceKdcName)) {
                        kdcReader.connectSync(device);
                        return;
                    } else if (prevKdcName.startsWith(KDC4XX_SERIES_NAME_PREFIX)) {
                        // KDC47x and KDC48x share the KDC4XX name suffix
                        boolean isSeries = deviceKdcName.startsWith(KDC47X_SERIES_NAME_PREFIX)
                        					|| deviceKdcName.startsWith(KDC48X_SERIES_NAME_PREFIX);
                        if (isSeries) {
                            // Both names drop the first six characters, the length of "KDC4XX".
                            // Example: "KDC4XX[123456]" and "KDC470[123456]" both leave "[123456]"
                            // and so match.
                            String prevSubName = prevKdcName.substring(KDC4XX_SERIES_NAME_PREFIX.length());
                            String deviceSubName = deviceKdcName.substring(KDC4XX_SERIES_NAME_PREFIX.length());
                            if (TextUtils.equals(prevSubName, deviceSubName)) {
                                kdcReader.connectSync(device);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    
    /**
     * Configures a newly opened connection off the caller's thread, names unnamed USB devices from
     * their model and serial number, and reports the outcome.
     */
    private static class ConfigThread extends Thread {

        private static final String NAME = "ConfigThread";

        private WeakReference<KDCReader> wrReader;
        private KDCConnection storedConnection;
        private KDCDevice storedDevice;

        ConfigThread(KDCReader reader, KDCConnection connection, KDCDevice device) {
            setName(NAME);
            wrReader = new WeakReference<>(reader);
            storedConnection = connection;
            storedDevice = device;
        }

        @Override
        public void run() {
            KDCReader kdcReader = wrReader.get();
            // The reader is held weakly and the connection and device are captured at
            // construction, so a later reconnect does not change what this thread configures.
            if (kdcReader == null || storedConnection == null || storedDevice == null || Thread.currentThread().isInterrupted()) {
                Log.i("KDCReader", "Reader: " + kdcReader + " Connection: " + storedConnection + " Device:" + storedDevice);
                return;
            }
            boolean isNotificationAllowed = true;
            BluetoothDevice btDevice = null;
            boolean isInitialized = false;

            if (storedDevice.GetType().equals("BLUETOOTH")) {
                try {
                    btDevice	= ((BluetoothDevice)storedDevice.GetDevice());
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }

            // State 7 is reported before configuration starts, so listeners see it ahead of either
            // state 3 or state 8.
            kdcReader.fireKDCConnectionListener(storedDevice, btDevice, 7, null);
            try {
                isInitialized = kdcReader.configureKDCReader(storedConnection);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            // This case is only reached when the thread was interrupted and the stored connection
            // is already closed; no result is reported, and the final state-3 notification is
            // suppressed too.
            if (isInterrupted() && !storedConnection.isConnected()) {
                isNotificationAllowed = false;
                Log.i("KDCReader", "connection closed. stored: " + storedConnection
                        + "(" + storedConnection.isConnected() + ") current:" + kdcReader.getConnection() + "(" + kdcReader.IsConnected() + ")");
            } else if (isInitialized) {	// Connection Success !!!
                KDCDeviceInfo kdcDeviceInfo = kdcReader.kdcDeviceInfo;

                Log.i("KDCReader", "ConfigureKDCReader success...");
                if (kdcDeviceInfo != null && storedDevice.GetType().equals("USB") && TextUtils.isEmpty(storedDevice.GetKdcName())) {
                    String serialNumber = kdcDeviceInfo.GetSerialNumber();
                    String modelName = kdcDeviceInfo.GetModelName();
                    // set name for usb device
                    if (serialNumber != null && modelName != null) {
                        String subName = modelName;
                        // The character class also matches a literal '|'. Example: model
                        // "KDC470Ci" gives "KDC470"; with no match the whole model name is kept.
                        Pattern kdcPattern = Pattern.compile("KDC[0-9|X]+");
                        Matcher kdcMatcher = kdcPattern.matcher(modelName);
                        if (kdcMatcher.find()) {
                            subName = kdcMatcher.group();
                        }
                        try {
                            // Takes the last six characters. Example: serial "AB123456789" gives
                            // "456789", so the name becomes "KDC470[456789]". A serial shorter
                            // than six characters throws, and the device stays unnamed.
                            String subSerialNumber = serialNumber.substring(serialNumber.length() - 6);
                            storedDevice.setKdcName(subName + "[" + subSerialNumber + "]");
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Wakes any thread waiting on connCond; this happens only on successful
                // initialization.
                kdcReader.sendSignal(kdcReader.connLock, kdcReader.connCond);
            } else {
                Log.w("KDCReader", "ConfigureKDCReader failed...");
                isNotificationAllowed = false;
                Bundle info = new Bundle();
                info.putInt("KEY_ERROR_INTERNAL", 0xF202);	// ERROR_INIT_FAIL
                info.putString("KEY_ERROR_DESCRIPTION", "Initialization Failed");
                // On failure, state 8 carries the error bundle, then the link is torn down and the
                // agent listener is detached. State 3 is not sent.
                kdcReader.fireKDCConnectionListener(storedDevice, btDevice, 8, info);

                kdcReader.disconnect(false, false, false);
                kdcReader.connectionAgent.setAgentListener(null);
            }
            if (isNotificationAllowed) {
                kdcReader.fireKDCConnectionListener(storedDevice, btDevice, 3, null);
            }
        }
    }

    
    /**
     * Fetches stored barcodes one at a time with the "p" command. Each record must fire an event
     * before the next one is requested.
     */
    private static class GetStoredDataSingleThread extends Thread {
	    private static final String NAME = "KDCGetStoredDataThread";
	    private static final int START_DELAY_TIME = 100;

	    private WeakReference<KDCReader> wrReader;
	    private KDCProgressListener progressListener;
	    /**
	     * Volatile because cancel() may be called from another thread while run() polls the flag.
	     */
	    private volatile boolean isCancelled;

	    GetStoredDataSingleThread(KDCReader kdcReader, KDCProgressListener progressListener) {
	        super(NAME);
	        this.wrReader = new WeakReference<>(kdcReader);
	        this.progressListener = progressListener;
	    }

	    @Override
	    public void run() {
	        KDCReader kdcReader = wrReader.get();
	        if (kdcReader == null) {
	            Log.e("KDCReader", "KDCReader is released already.");
	            if (progressListener != null) {
	                progressListener.onFailed(0);
	            }
	            return;
	        }
	        if (progressListener != null) {
	            progressListener.onStarted();
	        }
	        try {
	            // The 100 ms start delay comes after onStarted; interruption here reports
	            // onFailed(0) without sending any command.
	            Thread.sleep(START_DELAY_TIME);
	        } catch (InterruptedException e) {
	            e.printStackTrace();
	            cancel();
	            if (progressListener != null) {
	                progressListener.onFailed(0);
	            }
	            return;
	        }

	        int index = 0;
	        int retryMaxNum = 300; 
	        
	        int storedBarcodeNum = kdcReader.GetNumberOfStoredBarcode();
	        
	        int numberOfTimes = 0;
	        if (kdcReader.IsPOSSupported()) {
	            retryMaxNum = 1000;
	        }
	        while (!isInterrupted() && !isCancelled && (index < storedBarcodeNum)) {
	            if (!kdcReader.IsConnected()) {
	                break;
	            }
	            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "index: 0x" + Integer.toHexString(index));
	            numberOfTimes = 0;
	            // The flag is cleared before the command is sent, so only an event fired by this
	            // record's reply ends the wait.
	            kdcReader.setEventFired(false);

	            KDCCommand command = new KDCCommand("p", index).setTerminator("#")
	            		.setWakeupNeeded(false);
	            kdcReader.execCommandNoWait(command);
	            
	            // Wait until barcode data is received.
	            while (!kdcReader.isEventFired() && !isCancelled) {
	                try {
	                    // Each poll sleeps 10 ms, so a record waits about 3 s (300 polls) or about
	                    // 10 s (1000 polls when POS is supported) before the transfer is
	                    // cancelled.
	                    if (++numberOfTimes > retryMaxNum) {
	                        cancel();
	                    }
	                    Thread.sleep(10);
	                } catch (InterruptedException e) {
	                    e.printStackTrace();
	                    // The InterruptedException clears the interrupt flag, so the outer
	                    // isInterrupted() check would not see it; cancel() is what stops the loop.
	                    cancel();
	                }
	            }
	            if (!kdcReader.isEventFired() || isCancelled) {
	                break;
	            }
	            if (progressListener != null) {
	                // Progress is reported with the zero-based index of the record just received.
	                progressListener.onProgress(storedBarcodeNum, index);
	            }
	            index++;
	        }

	        if (progressListener != null) {
	            // With zero stored barcodes the loop never runs and onCompleted fires at once.
	            // Otherwise onFailed receives the number of records fetched before the stop.
	            if (index >= storedBarcodeNum) {
	                progressListener.onCompleted();
	            } else {
	                progressListener.onFailed(index);
	            }
	        }
	    }

	    void cancel() {
	        isCancelled = true;
	    }
    }

    /******************************************************************************
     * Honeywell software decoder interfaces
     ******************************************************************************/

    public KDCSWDecoderSetting GetSoftwareDecoderSetting() {
        KDCSWDecoderSetting setting = null;

        if (isSwiftDecoderLoaded() == true){
            if(connectionAgent instanceof KDCConnectionSWDecodeAgent){
                // The setting is read by sending "SWdG" and deserializing the raw reply; a reply
                // of another type yields null.
                KDCCommandResult result = execCommand(new KDCCommand("SWdG"));
                try{
                    setting = KDCUtils.deserialize(	result.getRawResult(), KDCSWDecoderSetting.class);
                }catch (ClassCastException e){
                    e.printStackTrace();
                }
            }
        }
        return setting;
    }

    public boolean SetSoftwareDecoderFullMatching(String fullMatch) {
        boolean bRet = false;

        if (isSwiftDecoderLoaded() == true){
            try{
                if(connectionAgent instanceof KDCConnectionSWDecodeAgent){
                    KDCConnectionSWDecodeAgent agent = (KDCConnectionSWDecodeAgent)connectionAgent;
                    // A null pattern is passed on as an empty string.
                    if(fullMatch == null) fullMatch = "";
                    bRet = agent.setSoftwareDecoderFullMatching(fullMatch);
                }
            }catch (ClassCastException e){
                e.printStackTrace();
            }
        }
        return bRet;
    }

    public boolean SetSoftwareDecoderPartialMatching(String partialMatch, int offset) {
        boolean bRet = false;

        if (isSwiftDecoderLoaded() == true){
            try{
                if(connectionAgent instanceof KDCConnectionSWDecodeAgent){
                    KDCConnectionSWDecodeAgent agent = (KDCConnectionSWDecodeAgent)connectionAgent;
                    // A null pattern is passed on as an empty string; the offset is passed through
                    // unchanged.
                    if(partialMatch == null) partialMatch = "";
                    bRet = agent.setSoftwareDecoderPartialMatching(partialMatch,offset);
                }
            }catch (ClassCastException e){
                e.printStackTrace();
            }
        }
        return bRet;
    }

    public boolean EnableSoftwareDecoderSendAll(boolean isEnable) {
        boolean bRet = false;
        if (isSwiftDecoderLoaded() == true){
            try{
                if(connectionAgent instanceof KDCConnectionSWDecodeAgent) {
                    KDCConnectionSWDecodeAgent agent = (KDCConnectionSWDecodeAgent) connectionAgent;
                    bRet = agent.enableSoftwareDecoderSendAll(isEnable);
                }
            }catch (ClassCastException e){
                e.printStackTrace();
            }
        }
        return bRet;
    }

    public void EnableSoftwareDecoderNotification(boolean isEnable) {
        // Has an effect only with the software decoder agent; enabling registers this reader as
        // the agent listener and disabling removes it.
        if(connectionAgent instanceof KDCConnectionSWDecodeAgent){
            if (isEnable){
                connectionAgent.setAgentListener(this);
            }else{
                connectionAgent.setAgentListener(null);
            }
        }
    }

    public void EnableSoftwareDecoderBarcodeListener(boolean isEnable) {
        // Only stores the flag; it does not touch the agent listener.
        isSwBarcodeListenerEnabled = isEnable;
    }

    public KDCSWData ParseHSMDecodeResult(HSMDecodeResult hsmDecodeResult){
        KDCSWData kdcswData = null;

        // Unlike the other software decoder methods, this one does not check that the decoder
        // library is present. A null result returns null.
        if(connectionAgent instanceof KDCConnectionSWDecodeAgent){
            if (hsmDecodeResult == null)
                return kdcswData;

            KDCConnectionSWDecodeAgent swDecodeAgent = (KDCConnectionSWDecodeAgent)connectionAgent;
            kdcswData = swDecodeAgent.createKDCSWData(hsmDecodeResult);
        }

        return kdcswData;
    }

    public Bitmap GetSoftwareDecoderLastProcessedImage() {
        Bitmap retBitmap = null;

        if (isSwiftDecoderLoaded() == true) {
            try {
                if (connectionAgent instanceof KDCConnectionSWDecodeAgent) {
                    KDCConnectionSWDecodeAgent agent = (KDCConnectionSWDecodeAgent) connectionAgent;
                    retBitmap = agent.getLastProcessedImage();
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
        return retBitmap;
    }

    public Bitmap GetSoftwareDecoderLastDecodedImage() {
        Bitmap retBitmap = null;

        if (isSwiftDecoderLoaded() == true) {
            try {
                if (connectionAgent instanceof KDCConnectionSWDecodeAgent) {
                    KDCConnectionSWDecodeAgent agent = (KDCConnectionSWDecodeAgent) connectionAgent;
                    retBitmap = agent.getLastDecodedImage();
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
        return retBitmap;
    }

    public Bitmap GetSoftwareDecoderLastBarcodeImage(KDCDataBounds kdcDataBound) {
        Bitmap retBitmap = null;

        if (isSwiftDecoderLoaded() == true) {
            try {
                if (connectionAgent instanceof KDCConnectionSWDecodeAgent) {
                    KDCConnectionSWDecodeAgent agent = (KDCConnectionSWDecodeAgent) connectionAgent;
                    retBitmap = agent.getLastBarcodeImage(kdcDataBound);
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
        return retBitmap;
    }

    public void ScanSoftwareDecoderBarcodeInFreezeMode() {
        if (isSwiftDecoderLoaded() == true) {
            try {
                if (connectionAgent instanceof KDCConnectionSWDecodeAgent) {
                    KDCConnectionSWDecodeAgent agent = (KDCConnectionSWDecodeAgent) connectionAgent;
                    agent.scanBarcodeInFreezeMode();
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean InitSoftwareDecoderCameraConnection() {
        boolean bRet = false;
        if (isSwiftDecoderLoaded() == true) {
            try {
                if (connectionAgent instanceof KDCConnectionSWDecodeAgent) {
                    KDCConnectionSWDecodeAgent agent = (KDCConnectionSWDecodeAgent) connectionAgent;
                    bRet = agent.initCameraConnection();
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
        return bRet;
    }

    public boolean ReleaseSoftwareDecoderCameraConnection() {
        boolean bRet = false;

        if (isSwiftDecoderLoaded() == true) {
            try {
                if (connectionAgent instanceof KDCConnectionSWDecodeAgent) {
                    KDCConnectionSWDecodeAgent agent = (KDCConnectionSWDecodeAgent) connectionAgent;
                    bRet = agent.releaseCameraConnection();
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
        return bRet;
    }

    /**
     * Presence is checked by looking up the decoder class on every call. When the class is absent,
     * the software decoder methods return null or false, or do nothing.
     */
    private boolean isSwiftDecoderLoaded(){
        boolean bRet = false;

        try{
            Class.forName("com.honeywell.barcode.HSMDecoder");
            bRet = true;
        }catch (ClassNotFoundException e){
            e.printStackTrace();
        }
        return bRet;
    }
}
