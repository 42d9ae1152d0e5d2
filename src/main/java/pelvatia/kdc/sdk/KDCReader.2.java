package pelvatia.kdc.sdk;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx2,
		KDCConnectionObserver.ScanListener,
		KDCConnectionObserver.ErrorListener,
		KDCConnectionSWAgentListener
{
    /**
     * connLock and connCond hand the ready state from onConnectionChangedEx to the thread waiting
     * in connectSync.
     */
    private final ReentrantLock connLock = new ReentrantLock();
    private final Condition connCond = connLock.newCondition();
    /**
     * Volatile so that the loop in Connect() sees a disconnect made on another thread.
     */
    private volatile boolean disconnectByUser;
	private Vector<KDCConnection> connectionVector = new Vector<>();
	private Vector<KDCDevice> deviceVector = new Vector<>();
	private Vector<Integer> stateVector = new Vector<>();
	private Vector<Bundle> infoVector = new Vector<>();
	
	private KDCDevice<?> currentDevice;
	private KDCConnection connection;
    private final KDCReaderSettingManager settingManager;

    private KDCConnectionListener kdcConnectionListener;
    private KDCBarcodeDataReceivedListener barcodeDataReceivedListener;
    private KDCDataReceivedListener dataReceivedListener;
    private KDCMSRDataReceivedListener msrDataReceivedListener;
    private KDCNFCDataReceivedListener nfcDataReceivedListener;
    private KDCGPSDataReceivedListener gpsDataReceivedListener;
    private KDCConnectionListenerEx kdcConnectionListenerEx;
    private KDCConnectionListenerEx2 kdcConnectionListenerEx2;
    private KDCErrorListener kdcErrorListener;
    private boolean secureSocket;
    private KPOSDataReceivedListener posDataReceivedListener;
    private boolean isStartOnly;
	
	private UsbActionThread usbActionThread;
	private ConfigThread configThread;
	private WeakReference<Context> wrContext;
    private Handler mainHandler;

    private final ExecutorService executorService;
	
	private KDCScanResultListener mScanResultListener;
	private String mManufacturerData;
	private final ArrayList<KDCDevice<BluetoothDevice>> mAvailScannedDeviceList;
	/**
	 * Holds the last state passed to fireKDCConnectionListener.
	 */
	private int mConnectionState = 0;
	private ReaderState readerState = ReaderState.IDLE;

    private KDCConnectionAgent connectionAgent;
    private final Map<String, String> uniqueUhfData;
    private boolean isUniqueUhfEnabled;

    private enum ReaderState {
        IDLE,
        READY
    }

    public static String GetRecordDelimiterString(KDCConstants.RecordDelimiter barcodeRecordDelimiter) {
        if (barcodeRecordDelimiter != null) {
            switch (barcodeRecordDelimiter) {
                case LF:
                    return "\n";
                case CR:
                    return "\r";
                case CRnLF:
                    return "\r\n";
                case TAB:
                    return "\t";
                default:
                    break;
            }
        }
        return "";
    }

    /**
     * Same mapping as GetRecordDelimiterString. Null or unlisted delimiters give "".
     */
    public static String GetRecordDelimiter(KDCConstants.RecordDelimiter barcodeRecordDelimiter) {
        if (barcodeRecordDelimiter != null) {
            switch (barcodeRecordDelimiter) {
                case LF:
                    return "\n";
                case CR:
                    return "\r";
                case CRnLF:
                    return "\r\n";
                case TAB:
                    return "\t";
                default:
                    break;
            }
        }
        return "";
    }

    public static void EnableDebug(KDCConstants.DebugCategory category, boolean isEnable) {
        LogUtils.enableDebugCategory(category, isEnable);
    }

    /**
     * Returns "3.05.45.SW14".
     */
    public static String GetKDCReaderVersion() {
        String adversion = "3.05.45";
        String sdkversion = "SW14";
        return adversion+"."+sdkversion; }

    private void initialize(BluetoothDevice btDevice, boolean isStartOnly,
                            KDCDataReceivedListener dataReceivedListener,
                            KDCBarcodeDataReceivedListener barcodeDataReceivedListener,
                            KDCGPSDataReceivedListener gpsDataReceivedListener,
                            KDCMSRDataReceivedListener msrDataReceivedListener,
                            KDCNFCDataReceivedListener nfcDataReceivedListener,
                            KPOSDataReceivedListener posDataReceivedListener,
                            KDCConnectionListener kdcConnectionListener, boolean secureSocket) {
        this.isStartOnly = isStartOnly;
        this.secureSocket = secureSocket;
        // A null btDevice becomes an empty KDCDevice. A non-null one makes initialize block in
        // connectSync until the ready signal.
        setCurrentDevice((btDevice == null) ? new KDCDevice<>() : new KDCDevice<>("BLUETOOTH", "CLASSIC", btDevice));
        SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_CLASSIC);

        this.dataReceivedListener = dataReceivedListener;
        this.gpsDataReceivedListener = gpsDataReceivedListener;
        this.barcodeDataReceivedListener = barcodeDataReceivedListener;
        this.msrDataReceivedListener = msrDataReceivedListener;
        this.nfcDataReceivedListener = nfcDataReceivedListener;
        this.posDataReceivedListener = posDataReceivedListener;
        this.kdcConnectionListener = kdcConnectionListener;

        if (btDevice == null)
        {
            if (this.isStartOnly) {
                if (connection != null) {
                    connection.start();
                }
            }
            else {
                // With no device given, a failed Connect() falls back to Listen().
                if (!Connect())
                    Listen();
            }
        }
        else {
            connectSync(getCurrentDevice());
        }
    }

    private void fireKDCConnectionListener(KDCDevice kdcDevice, BluetoothDevice btDevice, int state, Bundle info) {
        mConnectionState = state;

        // States 0, 4 and 5 mean IDLE, and 3 and 6 mean READY. Any other state leaves readerState
        // unchanged but is still stored in mConnectionState.
        switch(state) {
            case 0:
            case 4:
            case 5:
                readerState = ReaderState.IDLE;
                break;
            case 3:
            case 6:
                readerState = ReaderState.READY;
                break;
        }

        // Only one listener is notified: Ex2 first, then Ex, then the plain listener. The plain
        // listener gets a null BluetoothDevice for non-Bluetooth devices.
        if (kdcConnectionListenerEx2 != null) {
            kdcConnectionListenerEx2.ConnectionChangedEx(kdcDevice, state, info);
        } else if (kdcConnectionListenerEx != null) {
            kdcConnectionListenerEx.ConnectionChangedEx(kdcDevice, state);
        }
        else if (kdcConnectionListener != null) {
            kdcConnectionListener.ConnectionChanged(btDevice,state);
        }
    }

    @Override
    public void onConnectionChangedEx(KDCDevice device, int newState, Bundle info) {
        Log.i("KDCReader", "ConnectionChangedEx (" + newState + ")");

        // These four vectors are parallel queues. Index i in each describes one event, so every
        // add and remove must touch all four in the same order. The connection stored is whatever
        // the field holds when the callback runs.
        deviceVector.add(device);
        stateVector.add(newState);
        connectionVector.add(connection);
        infoVector.add(info);

        // Drains every queued event, including ones queued by other callbacks. If another drain
        // empties the vectors first, remove(0) throws ArrayIndexOutOfBoundsException and this call
        // returns without notifying anyone.
        while (!stateVector.isEmpty()) {
            boolean isNotificationAllowed = true;
            int storedState = -1;
            KDCDevice storedDevice = null;
            KDCConnection storedConnection = null;
            BluetoothDevice btDevice = null;
            Bundle storedInfo = null;
            try {
                storedState = stateVector.remove(0);
                storedConnection = connectionVector.remove(0);
                storedDevice = deviceVector.remove(0);
                storedInfo = infoVector.remove(0);
            } catch (ArrayIndexOutOfBoundsException e) {
                return;
            }

            // btDevice is set only for type "BLUETOOTH". A failed cast is logged and leaves it
            // null.
            if (storedDevice != null && storedDevice.GetType().equals("BLUETOOTH")) {
                try {
                    btDevice = (BluetoothDevice) storedDevice.GetDevice();
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }

            switch (storedState) {
                case 0:
                case 4:
                case 5:
                    // States 0, 4 and 5 end a session: the agent listener is detached, cached
                    // device info is cleared and unique UHF tracking is reset.
                    connectionAgent.setAgentListener(null);

                    if (storedConnection != null) {
                        storedConnection.setCachedKDCDeviceInfo(null);
                    }

                    uniqueUhfData.clear();
                    isUniqueUhfEnabled = false;

                    if (storedState == 0) {
                        connectionNone();
                    }
                    else if (storedState == 4) {
                        connectionLost();
                    } else {
                        connectionFailed();
                    }

                    break;
                case 3:
                    if (storedConnection != null) {
                        setCurrentDevice(storedConnection.getDevice());
                    }
                    // State 3 is not reported to listeners here. ConfigThread receives the
                    // connection and device instead.
                    isNotificationAllowed = false;

                    // An earlier config thread is interrupted before being replaced, so the field
                    // only ever tracks the newest one.
                    if (configThread != null)
                        configThread.interrupt();
                    configThread = new ConfigThread(this, storedConnection, storedDevice);
                    configThread.start();

                    break;
                case 6:
                    configureKDCReader(storedConnection);
                    // State 6 wakes the thread blocked in connectSync, after configuration has
                    // been applied.
                    sendSignal(connLock, connCond);
                    break;
            }

            if (isNotificationAllowed) {
                fireKDCConnectionListener(storedDevice, btDevice, storedState, storedInfo);

                // Reconnection starts only after listeners have heard about state 4. It needs the
                // AUTO_BLE_RECONNECTION setting and the current connection to be a
                // KDCLeSmartConnection.
                if (storedState == 4 &&
                        settingManager.exist(KDCReaderSettingManager.Setting.AUTO_BLE_RECONNECTION) &&
                        connection instanceof KDCLeSmartConnection) {
                    connection.connect(storedDevice, true);
                }
            }
        }
    }

    @Override
    public void onDeviceScanned(String type, String subType, String name, BluetoothDevice device, String data) {

		// Only devices whose name starts with "KDC" or "SKX" are kept. When a non-empty
		// manufacturer filter is set, data must match it exactly, and null data is rejected.
		if (device.getName() == null )
			return;
		
		if( !device.getName().startsWith("KDC") &&  !device.getName().startsWith("SKX") )
			return;
		
		if( mManufacturerData != null  && !mManufacturerData.isEmpty() ) {
			if( data == null ) 
				return;
			
			if( ! mManufacturerData.contentEquals(data) ) 
				return;
		}
		
		boolean isAlreadyAvailDevice = false;

		// Duplicates are detected with BluetoothDevice.equals, so each device is added and
		// reported once.
		for( KDCDevice kdcDevice : mAvailScannedDeviceList) {
			if( kdcDevice.GetDevice().equals(device) ) {
				isAlreadyAvailDevice = true;
				break;
			}
		}

		if( isAlreadyAvailDevice == false ) {
            KDCDevice<BluetoothDevice> kdcDevice = new KDCDevice<BluetoothDevice>();
            kdcDevice.setType(type);
			kdcDevice.setSubType(subType);
			kdcDevice.setDevice(device);
			mAvailScannedDeviceList.add(kdcDevice);

			if (mainHandler != null) {
                // The listener is read when the posted task runs on the main handler. Without a
                // handler, the device is still recorded but not reported.
                mainHandler.post(() ->
                {
                    if (mScanResultListener != null) {
                        mScanResultListener.onDeviceScanned(kdcDevice);
                    }
                });
            }
		}
	}		

	@Override
	public void onScanFailed(int errorCode) {
        if (mainHandler != null) {
            mainHandler.post(() ->
            {
                if (mScanResultListener != null) {
                    mScanResultListener.onScanFailed(errorCode);
                }
            });
        }
	}

	@Override
	public void onError(KDCDevice kdcDevice, int resultCode) {
        if (mainHandler != null) {
            mainHandler.post(() ->
            {
                if (kdcErrorListener != null) {
                    kdcErrorListener.ErrorReceived(kdcDevice, resultCode);
                }
            });
        }
	}

    public ArrayList<KDCDevice<?>> GetAvailableDeviceListEx(String deviceListType)
    {
        ArrayList<KDCDevice<?>> retList = new ArrayList<>();

        // Unknown list types give an empty list. A null type throws NullPointerException, because
        // a switch on a String dereferences it.
        switch(deviceListType) {
            case "BondedBluetooth":
                ArrayList<BluetoothDevice> devices = GetAvailableDeviceList();

                for (BluetoothDevice device : devices) {
                    KDCDevice<BluetoothDevice> kdcDevice = new KDCDevice<>(device);
                    retList.add(kdcDevice);
                }
                break;
            case "ScannedBluetooth":
                retList.addAll(mAvailScannedDeviceList);
                break;
            case "AttachedUsbDevice":
                // Below API 12 the USB list is always empty.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    Context context = wrContext.get();
                    UsbManager usbManager = null;
                    Collection<UsbDevice> usbDeviceList = new ArrayList<>();

                    if (context != null) {
                        PackageManager packageManager = context.getPackageManager();
                        // USB devices are only queried when the package manager reports the USB
                        // host feature.
                        if (packageManager != null && packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
                            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                        }
                    }

                    if (usbManager != null && usbManager.getDeviceList() != null) {
                        usbDeviceList = usbManager.getDeviceList().values();
                    }

                    for (UsbDevice usbDevice : usbDeviceList) {
                        if (KDCUsbConnection.isSupportedDevice(usbDevice)) {
                            KDCDevice<UsbDevice> kdcDevice = new KDCDevice<>(usbDevice);
                            kdcDevice.setSubType("USBDEVICE");

                            kdcDevice.setDeviceName(usbDevice.getDeviceName());

                            // From API 21 on, a non-empty product name becomes the KDC name.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                String productName = usbDevice.getProductName();
                                if (productName != null && !productName.isEmpty()) {
                                    kdcDevice.setKdcName(productName);
                                }
                            }

                            retList.add(kdcDevice);
                        }
                    }
                }
                break;
            case "SoftwareDecoder":
                if (IsSoftwareDecoderActivated(wrContext.get())) {
                    KDCDevice kdcDevice = new KDCDevice<SoftwareDevice>(new SoftwareDevice());
                    retList.add(kdcDevice);
                }
                break;
        }

        return retList;
    }

    /**
     * Typed variant: only entries whose wrapped object is an instance of tClass are returned.
     */
    public<T extends Parcelable> ArrayList<KDCDevice<T>> GetAvailableDeviceListEx(String deviceListType, Class<T> tClass)
    {
        ArrayList<KDCDevice<T>> retList = new ArrayList<>();

        switch(deviceListType) {
            case "BondedBluetooth":
                ArrayList<BluetoothDevice> devices = GetAvailableDeviceList();

                for (BluetoothDevice device : devices) {
                    if (tClass.isInstance(device)) {
                        KDCDevice<T> kdcDevice = new KDCDevice<>(tClass.cast(device));
                        retList.add(kdcDevice);
                    }
                }
                break;
            case "ScannedBluetooth":
                for (KDCDevice<BluetoothDevice> device : mAvailScannedDeviceList) {
                    if (tClass.isInstance(device.GetDevice())) {
                        // The unchecked cast relies on the isInstance test of the wrapped device
                        // just above.
                        retList.add((KDCDevice<T>) device);
                    }
                }
                break;
            case "AttachedUsbDevice":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    Context context = wrContext.get();
                    UsbManager usbManager = null;
                    Collection<UsbDevice> usbDeviceList = new ArrayList<>();

                    if (context != null) {
                        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                    }

                    if (usbManager != null && usbManager.getDeviceList() != null) {
                        usbDeviceList = usbManager.getDeviceList().values();
                    }

                    for (UsbDevice usbDevice : usbDeviceList) {
                        if (KDCUsbConnection.isSupportedDevice(usbDevice) && tClass.isInstance(usbDevice)) {
                            KDCDevice<T> kdcDevice = new KDCDevice<>(tClass.cast(usbDevice));
                            kdcDevice.setSubType("USBDEVICE");

                            kdcDevice.setDeviceName(usbDevice.getDeviceName());

                            retList.add(kdcDevice);
                        }
                    }
                }
                break;
            case "SoftwareDecoder":
                // This branch checks isSwiftDecoderLoaded, whereas the untyped variant checks
                // IsSoftwareDecoderActivated.
                if (isSwiftDecoderLoaded()) {
                    SoftwareDevice device = new SoftwareDevice();
                    if (tClass.isInstance(device)) {
                        KDCDevice<T> kdcDevice = new KDCDevice<>(tClass.cast(device));
                        retList.add(kdcDevice);
                    }
                }
                break;
        }

        return retList;
    }

    /**
     * Synchronized on this, the same monitor used by the connect blocks.
     */
    private synchronized KDCDevice<?> getCurrentDevice() {
        return currentDevice;
    }

    private synchronized void setCurrentDevice(KDCDevice<?> kdcDevice) {
        currentDevice = kdcDevice;
    }

    /**
     * Requires an agent and the ACTIVATED setting. Otherwise an empty result for the command is
     * returned. The software-decode agent runs on the caller's thread, while other agents run on
     * the executor with the caller blocking on the future. An interrupt restores the flag and
     * falls through to the empty result.
     */
    private KDCCommandResult execCommand(final KDCCommand command) {
		if (connectionAgent != null &&
                settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED)) {
            if (connectionAgent instanceof KDCConnectionSWDecodeAgent) {
                return connectionAgent.execCommand(command);
            }

            Future<KDCCommandResult> future = executorService.submit(() -> connectionAgent.execCommand(command));
            try {
                return future.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }

		return new KDCCommandResult(command);
	}

	private KPOSCommandResult execCommand(final KPOSCommand command) {
		// The event-fired flag is cleared before the command runs, including when the command is
		// skipped.
		setEventFired(false);
		
		if( IsPOSSupported() && connectionAgent != null &&
                settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED)  )
		{
            Future<KPOSCommandResult> future = executorService.submit(() -> connectionAgent.execCommand(command));

            try {
				return future.get();
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}

        return new KPOSCommandResult(command);
	}

    private KPOSCommandResult execDownloadCommand(final KPOSCommand command) {
        setEventFired(false);

        if( !IsPOSSupported() && connectionAgent == null &&
            !settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED) )
        {
            return new KPOSCommandResult(command);
        }

        Future<KPOSCommandResult> future = executorService.submit(() -> connectionAgent.execDownloadCommand(command));

        try {
            return future.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return new KPOSCommandResult(command);
    }
	
	/**
	 * The caller still blocks until the agent's execCommandNoWait has returned on the executor.
	 */
	private void execCommandNoWait(final KDCCommand command) {
		if (connectionAgent != null &&
                settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED)) {
            if (connectionAgent instanceof KDCConnectionSWDecodeAgent) {
                connectionAgent.execCommandNoWait(command);
                return;
            }

            Future<?> future = executorService.submit(() -> connectionAgent.execCommandNoWait(command));

            try {
				future.get();
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
	}

    private KDCCommandResult execCommandWoTerminator(final KDCCommand command) {
        setEventFired(false);
        if (connectionAgent != null &&
                settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED)) {
            if (connectionAgent instanceof KDCConnectionSWDecodeAgent) {
                return connectionAgent.execCommandWoTerminator(command);
            }

            Future<KDCCommandResult> future = executorService.submit(() -> connectionAgent.execCommandWoTerminator(command));
            try {
                return future.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }

        return new KDCCommandResult(command);
    }

    /**
     * Stopping the old connection, clearing its cache and choosing the new mode all happen under
     * this object's monitor. If connect() returns false or no connection exists, the method
     * returns at once without waiting.
     */
    private boolean connectSync(KDCDevice targetDevice) {
        synchronized (this) {
            if (connection != null) {
                connection.stop(true);
                connection.setCachedKDCDeviceInfo(null);
            }

            disconnectByUser = false;

            selectConnectionMode(targetDevice);

            if (connection != null) {
                if (!connection.connect(targetDevice))
                    return false;
            }
            else {
                Log.i("KDCReader", "connection is null");
                return false;
            }
        }

        // Wait until the ready state is signalled from onConnectionChangedEx
        connLock.lock();

        try {
            // The wait has no timeout. Interruption ends it and the interrupt flag is restored, so
            // Connect() can see it and stop looping. The result is read from the connection
            // afterwards, not from the signal.
            connCond.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        } finally {
            connLock.unlock();
        }

        return connection != null && connection.isConnected();
    }

    /**
     * Bonded devices are tried in list order until one reaches a connected state through
     * connectSync. The loop stops early on a user disconnect or an interrupt, and any exception
     * yields false.
     */
    public boolean Connect() {
        ArrayList<BluetoothDevice> devices = GetAvailableDeviceList();

        try {
            for (BluetoothDevice targetDevice : devices) {
                boolean isLeDevice = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (targetDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE
                            || targetDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
                        isLeDevice = true;
                    }
                }

                KDCDevice kdcDevice = new KDCDevice<>("BLUETOOTH",
                        (isLeDevice) ? "SMART" : "CLASSIC",
                        targetDevice);

                setCurrentDevice(kdcDevice);

                if (connectSync(getCurrentDevice())) {
                    return true;
                }

                if (disconnectByUser || Thread.currentThread().isInterrupted()) {
                    break;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    public boolean Connect(KDCDevice<? extends BluetoothDevice> targetDevice)
    {
        return (targetDevice != null) && Connect(targetDevice.GetDevice());
    }

    /**
     * Any current connection is dropped first. When the previous device was connected over
     * Bluetooth, there is a 1500 ms pause before reconnecting. A null target returns false only
     * after that disconnect. The return value is connect()'s result; this method does not wait for
     * the ready state.
     */
    public boolean Connect(BluetoothDevice targetDevice)
    {
        boolean bRet = false;
		boolean isLeDevice = false;
        KDCDevice<?> prevDevice = null;

        if( connection != null && connection.isConnected()) {
            prevDevice = getCurrentDevice();
        }

        Disconnect();

        if (prevDevice != null && prevDevice.GetType().equals("BLUETOOTH")) {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }

        if (targetDevice == null)
            return false;

        // On API 18 and above, LE and dual-mode devices use the SMART subtype. Below that level,
        // every device is CLASSIC.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            if(targetDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE
					|| targetDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL){
				isLeDevice = true;
			}
        }

        synchronized (this) {
            disconnectByUser = false;

            KDCDevice<BluetoothDevice> kdcDevice = new KDCDevice<>("BLUETOOTH",
                    (isLeDevice) ? "SMART" : "CLASSIC",
                    targetDevice);

            setCurrentDevice(kdcDevice);

            selectConnectionMode(kdcDevice);

            if (connection != null) {
                bRet = connection.connect(getCurrentDevice());
            }
        }

        return bRet;
    }
	
	/**
	 * Returns false below API 12, when the context is gone, when the device is not a UsbDevice or
	 * when there is no USB manager.
	 */
	private boolean hasUsbPermission(KDCDevice kdcDevice) {
        boolean hasPermission = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			Context context = wrContext.get();
            UsbDevice usbDevice = null;

            try {
                usbDevice = (UsbDevice) kdcDevice.GetDevice();
            } catch (ClassCastException e) {
                e.printStackTrace();
            }

			if (context != null && usbDevice != null){
				UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                if (usbManager != null) {
                    hasPermission = usbManager.hasPermission(usbDevice);
                }
			}
        }

        return hasPermission;
    }
	
	/**
	 * Each USB change interrupts a still-running action thread and starts a new one.
	 */
	void handleUsbStatusChanged(boolean isUsbAttached) {
		if (usbActionThread != null && usbActionThread.isAlive()){
			usbActionThread.interrupt();
		}
		usbActionThread = new UsbActionThread(this, isUsbAttached);
		usbActionThread.start();
	}
}
