/*
 * Runs one USB serial link to a supported reader through a CDC serial driver. connect checks the
 * device type and the vendor/product table, reports CONNECTING, opens and flushes the driver, then
 * starts a ReadThread. That thread reports CONNECTED and loops on timed reads, copying each chunk
 * and posting it to its own HandlerThread, which hands it to the data listener. Every state change
 * goes through synchronized setState, which updates the volatile flags and notifies the state
 * listener on a new thread. A failed read closes the driver and reports NONE or LOST, chosen by
 * whether stop was a user request.
 */
package pelvatia.kdc.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB_MR1)
class KDCUsbConnection implements KDCConnection {
    private static final String TAG = "KDCUsbConn";

    /**
     * This vendor/product pair is the only entry in supportedDevices, and isKDCDevice compares
     * against it directly.
     */
    private static final int KDC_DEVICE_VENDOR_ID = 0x1C40;        // 7232
    private static final int KDC_DEVICE_PRODUCT_ID = 0x0439;    // 1081

    /**
     * Read timeout in milliseconds passed to each driver read; it bounds how long the read loop
     * waits before it checks isConnected() and the interrupt flag again.
     */
    private static final int READ_WAIT_TIME = 300;	//300
    private static final int WRITE_WAIT_TIME = 200;    //200

    private static final String USB_STATE_THREAD_NAME = "UsbStateThread";
    private static final String USB_READ_THREAD_NAME = "UsbReadThread";
    private static final String USB_NOTIFY_THREAD_NAME = "UsbNotifyThread";

    /**
     * Maps a vendor ID to the product IDs accepted for it; isSupportedDevice looks up the vendor
     * and then scans its array, so a new model needs its product ID added here.
     */
    private static final Map<Integer, int[]> supportedDevices;

    static {
        supportedDevices = new LinkedHashMap<Integer, int[]>();
        supportedDevices.put(KDCUsbConnection.KDC_DEVICE_VENDOR_ID, new int[]{KDCUsbConnection.KDC_DEVICE_PRODUCT_ID,});
    }

    /**
     * Only the write lock is taken, and only in writeCommand, so concurrent writeCommand calls
     * take turns at the driver while reads never wait on it.
     */
    private final ReentrantReadWriteLock mReadWriteLock = new ReentrantReadWriteLock();
    private WeakReference<Context> wrContext;

    private KDCDevice<UsbDevice> connectedDevice;
    private KDCUsbSerialDriver usbSerialDriver;
    private ReadThread usbReadThread;
    private KDCConnectionObserver.ConnectionStateListenerEx2 stateListenerEx2;
    private KDCConnectionObserver.HandleDataListener dataListener;
    private KDCConnectionObserver.ErrorListener errorListener;

    /**
     * mState is read and written only under this object's monitor; the two volatile flags let
     * isConnected() and the read loop check the state without locking.
     */
    private int mState;
    private volatile boolean mIsConnected;
    private volatile boolean mIsConnecting;
    private boolean isConnectionListenerEnabled = true;
    /**
     * Set by stop and read by connectionLost to pick NONE over LOST; it is cleared after each loss
     * report and at every connect.
     */
    private boolean isDisconnectByUser;

    KDCUsbConnection(Context context, KDCConnectionObserver.ConnectionStateListenerEx2 stateListener2, KDCConnectionObserver.HandleDataListener dataListener, KDCConnectionObserver.ErrorListener errorListener) {
        this.wrContext = new WeakReference<Context>(context);

        this.usbSerialDriver = new KDCUsbCdcSerialDriver(context);

        this.stateListenerEx2 = stateListener2;
        this.dataListener = dataListener;
        this.errorListener = errorListener;
    }

    /**
     * Example: vendor 0x1C40 with product 0x0439 gives true; an unknown vendor makes get return
     * null and gives false, and so does a null device.
     */
    static boolean isSupportedDevice(UsbDevice device) {
        boolean bRet = false;
        if (device != null) {
            int[] products = KDCUsbConnection.supportedDevices.get(device.getVendorId());
            if (products != null) {
                int productId = device.getProductId();
                for (int pid : products) {
                    if (productId == pid) {
                        bRet = true;
                        break;
                    }
                }
            }
        }
        return bRet;
    }

