package pelvatia.kdc.sdk;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Several platform calls used here are deprecated, such as BluetoothAdapter.getDefaultAdapter and
 * the three-argument SoundPool constructor.
 */
@SuppressWarnings("deprecation")
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx2, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener, KDCConnectionSWAgentListener

{
	private static final String TAG = KDCReader.class.getSimpleName();
	
	// Version tag
	private static final String KDCReaderVersion = "3.05.45.SW14";

	private static final String STR_EMPTY = "";
	private static final String KDC_NAME_PREFIX = "KDC";
	private static final String KDC_NAME_PATTERN = "KDC[0-9|X]+"; // An example, KDC200BT, KDC450X etc...
	private static final String SKX_NAME_PREFIX = "SKX";
	private static final String SKX_NAME_PATTERN = "SKX[0-9|A-Z]+"; // An example, SKX01 etc...
	private static final String OPTICON_SCAN_ENGINE_INFO_PREFIX = "BD";

	private static final int KDC_NAME_SERIAL_LENGTH = 6;
	/**
	 * In NFC Forum tag TLV layout, 0x03 tags an NDEF message block and 0xFE is the terminator TLV.
	 */
	private static final byte NDEF_FORMAT_INDICATOR = 0x03;
	private static final byte NDEF_TLV_TERMINATOR = (byte)0xFE;


	// Symbol definitions
	private static final int IMAGER_FIRST_SYMBOL_ALL = 0x1FFFFFF;
	/**
	 * The full first mask with bits 12 and 13 cleared: 0x1FFFFFF & ~0x3000 = 0x1FFCFFF.
	 */
	private static final int IMAGER_FIRST_SYMBOL_ALL_FOR_HONEYWELL = 0x1FFCFFF;
	private static final int IMAGER_SECOND_SYMBOL_ALL = 0x1FF7FF;
	/**
	 * Only the low 11 bits of the full second mask are kept: 0x1FF7FF & 0x7FF = 0x7FF, which drops
	 * 0x1FF000.
	 */
	private static final int IMAGER_SECOND_SYMBOL_ALL_EXCEPT_POSTAL = 0x7ff;
	/**
	 * The low 11 bits with bits 1, 3 and 4 cleared: 0x7FF & ~0x1A = 0x7E5.
	 */
	private static final int IMAGER_SECOND_SYMBOL_ALL_FOR_HONEYWELL = 0x7e5;
	private static final int LASER_SYMBOL_ALL = 0xFFFFF;
	private static final int IMAGER_FIRST_OPTION_ALL = 0x80100008;
	private static final int IMAGER_SECOND_OPTON_ALL = 0x4444E63;
	private static final int LASER_OPTION_ALL = 0xFCC8FE01;


	private static final int RETRY_NUM_OF_GET_SERIAL_NUMBER = 4;
	private static final int MAX_MANUFACTURER_DATA = 16;

	// UHF
	private static final String UHF_HEADER_MARK = "H";
	private static final int UHF_TIMEOUT_UNIT = 100;
	private static final int UHF_MIN_TIMEOUT = 0;
	private static final int UHF_MAX_TIMEOUT = 255;
	private static final int UHF_HEADER_LENGTH = 5;
	private static final int UHF_PASSWORD_LENGTH = 4;
	private static final int UHF_DATA_UNIT_LENGTH = 2;
	private static final int UHF_CONTROL_LENGTH = 1;
	private static final int UHF_MASK_MAX_LENGTH = 32;
	private static final int UHF_MESSAGE_UNIT_LENGTH = 8;
	private static final int UHF_SELECT_PARAM_SIZE = 7;
	private static final int UHF_QUERY_PARAM_SIZE = 7;
	/**
	 * Each MIN/MAX pair gives the bounds allowed for one UHF parameter.
	 */
	private static final int UHF_MIN_SESSION_RANGE = 0;
	private static final int UHF_MAX_SESSION_RANGE = 3;
	private static final int UHF_MIN_ACTION_RANGE = 0;
	private static final int UHF_MAX_ACTION_RANGE = 7;
	private static final int UHF_MIN_MASK_LENGTH = 0;
	private static final int UHF_MAX_MASK_LENGTH = 255;
	private static final int UHF_MIN_DR_RANGE = 0;
	private static final int UHF_MAX_DR_RANGE = 1;
	private static final int UHF_MIN_CYCLE_RANGE = 0;
	private static final int UHF_MAX_CYCLE_RANGE = 3;
	private static final int UHF_MIN_TREXT_RANGE = 0;
	private static final int UHF_MAX_TREXT_RANGE = 1;
	private static final int UHF_MIN_SEL_RANGE = 0;
	private static final int UHF_MAX_SEL_RANGE = 3;
	private static final int UHF_MIN_INVENTORY_FLAG_RANGE = 0;
	private static final int UHF_MAX_INVENTORY_FLAG_RANGE = 1;
	private static final int UHF_MIN_SLOT_NUM_RANGE = 0;
	private static final int UHF_MAX_SLOT_NUM_RANGE = 15;
	private static final int UHF_MIN_READING_TIMEOUT = 0;
	private static final int UHF_MAX_READING_TIMEOUT = 65535;
	private static final int UHF_MIN_AUTO_SESSION_CONTROL_TIMEOUT = 1;
	private static final int UHF_MAX_AUTO_SESSION_CONTROL_TIMEOUT = 600;
	private static final int UHF_MIN_BEEP_COUNT = 0;
	private static final int UHF_MAX_BEEP_COUNT = 50;

	private static final int UHF_MIN_READ_TID_LENGTH = 0;
	private static final int UHF_MAX_READ_TID_LENGTH = 31;
	private static final int UHF_MIN_READ_TID_ADDRESS = 0;
	private static final int UHF_MAX_READ_TID_ADDRESS = 31;

	private static final String UHF_PADDING_STRING = "0";
	private static final String UHF_MODULE_VERSION_PREFIX = "1.";
	private static final String UHF_MODULE_05_FIRMWARE_PREFIX = "RED4S";
	private static final int UHF_MAX_READ_TAG_LENGTH = 128;
	private static final int UHF_MAX_WRITE_TAG_LENGTH = 64;
	private static final int UHF_NON_ZERO_DBM_BASE_VALUE = 18;

	private static final int READING_BEEP_TONE_VOLUME = 100;
	private static final int READING_BEEP_TONE_DURATION = 150;


	private static final int SD_FINDING_CUSTOM_KEY_LENGTH = 8;

	private static final String HSMDECODER_NAME = "com.honeywell.barcode.HSMDecoder"; //HSM Check

	/**
	 * connCond belongs to connLock, so any await or signal on it must be made while holding
	 * connLock, or it throws IllegalMonitorStateException.
	 */
	private final ReentrantLock connLock = new ReentrantLock();
	private final Condition connCond = connLock.newCondition();
	private volatile boolean disconnectByUser;
	/**
	 * Vector synchronizes each single call; a check followed by an action across two calls is not
	 * atomic.
	 */
	private Vector<KDCConnection> connectionVector = new Vector<>();
	private Vector<KDCDevice> deviceVector = new Vector<>();
	private Vector<Integer> stateVector = new Vector<>();
	private Vector<Bundle> infoVector = new Vector<>();
	/**
	 * Volatile because the dispatch threads set it through setEventFired while other threads read
	 * it.
	 */
	private volatile boolean eventFired;
	private boolean bIsSoftwareTrigger;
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
	private KDCDeviceInfo kdcDeviceInfo;
	private KDCSyncOptions kdcSyncOptions;
	private BarcodeDataThread barcodeThread;
	private NFCDataThread nfcThread;
	private MSRDataThread msrThread;
	private GPSDataThread gpsThread;
	private DataThread dataThread;
	private GetStoredDataSingleThread getStoredDataThread;
	private KPOSDataReceivedListener posDataReceivedListener;
	private KPOSDataThread posThread;
	private ServiceConnection serviceConn;
	private KVSPServiceStateListener serviceListener;
	private boolean isStartOnly;
	private Thread activateThread;
	private UsbActionThread usbActionThread;
	private ConfigThread configThread;
	private WeakReference<Context> wrContext;
	private Handler mainHandler;
	private final ExecutorService executorService;
	private boolean isDecryptEnabled;
	private byte[] aesKey;
	private KDCScanResultListener mScanResultListener;
	private String mManufacturerData;
	private final ArrayList<KDCDevice<BluetoothDevice>> mAvailScannedDeviceList;
	private KDCConstants.ConnectionMode mConnectionMode;
	private KDCUsbBroadcastReceiver mKdcUsbReceiver;
	private int mConnectionState = 0;
	/**
	 * A new reader starts IDLE.
	 */
	private ReaderState readerState = ReaderState.IDLE;
	private KDCConnectionAgent connectionAgent;
	private KDCConstants.ReadingBeep readingBeep = KDCConstants.ReadingBeep.NONE;
	private final ToneGenerator toneGenerator;
	private int toneType = 92;
	private final SoundPool soundPool;
	private int soundId;
	private final Map<String, String> uniqueUhfData;
	private boolean isUniqueUhfEnabled;
	private final KDCSWDecoderActivationManager activationManager;
	private WeakReference<Context> wrSWDecoderContext;
	private KDCSWBarcodeDataReceivedListener swBarcodeDataReceivedListener;
	private boolean isSwBarcodeListenerEnabled;

	/**
	 * The reader's two states, IDLE and READY.
	 */
	private static enum ReaderState {
		IDLE,
		READY
	}

// region Inner classes (Threads)
	private static class BarcodeDataThread extends Thread {
		private WeakReference<KDCReader> wrReader;
		private KDCData kdcData;

		BarcodeDataThread(KDCReader kdcReader, KDCData kdcData) {
			this.wrReader = new WeakReference<KDCReader>(kdcReader);
			this.kdcData = kdcData;
		}

		@Override
		public void run() {
			KDCReader kdcReader = this.wrReader.get();

			// If the reader has already been collected, the data is dropped and no event is marked
			// as fired.
			if (kdcReader == null) {
				return;
			}

			// The software-trigger flag is cleared before the listener runs, so a callback that
			// starts a new software trigger is not overwritten afterwards.
			kdcReader.bIsSoftwareTrigger = false;
			if (kdcReader.barcodeDataReceivedListener != null) {
				kdcReader.barcodeDataReceivedListener.BarcodeDataReceived(this.kdcData);
			}
			// A barcode that carries GPS data is also passed to the GPS listener, and both
			// callbacks get the same KDCData object.
			if (this.kdcData._gpsData != null && kdcReader.gpsDataReceivedListener != null) {
				kdcReader.gpsDataReceivedListener.GPSDataReceived(this.kdcData);
			}

			// Set only after the listeners return, and set even when no listener is registered, so
			// anything waiting on the event is not left waiting for a missing callback.
			kdcReader.setEventFired(true);
		}
	}
// endregion

// region NFCDataThread
	private static class NFCDataThread extends Thread {
		private WeakReference<KDCReader> wrReader;
		private KDCData kdcData;

		NFCDataThread(KDCReader kdcReader, KDCData kdcData) {
			this.wrReader = new WeakReference<KDCReader>(kdcReader);
			this.kdcData = kdcData;
		}

		@Override
		public void run() {
			KDCReader kdcReader = this.wrReader.get();

			if (kdcReader == null) {
				return; 
			}
			  
			if (kdcReader.nfcDataReceivedListener != null) {
				kdcReader.nfcDataReceivedListener.NFCDataReceived(this.kdcData);
			}

			kdcReader.setEventFired(true);
		}
	}

	/**
	 * Same pattern for magnetic-stripe data, with msrDataReceivedListener as the only callback.
	 */
	private static class MSRDataThread extends Thread {
		private WeakReference<KDCReader> wrReader;
		private KDCData kdcData;

		MSRDataThread(KDCReader kdcReader, KDCData kdcData) {
			this.wrReader = new WeakReference<KDCReader>(kdcReader);
			this.kdcData = kdcData;
		}

		@Override
		public void run() {
			KDCReader kdcReader = this.wrReader.get();

			if (kdcReader == null) {
				return; 
			}
			  
			if (kdcReader.msrDataReceivedListener != null) {
				kdcReader.msrDataReceivedListener.MSRDataReceived(this.kdcData);
			}

			kdcReader.setEventFired(true);
		}
	}

	/**
	 * Same pattern for stand-alone GPS data; BarcodeDataThread handles GPS that comes with a
	 * barcode.
	 */
	private static class GPSDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData kdcData;

        GPSDataThread(KDCReader kdcReader, KDCData kdcData) {
            this.wrReader = new WeakReference<KDCReader>(kdcReader);
            this.kdcData = kdcData;
        }

		@Override
		public void run() {
			KDCReader kdcReader = this.wrReader.get();

			if (kdcReader == null) {
				return;
			}

			if (kdcReader.gpsDataReceivedListener != null) {
				kdcReader.gpsDataReceivedListener.GPSDataReceived(this.kdcData);
			}

			kdcReader.setEventFired(true);
		}
	}
