package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.IBinder;

import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.HSMDecoder;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings("WeakerAccess")
public class KDCReader implements
        KDCConnectionObserver.ConnectionStateListenerEx2,
        KDCConnectionObserver.ScanListener,
        KDCConnectionObserver.ErrorListener,
        KDCConnectionSWAgentListener {

    /**
     * Threads waiting for connection events block on connCond. The activate thread signals it
     * after configuring the reader.
     */
    private final ReentrantLock connLock = new ReentrantLock();
    private final Condition connCond = connLock.newCondition();
    /**
     * This state is for managing the event from a device.
     */
    private volatile boolean eventFired;
    /**
     * This state is for managing disconnection by either application or user action.
     */
    private volatile boolean disconnectByUser;
    private KDCConnection connection;

    private final KDCReaderSettingManager settingManager;
    private KDCConnectionListener kdcConnectionListener;
    private KDCConnectionListenerEx kdcConnectionListenerEx;
    private KDCConnectionListenerEx2 kdcConnectionListenerEx2;
    private KDCBarcodeDataReceivedListener barcodeDataReceivedListener;
    private KDCDataReceivedListener dataReceivedListener;
    private KDCMSRDataReceivedListener msrDataReceivedListener;
    private KDCNFCDataReceivedListener nfcDataReceivedListener;
    private KDCGPSDataReceivedListener gpsDataReceivedListener;
    private KPOSDataReceivedListener posDataReceivedListener;
    private KDCDeviceInfo kdcDeviceInfo;
    private GetStoredDataSingleThread getStoredDataThread;
    private ServiceConnection serviceConn;
    private KVSPServiceStateListener serviceListener;
    private boolean isStartOnly;
    private Thread activateThread;
    private UsbActionThread usbActionThread;
    private ConfigThread configThread;
    private WeakReference<Context> wrContext;
    private Handler mainHandler;
    private final ExecutorService executorService;
    private KDCScanResultListener mScanResultListener;
    private String mManufacturerData;
    private final ArrayList<KDCDevice<BluetoothDevice>> mAvailScannedDeviceList;
    private KDCUsbBroadcastReceiver mKdcUsbReceiver;
    private KDCConnectionAgent connectionAgent;
    private final ToneGenerator toneGenerator;
    private final SoundPool soundPool;

    @SuppressWarnings("WeakerAccess")
    public boolean IsAutoConnectionModeEnabled() {
        return settingManager.exist(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE);
    }

    @SuppressWarnings("WeakerAccess")
    public void EnableAutoConnectionMode(boolean isEnable) {
        if (isEnable) {
            settingManager.add(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE);
        } else {
            settingManager.remove(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE);
        }
    }

    KDCConnection getConnection() {
        return connection;
    }

    /**
     * Start scanning KDCs.
     *
     * @param scanListener {@link KDCScanResultListener}
     * @return result for beginning scan
     */
    @SuppressWarnings("WeakerAccess")
    public boolean StartScan(KDCScanResultListener scanListener) {
        boolean bRet = false;
        int iRet = 0;
        KDCConstants.ConnectionMode connMode = GetConnectionMode();

        // With no connection, false is returned before the listener or filter is stored.
        if (connection == null) {
            return false;
        }
        mScanResultListener = scanListener;
        mManufacturerData = null;

        // Devices found by an earlier scan are not carried over.
        mAvailScannedDeviceList.clear();


        // In auto connection mode the connection is switched to BLUETOOTH_SMART. In EZVSP mode a
        // fixed non-zero code is kept instead. The scan below is still attempted, and only the
        // return value shows the failure.
        if (settingManager.exist(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE)) {
            if (connMode != KDCConstants.ConnectionMode.EZVSP) {
                iRet = SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_SMART);
            } else {
                iRet = 61952;
            }
        }

        ArrayList<String> uuidList = new ArrayList<>();
        uuidList.add(KDCLeSmartConnection.UART_SERVICE_UUID.toString());
        uuidList.add(KDCLeSmartConnection.IMMEDIATE_ALERT_SERVICE_UUID.toString());
        uuidList.add(KDCLeSmartConnection.DEVICE_INFO_SERVICE_UUID.toString());
        // Only a connection that is a KDCLeSmartScanner can scan. Otherwise bRet stays false.
        if (connection instanceof KDCLeSmartScanner) {
            KDCLeSmartScanner scanner = (KDCLeSmartScanner) connection;
            bRet = scanner.startScan(this, uuidList);
        }
        // True only when the mode switch, if any, returned 0 and the scan started.
        return (iRet == 0 && bRet);
    }

    /**
     * Start scanning KDCs filtered by manufacturer data.
     *
     * @param scanListener {@link KDCScanResultListener}
     * @param manufacturerData manufacturer data to filter with, cut to 16 characters
     * @param scanForHID whether the HID service is also scanned for
     * @return result for beginning scan
     */
    @SuppressWarnings("WeakerAccess")
    public boolean StartScan(KDCScanResultListener scanListener, String manufacturerData, boolean scanForHID) {
        boolean bRet = false;
        int iRet = 0;
        KDCConstants.ConnectionMode connMode = GetConnectionMode();

        // Null or empty manufacturer data is rejected before any state changes.
        if (connection == null || manufacturerData == null || manufacturerData.isEmpty()) {
            return false;
        }
        mScanResultListener = scanListener;
        // The filter is cut to its first 16 characters, e.g. a 20-character string keeps
        // characters 0 to 15.
        if ((manufacturerData.length() > 16)) {
            mManufacturerData = manufacturerData.substring(0, 16);
        } else {
            mManufacturerData = manufacturerData;
        }
        mAvailScannedDeviceList.clear();


        if (settingManager.exist(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE)) {
            if (connMode != KDCConstants.ConnectionMode.EZVSP) {
                iRet = SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_SMART);
            } else {
                iRet = 61952;
            }
        }

        ArrayList<String> uuidList = new ArrayList<>();
        uuidList.add(KDCLeSmartConnection.UART_SERVICE_UUID.toString());
        uuidList.add(KDCLeSmartConnection.IMMEDIATE_ALERT_SERVICE_UUID.toString());
        uuidList.add(KDCLeSmartConnection.DEVICE_INFO_SERVICE_UUID.toString());
        // With scanForHID, four service UUIDs are scanned for instead of three.
        if (scanForHID) {
            uuidList.add(KDCLeSmartConnection.HID_SERVICE_UUID.toString());
        }
        if (connection instanceof KDCLeSmartScanner) {
            KDCLeSmartScanner scanner = (KDCLeSmartScanner) connection;
            bRet = scanner.startScan(this, uuidList);
        }
        return (iRet == 0 && bRet);
    }

    /**
     * Stop scanning KDCs.
     */
    @SuppressWarnings("WeakerAccess")
    public void StopScan() {
        // The listener and filter are cleared even when the connection cannot scan.
        mScanResultListener = null;
        mManufacturerData = null;

        if (connection instanceof KDCLeSmartScanner) {
            KDCLeSmartScanner scanner = (KDCLeSmartScanner) connection;
            scanner.stopScan();
        }
    }

    /**
     * Set the context to VSP Service to get the package information of receiver.
     *
     * @param context context to get package manager
     * @return result of set context
     */
    @SuppressWarnings("WeakerAccess")
    public boolean SetVSPServiceContext(Context context) {
        // Starts non-zero, so a null context gives false and leaves the mode unchanged.
        int ret = 61440;
        if (context != null) {
            // A weak reference keeps the reader from holding the context alive. Every later
            // wrContext.get() may return null once the context is collected.
            wrContext = new WeakReference<>(context);
            if (connectionAgent != null) {
                connectionAgent.setContext(context);
            }
            ret = SetConnectionMode(KDCConstants.ConnectionMode.EZVSP);
            // Auto connection mode is turned off only when switching to EZVSP succeeded.
            if (ret == 0) {
                EnableAutoConnectionMode(false);
            }
        }
        return (ret == 0);
    }
    /**
     * Start VSP service and set the state listener. This method must be called after {@link #SetVSPServiceContext(Context)}.
     *
     * @param serviceStateListener VSP/VSPEx Service state listener
     */
    @SuppressWarnings("WeakerAccess")
    public void StartVSPService(final KVSPServiceStateListener serviceStateListener) {
        setupVSP(null, null,serviceStateListener, true /* start */);
    }

    /**
     * Start VSP service with actions that used for receiver discovery and set the state listener.
     * This method must be called after {@link #SetVSPServiceContext(Context)}.
     *
     * @param startAction  service action used for discover VSP Service
     * @param bindAction   service action used for binding VSP Service
     * @param serviceStateListener VSP/VSPEx Service state listener
     */
    @SuppressWarnings("WeakerAccess")
    public void StartVSPService(final String startAction, final String bindAction, final KVSPServiceStateListener serviceStateListener) {
        setupVSP(startAction, bindAction, serviceStateListener, true /* start */);
    }

    /**
     * Bind VSP service to application and set the state listener. This method must be called after {@link #SetVSPServiceContext(Context)}.
     *
     * @param serviceStateListener VSP/VSPEx Service state listener
     */
    @SuppressWarnings("WeakerAccess")
    public void BindVSPService(final KVSPServiceStateListener serviceStateListener) {
        setupVSP(null, null, serviceStateListener, false /* no start */);
    }

    /**
     * Bind VSP service with action that used for receiver discovery to application and set the state listener.
     * This method must be called after {@link #SetVSPServiceContext(Context)}.
     *
     * @param bindAction service action used for binding VSP Service
     * @param serviceStateListener VSP/VSPEx Service state listener
     */
    @SuppressWarnings("WeakerAccess")
    public void BindVSPService(final String bindAction, final KVSPServiceStateListener serviceStateListener) {
        setupVSP(null, bindAction, serviceStateListener, false /* no start */);
    }

    /**
     * Make a connection or reconnection by VSP service.
     * @param isStartServiceAlso flag to use startService
     */
    private void setupVSP(final String startAction, final String bindAction, final KVSPServiceStateListener serviceStateListener, boolean isStartServiceAlso) {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "setupVSP: " + startAction + " " + isStartServiceAlso);
        serviceListener = serviceStateListener;

        // A connection that is not service-based needs no binding and is reported CONNECTED at
        // once. The listener is stored first so this report reaches it.
        if (!(connection instanceof KDCServiceConnection)) {
            notifyServiceState(KVSPServiceInfo.KVSPState.CONNECTED);
            return;
        }

        // A new ServiceConnection is made on each setup. It must be assigned before bindService,
        // which passes it to the platform.
        serviceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                String packageName = null;
                LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "onServiceConnected");

                // A null binder is ignored and no state is reported.
                if (service != null) {
                    connection.setService(packageName, service);
                    // If already connected, the binder is only handed over. Otherwise a known
                    // device is connected synchronously; without one, start-only mode just starts
                    // the connection, and any other mode tries Connect and falls back to Listen
                    // when that fails.
                    if (!connection.isConnected()) {
                        KDCDevice device = getCurrentDevice();
                        if (device != null && device.GetDevice() != null) {
                            connectSync(getCurrentDevice());
                        } else {
                            if (isStartOnly) {
                                connection.start();
                            } else {
                                boolean bRet = Connect();
                                if (!bRet) {
                                    Listen();
                                }
                            }
                        }
                    }
                    // Reported after the connect attempt, whatever its result.
                    notifyServiceState(KVSPServiceInfo.KVSPState.CONNECTED);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "onServiceDisconnected");
                if (connection != null) {
                    connection.setService(null, null);
                }
                notifyServiceState(KVSPServiceInfo.KVSPState.DISCONNECTED);
            }
        };
        // The service is started before it is bound.
        if (isStartServiceAlso) {
            startService(startAction);
        }
        bindService(bindAction);
    }

    private void cleanupConnection() {
        if (connection != null) {
            unBindService();
            connection.setService(null, null);

            if (connection instanceof KDCLeSmartScanner) {
                KDCLeSmartScanner scanner = (KDCLeSmartScanner) connection;
                scanner.stopScan();
            }
            connection.stop(true);
            connection.release();
        }
        // The field becomes null before notifyDisconnection runs, so anything woken by it sees no
        // connection.
        connection = null;

        // The config thread is only interrupted, not joined.
        if (configThread != null) {
            configThread.interrupt();
        }

        long st = System.currentTimeMillis();
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "connLock cnt:" + connLock.getHoldCount());
        notifyDisconnection();
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "The time used to send signal all " + (System.currentTimeMillis() - st) + "ms");
    }

    /**
     * Clean up the KDC reader and this instance cannot be reused.
     */
    @SuppressWarnings({"WeakerAccess", "squid:S2583"})
    public void Dispose() {
        Context context = wrContext.get();
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "Dispose");

        synchronized (this) {
            disconnectByUser = true;
        }

        if (context != null) {
            if (mKdcUsbReceiver != null) {
                context.unregisterReceiver(mKdcUsbReceiver);
            }
        }

        if (usbActionThread != null) {
            if (usbActionThread.isAlive()) {
                usbActionThread.interrupt();
            }
        }

        if (activateThread != null) {
            if (activateThread.isAlive()) {
                activateThread.interrupt();
            }
        }

        if (getStoredDataThread != null) {
            if (getStoredDataThread.isAlive()) {
                getStoredDataThread.interrupt();
            }
            // cancel is called even when the thread has already finished.
            getStoredDataThread.cancel();
        }

        // Worker threads are interrupted first, so they are asked to stop before the connection
        // they use is stopped and released.
        cleanupConnection();

        if (connectionAgent != null) {
            connectionAgent.dispose();
        }

        if (toneGenerator != null) {
            toneGenerator.release();
        }
        if (soundPool != null) {
            soundPool.release();
        }

        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdownNow();
        }

        // The decoder singletons are disposed only if the decoder was loaded.
        if (isSwiftDecoderLoaded()) {
            HSMDecoder.disposeInstance();
            DecodeManager.destroyInstance();
        }

        // Drops every pending post, including onActivated notifications not yet delivered.
        // mainHandler is then set to null, so a still-running activate thread skips its post.
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }

        // Listeners and handles are cleared last. After this the instance cannot be reused.
        mainHandler = null;
        serviceConn = null;
        serviceListener = null;
        kdcConnectionListener = null;
        kdcConnectionListenerEx = null;
        kdcConnectionListenerEx2 = null;
        barcodeDataReceivedListener = null;
        dataReceivedListener = null;
        msrDataReceivedListener = null;
        nfcDataReceivedListener = null;
        gpsDataReceivedListener = null;
        posDataReceivedListener = null;
    }

    private void startService(String action) {
        Context context = wrContext.get();
        KVSPServiceInfo.KVSPState state = KVSPServiceInfo.KVSPState.DISCONNECTED;

        if (!(connection instanceof KDCServiceConnection)) {
            return;
        }

        if (context != null) {
            Intent intent = new Intent();
            if (action != null) {
                intent.setAction(action);
            } else {
                intent.setAction("intent.action.pelvatia.kdc.ezvsp.START");
            }
            List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
            if (services != null) {
                if (services.isEmpty()) {
                    // Only a single matching service is accepted. With two or more there is no way
                    // to choose among them, so nothing is started and SECURITY_PROBLEM is
                    // reported. With exactly one, the intent is made explicit with that service's
                    // package and class name, as Android requires for starting or binding a
                    // service.
                    state = KVSPServiceInfo.KVSPState.SERVICE_NOT_EXIST;
                } else if (services.size() > 1) {
                    state = KVSPServiceInfo.KVSPState.SECURITY_PROBLEM;
                } else {
                    intent.setComponent(new ComponentName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name));
                    try {
                        context.startService(intent);
                    } catch (SecurityException | IllegalArgumentException e) {
                        e.printStackTrace();
                        state = KVSPServiceInfo.KVSPState.START_SERVICE_FAILED;
                    }
                }
            } else {
                state = KVSPServiceInfo.KVSPState.NULL_POINTER;
            }
        } else {
            state = KVSPServiceInfo.KVSPState.NULL_POINTER;
        }
        // DISCONNECTED only marks "no problem found" here, so the listener hears just the failure
        // states. Success is reported later from onServiceConnected.
        if (state != KVSPServiceInfo.KVSPState.DISCONNECTED) {
            notifyServiceState(state);
        }
    }

    private void bindService(String action) {
        Context context = wrContext.get();
        KVSPServiceInfo.KVSPState state = KVSPServiceInfo.KVSPState.DISCONNECTED;

        if (!(connection instanceof KDCServiceConnection)) {
            return;
        }

        if (context != null) {
            Intent intent = new Intent();
            if (action != null) {
                intent.setAction(action);
            } else {
                intent.setAction("intent.action.pelvatia.kdc.ezvsp.BIND");
            }
            List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
            if (services != null) {
                if (services.isEmpty()) {
                    state = KVSPServiceInfo.KVSPState.SERVICE_NOT_EXIST;
                } else if (services.size() > 1) {
                    state = KVSPServiceInfo.KVSPState.SECURITY_PROBLEM;
                } else {
                    intent.setComponent(new ComponentName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name));
                    try {
                        context.bindService(intent, serviceConn, Context.BIND_AUTO_CREATE);
                    } catch (SecurityException | IllegalArgumentException e) {
                        e.printStackTrace();
                        state = KVSPServiceInfo.KVSPState.BIND_SERVICE_FAILED;
                    }
                }
            } else {
                state = KVSPServiceInfo.KVSPState.NULL_POINTER;
            }
        } else {
            state = KVSPServiceInfo.KVSPState.NULL_POINTER;
        }
        if (state != KVSPServiceInfo.KVSPState.DISCONNECTED) {
            notifyServiceState(state);
        }
    }

    private void notifyServiceState(KVSPServiceInfo.KVSPState code) {
        if (serviceListener != null) {
            KVSPServiceInfo info = new KVSPServiceInfo();
            info.setStateCode(code);
            serviceListener.onServiceStateChanged(info);
        }
    }

    private void unBindService() {
        Context context = wrContext.get();
        if (context != null && serviceConn != null) {
            try {
                context.unbindService(serviceConn);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                serviceConn = null;
            }
        }
    }

    /**
     * Enables data handling on the connection and notifies the listener on the main handler.
     * When the device information of a connected VSP connection is still unknown, it is
     * configured again on a separate thread before the listener is notified.
     *
     * @param actListener {@link KVSPActivateStateListener}
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public void ActivateVSPCommunication(final KVSPActivateStateListener actListener) {
        boolean isNotified = true;
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "Activate " + GetConnectionMode());

        // ACTIVATED is added even when there is no connection.
        settingManager.add(KDCReaderSettingManager.Setting.ACTIVATED);
        if (connection != null) {
            connection.enableHandleDataListener(true);
            // The reader is reconfigured only for a connected service connection whose device
            // information is missing or of UNKNOWN model.
            if ((connection instanceof KDCServiceConnection)
                    && (kdcDeviceInfo == null
                    || kdcDeviceInfo.getModelConfig() == KDCConstantsPrivate.KDC.ModelConfig.UNKNOWN)
                    && connection.isConnected()) {
                // An earlier activate thread is only interrupted, not joined. The new thread
                // checks the interrupt flag only when it begins.
                if (activateThread != null) {
                    if (activateThread.isAlive()) {
                        activateThread.interrupt();
                    }
                }

                LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "It will retry getting KDCDeviceInfo asynchronously.");
                activateThread = new Thread(() -> {
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }

                    // The device and configuration are set before sendSignal wakes threads waiting
                    // on connCond, so they see the new state.
                    setCurrentDevice(connection.getDevice());
                    configureKDCReader(connection);

                    sendSignal(connLock, connCond);
                    if (mainHandler != null) {
                        mainHandler.post(() -> {
                            if (actListener != null) {
                                actListener.onActivated();
                            }
                        });
                    }
                });
                activateThread.start();
                // The thread notifies the listener itself once configuration is done, so the
                // direct notification below is skipped and the listener hears exactly once.
                isNotified = false;
            }
        }

        // With no main handler, as after Dispose, the listener is never notified.
        if (mainHandler != null && isNotified) {
            mainHandler.post(() -> {
                if (actListener != null) {
                    actListener.onActivated();
                }
            });
        }
    }

    /**
     * Disables data handling on the connection and, for a VSP connection, clears the activated setting.
     */
    @SuppressWarnings("WeakerAccess")
    public void DeactivateVSPCommunication() {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "DeActivate");

        if (connection != null) {
            if (connection instanceof KDCServiceConnection) {
                // ACTIVATED is cleared only for a service connection, while activating adds it for
                // any connection.
                settingManager.remove(KDCReaderSettingManager.Setting.ACTIVATED);
            }
            connection.enableHandleDataListener(false);
        }
    }

    private boolean isEventFired() {
        return eventFired;
    }

    private void setEventFired(boolean is) {
        this.eventFired = is;
    }

}
