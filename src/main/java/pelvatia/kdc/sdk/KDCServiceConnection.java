/*
 * Presents a remote EzVSP service, reached through a binder, as a KDCConnection. Most operations
 * forward to the service interface when one is set, and otherwise return false or null or do
 * nothing. Callbacks from the service arrive on binder threads and are reposted to two handler
 * threads, one for connection-state changes and one for received data. Data delivery is
 * synchronous: the binder thread blocks on a lock and condition until the data thread has run the
 * listener. setService must supply a binder before operations take effect, and setService(null) or
 * release clears queued work and wakes a blocked binder thread.
 */
package pelvatia.kdc.sdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.Locale;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Handles the IPC communication with the EzVSP service as a type of KDCConnection object.
 */
class KDCServiceConnection implements KDCConnection {
    private final static String TAG = "KDCServiceConn";

    private final static String VSP_STATE_THREAD_NAME = "VspStateThread";
    private final static String VSP_NOTIFY_THREAD_NAME = "VspNotifyThread";

    /**
     * Either listener may be null; each posted runnable checks for null and for its enable flag
     * before calling it.
     */
    private KDCConnectionObserver.ConnectionStateListenerEx2 _stateListenerEx2;
    private KDCConnectionObserver.HandleDataListener _dataListener;

    /**
     * Both flags start true and are read when a posted runnable runs, not when it is posted.
     */
    private boolean _isConnectionListenerEnabled = true;
    private boolean _isDataListenerEnabled = true;

    /**
     * Null until setService receives a binder; every forwarding method checks it first.
     */
    private IEzVSPService _service;
    private IEzVSPCallback _callback;
    private Handler _connHandler;
    private Handler _dataHandler;

    private HandlerThread _connHandlerThread;
    private HandlerThread _dataHandlerThread;

    /**
     * The binder thread awaits this condition after posting data, and the data runnable signals
     * it. setService(null) and release also signal it so a waiting binder thread can return.
     */
    private final ReentrantLock _lock = new ReentrantLock();
    private final Condition _handledCond = _lock.newCondition();

    /**
     * Both threads are started here so their loopers exist when the handlers are built. They keep
     * running until release quits them.
     */
    KDCServiceConnection(KDCConnectionObserver.ConnectionStateListenerEx2 stateLsnrEx2, KDCConnectionObserver.HandleDataListener dataLsnr, boolean secureSocket) {
        _stateListenerEx2 = stateLsnrEx2;
        _dataListener = dataLsnr;
        _connHandlerThread = new HandlerThread(VSP_STATE_THREAD_NAME);
        _dataHandlerThread = new HandlerThread(VSP_NOTIFY_THREAD_NAME);
        _connHandlerThread.start();
        _dataHandlerThread.start();
        _connHandler = new Handler(_connHandlerThread.getLooper());
        _dataHandler = new Handler(_dataHandlerThread.getLooper());

        // Stub methods run on binder threads, so all listener work is reposted to the handler
        // threads.
        _callback = new IEzVSPCallback.Stub() {
            public void onConnectionChangedEx(final KDCDevice device, final int state) throws RemoteException {
                // State changes are only queued, so the binder thread returns at once. The
                // listener receives null as its third argument.
                _connHandler.post(new Runnable() {
                    public void run() {
                        if (_stateListenerEx2 != null && _isConnectionListenerEnabled) {
                            _stateListenerEx2.onConnectionChangedEx(device, state, null);
                        }
                    }
                });
            }

            public void onHandleReceivedData(final byte[] buf, final int length) throws RemoteException {
                // Logs one line per byte in decimal and hex; for example, byte -1 at index 0 logs
                // "[0][-1:0xff]".
                if(LogUtils.isDebugCategoryEnabled(KDCConstants.DebugCategory.KDC_SERVICE)) {
                    String tmp = null;
                    for(int i=0;i<length;i++) {
                        tmp = String.format(Locale.US, "onHandleReceivedData "+ ": ["+i+"]["+ buf[i] +":0x%x]", buf[i]);
                        Log.d(TAG, tmp);
                    }
                }

                // hand the data to the data thread and wait until it has been handled
                _lock.lock();
                try {
                    // The lock is taken before posting. The runnable cannot enter its locked
                    // section until await releases the lock, so its signalAll cannot fire before
                    // the binder thread starts waiting.
                    boolean isQueued = _dataHandler.post(new Runnable() {
                        public void run() {
                            _lock.lock();
                            try {
                                if (_dataListener != null && _isDataListenerEnabled) {
                                    _dataListener.onHandleReceivedData(buf, length);
                                }
                                // Signals even when the listener is null or disabled; otherwise
                                // the binder thread would wait indefinitely.
                                _handledCond.signalAll();
                            } finally {
                                _lock.unlock();
                            }
                        }
                    });
                    // post returns false once the data looper is quitting, as after release;
                    // waiting is then skipped because nothing will signal.
                    if(isQueued == true) {
                        _handledCond.await();
                    }
                } catch (InterruptedException e) {
                    // On interrupt the method returns without waiting for the data to be handled.
                    e.printStackTrace();
                } finally {
                    _lock.unlock();
                }
            }
        };
    }

