/*
 * Acts as a connection for the software decoder that has no transport of its own: connect accepts
 * only devices whose type is "SOFTWARE" and then reports CONNECTING and CONNECTED to the state
 * listener. Connect and stop queue their work on one single-thread executor, so listener callbacks
 * run in the order the calls were made, on that thread rather than the caller's. The isConnecting
 * and isConnected flags and connectedDevice are set inside those tasks, and the getters read them.
 * Most other interface methods do nothing or return fixed values. release stops the executor and
 * drops the listeners.
 */
package pelvatia.kdc.sdk;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

class KDCSWDecoderConnection implements KDCConnection {
    /**
     * Held weakly so this connection does not keep the context alive.
     */
    private WeakReference<Context> wrContext;
    /**
     * Set when a queued connect task runs and cleared after the stop task has notified, so
     * getDevice returns null until the connect task has run.
     */
    private KDCDevice<SoftwareDevice> connectedDevice;

    private KDCConnectionObserver.ConnectionStateListenerEx2 stateListenerEx2;
    private KDCConnectionObserver.HandleDataListener dataListener;
    private KDCConnectionObserver.ErrorListener errorListener;
    private KDCUsbSerialDriver usbSerialDriver;

    /**
     * Milliseconds that release waits for queued state tasks before forcing the executor down.
     */
    private static int EXECUTOR_TERMINATION_WAIT_TIME = 1000;
    /**
     * One thread runs tasks one at a time in submission order, so a stop called after connect
     * always reports after CONNECTED.
     */
    private ExecutorService stateExecutorService;

    /**
     * Volatile so flag changes made on the executor thread are seen by callers of isConnecting and
     * isConnected on other threads.
     */
    private volatile boolean isConnecting;
    private volatile boolean isConnected;

    KDCSWDecoderConnection(final Context context, final KDCConnectionObserver.ConnectionStateListenerEx2 _stateListenerEx2, final KDCConnectionObserver.HandleDataListener _dataListener, final KDCConnectionObserver.ErrorListener _errorListener) {
        wrContext = new WeakReference<>(context);
        stateListenerEx2 = _stateListenerEx2;
        dataListener = _dataListener;
        errorListener = _errorListener;
        stateExecutorService = Executors.newSingleThreadExecutor();
    }

    @Override
    public void enableConnectionStateListener(boolean isEnable) {
    }

    @Override
    public void enableHandleDataListener(boolean isEnable) {
    }

    @Override
    public void setHandleDataListener(final KDCConnectionObserver.HandleDataListener _dataListener) {
        dataListener = _dataListener;
    }

    @Override
    public void setService(String _packageName, IBinder _service) {
    }

    @Override
    public void start() {
    }

    @Override
    public boolean connect(KDCDevice device) {
        // isDualConnection is not read by the two-argument overload, so this is equivalent to it.
        return connect(device, false);
    }

    @Override
    public boolean connect(KDCDevice device, boolean isDualConnection) {
        // A null device gives a null type, which TextUtils.equals treats as different from
        // "SOFTWARE", so the method returns false and queues nothing.
        String type = device != null ? device.GetType() : null;
        if (!TextUtils.equals(type, "SOFTWARE"))
            return false;

        final KDCDevice<SoftwareDevice> _device = device;
        // The true returned below only means the task was queued; the listener hears CONNECTING
        // and CONNECTED later, on the executor thread.
        stateExecutorService.submit(new Runnable() {
            public void run() {
                connectedDevice = _device;

                // isConnecting is true only while the CONNECTING callback runs, and is cleared
                // before isConnected is set.
                isConnecting = true;
                if (stateListenerEx2 != null) {
                    stateListenerEx2.onConnectionChangedEx(connectedDevice, KDCConstants.CONNECTION_STATE_CONNECTING, null);
                }
                isConnecting = false;


                isConnected = true;
                if (stateListenerEx2 != null) {
                    stateListenerEx2.onConnectionChangedEx(connectedDevice, KDCConstants.CONNECTION_STATE_CONNECTED, null);
                }
            }
        });

        return true;
    }

    @Override
    public void stop(final boolean isDisconnectedByUser) {
        stateExecutorService.submit(new Runnable() {
            public void run() {
                isConnecting = false;
                isConnected = false;
                if (stateListenerEx2 != null) {
                    // The argument picks the reported state: stop(true) reports NONE and
                    // stop(false) reports LOST.
                    stateListenerEx2.onConnectionChangedEx(connectedDevice, isDisconnectedByUser ? KDCConstants.CONNECTION_STATE_NONE : KDCConstants.CONNECTION_STATE_LOST, null);
                }
                // Cleared only after the callback, so the listener still receives the device that
                // was disconnected.
                connectedDevice = null;
            }
        });
    }

    @Override
    public KDCDevice getDevice() {
        return connectedDevice;
    }

    @Override
    public boolean isConnected() {
        return isConnected;
    }

    @Override
    public boolean isConnecting() {
        return isConnecting;
    }

    @Override
    public KDCDeviceInfo getCachedKDCDeviceInfo() {
        return null;
    }

    @Override
    public void setCachedKDCDeviceInfo(final KDCDeviceInfo kdcDeviceInfo) {
    }

    @Override
    public boolean isSecureSocket() {
        return false;
    }

    @Override
    public void enableSecureSocket(boolean isEnable) {
    }

    @Override
    public boolean isWakeupNeeded() {
        return false;
    }

    @Override
    public boolean writeCommand (final byte[] transmitData, long timeOutMSec) throws IOException, InterruptedException, RemoteException {
        // Reports success without sending anything; transmitData and timeOutMSec are not read.
        return true;
    }

    @Override
    public void release() {
        // The guard stops a second release from shutting down again, while the listeners below are
        // cleared on every call.
        if (!stateExecutorService.isShutdown()) {
            stateExecutorService.shutdown();

            try {
                    // Gives queued state tasks up to 1000 ms to finish; shutdownNow then
                    // interrupts whatever is still running.
                    if (!stateExecutorService.awaitTermination(EXECUTOR_TERMINATION_WAIT_TIME, TimeUnit.MILLISECONDS)) {
                        stateExecutorService.shutdownNow();
                    }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Any task still running afterwards finds the listener null and skips its callback,
        // because each task checks for null first.
        stateListenerEx2 = null;
        dataListener = null;
        errorListener = null;
    }
}
