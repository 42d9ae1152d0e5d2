/*
 * Keeps one Bluetooth classic serial link to a reader. connect opens a client socket and start
 * accepts one incoming socket, each on a connect thread started under the object lock. On success,
 * connected() installs the socket and output stream, reports CONNECTED and starts a read thread
 * that passes every chunk to the data listener. stop, a failed connect or accept, and the end of a
 * read all go through closeAll under the same lock. The connectThread and readThread fields decide
 * which thread still owns the link, so a thread that was replaced drops its late result.
 * writeCommand writes straight to the output stream under its own lock.
 */
package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;

/**
 * Bluetooth classic connection over an RFCOMM socket with the Serial Port Profile. connect opens a
 * client socket and start listens for one incoming device. States: 1 listen, 2 connecting,
 * 3 connected, 4 lost, 5 failed, 0 stopped by the user; each is delivered on its own new thread.
 */
class KDCBluetoothConnection implements KDCConnection {
    private static final String TAG = "KDCBluetoothConn";

    /**
     * The standard Serial Port Profile service UUID. It is used for the client socket, the
     * advertised server record and the classic-device check.
     */
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String SERVICE_NAME = "KDCReader";

    /**
     * One read fills at most this many bytes, and ReadThread reuses the same array for every
     * chunk.
     */
    private static final int READ_BUFFER_SIZE = 2048;

    private static final String BT_STATE_THREAD_NAME = "BtStateThread";
    private static final String BT_CONNECT_THREAD_NAME = "BtConnectThread";
    private static final String BT_ACCEPT_THREAD_NAME = "BtAcceptThread";
    private static final String BT_READ_THREAD_NAME = "BtReadThread";

    /**
     * Null on a device without Bluetooth. start checks for this and reports FAILED, while connect
     * takes its socket from the device and does not use the adapter.
     */
    private final BluetoothAdapter mBluetoothAdapter;
    /**
     * Both listeners are read from other threads without the lock. release clears dataListener.
     */
    private KDCConnectionObserver.ConnectionStateListenerEx2 stateListenerEx2;
    private KDCConnectionObserver.HandleDataListener dataListener;

    /**
     * Read only when a socket is created, so a change through enableSecureSocket applies to the
     * next connect or start.
     */
    private boolean secureSocket;
    /**
     * Volatile because callers set these flags and the state and read threads read them. While a
     * flag is off, callbacks are dropped, not queued.
     */
    private volatile boolean isConnectionListenerEnabled = true;
    private volatile boolean isHandleDataListenerEnabled = true;

    /**
     * Set when a connect begins, so CONNECTING and FAILED reports carry the device, and set again
     * by connected(). stop clears it.
     */
    private KDCDevice<BluetoothDevice> connectedDevice;
    private KDCDeviceInfo cachedKDCDeviceInfo;

    /**
     * Guarded by the object lock. A null outStream means no link is open, and writeCommand then
     * returns false.
     */
    private BluetoothServerSocket serverSocket;
    private BluetoothSocket socket;
    private OutputStream outStream;
    /**
     * Kept apart from the object lock, so a slow write does not block stop or state changes.
     * Concurrent commands still go out whole and do not interleave.
     */
    private final Object writeLock = new Object();

    /**
     * The connect or accept thread in progress, and the read thread of the open link. A thread
     * that is no longer the one held here was stopped and reports nothing.
     */
    private Thread connectThread;
    private ReadThread readThread;

    /**
     * Volatile so isConnected and isConnecting can read it without taking the lock.
     */
    private volatile int mState;

    KDCBluetoothConnection(KDCConnectionObserver.ConnectionStateListenerEx2 stateListener, KDCConnectionObserver.HandleDataListener dataListener, boolean secureSocket) {
        this.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.stateListenerEx2 = stateListener;
        this.dataListener = dataListener;
        this.secureSocket = secureSocket;
    }

    /**
     * KDCDevice asks only when the stack reports the type UNKNOWN, so a device whose cached
     * service records include SPP also counts as classic.
     */
    static boolean isClassicDevice(BluetoothDevice device) {
        // For example, DEVICE_TYPE_LE with no SPP UUID in the cache gives false. getUuids returns
        // null when no service records are cached, and then only the type decides.
        int type = device.getType();
        if (type == BluetoothDevice.DEVICE_TYPE_CLASSIC || type == BluetoothDevice.DEVICE_TYPE_DUAL) {
            return true;
        }
        ParcelUuid[] uuids = device.getUuids();
        if (uuids != null) {
            for (ParcelUuid uuid : uuids) {
                if (SPP_UUID.equals(uuid.getUuid())) return true;
            }
        }
        return false;
    }

