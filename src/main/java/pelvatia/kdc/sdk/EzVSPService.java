/*
 * Android bound service that owns one Bluetooth KDCConnection and exposes it to other processes
 * through the IEzVSPService binder, relaying connection changes and received data to every
 * registered remote callback. Events reach the service through its listener methods and are posted
 * to a dedicated HandlerThread, which broadcasts them to clients, so remote callbacks always run
 * on that thread. Received data passes through one shared buffer: the receiving thread copies into
 * it, posts a message and blocks on a condition until the handler thread has delivered it, so the
 * buffer is not overwritten mid-delivery. onCreate must run before any events arrive, and
 * onDestroy stops the connection and wakes any blocked receiver.
 */
package pelvatia.kdc.sdk;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class EzVSPService extends Service implements
        KDCConnectionObserver.ConnectionStateListenerEx2,
        KDCConnectionObserver.HandleDataListener {

    private static final String TAG = "EzVSPService";

    /* Private Command Code for HandlerThread */
    private static final int CODE_CONNECTION_CHANGE = 0;
    private static final int CODE_RECEIVE_DATA      = 1;

    /* Buffer size for received data */
    private static final int DEFAULT_BUFFER_SIZE    = 3072;

    /**
     * Guards the shared buffer; the receiving thread waits on availReadCond while the handler
     * thread delivers it, and the handler signals once every client has been called.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition availReadCond = lock.newCondition();

    /**
     * RemoteCallbackList tracks remote clients and drops those whose process dies; broadcasts must
     * be bracketed by beginBroadcast and finishBroadcast.
     */
    private final RemoteCallbackList<IEzVSPCallback> callbacks = new RemoteCallbackList<>();
    /**
     * Created in onCreate and nulled in onDestroy; every binder method checks it, so calls after
     * destruction return false or null instead of reaching the connection.
     */
    private KDCConnection connection = null;
    private HandlerThread cbHandlerThread = null;
    private Handler cbHandler = null;

    /**
     * Reused for every received chunk; the same array object is posted to the handler, which is
     * why the receiver blocks until delivery finishes.
     */
    private byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
    private KDCDeviceInfo deviceInfo;

    /**
     * Binder methods run on binder threads, not the handler thread; most simply forward to the
     * connection and return false or null when there is none.
     */
    private final IEzVSPService.Stub mBinder = new IEzVSPService.Stub() {

        /**
         * Get the KDCDevice object.
         * @return The KDCDevice.
         */
        @Override
        public KDCDevice getDevice() throws RemoteException {
            KDCDevice retDevice = null;

            if (connection != null) {
                retDevice = connection.getDevice();
            }

            return retDevice;
        }

        /**
         * Register Callback for a client.
         * The callback is called remotely by this service.
         * @param packageName The application's package name which calls registerCallback
         * @param callback The callback object
         * @return boolean True: Success False: invalid IEzVSPCallback
         */
        @Override
        public boolean registerCallback(final String packageName, final IEzVSPCallback callback) throws RemoteException {
            boolean flag = false;

            if (callback != null) {
                // register returns false when the callback is already registered, so a duplicate
                // registration reports failure.
                flag = callbacks.register(callback);
            }

            return flag;
        }

        /**
         * Unregister Callback for a client.
         * @param callback The callback which is registered.
         * @return boolean True: Success False: invalid IEzVSPCallback
         */
        @Override
        public boolean unregisterCallback(final IEzVSPCallback callback) throws RemoteException {
            boolean flag = false;

            // Returns false when the callback was not registered.
            if (callback != null) {
                flag = callbacks.unregister(callback);
            }

            return flag;
        }

        /**
         * Start KDCConnection.
         */
        @Override
        public void start() throws RemoteException {
            if (connection != null) {
                connection.start();
            }
        }

        /**
         * Stop KDCConnection.
         */
        @Override
        public void stop(boolean isUserRequest) throws RemoteException {
            if (connection != null) {
                connection.stop(isUserRequest);
            }
        }

        /**
         * Connect a remote device.
         * @param item The KDCDevice
         * @return boolean True: Success False: invalid KDCConnection
         */
        @Override
        public boolean connect(final KDCDevice item) throws RemoteException {
            boolean bRet = false;

            if (connection != null) {
                bRet = connection.connect(item);
            }

            return bRet;
        }

        /**
         * Check if KDCDevice is connected or not.
         * @return boolean True: connected False: not connected or invalid KDCConnection
         */
        @Override
        public boolean isConnected() throws RemoteException {
            boolean bRet = false;

            if (connection != null) {
                bRet = connection.isConnected();
            }

            return bRet;
        }

        /**
         * Check if KDCDevice is connecting or not.
         * @return boolean True: connecting False: not connecting or invalid KDCConnection
         */
        @Override
        public boolean isConnecting() throws RemoteException {
            boolean bRet = false;

            if (connection != null) {
                bRet = connection.isConnecting();
            }

            return bRet;
        }

        /**
         * Write a command to KDCDevice.
         * @param buffer The command data
         * @param millis The delay in millis
         * @return boolean True: Success False: failed or invalid KDCConnection
         */
        @Override
        public boolean writeCommand(final byte[] buffer, final long millis) throws RemoteException {
            boolean bRet = false;

            // Failures surface only as a false return; IOException and InterruptedException are
            // printed and not rethrown to the client.
            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_EZVSP, TAG, "writeCommand withDelay:" + millis);

            try {
                if (connection != null) {
                    bRet = connection.writeCommand(buffer, millis);
                }

            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }

            return bRet;
        }

        @Override
        public boolean isSecureSocket() throws RemoteException {
            boolean bRet = false;

            if (connection != null) {
                bRet = connection.isSecureSocket();
            }

            return bRet;
        }

        @Override
        public void enableSecureSocket(boolean secureSocket) throws RemoteException {
            if (connection != null) {
                connection.enableSecureSocket(secureSocket);
            }
        }

        @Override
        public boolean isWakeupNeeded() throws RemoteException {
            boolean bRet = false;

            if (connection != null) {
                bRet = connection.isWakeupNeeded();
            }

            return bRet;
        }

        // Getter and setter both synchronize on the stub, so a client always reads the most
        // recently cached value; the service itself does not fill this cache.
        @Override
        public synchronized KDCDeviceInfo getCachedKDCDeviceInfo() throws RemoteException {
            return deviceInfo;
        }

        @Override
        public synchronized void setCachedKDCDeviceInfo(KDCDeviceInfo deviceInfo) throws RemoteException {
            EzVSPService.this.deviceInfo = deviceInfo;
        }

    };

    @Override
    public void onRebind(Intent intent) {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_EZVSP, TAG, "onRebind.");
        super.onRebind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_EZVSP, TAG, "onBind.");
        // Binding is refused with a null binder when no intent is supplied.
        if (intent != null) {
            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_EZVSP, TAG, "action: " + intent.getAction());
            return mBinder;
        }
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_EZVSP, TAG, "onUnbind.");
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_EZVSP, TAG, "onStartCommand.");
        if (intent != null) {
            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_EZVSP, TAG, "action: " + intent.getAction());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_EZVSP, TAG, "Service is onCreate.");
        // The service itself is passed as the listener, so connection events arrive in
        // onConnectionChangedEx and onHandleReceivedData below.
        connection = new KDCBluetoothConnection(this, this, false );
        cbHandlerThread = new HandlerThread("EZVSPCallback");
        cbHandlerThread.start();
        // The handler runs on cbHandlerThread, so remote client calls do not block the thread that
        // produced the event.
        cbHandler = new Handler(cbHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // beginBroadcast is called for every message and paired with finishBroadcast after
                // the switch, so the two always stay balanced.
                final int N = callbacks.beginBroadcast();
                switch (msg.what) {
                    case CODE_CONNECTION_CHANGE:
                        KDCDevice kdcDevice = (KDCDevice)msg.obj;
                        final int state = msg.arg1;
                        for (int i = 0 ; i < N ; i++) {
                            try {
                                callbacks.getBroadcastItem(i).onConnectionChangedEx(kdcDevice, state);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                                // A client whose call throws RemoteException is unregistered so
                                // later broadcasts skip it.
                                callbacks.unregister(callbacks.getBroadcastItem(i));
                            }
                        }
                        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_EZVSP, TAG, "HandlerConnectionChange clients count is " + N);
                        break;

                    case CODE_RECEIVE_DATA:
                        // The receiving thread holds this lock until its await releases it, so
                        // this lock call succeeds only once the producer is waiting.
                        lock.lock();
                        try {
                            final byte[] buf = (byte[]) msg.obj;
                            final int length = msg.arg1;
                            if (LogUtils.isDebugCategoryEnabled(KDCConstants.DebugCategory.KDC_EZVSP)) {
                                String tmp = null;
                                for (int i = 0; i < length; i++) {
                                    tmp = String.format(Locale.US, "HandlerReceiveData : [%d][%d:0x%x]",
                                            i, buf[i], buf[i]);
                                    Log.d(TAG, tmp);
                                }
                            }
                            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_EZVSP, TAG, "HandlerReceiveData clients count is " + N);
                            for (int i = 0; i < N; i++) {
                                try {
                                    callbacks.getBroadcastItem(i).onHandleReceivedData(buf, length);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                    callbacks.unregister(callbacks.getBroadcastItem(i));
                                }
                            }
                            // Wakes the thread blocked in onHandleReceivedData so it can return
                            // and let the next chunk overwrite the buffer.
                            availReadCond.signalAll();
                        } finally {
                            lock.unlock();
                        }
                        break;
                }

                callbacks.finishBroadcast();
            }
        };

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_EZVSP, TAG, "Service is onDestory.");

        if (connection!= null) {
            // Stops the connection before the handler is torn down; the false argument marks the
            // stop as not user-requested.
            connection.stop(false);
            connection = null;
        }

        if (cbHandler != null) {
            // Drops queued messages so no broadcast runs after destruction.
            cbHandler.removeCallbacksAndMessages(null);
        }

        if (cbHandlerThread != null) {
            cbHandlerThread.interrupt();
            cbHandlerThread.quit();
        }

        // Signals the condition in case a receiver is still waiting for a delivery that will now
        // never run.
        lock.lock();
        try {
            availReadCond.signalAll();
        } finally {
            lock.unlock();
        }

        super.onDestroy();
    }

    @Override
    public void onConnectionChangedEx(KDCDevice kdcDevice,final int state, Bundle bundle) {
        // The state travels in arg1 and the device in obj, matching how handleMessage unpacks
        // them.
        cbHandler.sendMessage(cbHandler.obtainMessage(CODE_CONNECTION_CHANGE, state, 0, kdcDevice ));
    }

    @Override
    public void onHandleReceivedData(final byte[] buf, final int length) {
        Message msg = null;

        // Per-byte logging runs only when the debug category is enabled, since it formats one line
        // per byte.
        if (LogUtils.isDebugCategoryEnabled(KDCConstants.DebugCategory.KDC_EZVSP)) {
            String tmp = null;
            for (int i = 0; i < length; i++) {
                tmp = String.format(Locale.US, "[BT] HandleReceivedData: [%d][%d:0x%x]",
                        i, buf[i], buf[i]);
                Log.d(TAG, tmp);
            }
        }

        // Zero-length chunks are dropped without posting or waiting.
        if (length > 0) {
            lock.lock();

            try {
                // Copies into the shared buffer under the lock; the caller's array is not posted,
                // only the service's own buffer.
                System.arraycopy(buf, 0, buffer, 0, length);
                msg = cbHandler.obtainMessage(CODE_RECEIVE_DATA, length, 0, buffer);
                // Waits only if the message was queued; await releases the lock so the handler
                // thread can take it, and returns after signalAll from the handler or from
                // onDestroy.
                if (cbHandler.sendMessage(msg)) {
                    availReadCond.await();
                }

            } catch (InterruptedException e) {
                // An interrupt ends the wait early; the message may still be delivered later from
                // the shared buffer.
                e.printStackTrace();

            } finally {
                lock.unlock();
            }
        }
    }

    /** A Function to validate package name matches with calling UID
     *
     * @param packageName : Package name to check
     * @param uid : UID of calling process
     * @return : True if package name matches with UID
     */

    private boolean isValidPackage(String packageName, int uid) {
        if (packageName == null) return false;
        PackageManager pm = getPackageManager();
        String[] packageNames = pm.getPackagesForUid(uid);
        final int N = packageNames.length;
        for (int i = 0; i < N ; i++) {
            if (packageNames[i].equals(packageName)) {
                return true;
            }
        }
        return false;
    }

}