    static boolean isKDCDevice(UsbDevice device) {
        boolean bRet = false;
        if (device != null) {
            bRet = device.getVendorId() == KDC_DEVICE_VENDOR_ID && device.getProductId() == KDC_DEVICE_PRODUCT_ID;
        }
        return bRet;
    }

    /**
     * State codes outside the five cases only change mState. A new thread per call keeps the
     * listener from running under this lock or blocking the caller, but quick successive changes
     * may then be delivered in any order.
     */
    private synchronized void setState(final int state, final Bundle extra) {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_USB, TAG, "setState() " + mState + " -> " + state);

        switch (state) {
            case KDCConstants.CONNECTION_STATE_CONNECTING:
                mIsConnecting = true;
                break;
            case KDCConstants.CONNECTION_STATE_CONNECTED:
                mIsConnected = true;
                mIsConnecting = false;
                break;
            case KDCConstants.CONNECTION_STATE_NONE:
            case KDCConstants.CONNECTION_STATE_LOST:
            case KDCConstants.CONNECTION_STATE_FAILED:
                mIsConnected = false;
                mIsConnecting = false;
                break;
        }

        mState = state;

        Thread notifyStateThread = new Thread(USB_STATE_THREAD_NAME) {
            @Override
            public void run() {
                // connectedDevice is read when the thread runs, not when setState was called, so a
                // callback that runs after stop may receive null.
                if (stateListenerEx2 != null && isConnectionListenerEnabled) {
                    stateListenerEx2.onConnectionChangedEx(connectedDevice, state, extra);
                }
            }
        };
        notifyStateThread.start();
    }

    private synchronized int getConnectionState() {
        return mState;
    }

    /**
     * An IOException from close is only printed; the FAILED report always follows, carrying an
     * internal error code and the message in the bundle.
     */
    private void connectionFailed(String msg) {
        try {
            if (usbSerialDriver != null)
                usbSerialDriver.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Bundle bundle = new Bundle();
        bundle.putInt("KEY_ERROR_INTERNAL", KDCConstants.RCODE_OPERATION_FAILED);
        bundle.putString("KEY_ERROR_DESCRIPTION", msg);
        setState(KDCConstants.CONNECTION_STATE_FAILED, bundle);
    }

    /**
     * The flag is reset so that a later loss without a stop(true) reports LOST.
     */
    private void connectionLost() {
        if (isDisconnectByUser) {
            setState(KDCConstants.CONNECTION_STATE_NONE, null);
        } else {
            setState(KDCConstants.CONNECTION_STATE_LOST, null);
        }

        isDisconnectByUser = false;
    }

    /**
     * The new thread, not this method, reports CONNECTED, so connect can return true while the
     * state is still CONNECTING.
     */
    private synchronized void startReadThread() {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_USB, TAG, "connected");

        usbReadThread = new ReadThread(usbSerialDriver);
        usbReadThread.start();
    }

    /**
     * Interrupting ends the read loop at its next check; cancel closes the driver and reports a
     * loss only if still connected. It must run before the driver is reopened, because it closes
     * the same driver object.
     */
    private synchronized void cancelReadThread() {
        if (usbReadThread != null) {
            if (usbReadThread.isAlive())
                usbReadThread.interrupt();
            usbReadThread.cancel();
        }
        usbReadThread = null;
    }

    @Override
    public void start() {
    }

    @Override
    public boolean connect(KDCDevice kdcDevice) {
        return connect(kdcDevice, false);
    }

    @Override
    public boolean connect(KDCDevice kdcDevice, boolean autoConnect) {
        boolean bRet = false;

        // A null device returns false without any state change, as do a non-USB type and an
        // unsupported device below.
        if (kdcDevice == null || kdcDevice.GetDevice() == null) {
            return false;
        }

        if (TextUtils.equals(kdcDevice.GetType(), "USB")) {
            try {
                UsbDevice device = (UsbDevice) kdcDevice.GetDevice();
                if (device != null && KDCUsbConnection.isSupportedDevice(device)) {
                    connectedDevice = kdcDevice;
                    // A stop made while nothing was connected must not mark this link's loss.
                    isDisconnectByUser = false;
                    // CONNECTING is reported before the open, so isConnecting() is true for the
                    // whole open attempt.
                    setState(KDCConstants.CONNECTION_STATE_CONNECTING, null);

                    try {
                        cancelReadThread();

                        bRet = usbSerialDriver.open(device);

                        if (bRet) {
                            // Stale input is flushed before the read thread starts, so old bytes
                            // are not delivered as new data.
                            usbSerialDriver.flush();
                            startReadThread();
                        } else {
                            connectionFailed("USB open API failed");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        bRet = false;
                        connectionFailed(e.getMessage());
                    }
                }
            } catch (ClassCastException ce) {
                bRet = false;
                connectionFailed(ce.getMessage());
            }
        }

        return bRet;
    }

    @Override
    public void stop(boolean isUserRequest) {
        // The reason is stored before the read thread is cancelled, because that cancel may call
        // connectionLost, which reads it to pick NONE or LOST.
        isDisconnectByUser = isUserRequest;

        if (usbReadThread != null) {
            if (usbReadThread.isAlive())
                usbReadThread.interrupt();
            usbReadThread.cancel();
        }
        usbReadThread = null;

        if (usbSerialDriver != null) {
            try {
                usbSerialDriver.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // No state change is reported here directly; one comes only from the read thread's cancel
        // when the link was connected.
        connectedDevice = null;
    }

    @Override
    public boolean isConnected() {
        return mIsConnected;
    }

    @Override
    public boolean isConnecting() {
        return mIsConnecting;
    }

    @Override
    public boolean isSecureSocket() {
        return false;
    }

    @Override
    public void enableSecureSocket(boolean enable) {
    }

    @Override
    public boolean isWakeupNeeded() {
        return false;
    }

    @Override
    public boolean writeCommand(byte[] b, long writeInterval) throws IOException, InterruptedException {
        boolean bRet = false;
        if (writeInterval > 0) {
            // Write one byte at a time, sleeping writeInterval after each write
            byte[] wr = new byte[1];
            // Example: 3 bytes with interval 10 make three one-byte writes and about 30 ms of
            // sleep; the lock is held for one byte at a time.
            for (int i = 0, bytesWritten = 0; i < b.length; ) {
                try {
                    // Writes are serialized by the write lock
                    mReadWriteLock.writeLock().lock();
                    wr[0] = b[i];

                    if (LogUtils.isDebugCategoryExplicitEnabled(KDCConstants.DebugCategory.KDC_USB_WRITE)) {
                        Log.d(TAG, String.format(Locale.US, "Write: [%d][%d:0x%x]", i, b[i], b[i]));
                    }

                    bytesWritten = usbSerialDriver.write(wr, WRITE_WAIT_TIME);
                    if (bytesWritten > 0)
                        bRet = true;

                    Thread.sleep(writeInterval);
                } catch (IOException | InterruptedException e) {
                    throw e;
                } finally {
                    mReadWriteLock.writeLock().unlock();
                }
                // i advances by the count the driver reports, so a write that reports 0 bytes
                // sends the same byte again.
                i += bytesWritten;
            }
        } else {
            // Per-byte logging runs only when the write debug category is explicitly enabled.
            if (LogUtils.isDebugCategoryExplicitEnabled(KDCConstants.DebugCategory.KDC_USB_WRITE)) {
                String tmp = null;
                for (int i = 0; i < b.length; i++) {
                    tmp = String.format(Locale.US, "write: [%d][%d:0x%x]", i, b[i], b[i]);
                    Log.d(TAG, tmp);
                }
            }

            try {
                // Writes are serialized by the write lock
                mReadWriteLock.writeLock().lock();

                // Any positive count gives true, even when the driver sends fewer bytes than b
                // holds.
                if (usbSerialDriver.write(b, WRITE_WAIT_TIME) > 0)
                    bRet = true;
            } finally {
                mReadWriteLock.writeLock().unlock();
            }
        }
        return bRet;
    }

    @Override
    public void enableConnectionStateListener(boolean enable) {
    }

    @Override
    public void enableHandleDataListener(boolean enable) {
    }

    @Override
    public KDCDevice getDevice() {
        return connectedDevice;
    }

    @Override
    public void setService(String serviceName, IBinder binder) {
        // Do nothing
    }

    @Override
    public KDCDeviceInfo getCachedKDCDeviceInfo() {
        return null;
    }

    @Override
    public void setCachedKDCDeviceInfo(KDCDeviceInfo kdcDeviceInfo) {
        // Do nothing
    }

    @Override
    public void setHandleDataListener(KDCConnectionObserver.HandleDataListener listener) {
        this.dataListener = listener;
    }

    @Override
    public void release() {
        dataListener = null;

        if (usbReadThread != null) {
            if (usbReadThread.isAlive())
                usbReadThread.interrupt();
            usbReadThread.cancel();
        }
        usbReadThread = null;

        try {
            if (usbSerialDriver != null) {
                usbSerialDriver.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        usbSerialDriver = null;
        connectedDevice = null;
    }

    /**
     * Delivery runs on a separate HandlerThread, so a slow data listener cannot hold up the read
     * loop.
     */
    private class ReadThread extends Thread {
        private final KDCUsbSerialDriver usbSerialDriver;

        /**
         * Reused for every read; each chunk is copied out because the next read overwrites it
         * before the posted delivery runs.
         */
        private final byte[] buffer = new byte[2048];

        private HandlerThread mUsbNotifyThread;
        private Handler mUsbNotifyHandler;

        ReadThread(KDCUsbSerialDriver usbSerialDriver) {
            setName(USB_READ_THREAD_NAME);
            this.usbSerialDriver = usbSerialDriver;

            mUsbNotifyThread = new HandlerThread(USB_NOTIFY_THREAD_NAME);
            mUsbNotifyThread.start();

            mUsbNotifyHandler = new Handler(mUsbNotifyThread.getLooper());
        }

        public void run() {
            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_USB, TAG, "BEGIN UsbReadThread");

            // setState sets mIsConnected before it returns, so the loop condition is true on
            // entry.
            setState(KDCConstants.CONNECTION_STATE_CONNECTED, null);
            int numBytes = 0;

            // Keep reading from the USB driver while connected
            while (isConnected() && !isInterrupted()) {
                try {
                    // A timeout returns 0 bytes and the loop simply checks its conditions again.
                    numBytes = usbSerialDriver.read(buffer, READ_WAIT_TIME);

                    if (LogUtils.isDebugCategoryExplicitEnabled(KDCConstants.DebugCategory.KDC_USB_READ)) {
                        String tmp = null;
                        for (int i = 0; i < numBytes; i++) {
                            tmp = String.format(Locale.US, "read: [%d][%d:0x%x]", i, buffer[i], buffer[i]);
                            Log.d(TAG, tmp);
                        }
                    }

                    if (numBytes > 0) {
                        // Example: a read of 5 bytes yields a new 5-byte array holding
                        // buffer[0..4].
                        byte[] real = new byte[numBytes];
                        System.arraycopy(buffer, 0, real, 0, real.length);

                        if (mUsbNotifyThread != null && mUsbNotifyThread.isAlive()) {
                            // The listener is read at post time, so a later setHandleDataListener
                            // affects only chunks posted after it.
                            mUsbNotifyHandler.post(new UsbNotifyRunnable(dataListener, real));
                        }
                    }
                } catch (IOException e) {
                    cancel();
                    break;
                } catch (Exception e) {
                    cancel();
                    e.printStackTrace();
                    break;
                }
            }

            // Deliveries still queued when the loop ends are dropped, and then the notify looper
            // is stopped.
            if (mUsbNotifyHandler != null)
                mUsbNotifyHandler.removeCallbacksAndMessages(null);

            if (mUsbNotifyThread != null) {
                mUsbNotifyThread.interrupt();
                mUsbNotifyThread.quit();
            }
            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_USB, TAG, "END UsbReadThread");
        }

        void cancel() {
            try {
                if (usbSerialDriver != null) {
                    usbSerialDriver.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // connectionLost clears mIsConnected through setState, so a second cancel, such as one
            // from stop after a read error, reports no further event.
            if (mIsConnected)
                connectionLost();
        }
    }

    /**
     * Holds the listener weakly, so a queued chunk does not keep the listener alive; the data
     * arrives together with its length.
     */
    private static class UsbNotifyRunnable implements Runnable {
        private final WeakReference<KDCConnectionObserver.HandleDataListener> wrListener;

        private final byte[] data;

        UsbNotifyRunnable(KDCConnectionObserver.HandleDataListener listener, byte[] data) {
            this.wrListener = new WeakReference<KDCConnectionObserver.HandleDataListener>(listener);

            this.data = data;
        }

        public void run() {
            KDCConnectionObserver.HandleDataListener listener = wrListener.get();
            if (listener != null && data != null) {
                listener.onHandleReceivedData(data, data.length);
            }
        }
    }
}