    /**
     * The listener runs on a new thread with the device and state of this call, so a caller
     * waiting for the state after connect or stop returns is always woken.
     */
    private synchronized void setState(final int state, final Bundle extra) {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_BT, TAG, "setState() " + mState + " -> " + state);
        // Written under the lock before the notifier thread starts, so isConnected reflects the
        // change at once, even before the listener runs.
        mState = state;

        // Taken now because stop clears connectedDevice right after calling setState, and the new
        // thread would otherwise see null.
        final KDCDevice<BluetoothDevice> device = connectedDevice;
        // The listener never runs under this object's lock, so it may call connect or stop itself.
        // Two quick changes start two threads, and those can reach the listener in either order.
        Thread notifyStateThread = new Thread(BT_STATE_THREAD_NAME) {
            @Override
            public void run() {
                // The listener and the enable flag are read when the thread runs, so disabling the
                // listener just after a change still suppresses that change.
                KDCConnectionObserver.ConnectionStateListenerEx2 listener = stateListenerEx2;
                if (listener != null && isConnectionListenerEnabled) {
                    listener.onConnectionChangedEx(device, state, extra);
                }
            }
        };
        notifyStateThread.start();
    }

    private void connectionFailed(String msg) {
        Bundle bundle = new Bundle();
        // A failure always carries RCODE_OPERATION_FAILED and the exception message, which may be
        // null.
        bundle.putInt("KEY_ERROR_INTERNAL", KDCConstants.RCODE_OPERATION_FAILED);
        bundle.putString("KEY_ERROR_DESCRIPTION", msg);
        setState(KDCConstants.CONNECTION_STATE_FAILED, bundle);
    }

    /**
     * Closes both sockets and interrupts every thread. A closed socket does not always wake a
     * blocked read, the interrupt does.
     */
    private synchronized void closeAll() {
        // Each close failure is only printed, so the other socket and the threads are still shut
        // down.
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (connectThread != null) connectThread.interrupt();
        if (readThread != null) readThread.interrupt();

        // Clearing the thread fields marks those threads as stopped: each compares itself with
        // these fields before reporting anything.
        serverSocket = null;
        socket = null;
        outStream = null;
        connectThread = null;
        readThread = null;
    }

    /**
     * Takes over the socket of the connect or accept thread, unless a stop has replaced that
     * thread meanwhile.
     */
    private synchronized void connected(Thread caller, BluetoothSocket connectedSocket, KDCDevice<BluetoothDevice> device) {
        // The thread was replaced by a stop or a new connect. Its socket is closed here so it does
        // not stay open unowned.
        if (connectThread != caller) {
            try {
                connectedSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        }
        // Cleared so that a later closeAll does not interrupt a thread that has finished its work.
        connectThread = null;

        // After an accept, the server socket is closed, so only one incoming device is served. On
        // the client path it is already null.
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        serverSocket = null;

        try {
            socket = connectedSocket;
            outStream = connectedSocket.getOutputStream();
            readThread = new ReadThread(connectedSocket.getInputStream());
        } catch (IOException e) {
            // If either stream cannot be obtained, the new socket is torn down and FAILED is
            // reported instead of CONNECTED.
            closeAll();
            connectionFailed(e.getMessage());
            return;
        }
        connectedDevice = device;
        // readThread is assigned before it starts, so its end-of-stream check finds itself as the
        // owner.
        setState(KDCConstants.CONNECTION_STATE_CONNECTED, null);
        readThread.start();
    }

    @Override
    public void start() {
        // Any existing link is torn down first and reported as a loss, since this is not a user
        // request.
        stop(false);

        synchronized (this) {
            try {
                if (mBluetoothAdapter == null) throw new IOException("Bluetooth is not supported");
                serverSocket = secureSocket
                        ? mBluetoothAdapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SPP_UUID)
                        : mBluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord(SERVICE_NAME, SPP_UUID);
            } catch (IOException e) {
                connectionFailed(e.getMessage());
                return;
            }
            setState(KDCConstants.CONNECTION_STATE_LISTEN, null);
            // The accept thread is kept in connectThread, so connected() and stop handle it the
            // same way as a client connect.
            connectThread = new AcceptThread(serverSocket);
            connectThread.start();
        }
    }

    @Override
    public boolean connect(KDCDevice kdcDevice) {
        return connect(kdcDevice, false);
    }

    /**
     * Returns false, reporting nothing, when the device is not a BluetoothDevice or no socket can be
     * created. Otherwise the connect thread ends with state 3 or 5.
     */
    @Override
    public boolean connect(KDCDevice kdcDevice, boolean autoConnect) {
        if (kdcDevice == null || !(kdcDevice.GetDevice() instanceof BluetoothDevice)) {
            return false;
        }
        // Ends any earlier link or attempt before a new socket replaces the fields.
        stop(false);

        BluetoothDevice device = (BluetoothDevice) kdcDevice.GetDevice();
        synchronized (this) {
            try {
                // Creating the socket does no I/O. The blocking connect runs on ConnectThread, so
                // this method returns at once.
                socket = secureSocket
                        ? device.createRfcommSocketToServiceRecord(SPP_UUID)
                        : device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException e) {
                Log.e(TAG, "create socket failed: " + e.getMessage());
                return false;
            }
            // Set before CONNECTING is reported, so that report and a later FAILED name the
            // device.
            connectedDevice = kdcDevice;
            setState(KDCConstants.CONNECTION_STATE_CONNECTING, null);
            connectThread = new ConnectThread(socket, kdcDevice);
            connectThread.start();
        }
        return true;
    }

    /**
     * An open link reports 0 for a user request and 4 otherwise, a connect in progress reports 5.
     * Stopping a listen, or nothing, reports no state.
     */
    @Override
    public synchronized void stop(boolean isUserRequest) {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_BT, TAG, "stop " + isUserRequest);
        // Read before closeAll so the state that was just ended decides the report. For example,
        // stop(true) while connected reports NONE, and stop(false) reports LOST.
        int lastState = mState;
        closeAll();

        if (lastState == KDCConstants.CONNECTION_STATE_CONNECTED) {
            setState(isUserRequest ? KDCConstants.CONNECTION_STATE_NONE : KDCConstants.CONNECTION_STATE_LOST, null);
        } else if (lastState == KDCConstants.CONNECTION_STATE_CONNECTING) {
            setState(KDCConstants.CONNECTION_STATE_FAILED, null);
        } else {
            // This branch sets NONE without notifying the listener.
            mState = KDCConstants.CONNECTION_STATE_NONE;
        }
        // Cleared after setState has taken its own copy of the device for the report.
        connectedDevice = null;
    }

    @Override
    public boolean isConnected() {
        return mState == KDCConstants.CONNECTION_STATE_CONNECTED;
    }

    @Override
    public boolean isConnecting() {
        return mState == KDCConstants.CONNECTION_STATE_CONNECTING;
    }

    @Override
    public boolean isSecureSocket() {
        return secureSocket;
    }

    @Override
    public boolean isWakeupNeeded() {
        // Always true for this transport.
        return true;
    }

    @Override
    public void enableSecureSocket(boolean enableSecuredConnection) {
        secureSocket = enableSecuredConnection;
    }

    /**
     * Like KDCUsbConnection, a positive delay sends one byte at a time and sleeps that many
     * milliseconds after each.
     */
    @Override
    public boolean writeCommand(byte[] command, long delay) throws IOException, InterruptedException {
        // Taken once, so a concurrent closeAll cannot null it between the check and the write. A
        // write to a socket that has closed throws IOException to the caller.
        OutputStream out = outStream;
        if (out == null) return false;

        // Logs every byte, one entry per byte, only when the KDC_BT_WRITE category is enabled
        // explicitly.
        if (LogUtils.isDebugCategoryExplicitEnabled(KDCConstants.DebugCategory.KDC_BT_WRITE)) {
            for (int i = 0; i < command.length; i++) {
                Log.d(TAG, String.format(Locale.US, "write: [%d][%d:0x%x]", i, command[i], command[i]));
            }
        }

        // A serial port profile link carries the command as one stream, so no pacing is needed.
        synchronized (writeLock) {
            out.write(command);
            out.flush();
        }
        return true;
    }

    @Override
    public void enableConnectionStateListener(boolean enable) {
        isConnectionListenerEnabled = enable;
    }

    @Override
    public void enableHandleDataListener(boolean enable) {
        isHandleDataListenerEnabled = enable;
    }

    @Override
    public KDCDevice getDevice() {
        return connectedDevice;
    }

    @Override
    public void setService(String key, IBinder service) {
        // Do nothing
    }

    @Override
    public KDCDeviceInfo getCachedKDCDeviceInfo() {
        return cachedKDCDeviceInfo;
    }

    @Override
    public void setCachedKDCDeviceInfo(KDCDeviceInfo kdcDeviceInfo) {
        cachedKDCDeviceInfo = kdcDeviceInfo;
    }

    @Override
    public void setHandleDataListener(KDCConnectionObserver.HandleDataListener listener) {
        this.dataListener = listener;
    }

    @Override
    public void release() {
        // The data listener is cleared before stop, so no chunk arrives during teardown. The state
        // listener stays, so a link that was open still reports LOST.
        dataListener = null;
        stop(false);
    }

    BluetoothSocket getSocket() {
        return socket;
    }

    BluetoothServerSocket getServerSocket() {
        return serverSocket;
    }

    private class ConnectThread extends Thread {
        private final BluetoothSocket mSocket;
        private final KDCDevice<BluetoothDevice> mDevice;

        ConnectThread(BluetoothSocket socket, KDCDevice<BluetoothDevice> device) {
            super(BT_CONNECT_THREAD_NAME);
            mSocket = socket;
            mDevice = device;
        }

        @Override
        public void run() {
            try {
                // Blocks until the link is up or fails. closeAll closing this socket makes it
                // throw, which ends the thread.
                mSocket.connect();
            } catch (IOException e) {
                LogUtils.LOGD(KDCConstants.DebugCategory.KDC_BT, TAG, "connect failed: " + e.getMessage());
                synchronized (KDCBluetoothConnection.this) {
                    // Only the current thread reports. A stop that replaced it has already
                    // reported FAILED from the CONNECTING state.
                    if (connectThread == this) {
                        closeAll();
                        connectionFailed(e.getMessage());
                    }
                }
                return;
            }
            connected(this, mSocket, mDevice);
        }
    }

    private class AcceptThread extends Thread {
        private final BluetoothServerSocket mServerSocket;

        AcceptThread(BluetoothServerSocket serverSocket) {
            super(BT_ACCEPT_THREAD_NAME);
            mServerSocket = serverSocket;
        }

        @Override
        public void run() {
            BluetoothSocket acceptedSocket;
            try {
                // Blocks until one device connects. Closing the server socket in closeAll makes it
                // throw.
                acceptedSocket = mServerSocket.accept();
            } catch (IOException e) {
                LogUtils.LOGD(KDCConstants.DebugCategory.KDC_BT, TAG, "accept failed: " + e.getMessage());
                synchronized (KDCBluetoothConnection.this) {
                    if (connectThread == this) {
                        closeAll();
                        connectionFailed(e.getMessage());
                    }
                }
                return;
            }
            // The accepted peer is wrapped as a BLUETOOTH/CLASSIC device, since no KDCDevice was
            // given for it.
            connected(this, acceptedSocket, new KDCDevice<>("BLUETOOTH", "CLASSIC", acceptedSocket.getRemoteDevice()));
        }
    }

    /**
     * Hands each chunk to the data listener on this thread, so a listener that blocks holds back
     * the next read. End of stream or a read error reports 4 unless stop came first.
     */
    private class ReadThread extends Thread {
        private final InputStream mInStream;

        ReadThread(InputStream inStream) {
            super(BT_READ_THREAD_NAME);
            mInStream = inStream;
        }

        @Override
        public void run() {
            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_BT, TAG, "BEGIN BtReadThread");
            // The array is reused for every chunk, so a listener must copy the bytes it keeps
            // before it returns.
            byte[] buffer = new byte[READ_BUFFER_SIZE];
            int numBytes;

            try {
                // The loop ends on interrupt, end of stream (-1) or an IOException. Each of these
                // leads to the owner check below.
                while (!isInterrupted() && (numBytes = mInStream.read(buffer)) != -1) {
                    if (LogUtils.isDebugCategoryExplicitEnabled(KDCConstants.DebugCategory.KDC_BT_READ)) {
                        for (int i = 0; i < numBytes; i++) {
                            Log.d(TAG, String.format(Locale.US, "read: [%d][%d:0x%x]", i, buffer[i], buffer[i]));
                        }
                    }

                    KDCConnectionObserver.HandleDataListener listener = dataListener;
                    // Zero-byte reads and chunks read while the listener is absent or disabled are
                    // discarded.
                    if (numBytes > 0 && listener != null && isHandleDataListenerEnabled) {
                        listener.onHandleReceivedData(buffer, numBytes);
                    }
                }
            } catch (IOException e) {
                LogUtils.LOGD(KDCConstants.DebugCategory.KDC_BT, TAG, "read failed: " + e.getMessage());
            }

            synchronized (KDCBluetoothConnection.this) {
                // A stop has already cleared readThread, so a link the user stopped does not also
                // report LOST.
                if (readThread == this) {
                    closeAll();
                    setState(KDCConstants.CONNECTION_STATE_LOST, null);
                }
            }
            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_BT, TAG, "END BtReadThread");
        }
    }
}
