/*
 * Keeps one Bluetooth LE link to a device that exposes a UART-style service, and scans for such
 * devices. Scanning uses BluetoothLeScanner on API 21+ and the adapter's legacy LE scan on API
 * 18–20, and each named device goes to the scan listener. A link is set up in a fixed order:
 * connect, a delayed service discovery, a notification-enable write to the RX characteristic's
 * CCCD, and finally a CONNECTED report. Outgoing data is written to the TX characteristic in
 * 20-byte chunks, and the sender waits for a write callback after each chunk. Incoming
 * notifications are passed to the data listener on a private handler thread. The internal
 * leSmartState and the reported connectionState code change together inside setState, which
 * notifies the state listener on a new thread.
 */
package pelvatia.kdc.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;
import android.util.SparseIntArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One object owns both the scan callbacks and the GATT link, so scanning and connecting share the
 * same adapter and listener fields.
 */
class KDCLeSmartConnection implements KDCConnection, KDCLeSmartScanner {
    private static final String TAG = "KDCLeSmartConn";

    // LeSmart Services
    static final UUID UART_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID IMMEDIATE_ALERT_SERVICE_UUID = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
    static final UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    static final UUID HID_SERVICE_UUID = UUID.fromString("00001812-0000-1000-8000-00805f9b34fb");

    // UART Characteristics
    private static final UUID TX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");	//WRITE_NO_RESPONSE
    /**
     * Notifications from this characteristic are the only incoming data passed to the data
     * listener.
     */
    private static final UUID RX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");	//NOTIFY

    // enable notification
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Chunk size used by writeCommand. For example, 45 bytes go out as 20, 20 and 5.
     */
    private static final int BLE_MAX_PACKET_SIZE = 20;
    private static final int WRITE_TIMEOUT = 1000;
    /**
     * writeCommand multiplies its delay argument by this to get milliseconds between chunks. A
     * delay of 3 waits 30 ms.
     */
    private static final int DELAY_IO_MULTIPLY = 10;
    /**
     * Wait after the link comes up before discoverServices is called on the handler thread.
     */
    private static final int DISCOVER_SERVICE_DELAY_TIME = 1000;
    /**
     * Each enableNotification call schedules a check this long afterwards, unless
     * onDescriptorWrite arrives first and cancels it.
     */
    private static final int WRITE_DESCRIPTOR_CALLBACK_WAIT_TIME = 2000;
    /**
     * Budget of delayed CCCD checks. At 2000 ms each, the CCCD write can wait about 60 s in total,
     * for example while bonding, before it is treated as failed.
     */
    private static final int WRITE_DESCRIPTOR_CALLBACK_MAX_RETRY = 30;