// endregion

//region DataThread	
	private static class DataThread extends Thread 
	{
		private WeakReference<KDCReader> wrReader;
		private KDCData kdcData;

		DataThread(KDCReader kdcReader, KDCData kdcData) 
		{
			this.wrReader = new WeakReference<KDCReader>(kdcReader);
			this.kdcData = kdcData;
		}
		
		@Override
		public void run() 
		{
			KDCReader kdcReader = this.wrReader.get();
			
			if (kdcReader == null) 
			{
				return; 
			}

			if (kdcReader.dataReceivedListener != null) {
				kdcReader.dataReceivedListener.DataReceived(this.kdcData);
			}
			
			kdcReader.setEventFired(true);
		}
	}
// endregion

// region KDCReader Constructor
	public KDCReader()
	{
		wrContext = new WeakReference<Context>(null);
		mConnectionMode = KDCConstants.ConnectionMode.NONE;
		kdcSyncOptions = new KDCSyncOptions();
		// Bound to the main looper, so posted work runs on the UI thread whichever thread built
		// the reader.
		mainHandler = new Handler(Looper.getMainLooper());
		// Create and add default setting items
		settingManager = new KDCReaderSettingManager();
		settingManager.add(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE);
		settingManager.add(KDCReaderSettingManager.Setting.AUTO_BLE_RECONNECTION);
		// wrContext still holds null here, so the agent is always created without a context.
		connectionAgent = new KDCConnectionDeviceAgent(wrContext.get());
		// A single-thread executor runs submitted tasks one at a time, in submission order.
		executorService = Executors.newSingleThreadExecutor();
		mAvailScannedDeviceList = new ArrayList<KDCDevice<BluetoothDevice>>();
		this.toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, READING_BEEP_TONE_VOLUME);
		// A maxStreams of 1 lets only one pooled sound play at a time; starting another stops the
		// one playing.
		this.soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		this.uniqueUhfData = new HashMap<>();
		activationManager = new KDCSWDecoderActivationManager();
		wrSWDecoderContext = new WeakReference<Context>(null);
		// Only this constructor installs an empty KDCDevice; the others hand device setup to
		// initialize.
		this.setCurrentDevice(new KDCDevice<Object>());
	}

	/**
	 * Constructor
	 */
	public KDCReader(KDCDataReceivedListener dataReceivedListener,
			KDCBarcodeDataReceivedListener barcodeDataReceivedListener,
			KDCGPSDataReceivedListener gpsDataReceivedListener,
			KDCMSRDataReceivedListener msrDataReceivedListener,
			KDCNFCDataReceivedListener nfcDataReceivedListener,
			KDCConnectionListener kdcConnectionListener, boolean secureSocket)
	{
		// Every constructor must assign the final fields itself, so this setup block is repeated
		// in each one and has to stay in step with the others.
		wrContext = new WeakReference<Context>(null);
		mConnectionMode = KDCConstants.ConnectionMode.NONE;
		kdcSyncOptions = new KDCSyncOptions();
		mainHandler = new Handler(Looper.getMainLooper());
		// Create and add default setting items
		settingManager = new KDCReaderSettingManager();
		settingManager.add(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE);
		settingManager.add(KDCReaderSettingManager.Setting.AUTO_BLE_RECONNECTION);
		connectionAgent = new KDCConnectionDeviceAgent(wrContext.get());
		executorService = Executors.newSingleThreadExecutor();
		mAvailScannedDeviceList = new ArrayList<KDCDevice<BluetoothDevice>>();
		this.toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, READING_BEEP_TONE_VOLUME);
		this.soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		this.uniqueUhfData = new HashMap<>();
		activationManager = new KDCSWDecoderActivationManager();
		wrSWDecoderContext = new WeakReference<Context>(null);
		// With no Bluetooth device given, initialize is called with null and true; the
		// constructors that take a device pass false.
		this.initialize(null, true, dataReceivedListener, barcodeDataReceivedListener,
				gpsDataReceivedListener, msrDataReceivedListener,
				nfcDataReceivedListener, null, kdcConnectionListener, secureSocket);
	}

	/**
	 * Constructor
	 */
	public KDCReader(BluetoothDevice btDevice,
			KDCDataReceivedListener dataReceivedListener,
			KDCBarcodeDataReceivedListener barcodeDataReceivedListener,
			KDCGPSDataReceivedListener gpsDataReceivedListener,
			KDCMSRDataReceivedListener msrDataReceivedListener,
			KDCNFCDataReceivedListener nfcDataReceivedListener,
			KDCConnectionListener kdcConnectionListener, boolean secureSocket)
	{
		wrContext = new WeakReference<Context>(null);
		mConnectionMode = KDCConstants.ConnectionMode.NONE;
		kdcSyncOptions = new KDCSyncOptions();
		mainHandler = new Handler(Looper.getMainLooper());
		// Create and add default setting items
		settingManager = new KDCReaderSettingManager();
		settingManager.add(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE);
		settingManager.add(KDCReaderSettingManager.Setting.AUTO_BLE_RECONNECTION);
		connectionAgent = new KDCConnectionDeviceAgent(wrContext.get());
		executorService = Executors.newSingleThreadExecutor();
		mAvailScannedDeviceList = new ArrayList<KDCDevice<BluetoothDevice>>();
		this.toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, READING_BEEP_TONE_VOLUME);
		this.soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		this.uniqueUhfData = new HashMap<>();
		activationManager = new KDCSWDecoderActivationManager();
		wrSWDecoderContext = new WeakReference<Context>(null);
		this.initialize(btDevice, false, dataReceivedListener,
				barcodeDataReceivedListener, gpsDataReceivedListener,
				msrDataReceivedListener, nfcDataReceivedListener, null,
				kdcConnectionListener, secureSocket);
	}

	/**
	 * Constructor
	 */
	public KDCReader(KDCDataReceivedListener dataReceivedListener,
			KDCBarcodeDataReceivedListener barcodeDataReceivedListener, KDCGPSDataReceivedListener gpsDataReceivedListener,
			KDCMSRDataReceivedListener msrDataReceivedListener, KDCNFCDataReceivedListener nfcDataReceivedListener,
			KPOSDataReceivedListener posDataReceivedListener, KDCConnectionListener kdcConnectionListener, boolean secureSocket)
	{
		wrContext = new WeakReference<Context>(null);
		mConnectionMode = KDCConstants.ConnectionMode.NONE;
		kdcSyncOptions = new KDCSyncOptions();
		mainHandler = new Handler(Looper.getMainLooper());
		// Create and add default setting items
		settingManager = new KDCReaderSettingManager();
		settingManager.add(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE);
		settingManager.add(KDCReaderSettingManager.Setting.AUTO_BLE_RECONNECTION);
		connectionAgent = new KDCConnectionDeviceAgent(wrContext.get());
		executorService = Executors.newSingleThreadExecutor();
		mAvailScannedDeviceList = new ArrayList<KDCDevice<BluetoothDevice>>();
		this.toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, READING_BEEP_TONE_VOLUME);
		this.soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		this.uniqueUhfData = new HashMap<>();
		activationManager = new KDCSWDecoderActivationManager();
		wrSWDecoderContext = new WeakReference<Context>(null);
		this.initialize(null, true, dataReceivedListener, barcodeDataReceivedListener,
				gpsDataReceivedListener, msrDataReceivedListener,
				nfcDataReceivedListener, posDataReceivedListener, kdcConnectionListener, secureSocket);
	}

	/**
	 * Constructor
	 */
	public KDCReader(BluetoothDevice btDevice,
			KDCDataReceivedListener dataReceivedListener,
			KDCBarcodeDataReceivedListener barcodeDataReceivedListener,
			KDCGPSDataReceivedListener gpsDataReceivedListener,
			KDCMSRDataReceivedListener msrDataReceivedListener,
			KDCNFCDataReceivedListener nfcDataReceivedListener,
			KPOSDataReceivedListener posDataReceivedListener,
			KDCConnectionListener kdcConnectionListener, boolean secureSocket)
	{
		wrContext = new WeakReference<Context>(null);
		mConnectionMode = KDCConstants.ConnectionMode.NONE;
		kdcSyncOptions = new KDCSyncOptions();
		mainHandler = new Handler(Looper.getMainLooper());
		// Create and add default setting items
		settingManager = new KDCReaderSettingManager();
		settingManager.add(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE);
		settingManager.add(KDCReaderSettingManager.Setting.AUTO_BLE_RECONNECTION);
		connectionAgent = new KDCConnectionDeviceAgent(wrContext.get());
		executorService = Executors.newSingleThreadExecutor();
		mAvailScannedDeviceList = new ArrayList<KDCDevice<BluetoothDevice>>();
		this.toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, READING_BEEP_TONE_VOLUME);
		this.soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		this.uniqueUhfData = new HashMap<>();
		activationManager = new KDCSWDecoderActivationManager();
		wrSWDecoderContext = new WeakReference<Context>(null);
		this.initialize(btDevice, false, dataReceivedListener,
				barcodeDataReceivedListener, gpsDataReceivedListener,
				msrDataReceivedListener, nfcDataReceivedListener, posDataReceivedListener,
				kdcConnectionListener, secureSocket);
	}