    /**
     * The old callback is unregistered only while its binder is alive, and the same callback
     * object is then registered with the new service under pkg. A null binder drops the service
     * and discards queued state and data events.
     */
    public void setService(String pkg, IBinder service) {
        if (_service != null && _service.asBinder().isBinderAlive()) {
            try {
                _service.unregisterCallback(_callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        if (service != null) {
            _service = IEzVSPService.Stub.asInterface(service);
            try {
                _service.registerCallback(pkg, _callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_SERVICE, TAG, "setService with null");
            _service = null;
            if (_connHandler != null) {
                _connHandler.removeCallbacksAndMessages(null);
            }

            // Queued data runnables are removed under the lock. A binder thread whose runnable was
            // dropped is then woken by the signalAll instead of waiting forever.
            _lock.lock();
            try {
                if (_dataHandler != null) {
                    _dataHandler.removeCallbacksAndMessages(null);
                }
                _handledCond.signalAll();
            } finally {
                _lock.unlock();
            }
        }
    }

    /**
     * Returns null when no service is set or the remote call throws. The query methods below
     * follow the same pattern, returning false instead of null.
     */
    public KDCDevice getDevice() {
        KDCDevice retDevice = null;
        if (_service != null) {
            try {
                retDevice = _service.getDevice();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return retDevice;
    }

    public void start() {
        if (_service != null) {
            try {
                _service.start();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Delegates with autoConnect set to false.
     */
    public boolean connect(KDCDevice kdcDevice) {
        return connect(kdcDevice, false);
    }

    public boolean connect(KDCDevice kdcDevice, boolean autoConnect) {
        boolean bRet = false;
        if (_service != null) {
            try {
                bRet = _service.connect(kdcDevice);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return bRet;
    }

    public void stop(boolean isUserRequest) {
        if (_service != null) {
            try {
                _service.stop(isUserRequest);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isConnected() {
        boolean bRet = false;

        if (_service != null) {
            try {
                bRet = _service.isConnected();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return bRet;
    }

    public boolean isConnecting() {
        boolean bRet = false;
        if (_service != null) {
            try {
                bRet = _service.isConnecting();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return bRet;
    }

    public boolean isSecureSocket() {
        boolean bRet = false;

        if (_service != null) {
            try {
                bRet = _service.isSecureSocket();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return bRet;
    }

    public void enableSecureSocket(boolean secureSocket) {
        if (_service != null) {
            try {
                _service.enableSecureSocket(secureSocket);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Always true for this connection type, whether or not a service is set.
     */
    public boolean isWakeupNeeded() {
        return true;
    }

    /**
     * Unlike the other forwarding methods, this rethrows RemoteException to the caller; it returns
     * false only when no service is set.
     */
    public boolean writeCommand(byte[] writeData, long millis) throws RemoteException {
        boolean bRet = false;

        if (_service != null) {
            try {
                bRet = _service.writeCommand(writeData, millis);
            } catch (RemoteException e) {
                // re-throw the exception to the caller
                throw e;
            }
        }

        return bRet;
    }

    /**
     * Because the flag is read when the runnable runs, disabling also suppresses events already
     * queued.
     */
    public void enableConnectionStateListener(boolean isEnable) {
        _isConnectionListenerEnabled = isEnable;
    }

    public void enableHandleDataListener(boolean isEnable) {
        _isDataListenerEnabled = isEnable;
    }

    public KDCDeviceInfo getCachedKDCDeviceInfo() {
        KDCDeviceInfo kdcDeviceInfo = null;
        if (_service != null) {
            try {
                kdcDeviceInfo = _service.getCachedKDCDeviceInfo();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return kdcDeviceInfo;
    }

    public void setCachedKDCDeviceInfo(KDCDeviceInfo kdcDeviceInfo) {
        if (_service != null) {
            try {
                _service.setCachedKDCDeviceInfo(kdcDeviceInfo);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The new listener applies to data runnables that run after this assignment.
     */
    public void setHandleDataListener(KDCConnectionObserver.HandleDataListener listener) {
        _dataListener = listener;
    }

    /**
     * setService(null, null) runs first so the callback is unregistered before queues are cleared.
     * The handler threads are then stopped, and a last signalAll releases any binder thread still
     * waiting.
     */
    public void release() {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_SERVICE, TAG, "release");
        setService(null, null);
        _dataListener = null;

        if (_connHandler != null) {
            _connHandler.removeCallbacksAndMessages(null);
        }
        if (_connHandlerThread != null && _connHandlerThread.isAlive()) {
            // After quit, posts to this handler return false, so later state callbacks are
            // dropped.
            _connHandlerThread.interrupt();
            _connHandlerThread.quit();
        }

        _lock.lock();
        try {
            if (_dataHandler != null) {
                _dataHandler.removeCallbacksAndMessages(null);
            }
            if (_dataHandlerThread != null && _dataHandlerThread.isAlive()) {
                // Once this thread quits, onHandleReceivedData sees post fail and returns without
                // blocking.
                _dataHandlerThread.interrupt();
                _dataHandlerThread.quit();
            }
            _handledCond.signalAll();
        } finally {
            _lock.unlock();
        }
    }
}