    /**
     * Internal link phase, separate from the KDCConstants codes that listeners see. READY is
     * reached only through setState(CONNECTION_STATE_CONNECTED), after the CCCD write succeeded.
     */
    private enum LeSmartState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        READY,
        DISCONNECTING
    }
    /**
     * Read and written from GATT callback threads, the handler thread and callers' threads.
     */
    private volatile LeSmartState leSmartState = LeSmartState.DISCONNECTED;

    /**
     * Set by connect. The first connected callback creates it if it is still null, and later
     * callbacks only update its BluetoothDevice.
     */
    private KDCDevice<BluetoothDevice> connectedDevice;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothLeScanner mBluetoothLeScanner;

    /**
     * Weak, so this object does not keep the Context alive. connect returns false once the Context
     * has been collected.
     */
    private WeakReference<Context> mWrContext;

    /**
     * Found during service discovery and cleared by stop and stopInternal. writeCommand refuses to
     * send while it is null.
     */
    private BluetoothGattCharacteristic mTxCharacter;
    /**
     * writeCommand holds this lock for a whole transfer and waits on mWriteCond after each chunk.
     * The condition is signalled by a successful onCharacteristicWrite and by setState on any
     * terminal state.
     */
    private final ReentrantLock mWriteLock = new ReentrantLock();
    private final Condition mWriteCond = mWriteLock.newCondition();

    /**
     * Used only as an interruptible timed pause between chunks. setState signals it so a pause
     * ends early when the link drops.
     */
    private final ReentrantLock mDelayLock = new ReentrantLock();
    private final Condition mDelayCond = mDelayLock.newCondition();

    private KDCConnectionObserver.ConnectionStateListenerEx2 mStateListenerEx2;
    private KDCConnectionObserver.HandleDataListener mDataListener;
    private KDCConnectionObserver.ScanListener mScanListener;
    private KDCConnectionObserver.ErrorListener mErrorListener;

    private ScanCallback mScanByScannerCallback;
    private BluetoothAdapter.LeScanCallback mScanByAdapterCallback;

    private BluetoothGattCallback mGattCallback;

    /**
     * Last KDCConstants state code passed to setState. It is guarded by this object's monitor.
     */
    private int connectionState;

    private static final String LE_NOTIFY_THREAD_NAME = "LeNotifyThread";
    /**
     * Runs the delayed service discovery, notification delivery and the CCCD checks.
     * removeCallbacksAndMessages(null) on its handler cancels all of these at once.
     */
    private HandlerThread mLeHandlerThread;
    private Handler mLeHandler;
    private static final String LE_STATE_THREAD_NAME = "LeStateThread";

    /**
     * Little-endian company identifier that both scan paths look for in manufacturer-specific
     * advertisement data.
     */
    private static final int PELVATIA_COMPANY_IDENTIFIER = 0x778;

    // GATT status -> KDC error code
    private static final SparseIntArray mappingTable = new SparseIntArray();
    static {
        // Only statuses listed here are translated. Any other status gives RCODE_UNKNOWN_FAILED,
        // which each caller replaces with a code for its own step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mappingTable.put(BluetoothGatt.GATT_FAILURE, KDCConstants.RCODE_GATT_FAILURE);
            mappingTable.put(BluetoothGatt.GATT_READ_NOT_PERMITTED, KDCConstants.RCODE_GATT_READ_NOT_PERMITTED);
            mappingTable.put(BluetoothGatt.GATT_WRITE_NOT_PERMITTED, KDCConstants.RCODE_GATT_WRITE_NOT_PERMITTED);
            mappingTable.put(BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION, KDCConstants.RCODE_GATT_INSUFFICIENT_AUTHENTICATION);
            mappingTable.put(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, KDCConstants.RCODE_GATT_REQUEST_NOT_SUPPORTED);
            mappingTable.put(BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION, KDCConstants.RCODE_GATT_INSUFFICIENT_ENCRYPTION);
            mappingTable.put(BluetoothGatt.GATT_INVALID_OFFSET, KDCConstants.RCODE_GATT_INVALID_OFFSET);
            mappingTable.put(BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH, KDCConstants.RCODE_GATT_INVALID_ATTRIBUTE_LENGTH);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mappingTable.put(BluetoothGatt.GATT_CONNECTION_CONGESTED, KDCConstants.RCODE_GATT_CONNECTION_CONGESTED);
        }
    }

    /**
     * Stores the listeners, starts the handler thread, and builds the legacy scan callback and the
     * GATT callback. The GATT callback does the real work of the connection sequence.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    KDCLeSmartConnection(final Context context,
                         KDCConnectionObserver.ConnectionStateListenerEx2 stateListenerEx2,
                         KDCConnectionObserver.HandleDataListener dataListener,
                         KDCConnectionObserver.ScanListener scanListener,
                         KDCConnectionObserver.ErrorListener errorListener) {

        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mWrContext = new WeakReference<>(context);

        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }

        // The 2M PHY query needs API 26. Its result is reused by connectGatt and by
        // setPreferredPhy after the CCCD write.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mIsPhy2MSupported = mBluetoothAdapter.isLe2MPhySupported();
        }
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "Phy2MSupported:" + mIsPhy2MSupported);

        mStateListenerEx2 = stateListenerEx2;
        mDataListener = dataListener;
        mScanListener = scanListener;
        mErrorListener = errorListener;

        // The thread is started here and runs until release quits it.
        mLeHandlerThread = new HandlerThread(LE_NOTIFY_THREAD_NAME);
        mLeHandlerThread.start();
        mLeHandler = new Handler(mLeHandlerThread.getLooper());

        // Legacy scan callback. It parses the raw advertisement record itself because this API
        // gives no parsed ScanRecord.
        mScanByAdapterCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                KDCConnectionObserver.ScanListener listener = mScanListener;
                if (listener != null && null != device.getName()) {
                    String manufacturerData = null;
                    if (scanRecord != null) {
                        int length;
                        // Each AD structure is a length byte, then a type byte and data, and the
                        // length counts type plus data. Reading the length with index++ leaves
                        // index on the type byte, so index += length lands on the next length
                        // byte.
                        for (int index = 0; index < scanRecord.length; index += length) {
                            // Get length of the key and data, last one is zero but keep that
                            length = scanRecord[index++] & 0xFF;
                            if (length == 0) break;
                            // A structure that claims more bytes than remain ends parsing, so the
                            // copy below cannot read past the array.
                            if (length > scanRecord.length - index) break;
                            // Get the Data type, we should only find the 0xFF (Manufacturer Data) type
                            int type = scanRecord[index] & 0xFF;
                            // A length of at least 3 guarantees the type byte and both company-id
                            // bytes are inside the structure.
                            if (type == 0xFF && length >= 3) {
                                // Since the type is 0xFF then we are sure it is Manufacturer data
                                int pelvatiaId = ((scanRecord[index + 2]) << 8) | (scanRecord[index + 1] & 0xFF);
                                if (pelvatiaId == PELVATIA_COMPANY_IDENTIFIER && length > 3 ) {
                                    // The payload length leaves out the type byte and the two id
                                    // bytes, so the copy starts at index + 3.
                                    byte [] buffer = new byte[length - 3];
                                    System.arraycopy(scanRecord, index + 1 + 2, buffer, 0, buffer.length);
                                    // Decoded with the platform default charset, and the first
                                    // matching structure wins.
                                    manufacturerData = new String(buffer);
                                    break;
                                }
                            }
                            // Move the index to the next
                            // The tag type is 0 and will end the process
                        }
                    }
                    // Reported for every named device, with manufacturerData left null when no
                    // matching structure was found.
                    listener.onDeviceScanned("BLUETOOTH", "SMART", device.getName(), device, manufacturerData);
                }
            }
        };

        // Drives the connection sequence: link up, delayed discovery, CCCD write, and READY. Any
        // failure along the way ends in stopInternal or a terminal setState.
        mGattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "onConnectionStateChange status:" + status + " newState:" + newState);
                switch (status) {
                    case BluetoothGatt.GATT_SUCCESS:
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            // Keeps the KDCDevice passed to connect and only refreshes its
                            // BluetoothDevice.
                            if (connectedDevice != null) {
                                connectedDevice.setDevice(gatt.getDevice());
                            } else {
                                connectedDevice = new KDCDevice<>("BLUETOOTH", "SMART", gatt.getDevice());
                            }
                            // Only the internal phase changes here. Listeners are told CONNECTED
                            // later, in onDescriptorWrite.
                            leSmartState = LeSmartState.CONNECTED;

                            if (isLeHandlerAlive()) {
                                // Discovery starts only when the handler thread is alive. The task
                                // checks mBluetoothGatt again because stop or stopInternal may
                                // have cleared it during the delay.
                                mLeHandler.postDelayed(() -> {
                                    if (mBluetoothGatt != null) {
                                        if (!mBluetoothGatt.discoverServices()) {
                                            Log.e(TAG, "Discover Service returns false.");
                                            if (mErrorListener != null) mErrorListener.onError(connectedDevice, KDCConstants.RCODE_GATT_DISCOVER_SERVICE);

                                            Bundle info = new Bundle();
                                            info.putInt("KEY_ERROR_CODE", KDCConstants.RCODE_GATT_DISCOVER_SERVICE);
                                            info.putString("KEY_ERROR_DESCRIPTION", "BLE discover service failed");
                                            // The last state is CONNECTED at this point, so
                                            // stopInternal reports CONNECTION_STATE_LOST with this
                                            // info.
                                            stopInternal(info);
                                        }
                                    } else {
                                        Log.e(TAG, "BluetoothGatt is null.");
                                    }
                                }, DISCOVER_SERVICE_DELAY_TIME);
                            }
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            // The handle is closed and pending handler work is cancelled, but the
                            // field is not cleared here.
                            if (mBluetoothGatt != null) mBluetoothGatt.close();
                            if (isLeHandlerAlive()) mLeHandler.removeCallbacksAndMessages(null);

                            // Only a link that was up or being closed is reported. A last state of
                            // CONNECTING or DISCONNECTED produces no state callback on this path.
                            switch (leSmartState) { // last state
                                case CONNECTED:
                                case READY:
                                    setState(KDCConstants.CONNECTION_STATE_LOST, null);
                                    break;
                                case DISCONNECTING:
                                    setState(KDCConstants.CONNECTION_STATE_NONE, null);
                                    break;
                            }
                        }
                        break;
                    // Any non-success status is handled as a failure, whatever newState says, and
                    // the last phase picks LOST, NONE or FAILED.
                    default:
                        Log.e(TAG, "status:" + status + " newState:" + newState);
                        if (mBluetoothGatt != null) mBluetoothGatt.close();
                        if (isLeHandlerAlive()) mLeHandler.removeCallbacksAndMessages(null);

                        Bundle info = new Bundle();
                        info.putInt("KEY_ERROR_CODE", KDCConstants.RCODE_GATT_FAILURE);
                        // The raw GATT status goes along in KEY_ERROR_INTERNAL, and the translated
                        // code would be in KEY_ERROR_CODE.
                        info.putInt("KEY_ERROR_INTERNAL", status);
                        info.putString("KEY_ERROR_DESCRIPTION", "BLE connection state error");

                        switch (leSmartState) { // last state
                            case CONNECTED:
                            case READY:
                                setState(KDCConstants.CONNECTION_STATE_LOST, info);
                                break;
                            case DISCONNECTING:
                                setState(KDCConstants.CONNECTION_STATE_NONE, info);
                                break;
                            case CONNECTING:
                                setState(KDCConstants.CONNECTION_STATE_FAILED, info);
                                break;
                        }
                        break;
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                gatt.getDevice();
                int errCode = 0;

				if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Reads through the mBluetoothGatt field rather than the gatt argument, so a
                    // callback that arrives after stop finds no service and takes the error path.
                    BluetoothGattService uartService =
                            mBluetoothGatt != null ?
                                    mBluetoothGatt.getService(UART_SERVICE_UUID) : null;
                    if (uartService != null) {

                        mTxCharacter = uartService.getCharacteristic(TX_CHAR_UUID);
                        if (mTxCharacter != null) {
                            // Each chunk in writeCommand still waits on onCharacteristicWrite
                            // before the next one is sent.
                            mTxCharacter.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        } else {
                            errCode = KDCConstants.RCODE_GATT_DISCOVER_CHARACTERISTIC;
                            Log.e(TAG, "TX Characteristic is null.");
                        }

                        if (errCode == 0) {
                            // The retry budget is reset before the first enableNotification, which
                            // starts the chain of delayed checks.
                            mDescriptorRetry = WRITE_DESCRIPTOR_CALLBACK_MAX_RETRY;
                            // A true result only means the CCCD request was issued or put off
                            // while bonding. The outcome arrives in onDescriptorWrite or in the
                            // delayed check.
                            if (!enableNotification()) {
                                errCode = KDCConstants.RCODE_GATT_WRITE_CCCD_FAIL;
                            }
                        }
                    } else {
                        errCode = KDCConstants.RCODE_GATT_DISCOVER_SERVICE;
                        Log.e(TAG, "UART Service is null.");
                    }
				} else {
                    // A status found in mappingTable keeps its translated code. Any other status
                    // becomes RCODE_GATT_DISCOVER_SERVICE.
                    errCode = status;
                    Log.e(TAG, "onServicesDiscovered get failed. " + status);
                    errCode = translateErrorCode(errCode);
                    if (errCode == KDCConstants.RCODE_UNKNOWN_FAILED) errCode = KDCConstants.RCODE_GATT_DISCOVER_SERVICE;
				}

                if (errCode != 0) {
                    if (mErrorListener != null) mErrorListener.onError(connectedDevice, errCode);

                    Bundle logInfo = new Bundle();
                    logInfo.putInt("KEY_ERROR_CODE", errCode);
                    logInfo.putInt("KEY_ERROR_INTERNAL", status);
                    logInfo.putString("KEY_ERROR_DESCRIPTION", "BLE discover service failed");
                    stopInternal(logInfo);
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                if (RX_CHAR_UUID.equals(characteristic.getUuid())) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // Delivered later on the handler thread, so the listener is not called on
                        // the GATT callback thread.
                        final byte[] buffer = characteristic.getValue();
                        mLeHandler.post(() -> {
                            KDCConnectionObserver.HandleDataListener listener = mDataListener;
                            if (listener != null) listener.onHandleReceivedData(buffer, buffer.length);
                        });
                    } else {
                        Log.e(TAG, "onCharacteristicRead get failed. " + status);
                        if (mErrorListener != null) {
                            int errCode = translateErrorCode(status);
                            // An unmapped status is reported as RCODE_GATT_READ_VALUE. A read
                            // failure is only reported and never drops the link.
                            if (errCode == KDCConstants.RCODE_UNKNOWN_FAILED) errCode = KDCConstants.RCODE_GATT_READ_VALUE;
                            mErrorListener.onError(connectedDevice, errCode);
                        }
                    }
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                if (RX_CHAR_UUID.equals(characteristic.getUuid())) {
                    LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "onCharacteristicChanged.");

                    final byte[] buffer = characteristic.getValue();
                    // The listener is read when the task runs, so a replacement set through
                    // setHandleDataListener also receives data that is already queued.
                    mLeHandler.post(() -> {
                        KDCConnectionObserver.HandleDataListener listener = mDataListener;
                        if (listener != null) listener.onHandleReceivedData(buffer, buffer.length);
                    });
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "onCharacteristicWrite. " + status);

                // Success wakes the writer waiting in writeCommand, which then sends the next
                // chunk.
                switch (status) {
                    case BluetoothGatt.GATT_SUCCESS:
                        try {
                            mWriteLock.lock();
                            mWriteCond.signalAll();
                        } finally {
                            mWriteLock.unlock();
                        }
                        break;
                    default:
                        Log.e(TAG, "onCharacteristicWrite get failed. " + status);
                        int errCode = translateErrorCode(status);
                        if (errCode == KDCConstants.RCODE_UNKNOWN_FAILED) errCode = KDCConstants.RCODE_GATT_WRITE_VALUE;
                        if (mErrorListener != null) mErrorListener.onError(connectedDevice, errCode);
                        // Disconnect LE if write failed.
                        if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION || status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION) {
                            Bundle info = new Bundle();
                            info.putInt("KEY_ERROR_CODE", errCode);
                            info.putInt("KEY_ERROR_INTERNAL", status);
                            info.putString("KEY_ERROR_DESCRIPTION", "BLE read characteristic failed");
                            stopInternal(info);
                        }
                        break;
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);

                LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "onDescriptorWrite. " + status);
                // Only the CCCD write takes part in the connection sequence, and other descriptor
                // writes are only logged.
                if (CCCD.equals(descriptor.getUuid())) {
                    // Cancels the pending delayed check scheduled by enableNotification, so a
                    // completed write is not counted as a timeout.
                    if (isLeHandlerAlive()) mLeHandler.removeCallbacksAndMessages(null);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // READY is set on the handler thread after the PHY preference is applied,
                        // so it follows any delivery tasks that are already queued.
                        mLeHandler.post(() -> {
                            // prefer 1M/2M PHY depending on adapter support
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                int phymask = mIsPhy2MSupported
                                        ? (BluetoothDevice.PHY_LE_1M_MASK | BluetoothDevice.PHY_LE_2M_MASK)
                                        : BluetoothDevice.PHY_LE_1M_MASK;
                                // The same mask is requested for transmit and receive. With 2M
                                // support it is 1M|2M, otherwise 1M only.
                                mBluetoothGatt.setPreferredPhy(phymask, phymask, BluetoothDevice.PHY_OPTION_NO_PREFERRED);
                            }
                            setState(KDCConstants.CONNECTION_STATE_CONNECTED, null);
                        });
                    } else {
                        // A failed CCCD write is reported and the link torn down. From CONNECTED
                        // this produces CONNECTION_STATE_LOST.
                        if (mErrorListener != null) {
                            mErrorListener.onError(connectedDevice, KDCConstants.RCODE_GATT_WRITE_CCCD_FAIL);
                        }
                        Bundle info = new Bundle();
                        info.putInt("KEY_ERROR_CODE", KDCConstants.RCODE_GATT_WRITE_CCCD_FAIL);
                        info.putInt("KEY_ERROR_INTERNAL", status);
                        info.putString("KEY_ERROR_DESCRIPTION", "BLE write CCCD failed");
                        stopInternal(info);
                    }
                }
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorRead(gatt, descriptor, status);

                LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "onDescriptorRead. " + status);
            }

            @Override
            public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
                super.onPhyUpdate(gatt, txPhy, rxPhy, status);
                LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "onPhyUpdate. " + txPhy + " " + rxPhy + " " + status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);
                LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "onMtuChanged. " + mtu + " " + status);
            }
        };
    }

    /**
     * Looks up a GATT status in mappingTable. For example, GATT_WRITE_NOT_PERMITTED gives
     * RCODE_GATT_WRITE_NOT_PERMITTED, and an unlisted status gives RCODE_UNKNOWN_FAILED.
     */
    private static int translateErrorCode(int status) {
        return mappingTable.get(status, KDCConstants.RCODE_UNKNOWN_FAILED);
    }

    @Override
    public void setService(String packageName, IBinder service) {
        // don't need
    }

    @Override
    public KDCDevice getDevice() {
        return connectedDevice;
    }

    @Override
    public void start() {
        // don't need
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public boolean connect(KDCDevice kdcDevice) {
        // Connects with autoConnect false.
        return connect(kdcDevice, false);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public boolean connect(KDCDevice kdcDevice, boolean isAutoConnect) {
        boolean bRet = false;
        final Context context = mWrContext.get();

        // These early returns report no state change, so the listener hears nothing about the
        // attempt.
        if (context == null || mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()
                || kdcDevice == null || kdcDevice.GetDevice() == null)  return bRet;

        try {
            // Recorded before the cast, so a later failure report carries this device.
            connectedDevice = kdcDevice;
            BluetoothDevice device = (BluetoothDevice)kdcDevice.GetDevice();

            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "KDCDevice SubType: " + kdcDevice.GetSubType() + " Device Type: " + device.getType());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // A classic-only device leaves bRet false, which leads to the FAILED report below.
                if (device.getType() != BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                    // The previous handle is disconnected and closed before a new one is opened,
                    // so only one GATT client is held at a time.
                    if (mBluetoothGatt != null) { // cleanup last connection
                        if (isConnected()) {
                            leSmartState = LeSmartState.DISCONNECTING;
                        }
                        mBluetoothGatt.disconnect();
                        mBluetoothGatt.close();
                    }
                    // CONNECTING is set before connectGatt, so an error status in
                    // onConnectionStateChange maps to CONNECTION_STATE_FAILED.
                    setState(KDCConstants.CONNECTION_STATE_CONNECTING, null);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        int phymask = mIsPhy2MSupported
                                ? (BluetoothDevice.PHY_LE_1M_MASK | BluetoothDevice.PHY_LE_2M_MASK)
                                : BluetoothDevice.PHY_LE_1M_MASK;
                        // Forces the LE transport and offers the PHY mask computed the same way as
                        // in onDescriptorWrite.
                        mBluetoothGatt = device.connectGatt(context,isAutoConnect, mGattCallback, BluetoothDevice.TRANSPORT_LE, phymask);
                    } else {
                        mBluetoothGatt = device.connectGatt(context, isAutoConnect, mGattCallback);
                    }

                    bRet = true;
                }
            }
        } catch(ClassCastException e) {
            e.printStackTrace();
        }

        // Also catches connectGatt returning null even though bRet is true.
        if (!bRet || mBluetoothGatt == null) {
            Bundle info = new Bundle();
            info.putInt("KEY_ERROR_CODE", KDCConstants.RCODE_UNAVAILABLE);
            info.putString("KEY_ERROR_DESCRIPTION", "BLE connect API failed");
            setState(KDCConstants.CONNECTION_STATE_FAILED, info);
        }

        return bRet;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void stopInternal(Bundle info) {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "stopInternal");

        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        if (isLeHandlerAlive()) mLeHandler.removeCallbacksAndMessages(null);

        switch (leSmartState) { // last state
            case CONNECTED:
            case READY:
                setState(KDCConstants.CONNECTION_STATE_LOST, info);
                break;
            case DISCONNECTING:
                setState(KDCConstants.CONNECTION_STATE_NONE, info);
                break;
            case CONNECTING:
                setState(KDCConstants.CONNECTION_STATE_FAILED, info);
                break;
        }

        mTxCharacter = null;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void stop(boolean isUserRequest) {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "stop");

        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        if (isLeHandlerAlive()) mLeHandler.removeCallbacksAndMessages(null);

        switch (leSmartState) { // last state
            case CONNECTED:
            case READY:
                if (isUserRequest) {
                    setState(KDCConstants.CONNECTION_STATE_NONE, null);
                } else {
                    setState(KDCConstants.CONNECTION_STATE_LOST, null);
                }
                break;
            case CONNECTING:
                setState(KDCConstants.CONNECTION_STATE_FAILED, null);
                break;
        }

        mTxCharacter = null;
    }

    @Override
    public boolean isConnected() {
        // CONNECTED already counts as connected, before the CCCD write. writeCommand still refuses
        // to send until discovery has set mTxCharacter.
        return leSmartState == LeSmartState.CONNECTED || leSmartState == LeSmartState.READY;
    }

    @Override
    public boolean isConnecting() {
        return leSmartState == LeSmartState.CONNECTING;
    }

    @Override
    public boolean isSecureSocket() {
        return false;
    }

    @Override
    public void enableSecureSocket(boolean enabled) {
        // don't need
    }

    @Override
    public boolean isWakeupNeeded() {
        return true;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public boolean writeCommand(byte[] data, long delay) throws InterruptedException {
        byte[] writeData;
        // This buffer is reused for every full chunk. Only a final short chunk gets its own array
        // of exactly the remaining size.
        byte[] tempData = new byte[BLE_MAX_PACKET_SIZE];
        boolean bRet = false;

        if (mTxCharacter == null) {
            Log.w(TAG, "TxCharacter is null.");
            return false;
        }

        int size = data.length;

        try {
            // Held for the whole transfer, so two callers cannot interleave chunks. It is also the
            // lock mWriteCond requires.
            mWriteLock.lock();

            // Send in BLE packet sized chunks, waiting for each write callback
            while (size > 0 && isConnected()) {
                if (size < BLE_MAX_PACKET_SIZE) {
                    tempData = new byte[size];
                    System.arraycopy(data, data.length-size, tempData, 0, tempData.length);
                    size = 0;
                } else {
                    System.arraycopy(data, data.length-size, tempData, 0, tempData.length);
                    size -= BLE_MAX_PACKET_SIZE;
                }
                writeData = tempData;
                mTxCharacter.setValue(writeData);
                if (mBluetoothGatt != null && (bRet = mBluetoothGatt.writeCharacteristic(mTxCharacter)) == true) {
                    LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "Write data to TX Characteristic is success.");
                    // Returns false after WRITE_TIMEOUT with no callback. A wake caused by
                    // setState on disconnect returns true, but the loop then ends with size above
                    // 0.
                    bRet = mWriteCond.await(WRITE_TIMEOUT, TimeUnit.MILLISECONDS);
                    if (bRet) {
                        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "Write Signal Received true");
                        // The pause is only between chunks, never after the last one. A delay of 5
                        // waits up to 50 ms and ends early if the link drops.
                        if (size > 0 && delay > 0) {
                            try {
                                mDelayLock.lock();
                                mDelayCond.await(delay * DELAY_IO_MULTIPLY, TimeUnit.MILLISECONDS);
                            } finally {
                                mDelayLock.unlock();
                            }
                        }
                    } else {
                        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "Write Time Limit Reached");
                        break;
                    }
                } else {
                    LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "Write data to TX Characteristic is failed.");
                    break;
                }
            }
        } catch (InterruptedException e) {
            // Rethrown to the caller, and the finally block still releases the lock.
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mWriteLock.unlock();
        }

        // A link lost between chunks ends the loop with chunks left unsent.
        return bRet && size == 0;
    }

    @Override
    public void enableConnectionStateListener(boolean isEnabled) {
        // don't need
    }

    @Override
    public void enableHandleDataListener(boolean isEnabled) {
        // don't need
    }

    @Override
    public KDCDeviceInfo getCachedKDCDeviceInfo() {
        return null;
    }

    @Override
    public void setCachedKDCDeviceInfo(KDCDeviceInfo kdcDeviceInfo) {
        // don't need
    }

    @Override
    public void setHandleDataListener(KDCConnectionObserver.HandleDataListener listener) {
        // Replaces the receiver for notifications and reads, including tasks already queued on the
        // handler thread.
        mDataListener = listener;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void release() {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "released.");
        stopScan();
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        if (mLeHandler != null) mLeHandler.removeCallbacksAndMessages(null);
        if (mLeHandlerThread != null) {
            mLeHandlerThread.interrupt();
            mLeHandlerThread.quit();
        }
    }

    @Override
    public boolean startScan(KDCConnectionObserver.ScanListener scanListener, List<String> uuidList) {
        boolean bRet = false;
        mScanListener = scanListener;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bRet = startScanByScanner(uuidList);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bRet = startScanByAdapter();
        }
        return bRet;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private boolean startScanByAdapter() {
        boolean bRet = false;
        if (mBluetoothAdapter != null) {
            bRet = mBluetoothAdapter.startLeScan(mScanByAdapterCallback);
        }
        return bRet;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean startScanByScanner(List<String> uuidList) {
        boolean bRet = false;
        if (mBluetoothAdapter != null) {
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (mBluetoothLeScanner != null) {
                // A scan still running is stopped before its callback is replaced.
                stopScanByScanner();
                // A new callback is made for each start, so stopScanByScanner stops exactly the
                // scan that is running.
                mScanByScannerCallback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        super.onScanResult(callbackType, result);
                        KDCConnectionObserver.ScanListener listener = mScanListener;
                        if (listener != null) {
                            // Devices without a name are dropped. Manufacturer data is the payload
                            // under PELVATIA_COMPANY_IDENTIFIER, decoded with the platform charset,
                            // or null.
                            if (null != result.getDevice().getName()) {
                                String manufacturerData = null;
                                if (result.getScanRecord() != null) {
                                    // The platform already removes the two company-id bytes, so
                                    // data holds only the payload, the same bytes the legacy
                                    // parser copies.
                                    byte[] data = result.getScanRecord().getManufacturerSpecificData(PELVATIA_COMPANY_IDENTIFIER);
                                    if (data != null) manufacturerData =  new String(data);
                                }
                                listener.onDeviceScanned("BLUETOOTH", "SMART", result.getDevice().getName(), result.getDevice(), manufacturerData);
                            }
                        }
                    }

                    @Override
                    public void onBatchScanResults(List<ScanResult> results) {
                        super.onBatchScanResults(results);
                        for (ScanResult result : results) {
                            KDCConnectionObserver.ScanListener listener = mScanListener;
                            if (listener != null) {
                                if (null != result.getDevice().getName()) {
                                    String manufacturerData = null;
                                    if (result.getScanRecord() != null) {
                                        byte[] data = result.getScanRecord().getManufacturerSpecificData(PELVATIA_COMPANY_IDENTIFIER);
                                        if (data != null) manufacturerData =  new String(data);
                                    }
                                    listener.onDeviceScanned("BLUETOOTH", "SMART", result.getDevice().getName(), result.getDevice(), manufacturerData);
                                }
                            }

                        }
                    }

                    @Override
                    public void onScanFailed(int errorCode) {
                        // The listener is read once, so a stopScan running at the same time either
                        // receives this failure or drops it completely.
                        KDCConnectionObserver.ScanListener listener = mScanListener;
                        super.onScanFailed(errorCode);
                        if (listener != null) listener.onScanFailed(errorCode);
                    }
                };

                // Uses one filter per UUID and balanced scan mode. An empty uuidList adds no
                // filter.
                mBluetoothLeScanner.startScan(buildScanFilters(uuidList), buildScanSettings(), mScanByScannerCallback);
                bRet = true;
            }
        }
        return bRet;
    }

    @Override
    public void stopScan() {
        mScanListener = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            stopScanByScanner();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            stopScanByAdapter();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void stopScanByAdapter() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mScanByAdapterCallback);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void stopScanByScanner() {
        if (mBluetoothLeScanner != null && mScanByScannerCallback != null) {
            mBluetoothLeScanner.stopScan(mScanByScannerCallback);
        }
        // Cleared even when nothing was running, so the next start always builds a new callback.
        mScanByScannerCallback = null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private List<ScanFilter> buildScanFilters(List<String> uuidList) {
        List<ScanFilter> scanFilters = new ArrayList<>();
        ScanFilter.Builder builder = new ScanFilter.Builder();
        for (String item : uuidList) {
            builder.setServiceUuid(ParcelUuid.fromString(item));
            scanFilters.add(builder.build());
        }
        return scanFilters;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ScanSettings buildScanSettings() {
        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
        return builder.build();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private boolean enableNotification() {
        int bondState = BluetoothDevice.BOND_NONE;
        boolean bRet = true;
        BluetoothGattService rxService =
                mBluetoothGatt != null ? mBluetoothGatt.getService(UART_SERVICE_UUID) : null;
        if (rxService == null) {
            Log.w(TAG,"uart service is null");
            return false;
        }
        BluetoothGattCharacteristic rxChar = rxService.getCharacteristic(RX_CHAR_UUID);
        if (rxChar == null) {
            Log.w(TAG,"rx characteristic is null");
            return false;
        }

        BluetoothDevice bluetoothDevice = connectedDevice != null ? connectedDevice.GetDevice() : null;

        // enable the update of this characteristic to be able to receive notifications
        if(bluetoothDevice != null && (bondState = bluetoothDevice.getBondState()) != BluetoothDevice.BOND_BONDING) {
            // This only enables local delivery. The CCCD write below is what asks the peripheral
            // to send notifications.
            if (mBluetoothGatt != null) bRet = mBluetoothGatt.setCharacteristicNotification(rxChar, true);
            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG,"setCharacteristicNotification " + bRet);
            if(bRet) {
                //enable the notification for the rx char
                BluetoothGattDescriptor cccDescriptor = rxChar.getDescriptor(CCCD);
                cccDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                bRet = mBluetoothGatt != null ? mBluetoothGatt.writeDescriptor(cccDescriptor) : false;
            }
            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG,"writeDescriptor " + bRet);
        }else{
            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG,"waiting more time while bonding.");
        }
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG,"Bond state is " + bondState);

        // The check is scheduled whether the request was issued or put off, and onDescriptorWrite
        // removes it when the write completes.
        if (isLeHandlerAlive())
            mLeHandler.postDelayed(() -> {
                int errCode = KDCConstants.RCODE_GATT_WRITE_CCCD_FAIL;
                // Retry enabling notification while bonding until the retry count runs out
                if (mDescriptorRetry-- > 0
                        && ((leSmartState == LeSmartState.READY)
                        || (leSmartState == LeSmartState.CONNECTED && enableNotification()))) {

                    errCode = 0;
                }
                if (errCode != 0) {
                    if (mErrorListener != null) mErrorListener.onError(connectedDevice, errCode);

                    Bundle info = new Bundle();
                    info.putInt("KEY_ERROR_CODE", KDCConstants.RCODE_GATT_WRITE_CCCD_FAIL);
                    info.putInt("KEY_ERROR_INTERNAL", KDCConstants.RCODE_GATT_WRITE_CCCD_FAIL);
                    info.putString("KEY_ERROR_DESCRIPTION", "BLE write CCCD failed");
                    stopInternal(info);
                }
            }, WRITE_DESCRIPTOR_CALLBACK_WAIT_TIME);

        return bRet;
    }
    /**
     * Set on the GATT callback thread and decremented on the handler thread.
     */
    private volatile int mDescriptorRetry;
    /**
     * Set once in the constructor on API 26+ and false on older versions.
     */
    private boolean mIsPhy2MSupported;

    /**
     * Maps the reported code to the internal phase and wakes blocked writers on terminal codes. It
     * then records the code and notifies the listener on a new thread. Two calls close together
     * may reach the listener in either order.
     */
    private synchronized void setState(int newState, Bundle info) {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_LE_SMART, TAG, "setState() " + connectionState + " -> " + newState);

        switch (newState) {
            case KDCConstants.CONNECTION_STATE_CONNECTED:
                // Reporting CONNECTED is the only way the phase becomes READY.
                leSmartState = LeSmartState.READY;
                break;
            case KDCConstants.CONNECTION_STATE_CONNECTING:
                leSmartState = LeSmartState.CONNECTING;
                break;
            case KDCConstants.CONNECTION_STATE_NONE:
            case KDCConstants.CONNECTION_STATE_LOST:
            case KDCConstants.CONNECTION_STATE_FAILED:
                // NONE, LOST and FAILED all reset the phase and wake writeCommand from both waits,
                // so a transfer in progress stops at its next check.
                leSmartState = LeSmartState.DISCONNECTED;
                try {
                    mWriteLock.lock();
                    mWriteCond.signalAll();
                } finally {
                    mWriteLock.unlock();
                }
                try {
                    mDelayLock.lock();
                    mDelayCond.signalAll();
                } finally {
                    mDelayLock.unlock();
                }
                break;
        }

        connectionState = newState;

        // The device and info are captured at this moment, so later changes to connectedDevice do
        // not affect this notification.
        new LeStateThread(LE_STATE_THREAD_NAME, mStateListenerEx2, connectedDevice, connectionState, info).start();
    }

    /**
     * Synchronized on the same monitor as setState, so it sees the latest recorded code.
     */
    private synchronized int getConnectionState() {
        return connectionState;
    }

    /**
     * One-shot carrier of a state notification. The listener runs off the caller's thread and
     * outside setState's monitor.
     */
    private static class LeStateThread extends Thread {
        private final KDCConnectionObserver.ConnectionStateListenerEx2 listener;
        private final KDCDevice<BluetoothDevice> device;
        private final int state;
        private final Bundle info;

        LeStateThread(String threadName, KDCConnectionObserver.ConnectionStateListenerEx2 listener, KDCDevice<BluetoothDevice> device, int state, Bundle info) {
            super(threadName);
            this.listener = listener;
            this.device = device;
            this.state = state;
            this.info = info;
        }

        @Override
        public void run() {
            if (listener != null) listener.onConnectionChangedEx(device, state, info);
        }
    }

    /**
     * False before the thread exists and after release has quit it. Handler work is scheduled only
     * when this returns true.
     */
    private boolean isLeHandlerAlive() {
        return (mLeHandler != null) && (mLeHandlerThread != null) && (mLeHandlerThread.isAlive());
    }
}