// endregion

	/**
	 * Returns the bonded Bluetooth devices whose names start with the KDC or SKX prefix.
	 */
	public static ArrayList<BluetoothDevice> GetAvailableDeviceList()
	{
		ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

		// Only bonded devices are listed. With no Bluetooth adapter the result is an empty list,
		// never null.
		if (btAdapter != null) {
			Set<BluetoothDevice> allDevices = btAdapter.getBondedDevices();
			for (BluetoothDevice device : allDevices) {
				// Devices with no name are skipped. Matching is a case-sensitive prefix check, so
				// a name such as "KDCfoo" is accepted as well.
				if (device != null && device.getName() != null
						&& (device.getName().startsWith(KDC_NAME_PREFIX) || device.getName().startsWith(SKX_NAME_PREFIX))) {
					devices.add(device);
				}
			}
		}

		return devices;
	}

	/**
	 * Behaves exactly like GetDataDelimiter. Null and any delimiter without a case here both yield
	 * STR_EMPTY.
	 */
	public static String GetDataDelimiterString(KDCConstants.DataDelimiter barcodeDataDelimiter)
	{
		if (barcodeDataDelimiter != null) {
			switch (barcodeDataDelimiter) {
				case TAB:
					return "\t";
				case SPACE:
					return " ";
				case COMMA:
					return ",";
				case SEMICOLON:
					return ";";
				default:
					break;
			}
		}

		return STR_EMPTY;
	}

	public static String GetDataDelimiter(KDCConstants.DataDelimiter barcodeDataDelimiter)
	{
		if (barcodeDataDelimiter != null) {
			switch (barcodeDataDelimiter) {
				case TAB:
					return "\t";
				case SPACE:
					return " ";
				case COMMA:
					return ",";
				case SEMICOLON:
					return ";";
				default:
					break;
			}
		}

		return STR_EMPTY;
	}

// region Inner classes (Threads)
	private static class KPOSDataThread extends Thread {
		private WeakReference<KDCReader> wrReader;
		private KPOSData posData;

		KPOSDataThread(KDCReader kdcReader, KPOSData posData) {
			wrReader = new WeakReference<KDCReader>(kdcReader);
			this.posData = posData;
		}

		@Override
		public void run() {
			KDCReader kdcReader = wrReader.get();

			if (kdcReader == null) {
				return;
			}

			if (kdcReader.posDataReceivedListener != null) {
				kdcReader.posDataReceivedListener.POSDataReceived(this.posData);
			}

			kdcReader.setEventFired(true);
		}
	}
// endregion

}
