package pelvatia.kdc.sdk;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.license.ActivationManager;
import com.honeywell.license.ActivationResult;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONException;

/**
 * Several platform calls used here are deprecated, such as BluetoothAdapter.getDefaultAdapter and
 * the three-argument SoundPool constructor.
 *
 * <p>
 * Each public getter and setter sends one command through execCommand and returns what the reply
 * yields. Setters return the device's status flag.
 *
 * <p>
 * Reader facade that turns each setting into a device command sent through execCommand, and
 * receives connection, scan and error callbacks from the active connection. Settings that choose
 * an enum usually send its ordinal, so reordering those enum constants changes the values the
 * device receives.
 *
 * <p>
 * Receives device data and connection events, and hands each data kind to its registered listener
 * on a new worker thread, so listener code never runs on the connection's thread.
 *
 * <p>
 * Wraps the reader's text commands as typed getters and setters. In this class, command codes
 * ending in G read a setting and those ending in S write it. Most setters return the status of
 * execCommand, and getters map the raw reply through KDCConverter.
 *
 * <p>
 * KDCReader
 * A class that all KDC device can use.
 * Also, it can access to KDC devices via KDC protocol.
 *
 * <p>
 * The POS methods share one pattern: check checkExecCondition, build the parameter bytes, send a
 * KPOSCommand with a 2-byte command code, and return the device's result. They return 514 for
 * rejected arguments and 1 when a response lacks a full 12-byte header.
 *
 * <p>
 * Reader front end that sends commands through connectionAgent and receives scan, connection,
 * error and software-decoder callbacks. The POS methods return 0 on success, the
 * checkExecCondition code when it blocks, or 514 when an argument is out of range.
 *
 * <p>
 * Receives connection, scan and error callbacks, and hands each kind of received data to its own
 * listener on a separate short-lived thread.
 */
@SuppressWarnings({"deprecation", "WeakerAccess", "ConstantConditions"})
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
	private static final int IMAGER_SECOND_OPTION_ALL = 0x4444E63;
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
	 * connLock and connCond hand the ready state from onConnectionChangedEx to the thread waiting
	 * in connectSync.
	 * Threads waiting for connection events block on connCond. The activate thread signals it
	 * after configuring the reader.
	 */
	private final ReentrantLock connLock = new ReentrantLock();
	private final Condition connCond = connLock.newCondition();
	/**
	 * Volatile so that the loop in Connect() sees a disconnect made on another thread.
	 * This state is for managing disconnection by either application or user action.
	 */
	private volatile boolean disconnectByUser;
	/**
	 * Vector synchronizes each single call; a check followed by an action across two calls is not
	 * atomic, so one event's adds and removes are made together while holding stateVector.
	 */
	private Vector<KDCConnection> connectionVector = new Vector<>();
	private Vector<KDCDevice> deviceVector = new Vector<>();
	private Vector<Integer> stateVector = new Vector<>();
	private Vector<Bundle> infoVector = new Vector<>();
	/**
	 * Volatile because the dispatch threads set it through setEventFired while other threads read
	 * it.
	 * This state is for managing the event from a device.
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
	/**
	 * This field may be null. SetDataFormat updates it only when it is present.
	 * May be null. The UHF power-level methods then fall back to MODULE_DETACHED, and
	 * SetUHFDataFormat skips updating the cache.
	 */
	private KDCDeviceInfo kdcDeviceInfo;
	private KDCSyncOptions kdcSyncOptions;
	private BarcodeDataThread barcodeThread;
	private NFCDataThread nfcThread;
	private MSRDataThread msrThread;
	private GPSDataThread gpsThread;
	private DataThread dataThread;
	/**
	 * Holds only the most recent stored-data retrieval thread. Each GetStoredDataSingle call
	 * replaces it.
	 */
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
	/**
	 * This flag and aesKey are written only by EnableDecryptMSRData. The flag is true only after a
	 * key of the requested length has been built.
	 */
	private boolean isDecryptEnabled;
	private byte[] aesKey;
	private KDCScanResultListener mScanResultListener;
	private String mManufacturerData;
	private final ArrayList<KDCDevice<BluetoothDevice>> mAvailScannedDeviceList;
	private KDCConstants.ConnectionMode mConnectionMode;
	private KDCUsbBroadcastReceiver mKdcUsbReceiver;
	/**
	 * Holds the last state passed to fireKDCConnectionListener.
	 */
	private int mConnectionState = KDCConstants.CONNECTION_STATE_NONE;
	/**
	 * A new reader starts IDLE.
	 */
	private ReaderState readerState = ReaderState.IDLE;
	private KDCConnectionAgent connectionAgent;
	/**
	 * Initialized to NONE and kept non-null by GenerateReadingBeep.
	 */
	private KDCConstants.ReadingBeep readingBeep = KDCConstants.ReadingBeep.NONE;
	private final ToneGenerator toneGenerator;
	/**
	 * Default tone type, changed only through SetReadingBeepToneType.
	 */
	private int toneType = ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK;
	/**
	 * Final but may be null, which SetReadingBeepSound checks before use.
	 */
	private final SoundPool soundPool;
	/**
	 * Holds the SoundPool id of the current reading sound so it can be unloaded when replaced.
	 */
	private int soundId;
	/**
	 * The stream of the last reading sound played, which the next one stops.
	 */
	private int streamId;
	/* These variables are used for Unique RFID Code Reading */
	private final Map<String, String> uniqueUhfData;
	/**
	 * This flag is set true only after the reader accepts a data type in SendUHFUniqueTag.
	 */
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
			// The weak reference keeps a pending worker from holding the reader alive. If the
			// reader is collected first, run returns without firing the event.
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
			// The software trigger flag is cleared before the listener runs, so a later no-barcode
			// event can't synthesize a second empty record for the same trigger.
			// The software-trigger flag is cleared before the listener runs, so the listener
			// already sees it as false.
			kdcReader.bIsSoftwareTrigger = false;
			if (kdcReader.barcodeDataReceivedListener != null) {
				kdcReader.barcodeDataReceivedListener.BarcodeDataReceived(this.kdcData);
			}
			// A barcode that carries GPS data is also passed to the GPS listener, and both
			// callbacks get the same KDCData object.
			// A barcode record carrying a location also goes to the GPS listener, after the
			// barcode listener returns.
			// Barcode data that carries GPS data is also delivered to the GPS listener, after the
			// barcode listener.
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
			// The reader is held weakly so a pending thread does not keep it alive. If it has been
			// collected, nothing is delivered and the event flag stays unset.
			KDCReader kdcReader = this.wrReader.get();
			
			if (kdcReader == null) 
			{
				return; 
			}

			if (kdcReader.dataReceivedListener != null) {
				kdcReader.dataReceivedListener.DataReceived(this.kdcData);
			}
			
			// The event flag is set only after the listener returns. GetStoredDataSingleThread
			// waits on this flag, so it requests the next stored record only once the previous one
			// has been handled.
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
		this.setCurrentDevice(new KDCDevice<>());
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
            case KDCConstants.CONNECTION_STATE_NONE:
            case KDCConstants.CONNECTION_STATE_LOST:
            case KDCConstants.CONNECTION_STATE_FAILED:
                readerState = ReaderState.IDLE;
                break;
            case KDCConstants.CONNECTION_STATE_CONNECTED:
            case KDCConstants.CONNECTION_STATE_CONNECTED_XP67:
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
        synchronized (stateVector) {
            deviceVector.add(device);
            stateVector.add(newState);
            connectionVector.add(connection);
            infoVector.add(info);
        }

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
                synchronized (stateVector) {
                    storedState = stateVector.remove(0);
                    storedConnection = connectionVector.remove(0);
                    storedDevice = deviceVector.remove(0);
                    storedInfo = infoVector.remove(0);
                }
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
                case KDCConstants.CONNECTION_STATE_NONE:
                case KDCConstants.CONNECTION_STATE_LOST:
                case KDCConstants.CONNECTION_STATE_FAILED:
                    // States 0, 4 and 5 end a session: the agent listener is detached, cached
                    // device info is cleared and unique UHF tracking is reset.
                    connectionAgent.setAgentListener(null);

                    if (storedConnection != null) {
                        storedConnection.setCachedKDCDeviceInfo(null);
                    }

                    uniqueUhfData.clear();
                    isUniqueUhfEnabled = false;

                    if (storedState == KDCConstants.CONNECTION_STATE_NONE) {
                        connectionNone();
                    }
                    else if (storedState == KDCConstants.CONNECTION_STATE_LOST) {
                        connectionLost();
                    } else {
                        connectionFailed();
                    }

                    break;
                case KDCConstants.CONNECTION_STATE_CONNECTED:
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
                case KDCConstants.CONNECTION_STATE_CONNECTED_XP67:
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
                if (storedState == KDCConstants.CONNECTION_STATE_LOST &&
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

        if( !IsPOSSupported() || connectionAgent == null ||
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

   
   // Tries attached USB devices first, then bonded Bluetooth devices, then the software decoder.
   public boolean ConnectEx() {
      ArrayList<KDCDevice<?>> devices = GetAvailableDeviceListEx("AttachedUsbDevice");
   
      for(KDCDevice<?> dev : devices) {
         // A missing USB permission ends the whole search with error 62464, so bonded Bluetooth
         // devices and the software decoder are not tried after it.
         if (!hasUsbPermission(dev)) {
            if (kdcErrorListener != null) {
               kdcErrorListener.ErrorReceived(dev, KDCConstants.RCODE_USB_NO_PERMISSION);
            }
      
            return false;
         }
   
         if (connectSync(dev)) {
            return true;
         } else {
            // Disconnect() sets disconnectByUser, so a user disconnect or a thread interrupt
            // during the search stops it instead of moving on to the next candidate.
            if (disconnectByUser || Thread.currentThread().isInterrupted()) {
               return false;
            }
         }
      }
      
      // Listing bonded Bluetooth devices can throw SecurityException; it is only logged, and the
      // search falls through to the software decoder.
      try {
         devices = GetAvailableDeviceListEx("BondedBluetooth");

         for(KDCDevice<?> dev : devices) {
            if (connectSync(dev)) {
               return true;
            } else {
               if (disconnectByUser || Thread.currentThread().isInterrupted()) {
                  return false;
               }
            }
         }
      } catch (SecurityException e) {
         e.printStackTrace();
      }
   
      if (IsSoftwareDecoderActivated((Context)wrContext.get())) {
         devices = GetAvailableDeviceListEx("SoftwareDecoder");

         for(KDCDevice<?> dev : devices) {
            if (connectSync(dev)) {
               return true;
            }
   
            if (disconnectByUser || Thread.currentThread().isInterrupted()) {
               return false;
            }
         }
      }

      return false;
   }
   
   public boolean ConnectEx(KDCDevice<?> _device) {
      boolean bRet = false;
      KDCDevice<?> prevDevice = null;
   
      // The previous device must be read before Disconnect(), because disconnecting clears the
      // connection state that says whether a device was linked.
      if ((connection != null) && connection.isConnected()) {
         prevDevice = getCurrentDevice();
      }

      Disconnect();

		// Reconnecting straight after a Bluetooth link waits another 1500 ms on top of the pause
		// inside Disconnect(), for about 3 s in all.
		if (prevDevice != null && prevDevice.GetType().equals("BLUETOOTH")) {
         try {
            Thread.sleep(1500L);
         } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
         }
      }
   
      // A null device is rejected only after the current connection has been torn down, so passing
      // null still disconnects.
      if (_device == null) {
         return false;
      }
      synchronized (this) {
         // Disconnect() just set disconnectByUser to true; it must be cleared, or the new attempt
         // would be taken as cancelled by the user.
         disconnectByUser = false;
      }
   
      if (_device.GetSubType().equals("USBDEVICE")) {
         if (!hasUsbPermission(_device)) {
            if (kdcErrorListener != null) {
               kdcErrorListener.ErrorReceived(_device, KDCConstants.RCODE_USB_NO_PERMISSION);
            }
            return false;
         }
      } else if ((_device.GetSubType().equals("SWDECODER")) &&
            (!IsSoftwareDecoderActivated((Context)wrContext.get()))) {
         if (kdcErrorListener != null) {
            kdcErrorListener.ErrorReceived(_device, 62770);
         }
         return false;
      }
      synchronized (this) {
         // The connection mode is chosen from the device before connecting, so connection refers
         // to the transport that matches _device.
         selectConnectionMode(_device);
         setCurrentDevice(_device);
         if (connection != null) {
            bRet = connection.connect(_device);
         }
      }
      return bRet;
   }
   
   public void Listen() {
      Disconnect();
		// Under auto connection mode, every mode except EZVSP is switched to Bluetooth Classic
		// before listening.
		if (settingManager.exist(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE)) {
          if (GetConnectionMode() != KDCConstants.ConnectionMode.EZVSP)
          {
              SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_CLASSIC);
          }
      }
      synchronized (this) {
         // Listening starts with an empty KDCDevice as the current device, so no earlier device is
         // kept.
         setCurrentDevice(new KDCDevice());
         disconnectByUser = false;
         if (connection != null) {
            connection.start();
         }
      }
   }
   
   /**
    * Reads identity and features from the reader, runs the setup commands and caches the result on
    * the connection. Returns false if the link drops, the reader is not activated, the thread is
    * interrupted or the model stays unknown.
    */
   private boolean configureKDCReader(KDCConnection storedConnection) {
      Log.i("KDCReader", "ConfigureKDCReader SDK V3.05.45.SW14");
   
      boolean bRet = false;
      if (connectionAgent == null) {
         return false;
      }
      connectionAgent.clearBuffer();
      connectionAgent.setAgentListener(this);
      connectionAgent.setConnection(connection);
   
      // Cached info is reused only when its model is known; an unknown cached model is dropped so
      // the device is queried again.
      if (connection != null && (kdcDeviceInfo = connection.getCachedKDCDeviceInfo()) != null) {
         if (kdcDeviceInfo.getModelConfig() != KDCConstantsPrivate.KDC.ModelConfig.UNKNOWN) {
            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "get Cached KDCDeviceInfo ");
            connectionAgent.initialize(kdcDeviceInfo, kdcSyncOptions);
            return true;
         }
         LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "get Cached KDCDeviceInfo but invalid.");
         connection.setCachedKDCDeviceInfo(null);
      }

      LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "getSerialNumber");
      // Up to four attempts to read a valid serial number and model features.
      for (int i = 0; i < RETRY_NUM_OF_GET_SERIAL_NUMBER; i++) {
         bRet = false;
         // This is checked on every attempt so that a dropped link or a missing activation ends
         // the retries at once.
         if ((!storedConnection.isConnected()) || (!settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED))) {
            Log.i("KDCReader", "isConnected: " + IsConnected() + " " + storedConnection.isConnected() + " activate: " + settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED));
            return false;
         }
         String sn = getSerialNumber();
         if (Thread.currentThread().isInterrupted()) {
            return false;
         }
         if (sn != null) {
            // With matches() the whole serial number must be ASCII letters and digits; an empty
            // string fails.
            if (Pattern.matches("^[0-9a-zA-Z]+", sn)) {
               kdcDeviceInfo = new KDCDeviceInfo(sn);
               String modelFeature = GetModelFeatureString();
               if (Thread.currentThread().isInterrupted()) {
                  return false;
               }
               bRet = kdcDeviceInfo.parseModelFeatureStr(modelFeature);
               if ((bRet) || (kdcDeviceInfo.getModelConfig() != KDCConstantsPrivate.KDC.ModelConfig.UNKNOWN)) {
                  break;
               }
               Log.e("KDCReader", "Detected as unknown device");
            } else {
               Log.e("KDCReader", "Invalid Serial Number: " + sn);
            }
            // The info is reset so that a failed attempt cannot pass the check after the loop.
            kdcDeviceInfo = null;
         }
      }
      // After four failed attempts, or when no attempt gives a known model, configuration fails.
      if ((kdcDeviceInfo == null) || (kdcDeviceInfo.getModelConfig() == KDCConstantsPrivate.KDC.ModelConfig.UNKNOWN)) {
         return false;
      }
      Log.i("KDCReader", "Found model name: " + kdcDeviceInfo.GetModelName() + " S/N: " + kdcDeviceInfo.GetSerialNumber());
      connectionAgent.initialize(kdcDeviceInfo, kdcSyncOptions);
      // POS devices skip firmware, data format, MSR, NFC and UHF setup.
      if (!IsPOSSupported()) {
         Log.i("KDCReader", "Non POS device");

         // The link can drop between commands, so it is checked again before each device query and
         // the setup stops on the first loss.
         if (!storedConnection.isConnected()) {
            return false;
         }
         String version = getFirmwareVersion();
         // getFirmwareVersion does not check the command status, so a null reply is stored as an
         // empty string.
         kdcDeviceInfo.setFirmwareVersion(version != null ? version : "");

		   if (!storedConnection.isConnected()) {
            return false;
         }
         SetDataFormat(KDCConstants.DataFormat.PACKET_DATA);

		   if (kdcDeviceInfo.IsMSRIC()) {
            if (!storedConnection.isConnected()) {
               return false;
            }
            kdcDeviceInfo.setMSRICAttached(IsMSRICModuleAttached());
         }
		  if ((kdcDeviceInfo.IsMSR()) || (kdcDeviceInfo.isMSRICAttached())) {
           if (!storedConnection.isConnected()) {
              return false;
           }
           SetMSRDataType(KDCConstants.MSRDataType.PACKET);
        }

		  kdcDeviceInfo.setDataFormat(KDCConstants.DataFormat.PACKET_DATA);
		  if (kdcDeviceInfo.IsNFC()) {
           if (!storedConnection.isConnected()) {
              return false;
           }
           if (this.IsNFCInstalled())
              this.EnableNFCUIDOnly(true);
        }

		  if (kdcDeviceInfo.IsUHF()) {
            if (!storedConnection.isConnected()) {
               return false;
            }
            kdcDeviceInfo.setUHFAttached(IsUHFModuleAttached());
            if (kdcDeviceInfo.isUHFAttached()) {
               kdcDeviceInfo.setUhfDataFormat(GetUHFDataFormat());
               kdcDeviceInfo.setUhfModuleType(GetUHFModuleType());
            }
         }
         Log.i("KDCReader", "Non POS device init done");
      } else {
         Log.i("KDCReader", "POS device");
      }
      // Bluetooth name and address come only from a current device of type BLUETOOTH; otherwise
      // all three Bluetooth fields are set to empty strings.
      if (kdcDeviceInfo.IsBluetooth()) {
         boolean btInfoRead = false;
         KDCDevice device = getCurrentDevice();
         if ((device != null) &&
                 (device.GetType().equals("BLUETOOTH"))) {
            BluetoothDevice btDevice = (BluetoothDevice)device.GetDevice();
            kdcDeviceInfo.setBluetoothName(btDevice.getName());
            kdcDeviceInfo.setBluetoothAddress(btDevice.getAddress());
            if (!IsPOSSupported()) {
               if (!storedConnection.isConnected()) {
                  return false;
               }
               kdcDeviceInfo.setBluetoothFirmware(GetBluetoothFirmwareVersion());
            }
            btInfoRead = true;
         }
         if (!btInfoRead) {
            kdcDeviceInfo.setBluetoothName("");
            kdcDeviceInfo.setBluetoothAddress("");
            kdcDeviceInfo.setBluetoothFirmware("");
         }
      }
      if (connection != null) {
         // This cache lets the next configuration on this connection skip the queries.
         connection.setCachedKDCDeviceInfo(kdcDeviceInfo);
      }
      return true;
   }
   
   public boolean IsConnected() {
      return (connection != null) && (connection.isConnected());
   }
   
   public boolean IsConnecting() {
      return (connection != null) && (connection.isConnecting());
   }
   
   public boolean IsKDCReaderAvailable() {
      // Unlike IsConnected, this also requires the reader state to be READY.
      return (connection != null) && (connection.isConnected()) && (readerState == ReaderState.READY);
   }
   
   public void Disconnect() {
      disconnect(false, true, true);
   }

	/**
	 * Always sleeps: 1500 ms after stopping a connection that is active or forced, 750 ms when
	 * there is nothing to stop.
	 */
	private void disconnect(boolean bForce, boolean stopAll, boolean byUser) {
      int waitTime = 1500;

		synchronized (this) {
         disconnectByUser = byUser;

		  if ((connection != null) && ((bForce) || (connection.isConnected()) || (connection.isConnecting()))) {
           // The cached device info is dropped together with the link, so the next connection
           // queries the device again.
           connection.stop(disconnectByUser);
           connection.setCachedKDCDeviceInfo(null);
        } else {
           waitTime = 750;
        }
      }

		try {
         Thread.sleep(waitTime);
      } catch (InterruptedException e1) {
         e1.printStackTrace();
         // Restores the interrupt flag so callers such as the ConnectEx loops still see the
         // interrupt.
         Thread.currentThread().interrupt();
      }

		kdcDeviceInfo = null;
      if (stopAll) {
         if ((usbActionThread != null) && (usbActionThread.isAlive())) {
            usbActionThread.interrupt();
         }
         // Only a full stop interrupts the USB thread and wakes threads waiting on connCond.
         sendSignal(connLock, connCond);
      }
   }
   
   private String getFirmwareVersion() {
      KDCCommandResult result = execCommand(new KDCCommand("V"));
      return result.getResult();
   }

	private String getSerialNumber() {
      KDCCommandResult result = execCommand(new KDCCommand("M"));
      // A failed command gives null, which the retry loop in configureKDCReader treats as no
      // answer.
      return result.getStatus() ? result.getResult() : null;
   }

	public boolean EnableButtonLock(boolean isEnable) {
      KDCCommandResult result = execCommand(new KDCCommand("GB", isEnable));
      return result.getStatus();
   }
   
   public boolean EnableScanButtonLock(boolean isEnable) {
      // GNS takes the opposite flag: 0 locks the scan button and 1 unlocks it, as in LockButtons.
      KDCCommandResult result = execCommand(new KDCCommand("GNS", !isEnable));
      return result.getStatus();
   }
   
   public boolean LockButtons(KDCConstants.ButtonLockType buttonLockType) {
      KDCCommandResult result = null;
      // Switching on a null buttonLockType throws NullPointerException.
      switch (buttonLockType) {
         case UP_DOWN_SCAN:
            result = execCommand(new KDCCommand("GB", true));
            break;
         case SCAN_BUTTON_ONLY:
            result = execCommand(new KDCCommand("GNS", Integer.valueOf(0)));
            break;
         case ALL_BUTTONS:
            result = execCommand(new KDCCommand("GB", true));
            // The first command's result is overwritten, so the return value reflects only the GNS
            // command.
            result = execCommand(new KDCCommand("GNS", Integer.valueOf(0)));
            break;
      }
      return (result != null) && (result.getStatus());
   }
   
   public boolean UnlockButtons(KDCConstants.ButtonLockType buttonLockType) {
      KDCCommandResult result = null;
      switch (buttonLockType) {
         case UP_DOWN_SCAN:
            result = execCommand(new KDCCommand("GB", false));
            break;
         case SCAN_BUTTON_ONLY:
            result = execCommand(new KDCCommand("GNS", Integer.valueOf(1)));
            break;
         case ALL_BUTTONS:
            result = execCommand(new KDCCommand("GB", false));
            // The return value reflects only the GNS command, not the GB command before it.
            result = execCommand(new KDCCommand("GNS", Integer.valueOf(1)));
            break;
      }
      return (result != null) && (result.getStatus());
   }
   
   public int GetBatteryLevel() {
      KDCCommandResult result = execCommand(new KDCCommand("B"));
      return KDCConverter.ToInt32(result.getRawResult());
   }
   
   public boolean SetTime(Date dateTime) {
      KDCCommandResult result = execCommand(new KDCCommand("C", dateTime));
      return result.getStatus();
   }
   
   public Date GetTime() {
      KDCCommandResult result = execCommand(new KDCCommand("c"));
      return KDCConverter.ToDateTime(result.getRawResult());
   }
   
   public boolean SyncSystemTime() {
      return SetTime(new Date(System.currentTimeMillis()));
   }
   
   public boolean ResetSystemTime() {
      Calendar calendar = Calendar.getInstance();
      // Calendar months are zero-based, and set() leaves the millisecond field at its current
      // value.
      calendar.set(2000, 0, 1, 0, 0, 0);
      return SetTime(calendar.getTime());
   }
   
   public void SoftwareTrigger() {
      // Only this overload sets bIsSoftwareTrigger; the wakeup overload leaves it unchanged.
      bIsSoftwareTrigger = true;
      execCommandNoWait(new KDCCommand("D"));
   }
   
   public void SoftwareTrigger(boolean isWakeup) {
      KDCCommand command = new KDCCommand("D").setWakeupNeeded(isWakeup);
      execCommandNoWait(command);
   }
   
   public boolean EraseMemory() {
      KDCCommandResult result = execCommand(new KDCCommand("E").
            setWaitTime(Integer.valueOf(30000)));
      return result.getStatus();
   }
   
   public boolean EraseLastData() {
      KDCCommandResult result = execCommand(new KDCCommand("e"));
      return result.getStatus();
   }
   
   public boolean SetFactoryDefault() {
      KDCCommandResult result = execCommand(new KDCCommand("F")
            .setWaitTime(Integer.valueOf(60000)));
      return result.getStatus();
   }
   
   public int GetMemoryLeft() {
      KDCCommandResult result = execCommand(new KDCCommand("GnS1"));
      return KDCConverter.ToInt32(result.getRawResult());
   }
   
   public KDCConstants.SleepTimeout GetSleepTimeout() {
      KDCCommandResult result = execCommand(new KDCCommand("GnTG"));
      return KDCConstants.SleepTimeout.
            GetSleepTimeout(KDCConverter.ToInt32(result.getRawResult()));
   }
   
   public boolean SetSleepTimeout(KDCConstants.SleepTimeout sleepTimeout) {
      KDCCommand command = new KDCCommand("GnTS", Integer.valueOf(sleepTimeout.GetValue())).
            setTerminator("#");
      KDCCommandResult result = execCommand(command);
      return result.getStatus();
   }
   
   public KDCConstants.HIDAutoLockTime GetHIDAutoLockTime() {
      KDCCommandResult result = execCommand(new KDCCommand("GHTG"));
      return KDCConstants.HIDAutoLockTime.
            GetHIDAutoLockTime(KDCConverter.ToInt32(result.getRawResult()));
   }
   
   public boolean SetHIDAutoLockTime(KDCConstants.HIDAutoLockTime timeout) {
      KDCCommand command = new KDCCommand("GHTS", Integer.valueOf(timeout.GetValue())).
            setTerminator("#");
      KDCCommandResult result = execCommand(command);
      return result.getStatus();
   }
   
   public KDCConstants.HIDKeyboard GetHIDKeyboard() {
      KDCCommandResult result = execCommand(new KDCCommand("GHKG"));
      return KDCConstants.HIDKeyboard.
            GetHIDKeyboard(KDCConverter.ToInt32(result.getRawResult()));
   }
   
   public boolean SetHIDKeyboard(KDCConstants.HIDKeyboard keyboard) {
      KDCCommand command = new KDCCommand("GHKS", Integer.valueOf(keyboard.GetValue())).
            setTerminator("#");
      KDCCommandResult result = execCommand(command);
      return result.getStatus();
   }
   
   public KDCConstants.HIDInitialDelay GetHIDInitialDelay() {
      KDCCommandResult result = execCommand(new KDCCommand("GndBG"));
      return KDCConstants.HIDInitialDelay.GetHIDInitialDelay(KDCConverter.ToInt32(result.getRawResult()));
   }
   
   public boolean SetHIDInitialDelay(KDCConstants.HIDInitialDelay delay) {
      KDCCommand command = new KDCCommand("GndBS", Integer.valueOf(delay.GetValue())).
            setTerminator("#");
      KDCCommandResult result = execCommand(command);
      return result.getStatus();
   }
   
   public KDCConstants.HIDInterDelay GetHIDInterDelay() {
      KDCCommandResult result = execCommand(new KDCCommand("GndCG"));
      return KDCConstants.HIDInterDelay.
            GetHIDInterDelay(KDCConverter.ToInt32(result.getRawResult()));
   }
   
   public boolean SetHIDInterDelay(KDCConstants.HIDInterDelay delay) {
      KDCCommand command = new KDCCommand("GndCS", Integer.valueOf(delay.GetValue())).
            setTerminator("#");
      KDCCommandResult result = execCommand(command);
      return result.getStatus();
   }
   
   public KDCConstants.HIDControlCharacter GetHIDControlCharacter() {
      KDCCommandResult result = execCommand(new KDCCommand("GnCG"));
      return KDCConstants.HIDControlCharacter.
            GetHIDControlCharacter(KDCConverter.ToInt32(result.getRawResult()));
   }
   
   public boolean SetHIDControlCharacter(KDCConstants.HIDControlCharacter controlChar) {
      // This sends the enum ordinal rather than a device value, so reordering the
      // HIDControlCharacter constants changes what is sent.
      KDCCommand command = new KDCCommand("GnCS", Integer.valueOf(controlChar.ordinal())).
            setTerminator("#");
      KDCCommandResult result = execCommand(command);
      return result.getStatus();
   }
   
   public boolean EnableDisplayConnectionStatus(boolean displayConnectionStatusFlag) {
      KDCCommandResult result = execCommand(new KDCCommand("GC", displayConnectionStatusFlag));
      return result.getStatus();
   }

	public boolean IsDisplayConnectionStatusEnabled() {
      KDCCommandResult result = execCommand(new KDCCommand("GC2"));
      // Only a '1' in the reply counts as enabled.
      return KDCConverter.ToBoolean(result.getRawResult(), '1');
   }
   
   public boolean LockDateTimeSetting(boolean isEnable) {
      KDCCommandResult result = execCommand(new KDCCommand("GD", isEnable));
      return result.getStatus();
   }
   
   public KDCConstants.OperationMode GetKDCMode() {
      KDCCommandResult result = execCommand(new KDCCommand("GKG"));
      return KDCConstants.OperationMode.GetOperationMode(KDCConverter.ToInt32(result.getRawResult()));
   }
   
   public boolean SetKDCMode(KDCConstants.OperationMode operationMode) {
      KDCCommand command = new KDCCommand("GKS", Integer.valueOf(operationMode.GetMode())).
            setTerminator("#");
      KDCCommandResult result = execCommand(command);
      return result.getStatus();
   }

   public boolean IsMenuBarcodeStateEnabled() {
      KDCCommandResult result = execCommand(new KDCCommand("GnBG"));
      return KDCConverter.ToBoolean(result.getRawResult());
   }

	public boolean EnableMenuBarcodeState(boolean enabled) {
      KDCCommandResult result = execCommand(new KDCCommand("GnBS", enabled));
      return result.getStatus();
   }

   public int GetCurrentDBMemorySize() {
      KDCCommandResult result = execCommand(new KDCCommand("GFM"));
      return KDCConverter.ToInt32(result.getRawResult());
   }

   public boolean EnableEnterKeyFunction(boolean enableEnterKeyFunction) {
      KDCCommandResult result = execCommand(new KDCCommand("GESE", Boolean.valueOf(enableEnterKeyFunction)));
      return result.getStatus();
   }

	public boolean IsEnterKeyFunctionEnabled() {
      KDCCommandResult result = execCommand(new KDCCommand("GEGE"));
      return KDCConverter.ToBoolean(result.getRawResult());
   }
   
   public boolean EnableExtendKeypad(boolean enableExtendKey) {
      KDCCommandResult result = execCommand(new KDCCommand("GESX", Boolean.valueOf(enableExtendKey)));
      return result.getStatus();
   }
   
   public boolean IsExtendKeypadEnabled() {
      KDCCommandResult result = execCommand(new KDCCommand("GEGX"));
      return KDCConverter.ToBoolean(result.getRawResult());
   }
   
   public boolean EnableKeypad(boolean enable) {
      KDCCommandResult result = execCommand(new KDCCommand("GkNS", Boolean.valueOf(enable)));
      return result.getStatus();
   }

	public boolean IsKeypadEnabled() {
      KDCCommandResult result = execCommand(new KDCCommand("GkNG"));
      return KDCConverter.ToBoolean(result.getRawResult());
   }
   
   public boolean EnableMFiMode(boolean enable) {
      KDCCommandResult result = execCommand(new KDCCommand("GfS", Boolean.valueOf(enable)));
      return result.getStatus();
   }

	public boolean IsMFiEnabled() {
      KDCCommandResult result = execCommand(new KDCCommand("GfG"));
      return KDCConverter.ToBoolean(result.getRawResult());
   }
   
   public boolean IsMFiAuthChipInstalled() {
      KDCCommandResult result = execCommand(new KDCCommand("bTi"));
      return KDCConverter.ToBoolean(result.getRawResult());
   }

   public boolean EnablePortConnectionStatusMessage(boolean enablePortConnectionstatusDisplay) {
      // Sends the same "GC" command as EnableDisplayConnectionStatus.
      KDCCommandResult result = execCommand(new KDCCommand("GC", Boolean.valueOf(enablePortConnectionstatusDisplay)));
      return result.getStatus();
   }


	/* Memory */
	public KDCConstants.MemoryConfiguration GetMemoryConfiguration() {
		// Without flash the configuration is not queried; this fixed value is returned.
		if (!IsFlashSupported())
			return KDCConstants.MemoryConfiguration.MEMORY_0P5M_3P5M;

		KDCCommandResult result = execCommand(new KDCCommand("GFCG"));
		return KDCConstants.MemoryConfiguration.GetMemoryConfiguration(KDCConverter.ToInt32(result.getRawResult()));
	}

	public boolean SetMemoryConfiguration(KDCConstants.MemoryConfiguration memoryConfiguration) {
		// Short-circuit order matters: GFCC is sent only when flash is supported and the argument
		// is non-null, and GFCS only when GFCC succeeds.
		if (!IsFlashSupported() || memoryConfiguration == null || !confirmMemoryConfigurationChange())
			return false;

		KDCCommand command = new KDCCommand("GFCS", memoryConfiguration.GetValue()).setTerminator("#");
		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}

	private boolean confirmMemoryConfigurationChange() {
		KDCCommandResult result = execCommand(new KDCCommand("GFCC"));
		return result.getStatus();
	}

	/* Display */
	public boolean EnableDisplayScroll(boolean scrollStatus) {
		KDCCommandResult result = execCommand(new KDCCommand("GL", scrollStatus));
		return result.getStatus();
	}

	public boolean IsScrollingEnabled() {
		KDCCommandResult result = execCommand(new KDCCommand("GL2"));
		return KDCConverter.ToBoolean(result.getRawResult(), '1');
	}

	public boolean SetDisplayPosition(int row, int column) {
		// Row and column are sent as lowercase hex joined by ';', so row 10, column 3 gives "a;3".
		// A negative value becomes eight hex digits, for example -1 gives "ffffffff".
		KDCCommand command = new KDCCommand("GM", Integer.toHexString(row) + ";" + Integer.toHexString(column))
				.setTerminator("#");
		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}

	public boolean ClearDisplay() {
		KDCCommandResult result = execCommand(new KDCCommand("GMC0"));
		return result.getStatus();
	}

	public boolean DisplayBitmap(int bitmapIndex) {
		KDCCommand command = new KDCCommand("GMd", bitmapIndex).setTerminator("#");
		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}

	public boolean DisplayBitmapWithClearScreen(int bitmapIndex) {
		KDCCommand command = new KDCCommand("GMD", bitmapIndex).setTerminator("#");
		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}

	public boolean SetDisplayMessageFontSize(KDCConstants.FontSize fontSize) {
		// The enum ordinal is the value sent, so reordering FontSize constants changes what the
		// device receives.
		KDCCommand command = new KDCCommand("GMf", fontSize.ordinal()).setTerminator("#");
		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}

	/**
	 * Set Message Display Duration.
	 *
	 * @param messageDisplayDuration the message display duration
	 * @return the boolean
	 * @see #SetMessageTextAttribute(KDCConstants.MessageTextAttribute)
	 */
	public boolean SetDisplayMessageDuration(int messageDisplayDuration) {
		KDCCommand command = new KDCCommand("GMS", messageDisplayDuration).setTerminator("#");
		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}

	public boolean SetMessageTextAttribute(KDCConstants.MessageTextAttribute messageTextAttribute) {
		// Only REVERSE_TEXT sends true. Every other attribute, including null, sends false.
		KDCCommand command = new KDCCommand("GMR", messageTextAttribute == KDCConstants.MessageTextAttribute.REVERSE_TEXT)
				.setTerminator("#");
		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}

	public boolean SetDisplayMessage(String message) {
		KDCCommandResult result = execCommand(new KDCCommand("GMT", message));
		return result.getStatus();
	}

	/**
	 * A null or empty message returns false without sending. Otherwise the bytes follow the "GMT"
	 * prefix unchanged, so 5 message bytes make an 8-byte command, sent with no terminator.
	 */
	public boolean SetDisplayMessage(byte[] message) {
		byte cmd[] = "GMT".getBytes();
		if (message == null || message.length == 0)
			return false;
		byte[] commandBytes = new byte[cmd.length + message.length];
		System.arraycopy(cmd, 0, commandBytes, 0, cmd.length);
		System.arraycopy(message, 0, commandBytes, cmd.length, message.length);
		KDCCommandResult result = execCommandWoTerminator(new KDCCommand(commandBytes));
		return result.getStatus();
	}

	public String SetDisplayMessageAndGetUserConfirmation(String message) {
		// The wait of 60000 is far above the 10000 used for option and symbology writes, because
		// this reply carries the user's answer.
		KDCCommand command = new KDCCommand("GMQ", message).setWaitTime(60000);
		KDCCommandResult result = execCommandWoTerminator(command);
		return result.getResult();
	}

	/**
	 * A null or empty message returns null without sending anything.
	 */
	public String SetDisplayMessageAndGetUserConfirmation(byte[] message) {
		byte cmd[] = "GMQ".getBytes();
		if (message != null && message.length != 0){
			byte[] commandBytes = new byte[cmd.length + message.length];
			System.arraycopy(cmd, 0, commandBytes, 0, cmd.length);
			System.arraycopy(message, 0, commandBytes, cmd.length, message.length);
			KDCCommand command = new KDCCommand(commandBytes).setWaitTime(60000);
			KDCCommandResult result = execCommandWoTerminator(command);
			return result.getResult();
		}
		return null;
	}

	public boolean EnablePartialDisplayMenuEntry(boolean partialDisplayMenuEntry) {
		KDCCommandResult result = execCommand(new KDCCommand("Gpm", partialDisplayMenuEntry));
		return result.getStatus();
	}

	public boolean SetPartialDataDisplayStartPosition(int partialDisplayStartPosition) {
		KDCCommand command = new KDCCommand("Gps", partialDisplayStartPosition).setTerminator("#");
		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}

	public boolean SetPartialDataDisplayLength(int partialDisplayDatalength) {
		KDCCommand command = new KDCCommand("Gpl", partialDisplayDatalength).setTerminator("#");
		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}

	/* Beep */
	public KDCConstants.Volume GetBeepVolume() {
		// Sends one command when beep is off and two when it is on. A disabled beep reports NONE
		// whatever level is stored.
		return IsBeepSoundEnabled() ? getBeeperVolume() : KDCConstants.Volume.NONE;
	}

	/**
	 * NONE only disables beep sound and leaves the stored level as it was. Any other value enables
	 * beep before setting the level. Both statuses are discarded.
	 */
	public void SetBeepVolume(KDCConstants.Volume volume) {
		if (volume == KDCConstants.Volume.NONE)
			EnableBeepSound(false);
		else {
			EnableBeepSound(true);
			setBeeperVolume(volume);
		}
	}

	private KDCConstants.Volume getBeeperVolume() {
		KDCCommandResult result = execCommand(new KDCCommand("Gb3"));
		// The device level is offset by one from Volume's values, so a raw 0 looks up
		// GetVolume(1).
		return KDCConstants.Volume.GetVolume(KDCConverter.ToInt32(result.getRawResult()) + 1);
	}

	private boolean setBeeperVolume(KDCConstants.Volume volume) {
		// Only HIGH sends true. LOW and every other value send false, so just two levels can be
		// written.
		KDCCommandResult result = execCommand(new KDCCommand("GbV", volume == KDCConstants.Volume.HIGH));
		return result.getStatus();
	}

	public boolean EnableHighBeepVolume(boolean isEnable) {
		KDCConstants.Volume volume = KDCConstants.Volume.LOW;
		if (isEnable)
			volume = KDCConstants.Volume.HIGH;

		return setBeeperVolume(volume);
	}

	public boolean IsHighBeepVolumeEnabled() {
		KDCConstants.Volume volume = getBeeperVolume();
		return (volume == KDCConstants.Volume.HIGH);
	}

	public boolean EnableBeepSound(boolean isEnable) {
		KDCCommandResult result = execCommand(new KDCCommand("Gb", isEnable));
		return result.getStatus();
	}

	public boolean IsBeepSoundEnabled() {
		KDCCommandResult result = execCommand(new KDCCommand("Gb2"));
		return KDCConverter.ToBoolean(result.getRawResult());
	}

	public boolean EnablePowerOnBeep(boolean isEnable) {
		KDCCommandResult result = execCommand(new KDCCommand("GbPS", isEnable));
		return result.getStatus();
	}

	public boolean IsPowerOnBeepEnabled() {
		KDCCommandResult result = execCommand(new KDCCommand("GbPG"));
		return KDCConverter.ToBoolean(result.getRawResult());
	}

	public boolean EnableBeepOnScan(boolean isEnable) {
		KDCCommandResult result = execCommand(new KDCCommand("GbSS", isEnable));
		return result.getStatus();
	}

	public boolean IsBeepOnScanEnabled() {
		KDCCommandResult result = execCommand(new KDCCommand("GbSG"));
		return KDCConverter.ToBoolean(result.getRawResult());
	}

	public boolean EnableBeepOnConnect(boolean isEnable) {
		KDCCommandResult result = execCommand(new KDCCommand("GbCS", isEnable));
		return result.getStatus();
	}

	public boolean IsBeepOnConnectEnabled() {
		KDCCommandResult result = execCommand(new KDCCommand("GbCG"));
		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/* Motor */
	
	public boolean EnableVibrator(boolean isEnable) {
		KDCCommandResult result = execCommand(new KDCCommand("GnVS", isEnable));
		return result.getStatus();
	}
	
	public boolean IsVibratorEnabled() {
		KDCCommandResult result = execCommand(new KDCCommand("GnVG"));
		return KDCConverter.ToBoolean(result.getRawResult());
	}
	
	/* BT */
	public boolean EnableBluetoothPower(boolean isEnable) {
		KDCCommandResult result = execCommand(new KDCCommand("bT1", isEnable));
		return result.getStatus();
	}

	public boolean IsBluetoothPowerEnabled() {
		// All Bluetooth flag queries send bT0 and differ only in the power of two given to
		// ToBoolean: 1 toggle, 2 power, 4 power-off message, 8 auto connect, 16 auto power-on, 32
		// auto power-off, 64 beep warning, 128 wakeup nulls. A new flag needs a value not in this
		// list.
		KDCCommandResult result = execCommand(new KDCCommand("bT0"));
		return KDCConverter.ToBoolean(result.getRawResult(), KDCCommands.Options.BLUETOOTH_POWER);
	}

	/*
	 * Enable/Disable Bluetooth auto connect
	 */
	public boolean EnableBluetoothAutoConnect(boolean autoBTConnectON) {
		KDCCommandResult result = execCommand(new KDCCommand("bT3", autoBTConnectON));
		return result.getStatus();
	}

	public boolean IsAutoConnectEnabled() {
		KDCCommandResult result = execCommand(new KDCCommand("bT0"));
		return KDCConverter.ToBoolean(result.getRawResult(), KDCCommands.Options.BLUETOOTH_AUTO_CONNECT);
	}

	public boolean EnableBluetoothAutoPowerOn(boolean autoBTPowerON ) {
		KDCCommandResult result = execCommand(new KDCCommand("bT4", autoBTPowerON));
		return result.getStatus();
	}

	public boolean IsAutoPowerOnEnabled() {
		KDCCommandResult result = execCommand(new KDCCommand("bT0"));
		return KDCConverter.ToBoolean(result.getRawResult(), KDCCommands.Options.BLUETOOTH_AUTO_POWER_ON);
	}

	public boolean EnableBluetoothAutoPowerOff(boolean autoBTPowerOff) {
		KDCCommandResult result = execCommand(new KDCCommand("bT5", autoBTPowerOff));
		return result.getStatus();
	}

	public boolean IsBluetoothAutoPowerOffEnabled() {
		KDCCommandResult result = execCommand(new KDCCommand("bT0"));
		return KDCConverter.ToBoolean(result.getRawResult(), KDCCommands.Options.BLUETOOTH_AUTO_POWER_OFF);
	}

	public boolean EnableBluetoothBeepWarning(boolean enableDisconnectionBeepWarning) {
		KDCCommandResult result = execCommand(new KDCCommand("bT6", enableDisconnectionBeepWarning));
		return result.getStatus();
	}

	public boolean IsBluetoothBeepWarningEnabled() {
		KDCCommandResult result = execCommand(new KDCCommand("bT0"));
		return KDCConverter.ToBoolean(result.getRawResult(), KDCCommands.Options.BLUETOOTH_BEEP_WARNING);
	}

	public boolean SetDeviceProfile(KDCConstants.DeviceProfile profile) {
		KDCCommand command = new KDCCommand("bTc", profile.GetValue()).setTerminator("#");
		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}

	public KDCConstants.DeviceProfile GetDeviceProfile() {
		KDCCommandResult result = execCommand(new KDCCommand("bTcG"));
		return KDCConstants.DeviceProfile.GetDeviceProfile(KDCConverter.ToInt32(result.getRawResult()));
	}

	public KDCConstants.BluetoothAutoPowerOffDelay GetBluetoothAutoPowerOffTimeout() {
		KDCCommandResult result = execCommand(new KDCCommand("bT70"));
		return KDCConstants.BluetoothAutoPowerOffDelay.GetBluetoothAutoPowerOffDelay(KDCConverter.ToInt32(result.getRawResult()));
	}

	public boolean SetBluetoothAutoPowerOffTimeout(KDCConstants.BluetoothAutoPowerOffDelay bluetoothAutoPowerOffDelay) {
		KDCCommand command = new KDCCommand("bT71", bluetoothAutoPowerOffDelay.GetValue()).setTerminator("#");
		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}

	public boolean EnableBluetoothPowerOffMessage(boolean btPowerMessageToHostOn) {
		KDCCommandResult result = execCommand(new KDCCommand("bT8", btPowerMessageToHostOn));
		return result.getStatus();
	}

	public boolean IsPowerOffMessageEnabled() {
		KDCCommandResult result = execCommand(new KDCCommand("bT0"));
		return KDCConverter.ToBoolean(result.getRawResult(), KDCCommands.Options.BLUETOOTH_POWER_MESSAGE);
	}

	/*
	 * return MAC address in String format
	 */
	public String GetBluetoothMACAddress() {
		KDCCommandResult result = execCommand(new KDCCommand("bT9"));
		return result.getResult();
	}

	public KDCConstants.BluetoothAutoPowerOnDelay GetBluetoothAutoPowerOnDelay() {
		KDCCommandResult result = execCommand(new KDCCommand("bTO0"));
		// Read through GetBluetoothAutoPowerOnDelay but written by ordinal, so the enum's
		// declaration order must match the device values.
		return KDCConstants.BluetoothAutoPowerOnDelay.GetBluetoothAutoPowerOnDelay(KDCConverter.ToInt(result.getRawResult()));
	}

	public boolean SetBluetoothAutoPowerOnDelay(KDCConstants.BluetoothAutoPowerOnDelay delay) {
		KDCCommand command = new KDCCommand("bTO1", delay.ordinal()).setTerminator("#");
		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}

	public String GetBluetoothFirmwareVersion() {
		KDCCommandResult result = execCommand(new KDCCommand("bTV"));
		return result.getResult();
	}

	/* BT Null String */
	public boolean EnableBluetoothWakeupNull(boolean BTWakeupNullON) {
		KDCCommandResult result = execCommand(new KDCCommand("bTW", BTWakeupNullON));
		return result.getStatus();
	}

	public boolean IsWakeupNullsEnabled() {
		KDCCommandResult result = execCommand(new KDCCommand("bT0"));
		return KDCConverter.ToBoolean(result.getRawResult(), KDCCommands.Options.BLUETOOTH_WAKEUP_NULLS);
	}

	/* BT Toggle */
	public boolean EnableBluetoothToggle(boolean isEnable) {
		KDCCommandResult result = execCommand(new KDCCommand("bTHA", isEnable));
		return result.getStatus();
	}

	public boolean IsBluetoothToggleEnabled() {
		KDCCommandResult result = execCommand(new KDCCommand("bT0"));
		return KDCConverter.ToBoolean(result.getRawResult(), KDCCommands.Options.BLUETOOTH_TOGGLE);	
	}

	/* BT Disconnect */
	public boolean EnableBluetoothDisconnectButton(boolean isEnable) {
		KDCCommandResult result = execCommand(new KDCCommand("bTdS", isEnable));
		return result.getStatus();
	}

	public boolean IsBluetoothDisconnectButtonEnabled() {
		KDCCommandResult result = execCommand(new KDCCommand("bTdG"));
		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/* Barcode */
	public int GetMinimumBarcodeLength() {
		KDCCommandResult result = execCommand(new KDCCommand("l"));
		return KDCConverter.ToInt32(result.getRawResult());
	}

	public boolean SetMinimumBarcodeLength(int minimumBarcodeLength) {
		// The minimum-length, option and symbology writes all wait 10000 for the reply.
		KDCCommand command = new KDCCommand("L", minimumBarcodeLength).setTerminator("#").setWaitTime(10000);
		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}

	public int GetNumberOfStoredBarcode() {
		KDCCommandResult result = execCommand(new KDCCommand("N"));
		return KDCConverter.ToInt32(result.getRawResult());
	}

	public void GetStoredDataSingle() {
		GetStoredDataSingle(null);
	}

	public void GetStoredDataSingle(KDCProgressListener progressListener) {
		LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "GetStoredDataSingle");
		// Only one retrieval may run at a time. A live previous thread is interrupted, and any
		// previous thread is cancelled, before the new one starts. The call returns at once; a
		// null listener is allowed.
		if (getStoredDataThread != null) {
			if (getStoredDataThread.isAlive())
				getStoredDataThread.interrupt();

			getStoredDataThread.cancel();
		}

		getStoredDataThread = new GetStoredDataSingleThread(this, progressListener);
		getStoredDataThread.start();
	}

	public KDCBarcodeOption GetBarcodeOption() {
		KDCBarcodeOption kdcBarcodeOption = null;
		if (kdcDeviceInfo != null) {
			// The expected reply is 8 bytes on 2D models and 4 otherwise. Null is returned if
			// device info is unset or the command fails.
			KDCCommand command = new KDCCommand("o").setResponseLength(kdcDeviceInfo.IsModel2D() ? 8 : 4);
			KDCCommandResult result = execCommand(command);
			if (result.getStatus())
				kdcBarcodeOption = new KDCBarcodeOption(result.getRawResult());
		}

		return kdcBarcodeOption;
	}

	/**
	 * Uses the kdcDeviceInfo argument, not the field, and returns false without sending when it is
	 * null.
	 */
	public boolean SetBarcodeOption(KDCBarcodeOption barcodeOption, KDCDeviceInfo kdcDeviceInfo) {
		if (kdcDeviceInfo == null)
			return false;

		KDCCommand command = new KDCCommand("O", barcodeOption.GetCommand(kdcDeviceInfo)).setTerminator("#")
				.setWaitTime(10000);
		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}

	public boolean DisableAllOptions() {
		// The same 8 zero bytes are used for 1D and 2D models. GetCommand receives the device info
		// to shape the command.
		byte[] disabledAllOptions = new byte[8];
		Arrays.fill(disabledAllOptions, (byte) 0);
		return SetBarcodeOption(new KDCBarcodeOption(disabledAllOptions), kdcDeviceInfo);
	}

	/**
	 * Null when the command fails or returns no text. EnableAllSymbologies treats null and empty
	 * alike.
	 */
	private String getHoneywellScanEngineInfo(){
		String sRet = null;
		KDCCommandResult result = execCommand(new KDCCommand("IHM"));
		if (result.getStatus() && (null != result.getResult())) {
			sRet = result.getResult();
		}
		return sRet;
	}

	private String getOpticonScanEngineInfo(){
		String sRet = null;
		KDCCommandResult result = execCommand(new KDCCommand("IDV"));
		if (result.getStatus() && (null != result.getResult())) {
			sRet = result.getResult();
		}
		return sRet;
	}

	/*
	 * Option bit masks: 8 bytes for 2D models, 4 bytes for 1D models.
	 */
	public boolean EnableAllOptions() {
		byte[] enabledAllOptions;
		if (IsModel2D()) {
			// ByteBuffer is big-endian by default. The relative putInt fills bytes 0-3 and the
			// absolute putInt fills 4-7, giving 80 10 00 08 04 44 4E 63.
			enabledAllOptions = ByteBuffer.allocate(8).putInt(IMAGER_FIRST_OPTION_ALL).putInt(4, IMAGER_SECOND_OPTION_ALL).array();
		} else {
			// The 1D mask is the 4 bytes FC C8 FE 01.
			enabledAllOptions = ByteBuffer.allocate(4).putInt(LASER_OPTION_ALL).array();
		}
		return SetBarcodeOption(new KDCBarcodeOption(enabledAllOptions), kdcDeviceInfo);
	}

	/* Symbology */
	public KDCSymbology GetSymbology() {
		KDCSymbology kdcSymbology = null;
		if (kdcDeviceInfo != null) {
			KDCCommand command = new KDCCommand("s").setResponseLength(kdcDeviceInfo.IsModel2D() ? 8 : 4);
			KDCCommandResult result = execCommand(command);
			// The MRZ mode is read even when the symbology reply failed; it is used only on
			// success.
			KDCConstants.MRZMode mode = GetMRZMode(kdcDeviceInfo);

			if (result.getStatus())
				kdcSymbology = new KDCSymbology(result.getRawResult(), kdcDeviceInfo, mode);
		}
		return kdcSymbology;
	}

	public boolean SetSymbology(KDCSymbology symbology, KDCDeviceInfo kdcDeviceInfo) {
		if (kdcDeviceInfo == null)
			return false;

		KDCCommand command = new KDCCommand("S", symbology.GetCommand(kdcDeviceInfo)).setTerminator("#")
				.setWaitTime(10000);
		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}

	public boolean DisableAllSymbologies() {
		byte[] disabledAllSymbol = new byte[8];
		Arrays.fill(disabledAllSymbol, (byte) 0);
		return SetSymbology(new KDCSymbology(disabledAllSymbol), kdcDeviceInfo);
	}

	public boolean EnableAllSymbologies() {
		ByteBuffer byteBuffer;
		// The buffer size must match the mask written below: 8 bytes for 2D, 4 otherwise.
		if (IsModel2D())
			byteBuffer = ByteBuffer.allocate(8);
		else
			byteBuffer = ByteBuffer.allocate(4);
		if (IsModel2D()) {
			// a Honeywell engine reports its info; it gets a reduced symbology mask
			String scanEngineInfo = getHoneywellScanEngineInfo();
			// Compared with the full mask, the reduced one clears 0x00003000 in the first word and
			// 0x0000001A in the second.
			if (scanEngineInfo != null && !scanEngineInfo.isEmpty()) {
				byteBuffer.putInt(IMAGER_FIRST_SYMBOL_ALL_FOR_HONEYWELL).putInt(4, IMAGER_SECOND_SYMBOL_ALL_FOR_HONEYWELL);
			} else {
				// Full 2D mask bytes: 01 FF FF FF 00 00 07 FF.
				byteBuffer.putInt(IMAGER_FIRST_SYMBOL_ALL).putInt(4, IMAGER_SECOND_SYMBOL_ALL_EXCEPT_POSTAL);
			}
		} else {
			// 1D mask bytes: 00 0F FF FF.
			byteBuffer.putInt(LASER_SYMBOL_ALL);
		}
		return SetSymbology(new KDCSymbology(byteBuffer.array()), kdcDeviceInfo);
	}


	/**
	 * Gets the MRZ mode supported by the device.
	 *
	 * @param deviceInfo
	 *            the device information.
	 * @return the MRZ mode of the device. (Returns
	 *         {@code MRZ_MODE_NONE} if the reader does not support MRZ)
	 */
	public KDCConstants.MRZMode GetMRZMode(KDCDeviceInfo deviceInfo) {
		KDCConstants.MRZMode mrzMode = KDCConstants.MRZMode.MRZ_MODE_NONE;
		// Devices that are not 2D barcode readers return MRZ_MODE_NONE before their model config
		// is read.
		if (deviceInfo == null || !deviceInfo.IsBarcode() || !deviceInfo.IsModel2D()) {
            return mrzMode;
		}
		KDCConstantsPrivate.KDC.ModelConfig modelConfig = deviceInfo.getModelConfig();
		// A switch on an enum throws NullPointerException if getModelConfig returns null.
		switch (modelConfig) {
		case KDCEX:
			// Both capabilities are tested first so that a device with OCR and MRZ gets the
			// combined mode. A KDCEX with neither capability stays MRZ_MODE_NONE.
			if (deviceInfo.IsOCR() && deviceInfo.IsMRZ()) {
				mrzMode = KDCConstants.MRZMode.MRZ_MODE_OCR_MRZ;
			} else if (deviceInfo.IsOCR()) {
				mrzMode = KDCConstants.MRZMode.MRZ_MODE_OCR;
			} else if (deviceInfo.IsMRZ()) {
				mrzMode = KDCConstants.MRZMode.MRZ_MODE_MRZ;
			}
			break;
		// These models are listed explicitly so they never reach the default branch and its scan
		// engine query.
		case KDC30:
		case KDC30i:
			mrzMode = KDCConstants.MRZMode.MRZ_MODE_NONE;
			break;
		case KDC300:
		case KDC420:
		case KDC425:
		case KDC350C:
		case KDC350C2:
		case KDC350C2KT:
		case KDC350C2CDMA:
		case KDC350C2WiFi:
		case KDC450:
		case KDC425R2:
		case KDC421:
		case KDC450UHF:
		case KDCSWDECODER:
			mrzMode = KDCConstants.MRZMode.MRZ_MODE_OCR;
			break;
		default:
			// other models: a "BD" Opticon scan engine supports MRZ
			String scanEngineInfo = getOpticonScanEngineInfo();
			// A null engine string or any other prefix leaves the mode at MRZ_MODE_NONE.
			if (scanEngineInfo != null && scanEngineInfo.startsWith("BD")) {
				mrzMode = KDCConstants.MRZMode.MRZ_MODE_MRZ;
			}
			break;
		}
		return mrzMode;
	}

	/**
	 * Gets the device's scanning timeout value.
	 *
	 * @return the device's scanning timeout in milliseconds.
	 */
	public int GetScanTimeout() {
		KDCCommand command = new KDCCommand("t");
		KDCCommandResult result = execCommand(command);

		return KDCConverter.ToInt32(result.getRawResult());
	}

	/**
	 * Sets the device scan timeout value.
	 *
	 * @param timeoutInMilliSec
	 *            the device scan timeout value in milliseconds. Values are
	 *            clamped to the range from 100ms to 10000ms
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean SetScanTimeout(int timeoutInMilliSec) {
		// Values are clamped, not rejected. For example, 50 is sent as 100 and 20000 as 10000.
		if (timeoutInMilliSec < 100) timeoutInMilliSec = 100;
		else if (timeoutInMilliSec > 10000) timeoutInMilliSec = 10000;

		// Among these commands, only this setter sets an explicit wait time on the command.
		KDCCommand command = new KDCCommand("T", timeoutInMilliSec).setWaitTime(5000).setTerminator("#");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Sets data process mode option.
	 *
	 * @param dataProcess
	 *            the data process mode for the device.
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean SetDataProcessMode(KDCConstants.DataProcess dataProcess) {
		// The wire value is the enum ordinal, sent as text here. Reordering DataProcess constants
		// changes what the device receives.
		KDCCommand command = new KDCCommand("U", Integer.toString(dataProcess.ordinal())).setTerminator("#");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Retrieves the data process mode option.
	 *
	 * @return the data process mode for the device.
	 */
	public KDCConstants.DataProcess GetDataProcessMode() {
		KDCCommand command = new KDCCommand("u");
		KDCCommandResult result = execCommand(command);

		return KDCConstants.DataProcess.GetDataProcess(KDCConverter.ToInt32(result.getRawResult()));
	}

	/**
	 * Sets the data format.
	 *
	 * @param dataFormat
	 *            the data format for the device.
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean SetDataFormat(KDCConstants.DataFormat dataFormat) {
		// The enum ordinal is the value sent, so the order of DataFormat constants is part of the
		// command encoding.
		KDCCommand command = new KDCCommand("w", dataFormat.ordinal()).setTerminator("#");
		KDCCommandResult result = execCommand(command);

		// The cached format follows the device only when the command succeeds.
		if (kdcDeviceInfo != null && result.getStatus()) kdcDeviceInfo.setDataFormat(dataFormat);

		return result.getStatus();
	}

	/**
	 * Retrieves the data format.
	 *
	 * @return the data format for the device if command successful, otherwise
	 *         null.
	 */
	public KDCConstants.DataFormat GetDataFormat() {
		KDCCommand command = new KDCCommand("GnF");
		KDCCommandResult result = execCommand(command);

		// This is the only getter in this class that checks status. It returns null on failure,
		// where the others convert the raw reply whatever the status.
		return (result.getStatus()) ? KDCConstants.DataFormat.GetDataFormat(KDCConverter.ToInt32(result.getRawResult()))
				: null;
	}

	/**
	 * Sets the data security level.
	 *
	 * @param dataSecurity
	 *            the data security level for the device.
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean SetSecurityLevel(int dataSecurity) {
		KDCCommand command = new KDCCommand("Z", dataSecurity).setTerminator("#");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Retrieves the data security level.
	 *
	 * @return the data security level for the device.
	 */
	public int GetSecurityLevel() {
		KDCCommand command = new KDCCommand("z");
		KDCCommandResult result = execCommand(command);

		return KDCConverter.ToInt32(result.getRawResult());
	}

	/**
	 * Retrieves the data prefix.
	 *
	 * @return the data prefix, if prefix not exists, it will return an empty
	 *         string.
	 */
	public String GetDataPrefix() {
		KDCCommand command = new KDCCommand("GEGP");
		KDCCommandResult result = execCommand(command);

		String dataPrefix = result.getResult();
		// Null becomes an empty string only on success. On failure, whatever getResult returned is
		// passed back, which may be null.
		if (result.getStatus() && dataPrefix == null) {
			dataPrefix = "";
		}

		return dataPrefix;
	}

	/**
	 * Sets the data prefix.
	 *
	 * @param dataPrefix
	 *            the data prefix to set.
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean SetDataPrefix(String dataPrefix) {
		// A null prefix throws NullPointerException at length(). The text is sent through
		// execCommandWoTerminator with no setTerminator call.
		KDCCommand command = new KDCCommand("GESP", dataPrefix.length(), dataPrefix);
		KDCCommandResult result = execCommandWoTerminator(command);

		return result.getStatus();
	}

	/**
	 * Retrieves the data suffix.
	 *
	 * @return the data suffix, if suffix not exists, it will return an empty
	 *         string.
	 */
	public String GetDataSuffix() {
		KDCCommand command = new KDCCommand("GEGS");
		KDCCommandResult result = execCommand(command);

		String dataSuffix = result.getResult();
		if (result.getStatus() && dataSuffix == null) {
			dataSuffix = "";
		}

		return dataSuffix;
	}

	/**
	 * Sets the data suffix.
	 *
	 * @param dataSuffix
	 *            the data suffix to set.
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean SetDataSuffix(String dataSuffix) {
		// A null suffix throws NullPointerException at length(). It is sent the same way as the
		// prefix.
		KDCCommand command = new KDCCommand("GESS", dataSuffix.length(), dataSuffix);
		KDCCommandResult result = execCommandWoTerminator(command);

		return result.getStatus();
	}

	/**
	 * Enables or Disables age verification function if it is supported in the
	 * device.
	 * 
	 * @param isEnable
	 *            {@code true} if you want to enable the age verification
	 *            function and {@code false} if you want to disable it.
	 *
	 * @return {@code true} if the command is successful, otherwise false.
	 */
	public boolean EnableAgeVerify(boolean isEnable) {
		KDCCommand command = new KDCCommand("GVAS", isEnable);
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Gets the age verification function status.
	 * 
	 * @return {@code true} if the age verification function is enabled and
	 *         {@code false} if the function is disabled.
	 */
	public boolean IsAgeVerifyEnabled() {
		KDCCommand command = new KDCCommand("GVAG");
		KDCCommandResult result = execCommand(command);

		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * Enables or Disables barcode scan illumination light if it is supported in
	 * the device.
	 * 
	 * @param isEnable
	 *            {@code true} if you want to enable the barcode scan
	 *            illumination light and {@code false} if you want to disable
	 *            it.
	 *
	 * @return {@code true} if the command is successful, otherwise false.
	 */
	public boolean EnableIllumination(boolean isEnable) {
		KDCCommand command = new KDCCommand("GONS", isEnable);
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Gets the barcode scan illumination light status.
	 * 
	 * @return {@code true} if the barcode scan illumination light is enabled
	 *         and {@code false} if it is disabled.
	 */
	public boolean IsIlluminationEnabled() {
		KDCCommand command = new KDCCommand("GONG");
		KDCCommandResult result = execCommand(command);

		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * Sets the AIM ID setting.
	 *
	 * @param aimIDStatus
	 *            the AIM ID setting.
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean SetAIMIDSetting(KDCConstants.AIMIDStatus aimIDStatus) {
		// This sends GetValue() rather than the ordinal, so the AIMIDStatus value, not its
		// position, is the wire encoding.
		KDCCommand command = new KDCCommand("GESA", aimIDStatus.GetValue()).setTerminator("#");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Retrieves the AIM ID setting.
	 *
	 * @return the AIM ID setting.
	 */
	public KDCConstants.AIMIDStatus GetAIMIDSetting() {
		KDCCommand command = new KDCCommand("GEGA");
		KDCCommandResult result = execCommand(command);

		return KDCConstants.AIMIDStatus.GetAIMIDStatus(KDCConverter.ToInt32(result.getRawResult()));
	}

	/**
	 * Gets the partial data options used to reduce the total length of
	 * barcode data.
	 *
	 * @return the object which stores partial data options.
	 */
	public KDCPartialDataOptions GetBarcodePartialDataOption() {
		// These are three separate device round trips. Java evaluates the arguments left to right,
		// so the order is start position, length, action.
		return new KDCPartialDataOptions(this.GetPartialDataStartPosition(), this.GetPartialDataLength(),
				this.GetPartialDataAction());
	}

	/**
	 * Sets the partial data options used to reduce the total length of
	 * barcode data.
	 *
	 * @param kdcPartialDataOption
	 *            the object which stores partial data options that is to be
	 *            set.
	 *
	 */
	public void SetBarcodePartialDataOption(KDCPartialDataOptions kdcPartialDataOption) {
		// Each setter's result is discarded. A failure in one does not stop the others, and the
		// caller gets no indication of it.
		this.SetPartialDataStartPosition(kdcPartialDataOption.GetStartingPosition());
		this.SetPartialDataLength(kdcPartialDataOption.GetLength());
		this.SetPartialDataAction(kdcPartialDataOption.GetDataAction());

	}

	/**
	 * Sets the start position of the partial data from the barcode.
	 *
	 * @param offset
	 *            the start offset for the partial data to set.
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean SetPartialDataStartPosition(int offset) {
		KDCCommand command = new KDCCommand("GESO", offset).setTerminator("#");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Retrieves the start position of the partial data from the barcode.
	 *
	 * @return the start position of the partial data from the barcode.
	 */
	public int GetPartialDataStartPosition() {
		KDCCommand command = new KDCCommand("GEGO");
		KDCCommandResult result = execCommand(command);

		return KDCConverter.ToInt32(result.getRawResult());
	}

	/**
	 * Sets the length of the partial data from the barcode.
	 *
	 * @param partialDataLength
	 *            the length of partial data from the barcode to set.
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean SetPartialDataLength(int partialDataLength) {
		KDCCommand command = new KDCCommand("GESL", partialDataLength).setTerminator("#");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Retrieves the length of the partial data from the barcode.
	 *
	 * @return the length of the partial data from the barcode.
	 */
	public int GetPartialDataLength() {
		KDCCommand command = new KDCCommand("GEGL");
		KDCCommandResult result = execCommand(command);

		return KDCConverter.ToInt32(result.getRawResult());
	}

	/**
	 * Sets the action flag for the partial data from the barcode.
	 *
	 * @param actionFlag
	 *            the action flag for the partial data from barcode. Possible
	 *            value are kept in KDCConstants.PartialDataAction Enum.
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean SetPartialDataAction(KDCConstants.PartialDataAction actionFlag) {
		// The ordinal is sent, so PartialDataAction constant order is part of the encoding.
		KDCCommand command = new KDCCommand("GEST", actionFlag.ordinal()).setTerminator("#");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Retrieves the action flag for the partial data from the barcode.
	 *
	 * @return the action flag for the partial data from barcode. Possible value
	 *         are kept in KDCConstants.PartialDataAction Enum.
	 */
	public KDCConstants.PartialDataAction GetPartialDataAction() {
		KDCCommand command = new KDCCommand("GEGT");
		KDCCommandResult result = execCommand(command);

		return KDCConstants.PartialDataAction.GetActionFlag(KDCConverter.ToInt32(result.getRawResult()));
	}

	/**
	 * Checks whether the auto duplicate check mode is enabled.
	 *
	 * @return true if the mode is on, false if the mode is off
	 */
	public boolean IsDuplicateCheckEnabled() {
		KDCCommand command = new KDCCommand("GnDG");
		KDCCommandResult result = execCommand(command);

		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * Enable the built in auto duplicate check mode. The data transmitted to
	 * the host will be checked and reject the same data if it is transmitted
	 * twice consecutively.
	 *
	 * @param duplicateCheckON
	 *            {if true, enable auto duplicate check mode; otherwise disable
	 *            auto duplicate check mode.}
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean EnableDuplicateCheck(boolean duplicateCheckON) {
		KDCCommand command = new KDCCommand("GnDS", duplicateCheckON);
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Gets whether the auto erase function is enabled.
	 *
	 * @return true if auto erase is enabled, otherwise false
	 */
	public boolean IsAutoEraseEnabled() {
		KDCCommand command = new KDCCommand("GnEG");
		KDCCommandResult result = execCommand(command);

		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * Set the function of data eraser
	 *
	 * @param autoEraseON
	 *            set it to 'true' if you want the device to delete the scanned
	 *            data once it is transmitted; otherwise 'false'.
	 *
	 * @return true, if the command is successful, otherwise false;
	 */
	public boolean EnableAutoErase(boolean autoEraseON) {
		KDCCommand command = new KDCCommand("GnES", autoEraseON);
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Gets whether the center button scans only when the device is connected
	 * to the host.
	 *
	 * @return true if the setting is enabled, otherwise false.
	 */
	public boolean IsScanIfConnectedEnabled() {
		KDCCommand command = new KDCCommand("GnsG");
		KDCCommandResult result = execCommand(command);

		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * Sets whether the center button scans only when the device is connected
	 * to the host.
	 *
	 * @param isEnable
	 *            if true, the center button scans only while the device is
	 *            connected to the host; otherwise it scans regardless.
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean EnableScanIfConnected(boolean isEnable) {
		KDCCommand command = new KDCCommand("GnsS", isEnable);
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Gets the MSR error beep configuration.
	 * 
	 * @return {@code true} if MSR error beep is enabled; {@code false}
	 *         otherwise.
	 */
	public boolean IsMSRErrorBeepEnabled() {
		// Either built-in MSR support or an attached MSR IC is enough. With neither, false is
		// returned without contacting the device.
		if (!IsMSRSupported() && !isMSRICAttached()) {
			return false;
		}
		KDCCommand command = new KDCCommand("GnMBG");
		KDCCommandResult result = execCommand(command);

		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * Sets the MSR error beep configuration.
	 * 
	 * @param isEnable
	 *            if {@code true}, enables the MSR error beep; otherwise
	 *            disables the MSR error beep.
	 * 
	 * @return {@code true} if the command is successful; {@code false}
	 *         otherwise.
	 */
	public boolean EnableMSRErrorBeep(boolean isEnable) {
		// The same capability gate as the getter applies. False here can mean "unsupported" as
		// well as "command failed".
		if (!IsMSRSupported() && !isMSRICAttached()) {
			return false;
		}
		KDCCommand command = new KDCCommand("GnMBS", isEnable).setTerminator("#");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Gets the MSR data type configuration.
	 *
	 * @return the MSR data type configuration.
	 */
	public KDCConstants.MSRDataType GetMSRDataType() {
		KDCCommand command = new KDCCommand("GnMDG");
		KDCCommandResult result = execCommand(command);

		return KDCConstants.MSRDataType.GetMSRDataType(KDCConverter.ToInt32(result.getRawResult()));
	}

	/**
	 * Sets the MSR data type configuration.
	 *
	 * @param dataType
	 *            the MSR data type configuration value to set. The possible
	 *            values are kept inside <code>KDCConstants.MSRDataType</code>
	 *            Enum class.
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean SetMSRDataType(KDCConstants.MSRDataType dataType) {
		// The ordinal is sent, so MSRDataType constant order matters.
		KDCCommand command = new KDCCommand("GnMDS", dataType.ordinal()).setTerminator("#");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Gets the MSR data encryption configuration.
	 *
	 * @return the MSR data encryption configuration.
	 */
	public KDCConstants.MSRDataEncryption GetMSRDataEncryption() {
		KDCCommand command = new KDCCommand("GnMEG");
		KDCCommandResult result = execCommand(command);

		return KDCConstants.MSRDataEncryption.GetMSRDataEncryption(KDCConverter.ToInt32(result.getRawResult()));
	}

	/**
	 * Sets the MSR data encryption configuration.
	 *
	 * @param dataEncryption
	 *            the MSR data encryption configuration to set. The possible
	 *            values are stored in
	 *            <code>KDCConstants.MSRDataEncryption</code> Enum.
	 *
	 * @return true if command is successful, otherwise false.
	 * 
	 */
	public boolean SetMSRDataEncryption(KDCConstants.MSRDataEncryption dataEncryption) {
		// The ordinal is sent, so MSRDataEncryption constant order matters.
		KDCCommand command = new KDCCommand("GnMES", dataEncryption.ordinal()).setTerminator("#");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Gets the MSR Track Separator
	 *
	 * @return the <code>MSRTrackSeparator</code> enum.
	 */
	public KDCConstants.MSRTrackSeparator GetMSRTrackSeparator() {
		KDCCommand command = new KDCCommand("GnMSG");
		KDCCommandResult result = execCommand(command);

		return KDCConstants.MSRTrackSeparator.GetMSRTrackSeparator(KDCConverter.ToInt32(result.getRawResult()));
	}

	/**
	 * Sets the MSR track separator.
	 *
	 * @param trackSeparator
	 *            the <code>MSRTrackSeparator</code> to set
	 *
	 * @return {@code true} if command successful; otherwise {@code false}
	 */
	public boolean SetMSRTrackSeparator(KDCConstants.MSRTrackSeparator trackSeparator) {
		// The ordinal is sent, so MSRTrackSeparator constant order matters.
		KDCCommand command = new KDCCommand("GnMSS", trackSeparator.ordinal()).setTerminator("#");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Gets the MSR Track Selection status
	 *
	 * @return the <code>KDCMSRTrack</code> object with information for current
	 *         selection status for MSR track.
	 */
	public KDCMSRTrack GetMSRTrackSelection() {
		KDCCommand command = new KDCCommand("GnMTG");
		KDCCommandResult result = execCommand(command);

		return new KDCMSRTrack(result.getRawResult());
	}

	/**
	 * Sets the MSR track selection configuration.
	 *
	 * @param msrTrack
	 *            the MSRTrack object to set
	 *
	 * @return true if command is successful, otherwise false.
	 */
	public boolean SetMSRTrackSelection(KDCMSRTrack msrTrack) {
		// The track selection travels as a hex string built from GetTracks(), not as an integer.
		KDCCommand command = new KDCCommand("GnMTS", KDCConverter.ToHexString(msrTrack.GetTracks())).setTerminator("#");

		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * De-Synchronizes data transmission over specific KDC.
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean FinishSynchronization() {
		KDCCommand command = new KDCCommand("GS0");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Synchronizes data transmission for specific KDC.
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean StartSynchronization() {
		KDCCommand command = new KDCCommand("GS1");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Sets the Data Terminator option, the terminator used to indicate the end
	 * of data.
	 *
	 * @param terminator
	 *            the Data Terminator option.
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean SetDataTerminator(KDCConstants.DataTerminator terminator) {
		// The ordinal is sent. GetDataTerminator reads the reply as a string rather than through
		// ToInt32.
		KDCCommand command = new KDCCommand("GTS", terminator.ordinal()).setTerminator("#");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Gets Data Terminator option. Get the terminator option to indicate the
	 * end of data
	 *
	 * @return the data terminator option <code>KDCConstants.DataTerminator</code> Enum
	 */
	public KDCConstants.DataTerminator GetDataTerminator() {
		KDCCommand command = new KDCCommand("GTG");
		KDCCommandResult result = execCommand(command);

		// This converts the text result, not the raw bytes used by the other getters.
		return KDCConstants.DataTerminator.GetDataTerminator(result.getResult());
	}

	/**
	 * Gets the delay time in successive auto trigger mode.
	 *
	 * @return the delay time in successive auto trigger mode.
	 */
	public KDCConstants.RereadDelay GetAutoTriggerRereadDelay() {
		KDCCommand command = new KDCCommand("GtGD");
		KDCCommandResult result = execCommand(command);

		return KDCConstants.RereadDelay.GetRereadDelay(KDCConverter.ToInt32(result.getRawResult()));
	}

	/**
	 * Sets the delay time in successive auto trigger mode.
	 *
	 * @param delay
	 *            the RereadDelay value.
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean SetAutoTriggerRereadDelay(KDCConstants.RereadDelay delay) {
		// The ordinal is sent, so RereadDelay constant order matters.
		KDCCommand command = new KDCCommand("GtSD", delay.ordinal()).setTerminator("#");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Checks if is automatic trigger mode.
	 * 
	 * @return {@code -1} if the reply is not 4 bytes long, otherwise the
	 *         trigger mode value reported by the device.
	 */
	public int IsAutoTriggerEnabled() {
		KDCCommand command = new KDCCommand("GtGM");
		KDCCommandResult result = execCommand(command);

		// A reply of any length other than 4 bytes yields -1. The method returns an int mode, not
		// a boolean.
		if (result.getRawResult().length != 4)
			return -1;

		return KDCConverter.ToInt(result.getRawResult());
	}

	/**
	 * Enables or disables the automatic trigger mode.
	 * 
	 * @param autoTriggerON
	 *            automatic trigger mode; {@code true} if enables, {@code false}
	 *            if disables.
	 * @return {@code true} if the command is successful, otherwise
	 *         {@code false}.
	 */
	public boolean EnableAutoTrigger(boolean autoTriggerON) {
		KDCCommand command = new KDCCommand("GtSM", autoTriggerON);
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Sets the device configuration menu password.
	 * 
	 * @param password
	 *            the device configuration menu password. If this value is null
	 *            or "0", then there is no config menu password.
	 * 
	 * @return {@code true} if the command is successful, otherwise
	 *         {@code false}
	 */
	public boolean SetMenuPassword(String password) {
		// Null and "0" both clear the password with a separate command that carries no argument.
		if (password == null || password.equals("0")) {
			KDCCommand command = new KDCCommand("GW0");
			KDCCommandResult result = execCommand(command);

			return result.getStatus();
		} else {
			// Any length other than exactly five characters is rejected without contacting the
			// device.
			if (password.length() != 5) {
				return false;
			}

			// Locale.US keeps case mapping independent of the default locale, so the same input
			// always produces the same letters.
			password = password.toUpperCase(Locale.US);

			for (int i = 0; i < 5; i++) {
				// Every character must map to a PasswordValue. One unmapped character rejects the
				// whole password before anything is sent.
				if (KDCConstantsPrivate.KDC.PasswordValue.GetPasswordValue(password.charAt(i)) == null) {
					return false;
				}
			}

			KDCCommand command = new KDCCommand("GW1", password).setTerminator("#");
			KDCCommandResult result = execCommand(command);

			return result.getStatus();
		}
	}

	/**
	 * Sets the auto menu exit function if it is supported.
	 *
	 * @param autoExitMenuON
	 *            if true, enable auto menu exit function; otherwise disable
	 *            auto menu exit function
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean EnableAutoMenuExit(boolean autoExitMenuON) {
		KDCCommand command = new KDCCommand("GX", autoExitMenuON);
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Gets the setting of the auto menu exit function.
	 *
	 * @return true if auto menu exit function is enabled; otherwise false.
	 */
	public boolean IsAutoMenuExitEnabled() {
		KDCCommand command = new KDCCommand("GX2");
		KDCCommandResult result = execCommand(command);

		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * Sets the scanning display format.
	 *
	 * @param displayFormat
	 *            the display format to set
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean SetDisplayFormat(KDCConstants.DisplayFormat displayFormat) {
		// This sends GetValue(), and GetDisplayFormat maps the reply back through
		// GetDisplayFormat(int).
		KDCCommand command = new KDCCommand("GY", displayFormat.GetValue()).setTerminator("#");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Gets the display format for the scan data.
	 *
	 * @return the current display format for the scan data.
	 */
	public KDCConstants.DisplayFormat GetDisplayFormat() {
		KDCCommand command = new KDCCommand("GYG");
		KDCCommandResult result = execCommand(command);

		return KDCConstants.DisplayFormat.GetDisplayFormat(KDCConverter.ToInt32(result.getRawResult()));
	}

	/**
	 * Sets the Power On/Off mode of the GPS module.
	 *
	 * @param powerFlag
	 *            the power mode for the GPS module.
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean EnableGPSModulePower(boolean powerFlag) {
		KDCCommand command = new KDCCommand("GG1", powerFlag);
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Sets the GPS module data bypass mode.
	 *
	 * @param GPSByPassModeFlag
	 *            the GPS by passing mode to set
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean EnableGPSBypassDataMode(boolean GPSByPassModeFlag) {
		KDCCommand command = new KDCCommand("GG2", GPSByPassModeFlag);
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Resets the GPS module.
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean ResetGPSModule() {
		KDCCommand command = new KDCCommand("GG3");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Runs the GPS acquire test.
	 * 
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean GPSAcquireTest() {
		KDCCommand command = new KDCCommand("GG4");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Sets the configuration of the GPS Module so that it can be
	 * automatically turned off.
	 *
	 * @param autoPowerOffFlag
	 *            the flag to set.
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean EnableGPSAutoPowerOff(boolean autoPowerOffFlag) {
		KDCCommand command = new KDCCommand("GG5", autoPowerOffFlag);
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Gets the power mode of the GPS Module.
	 *
	 * @return the <code>GPSPowerMode</code>.
	 */
	public KDCConstants.GPSPowerMode GetGPSPowerMode() {
		KDCCommand command = new KDCCommand("GG6G");
		KDCCommandResult result = execCommand(command);

		return KDCConstants.GPSPowerMode.GetGPSPowerMode(KDCConverter.ToInt32(result.getRawResult()));
	}

	/**
	 * Sets the Power Mode of the GPS Module.
	 *
	 * @param mode
	 *            the GPSPower mode to set
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean SetGPSPowerMode(KDCConstants.GPSPowerMode mode) {
		// Unlike most setters here, this sends GetValue() with no "#" terminator.
		KDCCommand command = new KDCCommand("GG6S", mode.GetValue());
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Gets the value of the timeout for the GPS auto power off feature.
	 *
	 * @return the auto power off timeout value.
	 */
	public int GetGPSAutoPowerOffTimeout() {
		// This sends the same command as GetAutoPowerOffTimeout, so both getters read the same
		// device value.
		KDCCommand command = new KDCCommand("GG7G");
		KDCCommandResult result = execCommand(command);

		return KDCConverter.ToInt32(result.getRawResult());
	}

	/**
	 * Sets the value of the timeout for the GPS auto power off feature.
	 *
	 * @param autoPowerOffTimeout
	 *            the auto power off timeout to set.
	 *
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean SetGPSAutoPowerOffTimeout(int autoPowerOffTimeout) {
		// This sends the same command as SetAutoPowerOffTimeout, so setting either changes both.
		KDCCommand command = new KDCCommand("GG7S", autoPowerOffTimeout).setTerminator("#");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Gets the auto power off timeout.
	 * 
	 * @return the auto power off timeout.
	 */
	public int GetAutoPowerOffTimeout() {
		KDCCommand command = new KDCCommand("GG7G");
		KDCCommandResult result = execCommand(command);

		return KDCConverter.ToInt32(result.getRawResult());
	}

	/**
	 * Sets the auto power off timeout.
	 * 
	 * @param autoPowerOffTimeout
	 *            the auto power off timeout to set.
	 * 
	 * @return true if the command is successful, otherwise false.
	 */
	public boolean SetAutoPowerOffTimeout(int autoPowerOffTimeout) {
		KDCCommand command = new KDCCommand("GG7S", autoPowerOffTimeout).setTerminator("#");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Gets whether the Near Field Communication (NFC) power is enabled.
	 * 
	 * @return {@code true} if the NFC power is enabled; {@code false} if it is
	 *         disabled or NFC is not supported.
	 */
	public boolean IsNFCPowerEnabled() {
		// Devices without NFC support return false without sending the query.
		if (!IsNFCSupported()) {
			return false;
		}

		KDCCommand command = new KDCCommand("GRNG");
		KDCCommandResult result = execCommand(command);

		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * Enables or disables the Near Field Communication (NFC) power.
	 * 
	 * @param enableNFCPower
	 *            new setting. {@code true} to enable the NFC power;
	 *            {@code false} to disable it.
	 * 
	 * @return result of the operation, or {@code false} if NFC is not
	 *         supported.
	 */
	public boolean EnableNFCPower(boolean enableNFCPower) {
		if (!IsNFCSupported()) {
			return false;
		}

		KDCCommand command = new KDCCommand("GRNS", enableNFCPower);
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Gets, if only the UID will be returned from a NFC tag.
	 * 
	 * @return {@code true} if only the UID will be returned from a NFC tag.
	 */
	public boolean IsNFCUIDOnlyEnabled() {
		KDCCommand command = new KDCCommand("GRFG");
		KDCCommandResult result = execCommand(command);

		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * Enables, if only the UID will be returned from a NFC tag.
	 * 
	 * @param enableNFCUIDOnly
	 *            new setting. {@code true}, if only the UID will be returned
	 *            from a NFC tag.
	 * @return result (or success) of the operation.
	 */
	public boolean EnableNFCUIDOnly(boolean enableNFCUIDOnly) {
		KDCCommand command = new KDCCommand("GRFS", enableNFCUIDOnly);
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Gets the extended NFC format setting.
	 * 
	 * @return {@code true} if the extended NFC format is enabled.
	 */
	public boolean IsNFCExtendedFormatEnabled() {
		KDCCommand command = new KDCCommand("GRfG");
		KDCCommandResult result = execCommand(command);

		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * Sets the NFC extended format setting.
	 * 
	 * @param enableNFCExtendedFormat
	 *            new setting. {@code true} to enable the extended format.
	 * @return result (or success) of the operation.
	 */
	public boolean EnableNFCExtendedFormat(boolean enableNFCExtendedFormat) {
		KDCCommand command = new KDCCommand("GRfS", enableNFCExtendedFormat);
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Checks, if the device has a NFC component in it.
	 * 
	 * @return {@code true} if the device has a NFC component in it. If
	 *         {@code false} there is no NFC support.
	 */
	public boolean IsNFCInstalled() {
		KDCCommand command = new KDCCommand("GRQN");
		KDCCommandResult result = execCommand(command);

		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * Sends NDEF data to a NFC device for writing.
	 * 
	 * @param nfcNDEFData
	 *            the NDEF data to be written to NFC device.
	 * @return {@code true} if the command was sent; {@code false} if NFC is
	 *         not supported or the data is empty.
	 */
	public boolean WriteNDEFDataToNFCTag(byte[] nfcNDEFData) {
		if (!IsNFCSupported()) {
			return false;
		}
		// A null or empty message is rejected, so the wrapped buffer always holds at least one
		// data byte.
		if (nfcNDEFData == null || nfcNDEFData.length < 1) {
			return false;
		}
		// wrap the NDEF message: 0x03, length, data, 0xFE
		byte[] nfcData = new byte[2 + nfcNDEFData.length + 1];
		nfcData[0] = NDEF_FORMAT_INDICATOR;
		// Only the low 8 bits of the length fit in this byte. A 300-byte message is stored as 44,
		// and lengths from 128 to 255 become negative Java bytes with the same bit pattern.
		nfcData[1] = (byte) (nfcNDEFData.length);
		nfcData[nfcData.length - 1] = NDEF_TLV_TERMINATOR;
		// The data is copied after the two header bytes and stops just before the trailing 0xFE,
		// so the trailer set above is not overwritten.
		System.arraycopy(nfcNDEFData, 0, nfcData, 2, nfcNDEFData.length);

		// The declared length is the whole wrapped buffer, framing bytes included, not the NDEF
		// length stored in nfcData[1].
		KDCCommand command = new KDCCommand("GRW", nfcData.length, nfcData);
		// The command result is ignored. A true return means the command was handed to
		// execCommand, not that the tag was written.
		execCommand(command);
		return true;
	}

	/**
	 * Sends binary data to a NFC device for writing.
	 * 
	 * @param nfcData
	 *            the data to be written to NFC device.
	 * @param dataSize
	 *            the size of data in bytes, this value must be equal or smaller
	 *            than the length of the data.
	 * @return {@code true} if the command was sent; {@code false} if NFC is
	 *         not supported or there is no data.
	 */
	public boolean WriteBinaryDataToNFCTag(byte[] nfcData, int dataSize) {
		if (!IsNFCSupported()) {
			return false;
		}
		if (nfcData == null || dataSize < 1) {
			return false;
		}
		// dataSize is passed through unchanged next to the array. Callers keep it at or below
		// nfcData.length, because nothing here compares the two.
		KDCCommand command = new KDCCommand("GRW", dataSize, nfcData);
		execCommand(command);
		return true;
	}

	/**
	 * Sets Data Format for NFC tag reading.
	 *
	 * @param dataFormat
	 *            the NFC data format to set.
	 *
	 * @return true if the command was executed successful. Otherwise, false.
	 */
	public boolean SetNFCDataFormat(KDCConstants.NFCDataFormat dataFormat) {
		// The ordinal is sent as text, so NFCDataFormat constant order matters.
		KDCCommand command = new KDCCommand("GRDS", "" + dataFormat.ordinal()).setTerminator("#");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Retrieves current Data Format for NFC tag reading.
	 *
	 * @return Data Format for NFC tag reading.
	 */
	public KDCConstants.NFCDataFormat GetNFCDataFormat() {
		KDCCommand command = new KDCCommand("GRDG");
		KDCCommandResult result = execCommand(command);
		return KDCConstants.NFCDataFormat.GetNFCDataFormat(KDCConverter.ToInt32(result.getRawResult()));
	}

	/**
	 * Sets up decryption of MSR data.
	 *
	 * @param enable
	 *            flag to indicate decryption is enabled or not.
	 * @param key
	 *            AES encryption key. If this value is null, the key and its
	 *            length are read from the device.
	 * @param keyLength
	 *            AES encryption key length.
	 *
	 * @return true if setting has been done successfully, otherwise false.
	 */
	public boolean EnableDecryptMSRData(boolean enable, String key, KDCConstants.AESBitLengths keyLength) {
		// Only IsMSRSupported is checked here, while GetAESKey also accepts an attached MSR IC.
		// With only an IC present, this method returns false before reading the key.
		if (!IsMSRSupported())
			return false;

		// The flag is set before the key is validated. Every failure path below must reset it, as
		// the null check does, so it never stays true without a usable key.
		isDecryptEnabled = enable;

		if (isDecryptEnabled) {
			// When no key is given, both the key and its length come from the device, and any
			// keyLength the caller passed is replaced.
			if (key == null) {
				key = GetAESKey();
				keyLength = GetAESKeyLength();
			}

			// This catches a device that returned no key, and a keyLength that was null from the
			// caller or from the device.
			if (key == null || keyLength == null) {
				isDecryptEnabled = false;
				return false;
			}

			// key bytes, zero-padded or truncated to the key length
			aesKey = new byte[keyLength.GetValue()];
			Arrays.fill(aesKey, (byte) 0);
			// getBytes() uses the platform default charset. Keys with non-ASCII characters can
			// produce a different byte count on different platforms, which changes what is padded
			// or cut.
			System.arraycopy(key.getBytes(), 0, aesKey, 0, Math.min(key.getBytes().length, aesKey.length));
		}
		// This also returns true when decryption is being turned off. In that case aesKey keeps
		// whatever value it last had.
		return true;
	}

	/**
	 * Gets the AES encryption key stored in the device.
	 *
	 * @return the AES encryption key stored in the device, or null if MSR is
	 *         not supported.
	 */
	public String GetAESKey() {
		// Null is returned without a device query when neither MSR nor an MSR IC is present. A
		// query can also return null through getResult.
		if (!IsMSRSupported() && !isMSRICAttached())
			return null;

		KDCCommand command = new KDCCommand("GnMKG");
		KDCCommandResult result = execCommand(command);

		return result.getResult();
	}


    /**
     * Returns false when neither MSR nor an attached MSR IC module is available, or when key is
     * null. The parameter is the key length in hex, then '#', then the key itself.
     */
    public boolean SetAESKey(String key) {
        if (!IsMSRSupported() && !isMSRICAttached())  return false;
        if (key != null) {
            // The length is cast to byte before conversion, so only key lengths that fit in a byte
            // keep their value.
            KDCCommand cmd = new KDCCommand("GnMKS", KDCConverter.ToHexString((byte)key.length()) + "#" + key).setTerminator("#");
            KDCCommandResult result = execCommand(cmd);
            return  result.getStatus();
        }
        return  false;
    }

    public KDCConstants.AESBitLengths GetAESKeyLength() {
        KDCCommandResult result = execCommand(new KDCCommand("GnMkG"));
        return KDCConstants.AESBitLengths.GetAESBitLengths(KDCConverter.ToInt32(result.getRawResult()));
    }

    public boolean SetAESKeyLength(KDCConstants.AESBitLengths Length) {
        if (!IsMSRSupported() && !isMSRICAttached())  return false;
        KDCCommand cmd = new KDCCommand("GnMkS", Length.ordinal()).setTerminator("#");
        KDCCommandResult result = execCommand(cmd);
        return  result.getStatus();
    }

    /**
     * Returns null when MSR is unavailable. Otherwise it makes three separate device reads: start
     * position, length, then action.
     */
    public KDCPartialDataOptions GetMSRPartialDataOption() {
        if (!IsMSRSupported() && !isMSRICAttached())  return null;
        return new KDCPartialDataOptions(GetPartialDataMSRStartPosition(), GetPartialDataMSRLength(), GetPartialDataMSRAction());
    }

    /**
     * The three values are written as separate commands and their results are ignored, so if one
     * fails the device can be left with a mix of old and new values.
     */
    public void SetMSRPartialDataOption(KDCPartialDataOptions option) {
        if (!IsMSRSupported() && !isMSRICAttached())  return;
        SetPartialDataMSRStartPosition(option.GetStartingPosition());
        SetPartialDataMSRLength(option.GetLength());
        SetPartialDataMSRAction(option.GetDataAction());
    }

    /**
     * Returns -1 when MSR is unavailable. The guarded setters and readers below use the same check
     * and return false, -1 or null.
     */
    public int GetPartialDataMSRStartPosition() {
        if (!IsMSRSupported() && !isMSRICAttached())  return -1;
        KDCCommandResult result = execCommand(new KDCCommand("GnMPOG"));
        return KDCConverter.ToInt32(result.getRawResult());
    }

    public boolean SetPartialDataMSRStartPosition(int value) {
        if (!IsMSRSupported() && !isMSRICAttached())  return false;
        KDCCommand cmd = new KDCCommand("GnMPOS", value).setTerminator("#");
        KDCCommandResult result = execCommand(cmd);
        return  result.getStatus();
    }

    public KDCConstants.PartialDataAction GetPartialDataMSRAction() {
        KDCCommandResult result = execCommand(new KDCCommand("GnMPTG"));
        return KDCConstants.PartialDataAction.GetActionFlag(KDCConverter.ToInt32(result.getRawResult()));
    }

    public boolean SetPartialDataMSRAction(KDCConstants.PartialDataAction value) {
        if (!IsMSRSupported() && !isMSRICAttached())  return false;
        KDCCommand cmd = new KDCCommand("GnMPTS", value.ordinal()).setTerminator("#");
        KDCCommandResult result = execCommand(cmd);
        return  result.getStatus();
    }

    public int GetPartialDataMSRLength() {
        if (!IsMSRSupported() && !isMSRICAttached())  return -1;
        KDCCommandResult result = execCommand(new KDCCommand("GnMPLG"));
        return KDCConverter.ToInt32(result.getRawResult());
    }

    public boolean SetPartialDataMSRLength(int value) {
        if (!IsMSRSupported() && !isMSRICAttached())  return false;
        // Length is converted to a hex string first, unlike the start position, which is passed to
        // KDCCommand as an int.
        KDCCommand cmd = new KDCCommand("GnMPLS", KDCConverter.ToHexString(value)).setTerminator("#");
        KDCCommandResult result = execCommand(cmd);
        return  result.getStatus();
    }

    public KDCConstants.MSRCardType GetMSRCardType() {
        KDCCommandResult result = execCommand(new KDCCommand("GnMYG"));
        return KDCConstants.MSRCardType.GetMSRCardType(KDCConverter.ToInt32(result.getRawResult()));
    }

    public boolean SetMSRCardType(KDCConstants.MSRCardType cardType) {
        if (!IsMSRSupported() && !isMSRICAttached())  return false;
        // The ordinal is sent as a decimal string, so card type 2 becomes "2".
        KDCCommand cmd = new KDCCommand("GnMYS", "" + cardType.ordinal()).setTerminator("#");
        KDCCommandResult result = execCommand(cmd);
        return  result.getStatus();
    }

    public boolean IsMSRSentinelEnabled() {
        KDCCommandResult result = execCommand(new KDCCommand("GnMIG"));
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableMSRSentinel(boolean isEnable) {
        KDCCommand cmd = new KDCCommand("GnMIS", isEnable).setTerminator("#");
        KDCCommandResult result = execCommand(cmd);
        return  result.getStatus();
    }

    public boolean IsMSRICModuleAttached() {
        if(!IsMSRICSupported()) return false;
        KDCCommandResult result = execCommand(new KDCCommand("GnIQ"));
        return result.getStatus();
    }

    /**
     * Hex-string form of the IC exchange. Returns null if no IC module is attached, if the input
     * is empty, of odd length, longer than 514 characters (257 bytes) or not hex, or if the
     * command fails.
     */
    public String SendMSRICData(String data) {
        if (!isMSRICAttached()) return null;

        if (data == null || data.isEmpty() || data.length() % 2 != 0 || data.length() > 514)  return null;
        if (!data.matches("[0-9a-fA-F]+"))  return null;

        // The prefix is the byte count as four hex digits, so "0A0B" (2 bytes) gives the parameter
        // "0002;0A0B".
        String len = String.format(Locale.US,"%04X", (data.length()/2) & 0xFFFF);
        String param = String.format(Locale.US,"%s;%s", len, data);

        // Uses a wait time of 10000, longer than the default used by the other commands here.
        KDCCommand cmd = new KDCCommand("GnIA", param).setTerminator("#").setWaitTime(10000);
        KDCCommandResult result = execCommand(cmd);
        return result.getStatus() ? result.getResult() : null;
    }

    /**
     * Byte-array form of the same exchange with the same 257-byte limit. Returns null on any
     * rejected input or a failed command.
     */
    public byte[] SendMSRICData(byte[] data) {
        byte[] baRet = null;

        if (!isMSRICAttached())  return null;
        if (data == null || data.length == 0 || data.length > 257)  return null;
        // For 257 bytes this gives "0101", followed by ';' and the hex encoding of the data.
        String len = String.format(Locale.US,"%04X", (data.length) & 0xFFFF);
        String dataHex = KDCConverter.ToHexString(data);
        String param = String.format(Locale.US,"%s;%s", len, dataHex);

        KDCCommand cmd = new KDCCommand("GnIA", param).setTerminator("#").setWaitTime(10000);
        KDCCommandResult result = execCommand(cmd);

        if(result.getStatus()) baRet = KDCConverter.ASCIIHexString2HexArray(result.getResult());
        return  baRet;
    }

    public boolean SetFailureAlertBeep()
    {
        KDCCommandResult result = execCommand(new KDCCommand("GMB0"));
        return  result.getStatus();
    }

    public boolean SetSuccessAlertBeep() {
        KDCCommandResult result = execCommand(new KDCCommand("GMB1"));
        return  result.getStatus();
    }

    public boolean SetCustomBeepTone(int one, int two, int three) {
        // The three values are sent as lowercase hex without padding, separated by '#', so 10,
        // 255, 3 becomes "a#ff#3".
        KDCCommand cmd = new KDCCommand("GMBC", Integer.toHexString(one) + "#" + Integer.toHexString(two) + "#" + Integer.toHexString(three)).setTerminator("#");
        KDCCommandResult result = execCommand(cmd);
        return  result.getStatus();
    }

    public boolean SetCustomVibration(int one, int two, int three) {
        KDCCommand cmd = new KDCCommand("GMVC", Integer.toHexString(one) + "#" + Integer.toHexString(two) + "#" + Integer.toHexString(three)).setTerminator("#");
        KDCCommandResult result = execCommand(cmd);
        return  result.getStatus();
    }

    public boolean SetLEDState(KDCConstants.LEDState state) {
        KDCCommand cmd = new KDCCommand("GML", state.ordinal()).setTerminator("#");
        KDCCommandResult result = execCommand(cmd);
        return  result.getStatus();
    }

    public boolean SetLEDControlMode(KDCLedState.LEDControlMode mode) {
        KDCCommand command = new KDCCommand("GnlS", mode.ordinal()).setTerminator("#");
        KDCCommandResult result = execCommand(command);
        return  result.getStatus();
    }

    public KDCLedState.LEDControlMode GetLEDControlMode() {
        KDCCommandResult result = execCommand(new KDCCommand("GnlG"));
        return KDCLedState.LEDControlMode.GetMode(KDCConverter.ToInt32Ex(result.getRawResult()));
    }

    /**
     * Returns false for a null or empty list.
     */
    public boolean SetLEDStateEx(List<KDCLedState> stateList) {
        if (stateList == null || stateList.isEmpty()) return false;

        StringBuilder sb = new StringBuilder();

        // Each entry takes 14 hex characters: id, on flag, brightness and color as 2 digits each,
        // and rgb as 6. Brightness and the ordinals must fit in a byte, and rgb in 24 bits, or the
        // fixed widths shift.
        for(KDCLedState state : stateList) {
            // Entries with no id or no color are skipped. If every entry is skipped, an empty
            // parameter with length 0 is still sent.
            if (state.getId() == null || state.getColor() == null)  continue;
            sb.append(String.format(Locale.ENGLISH, "%02X", state.getId().ordinal()));
            sb.append(String.format(Locale.ENGLISH, "%02X", state.isOn() ? 1 : 0));
            sb.append(String.format(Locale.ENGLISH, "%02X", state.getBrightness()));
            sb.append(String.format(Locale.ENGLISH, "%02X", state.getColor().ordinal()));
            sb.append(String.format(Locale.ENGLISH, "%06X", state.getRgb()));
        }
        String parameter = sb.toString();
        // The length passed is the character count, so two entries give 28.
        KDCCommand command = new KDCCommand("GnlL", parameter.length(), parameter).setTerminator("#");
        KDCCommandResult result = execCommand(command);
        return  result.getStatus();
    }

    public boolean SetLEDBrightnessLevel(int iBrightnessLevel) {
        KDCCommand command = new KDCCommand("GnkS", iBrightnessLevel).setTerminator("#");
        KDCCommandResult result = execCommand(command);
        return  result.getStatus();
    }

    public int GetLEDBrightnessLevel() {
        KDCCommandResult result = execCommand(new KDCCommand("GnkG"));
        return KDCConverter.ToInt32Ex(result.getRawResult());
    }

    public boolean SetBrightnessLevel(KDCConstants.BrightnessLevel value) {
        KDCCommand command = new KDCCommand("GMOS", value.ordinal()).setTerminator("#");
        KDCCommandResult result = execCommand(command);
        return  result.getStatus();
    }

    public KDCConstants.BrightnessLevel GetBrightnessLevel() {
        KDCCommandResult result = execCommand(new KDCCommand("GMOG"));
        return KDCConstants.BrightnessLevel.GetBrightnessLevel(KDCConverter.ToInt32(result.getRawResult()));
    }

    public boolean SetLanguage(KDCConstants.Language language) {
        // Sends the language's own value, not its ordinal.
        KDCCommand command = new KDCCommand("GnOLS", language.GetValue()).setTerminator("#");
        KDCCommandResult result = execCommand(command);
        return  result.getStatus();
    }

    public KDCConstants.Language GetLanguage() {
        KDCCommandResult result = execCommand(new KDCCommand("GnOLG"));
        return KDCConstants.Language.GetLanguage(KDCConverter.ToInt32(result.getRawResult()));
    }

    public boolean SetPartialDisplayActionFlag(KDCConstants.PartialDataAction actionFlag) {
        KDCCommand command = new KDCCommand("Gpt", actionFlag.ordinal()).setTerminator("#");
        KDCCommandResult result = execCommand(command);
        return  result.getStatus();
    }

    /**
     * Same command as SetPartialDisplayActionFlag, but a null action returns false instead of
     * failing on ordinal().
     */
    public boolean SetPartialDisplayAction(KDCConstants.PartialDataAction action) {
        if (action == null) return  false;
        KDCCommand command = new KDCCommand("Gpt", action.ordinal()).setTerminator("#");
        KDCCommandResult result = execCommand(command);
        return  result.getStatus();
    }

    public KDCConstants.PartialDataAction GetPartialDisplayAction()
    {
        KDCCommandResult result = execCommand(new KDCCommand("Gpt2"));
        return KDCConstants.PartialDataAction.GetActionFlag(KDCConverter.ToInt32(result.getRawResult()));
    }

    public boolean EnableAutoReconnect(boolean enableAutoReconnect) {
        KDCCommandResult result = execCommand(new KDCCommand("bTRS", enableAutoReconnect));
        return result.getStatus();
    }

    public boolean IsAutoReconnectEnabled() {
        KDCCommandResult result = execCommand(new KDCCommand("bTRG"));
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableWakeupLeadingNullBytes(boolean enableLeadingNullBytes) {
        // Enabling and disabling are two distinct commands, not one command with a flag.
        KDCCommandResult result = execCommand(new KDCCommand(enableLeadingNullBytes ? "bTW1" : "bTW0"));
        return result.getStatus();
    }

    public KDCConstants.DataFormat GetCurrentDataFormat() {
        // Returns null until device info is available.
        return kdcDeviceInfo != null ? kdcDeviceInfo.GetDataFormat() : null;
    }

    public KDCConnectionListener GetKDCConnectionListener() {
        return kdcConnectionListener;
    }

    public void SetKDCConnectionListener(KDCConnectionListener kdcConnectionListener) {
        this.kdcConnectionListener = kdcConnectionListener;
    }

    public KDCConnectionListenerEx GetKDCConnectionListenerEx() {
        return kdcConnectionListenerEx;
    }

    public void SetKDCConnectionListenerEx(KDCConnectionListenerEx kdcConnectionListenerEx) {
        this.kdcConnectionListenerEx = kdcConnectionListenerEx;
    }

    public KDCConnectionListenerEx2 GetKDCConnectionListenerEx2() {
        return kdcConnectionListenerEx2;
    }

    public void SetKDCConnectionListenerEx2(KDCConnectionListenerEx2 kdcConnectionListenerEx2)
    {
        this.kdcConnectionListenerEx2 = kdcConnectionListenerEx2;
    }

    public KDCBarcodeDataReceivedListener GetBarcodeDataReceivedListener() {
        return barcodeDataReceivedListener;
    }

    public void SetBarcodeDataReceivedListener(KDCBarcodeDataReceivedListener barcodeDataReceivedListener) {
        this.barcodeDataReceivedListener = barcodeDataReceivedListener;

    }

    public KDCDataReceivedListener GetDataReceivedListener() {
        return dataReceivedListener;
    }

    public void SetDataReceivedListener(KDCDataReceivedListener dataReceivedListener) {
        this.dataReceivedListener = dataReceivedListener;
    }

    public KDCMSRDataReceivedListener GetMSRDataReceivedListener() {
        return msrDataReceivedListener;
    }

    public void SetMSRDataReceivedListener(KDCMSRDataReceivedListener msrDataReceivedListener) {
        this.msrDataReceivedListener = msrDataReceivedListener;
    }

    public KDCNFCDataReceivedListener GetNFCDataReceivedListener() {
        return nfcDataReceivedListener;
    }

    public void SetNFCDataReceivedListener(KDCNFCDataReceivedListener nfcDataReceivedListener) {
        this.nfcDataReceivedListener = nfcDataReceivedListener;
    }

    public KDCGPSDataReceivedListener GetGPSDataReceivedListener() {
        return gpsDataReceivedListener;
    }

    public void SetGPSDataReceivedListener(KDCGPSDataReceivedListener gpsDataReceivedListener) {
        this.gpsDataReceivedListener = gpsDataReceivedListener;
    }

    public KDCErrorListener GetKDCErrorListener()
    {
        return kdcErrorListener;
    }

    public void SetKDCErrorListener(KDCErrorListener errorListener)
    {
        this.kdcErrorListener = errorListener;
    }

    public KPOSDataReceivedListener GetKPOSDataReceivedListener() {
        return posDataReceivedListener;
    }

    public void SetKPOSDataReceivedListener(KPOSDataReceivedListener POSListener) {
        this.posDataReceivedListener = POSListener;
    }

    /**
     * Only a weak reference is kept, so the caller must keep the context alive. The context is
     * also passed to the current connection agent.
     */
    public void SetContext(Context context) {
        wrContext = new WeakReference<>(context);

        if (connectionAgent != null) connectionAgent.setContext(context);
    }

    public boolean IsUsbAutoReconnectEnabled() {
        return settingManager.exist(KDCReaderSettingManager.Setting.AUTO_USB_RECONNECTION);
    }

    /**
     * Returns 0 on success, or 61952 when context is null or the API level is below 18.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public int EnableUsbAutoReconnect(Context context, boolean isEnable) {
        int iRet = KDCConstants.RCODE_UNAVAILABLE;
        if (context == null)  return iRet;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)  return iRet;

        iRet = 0;

        // Any earlier receiver is unregistered first, so enabling twice never registers two
        // receivers. Android throws if the receiver was not registered on this same context.
        if (mKdcUsbReceiver != null) context.unregisterReceiver(mKdcUsbReceiver);
        mKdcUsbReceiver = null;

        if (isEnable) {
            IntentFilter attachfilter = new IntentFilter();
            attachfilter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
            attachfilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
            mKdcUsbReceiver = new KDCUsbBroadcastReceiver(this);
            context.registerReceiver(mKdcUsbReceiver, attachfilter);
            // The setting is recorded so that IsUsbAutoReconnectEnabled reflects it.
            settingManager.add(KDCReaderSettingManager.Setting.AUTO_USB_RECONNECTION);
        } else {
            settingManager.remove(KDCReaderSettingManager.Setting.AUTO_USB_RECONNECTION);
        }
        return iRet;
    }


    /**
     * <p>Set <SPAN style="text-decoration:underline">Connection Mode</SPAN>.<BR>
     * @see                 KDCConstants.ConnectionMode
     * @param mode        Connection Mode
     * @return    iRet      see below<BR>
     *            iRet : Result<br><br>
     *            <code>0:</code> the mode is set or was already active<BR>
     *            <code>61952:</code> the mode is not available on this device<BR>
     */
    public int SetConnectionMode(KDCConstants.ConnectionMode mode) {
        // The current connection is only replaced when the new one was built, so a failed switch
        // keeps the old mode and connection.
        KDCConnection newConnection = null;
        int iRet = KDCConstants.RCODE_UNAVAILABLE;

        if (GetConnectionMode() != mode) {
            switch(mode) {
                case BLUETOOTH_CLASSIC:
                    newConnection = new KDCBluetoothConnection(this, null, secureSocket);
                    settingManager.add(KDCReaderSettingManager.Setting.ACTIVATED);
                    iRet = 0;
                    break;
                case BLUETOOTH_SMART:
                    // BLE mode needs API level 18 and the bluetooth_le system feature. If the weak
                    // context has been cleared, the result is 61952.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)  break;

                    Context context = wrContext.get();

                    if (context != null && context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
                        newConnection = new KDCLeSmartConnection(context, this, null, this, this);
                        settingManager.add(KDCReaderSettingManager.Setting.ACTIVATED);
                        iRet = 0;
                    }
                    break;
                case EZVSP:
                    newConnection = new KDCServiceConnection(this, null, secureSocket);
                    // EZVSP is the only mode that clears ACTIVATED.
                    settingManager.remove(KDCReaderSettingManager.Setting.ACTIVATED);
                    iRet = 0;
                    break;
                case USB_HOST:
                    // USB host mode needs API level 12 and the usb.host system feature.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) break;

                    context = wrContext.get();

                    if (context != null && context.getPackageManager().hasSystemFeature("android.hardware.usb.host")) {
                        newConnection = new KDCUsbConnection(context, this, null, this);
                        settingManager.add(KDCReaderSettingManager.Setting.ACTIVATED);
                        iRet = 0;
                    }
                    break;
                case SOFTWARE_DECODER:
                    context = wrContext.get();

                    if (context != null) {
                        newConnection = new KDCSWDecoderConnection(context, this, null, this);
                        settingManager.add(KDCReaderSettingManager.Setting.ACTIVATED);
                        iRet = 0;
                    }
                    break;
                default:
                    break;
            }

            if(iRet == 0) {
                Log.i("KDCReader", "New Connection Mode : " + mode);
                // The old connection is cleaned up before the new one becomes current.
                cleanupConnection();

                mConnectionMode = mode;
                connection = newConnection;
            }
        } else {
            iRet = 0;
        }

        return  iRet;
    }

    /**
     * Picks the connection mode and agent for targetDevice by its sub-type.
     */
    private void selectConnectionMode(KDCDevice targetDevice) {
        boolean isDecoderAgentUsed = false;

        // Auto mode switching only runs when AUTO_CONNECTION_MODE is set and the mode is not
        // EZVSP. Sub-types other than those listed fall back to Bluetooth classic. If
        // SetConnectionMode fails, it is ignored and the previous mode remains.
        if (settingManager.exist(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE) && GetConnectionMode() != KDCConstants.ConnectionMode.EZVSP) {
            switch (targetDevice.GetSubType()) {
                case "SMART":
                    SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_SMART);
                    break;
                case "USBDEVICE":
                    SetConnectionMode(KDCConstants.ConnectionMode.USB_HOST);
                    break;
                case "SWDECODER":
                    SetConnectionMode(KDCConstants.ConnectionMode.SOFTWARE_DECODER);
                    break;
                default:
                    SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_CLASSIC);
                    break;
            }
        }

        if (GetConnectionMode() != KDCConstants.ConnectionMode.EZVSP) {
            switch (targetDevice.GetSubType()) {
                case "SWDECODER":
                    isDecoderAgentUsed = true;
                    // An existing software-decode agent is reused rather than rebuilt.
                    if (connectionAgent instanceof KDCConnectionSWDecodeAgent) break;

                    if (connectionAgent != null) connectionAgent.dispose();

                    // The decoder context is preferred, with the main context as the fallback.
                    Context context = wrSWDecoderContext.get();

                    if (context != null) {
                        connectionAgent = new KDCConnectionSWDecodeAgent(context);
                    } else connectionAgent = new KDCConnectionSWDecodeAgent(wrContext.get());
                    break;
            }
        }

        // Every other case needs a device agent. An existing one is kept; any other agent is
        // disposed before it is replaced.
        if (isDecoderAgentUsed || connectionAgent instanceof KDCConnectionDeviceAgent) return;

        if (connectionAgent != null) connectionAgent.dispose();

        connectionAgent = new KDCConnectionDeviceAgent(wrContext.get());
    }

    /**
     * <p>Get <SPAN style="text-decoration:underline">Connection Mode</SPAN>.<BR>
     * @see         KDCConstants.ConnectionMode
     * @return            Connection Mode<BR>
     */
    public KDCConstants.ConnectionMode GetConnectionMode() { return mConnectionMode; }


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
                iRet = KDCConstants.RCODE_UNAVAILABLE;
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
        if ((manufacturerData.length() > MAX_MANUFACTURER_DATA)) {
            mManufacturerData = manufacturerData.substring(0, MAX_MANUFACTURER_DATA);
        } else {
            mManufacturerData = manufacturerData;
        }
        mAvailScannedDeviceList.clear();


        if (settingManager.exist(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE)) {
            if (connMode != KDCConstants.ConnectionMode.EZVSP) {
                iRet = SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_SMART);
            } else {
                iRet = KDCConstants.RCODE_UNAVAILABLE;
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
        int ret = KDCConstants.RCODE_UNKNOWN_FAILED;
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

        // A new ServiceConnection is made on each setup, after an earlier binding is released. It
        // must be assigned before bindService, which passes it to the platform.
        unBindService();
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

    private void setEventFired(boolean fired) {
        this.eventFired = fired;
    }


    @Override
    public void onDeviceDataReceived(KDCData kdcData) {
        // The event flag is cleared before any check, so every early return below leaves it
        // unfired. Only a worker thread that runs to the end sets it back to true.
        setEventFired(false);

        if (null == kdcData) {
            Log.e("KDCReader", "wedgeData is null.");
            return;
        }

        // 3 is the connected state
        int connState = mConnectionState;
        if (KDCConstants.CONNECTION_STATE_CONNECTED != connState) {
            Log.e("KDCReader", "KDC Device is not connected.");
            return;
        }

        boolean isHandled = false;

        switch (kdcData._dataType) {
            case BARCODE:
                if (barcodeDataReceivedListener != null) {
                    // Interrupting the previous worker only sets its interrupt flag. A listener
                    // already running keeps running unless it checks that flag, so two callbacks
                    // can overlap.
                    if (barcodeThread != null)
                        barcodeThread.interrupt();

                    // The beep plays only for the device agent and only when the record carries
                    // data. A barcode with null data, such as one made by onNoBarcodeDataReceived,
                    // reaches the listener silently.
                    if (connectionAgent instanceof KDCConnectionDeviceAgent && kdcData._data != null) {
                        switch (readingBeep) {
                            case TONE: {
                                try {
                                    if (toneGenerator != null) {
                                        // Stopping first restarts the tone on rapid scans instead
                                        // of leaving the earlier one playing; the tone lasts 150
                                        // ms.
                                        toneGenerator.stopTone();
                                        toneGenerator.startTone(toneType, READING_BEEP_TONE_DURATION);
                                    }
                                } catch (RuntimeException e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                            case SOUND: {
                                if (soundPool != null) {
                                    soundPool.stop(streamId);
                                    // Plays at full left and right volume, priority 0, no loop and
                                    // normal rate.
                                    streamId = soundPool.play(soundId, 1f, 1f, 0, 0, 1f);
                                }
                                break;
                            }
                        }
                    }

                    barcodeThread = new BarcodeDataThread(this, kdcData);
                    barcodeThread.start();
                    isHandled = true;
                }
                break;
            case NFC:
            case UHF_LIST: {
                // A UHF tag already seen returns from the whole method, not just the switch. A
                // repeat therefore reaches neither the NFC listener nor the generic data listener,
                // and the event stays unfired. Tags with null data are never recorded and always
                // pass.
                if (isUniqueUhfEnabled) {
                    if (kdcData.GetNFCTagType() == KDCConstants.NFCTag.RFID) {
                        String uhfData = kdcData.GetNFCData();
                        if (uhfData != null) {
                            if (uniqueUhfData.containsKey(uhfData))
                                return;
                            // The tag data is both key and value; the map serves only as a set of
                            // data values already delivered.
                            uniqueUhfData.put(uhfData, uhfData);
                        }
                    }
                }

                if (nfcDataReceivedListener != null) {
                    if (nfcThread != null)
                        nfcThread.interrupt();

                    nfcThread = new NFCDataThread(this, kdcData);
                    nfcThread.start();
                    isHandled = true;
                }
                break;
            }
            case MSR:
                if (msrDataReceivedListener != null) {
                    if (msrThread != null)
                        msrThread.interrupt();

                    msrThread = new MSRDataThread(this, kdcData);
                    msrThread.start();
                    isHandled = true;
                }
                break;
            case GPS:
                if (gpsDataReceivedListener != null) {
                    if (gpsThread != null)
                        gpsThread.interrupt();

                    gpsThread = new GPSDataThread(this, kdcData);
                    gpsThread.start();
                    isHandled = true;
                }
                break;
            default:
                break;
        }

        // The generic listener is a fallback. It gets a record only when no listener exists for
        // its type, or when the type has no case above. A barcode record with a barcode listener
        // never reaches it.
        if (!isHandled && dataReceivedListener != null) {
            if (dataThread != null)
                dataThread.interrupt();

            dataThread = new DataThread(this, kdcData);
            dataThread.start();
        }
    }

    @Override
    public void onDeviceDataReceived(KPOSData posData) {
        // Data that fails to parse is dropped without any callback.
        if (posData.ParseData()) {
            if (posDataReceivedListener == null)
                return;

            if (posThread != null)
                posThread.interrupt();

            posThread = new KPOSDataThread(this, posData);
            posThread.start();
        }
    }

    @Override
    public void onNoBarcodeDataReceived() {
        // Only a pending software trigger gets a reply. The empty barcode record lets the barcode
        // listener see that the trigger read nothing; a hardware trigger gets no callback.
        if (bIsSoftwareTrigger) {
            KDCData wedgeData = new KDCData();
            wedgeData._dataType = KDCConstants.DataType.BARCODE;
            onDeviceDataReceived(wedgeData);
        }
    }

    @Override
    public boolean isDecryptRequired() {
        return isDecryptEnabled;
    }

    @Override
    public byte[] requestDecryptKey() {
        return aesKey;
    }

    /**
     * Interrupts any configuration work, then wakes every thread waiting on connCond.
     */
    private void connectionNone() {
        if (configThread != null) {
            configThread.interrupt();
        }

        long time = System.currentTimeMillis();

        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "connLock cnt:" + connLock.getHoldCount());
        notifyDisconnection();
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "The time used to send signal all " + (System.currentTimeMillis() - time) + "ms");
    }

    private void connectionLost() {
        if (configThread != null) {
            configThread.interrupt();
        }

        long time = System.currentTimeMillis();

        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "connLock cnt:" + connLock.getHoldCount());
        notifyDisconnection();
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "The time used to send signal all " + (System.currentTimeMillis() - time) + "ms");

        // disconnectByUser is reset only on a lost connection, never on the none or failed paths.
        synchronized (KDCReader.this) {
            disconnectByUser = false;
        }
    }

    /**
     * Unlike the other two paths, this one leaves configThread running.
     */
    private void connectionFailed() {
        long time = System.currentTimeMillis();

        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "connLock cnt:" + connLock.getHoldCount());
        notifyDisconnection();
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "The time used to send signal all " + (System.currentTimeMillis() - time) + "ms");
    }

    /**
     * The lock must be held around signalAll, or the Condition throws
     * IllegalMonitorStateException; the finally releases it even if signalling throws.
     */
    private void sendSignal(final Lock lock, final Condition condition) {
        lock.lock();
        try {
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    private void notifyDisconnection() {
        // The agent handles the disconnection before waiters wake, so a woken waiter sees the
        // agent already updated.
        connectionAgent.handleDisconnection();
        sendSignal(connLock, connCond);
    }

    public KDCDevice<?> GetConnectedDeviceEx() {
        // Returns null while not connected, even if a current device is set.
        return IsConnected() ? getCurrentDevice() : null;
    }

    public KDCDevice<?> GetCurrentDeviceEx() {
        return getCurrentDevice();
    }

    public String GetConnectedDeviceName() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.GetBluetoothName() : "";
    }

    void enableSecureSocket(boolean isSecure) {
        if (connection != null) {
            connection.enableSecureSocket(isSecure);
        }
    }

    public void EnableAttachType(boolean attach) {
        kdcSyncOptions.attachType = attach;
    }

    public void EnableAttachSerialNumber(boolean attach) {
        kdcSyncOptions.attachSerialNumber = attach;
    }

    public void EnableAttachTimestamp(boolean attach) {
        kdcSyncOptions.attachTimestamp = attach;
    }

    public void EnableAttachLocation(boolean attach) {
        kdcSyncOptions.attachLocation = attach;
    }

    public void EnableAttachAppQuantity(boolean attach) {
        kdcSyncOptions.attachAppQuantity = attach;
    }

    public void SetDataDelimiter(KDCConstants.DataDelimiter delimiter) {
        kdcSyncOptions.dataDelimiter = delimiter;
    }

    public void SetRecordDelimiter(KDCConstants.RecordDelimiter delimiter) {
        kdcSyncOptions.recordDelimiter = delimiter;
    }

    public KDCDeviceInfo GetKDCDeviceInfo() {
        return kdcDeviceInfo;
    }

    public String GetKDCModelName() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.GetModelName() : "";
    }

    public String GetKDCSerialNumber() {
        if (kdcDeviceInfo != null) {
            // The cached serial is replaced only by a non-empty reply. A null or empty reply keeps
            // the old value, and "" is returned when there is no device info.
            String serialNumber = getSerialNumber();
            if (serialNumber != null && !serialNumber.isEmpty()) {
                kdcDeviceInfo.setSerialNumber(serialNumber);
            }
        }

        return kdcDeviceInfo != null ? kdcDeviceInfo.GetSerialNumber() : "";
    }

    public String GetKDCFirmwareVersion() {
        return GetKDCFirmwareVersion(false);
    }

    public String GetKDCFirmwareVersion(boolean goToPeripheral) {
        // With goToPeripheral the device is queried, and a non-null reply also refreshes the
        // cache. Without it only the cached value is read, and "" is returned when nothing is
        // cached.
        if (goToPeripheral) {
            String version = getFirmwareVersion();
            if (kdcDeviceInfo != null && version != null) {
                kdcDeviceInfo.setFirmwareVersion(version);
            }

            return version != null ? version : "";
        }
        return kdcDeviceInfo != null ? kdcDeviceInfo.GetFirmwareVersion() : "";
    }

    public String GetKDCFirmwareBuild() {
        KDCCommandResult res = execCommand(new KDCCommand("Iv"));
        return res.getResult();
    }

    public BluetoothDevice GetBluetoothDevice() {
        KDCDevice<?> device = getCurrentDevice();
        // A connected device that is not a Bluetooth device yields null.
        if (device != null && device.GetDevice() instanceof BluetoothDevice) {
            return (BluetoothDevice) device.GetDevice();
        }
        return null;
    }

    public String GetBluetoothName() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.GetBluetoothName() : "";
    }

    public String GetBluetoothAddress() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.GetBluetoothAddress() : "";
    }

    public BluetoothDevice GetConnectedDevice() {
        KDCDevice<?> device = getCurrentDevice();
        if (device != null && device.GetDevice() instanceof BluetoothDevice) {
            return (BluetoothDevice) device.GetDevice();
        }
        return null;
    }

    public boolean IsModel2D() {
        // Every capability check answers false while no device info is present.
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsModel2D() : false;
    }

    public boolean IsDisplay() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsDisp() : false;
    }

    public boolean IsMSRSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsMSR() : false;
    }

    public boolean IsGPSSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsGPS() : false;
    }

    public boolean IsUHFSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsUHF() : false;
    }

    public boolean IsNFCSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsNFC() : false;
    }

    public boolean IsVibratorSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsVib() : false;
    }

    public boolean IsFlashSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsFlash() : false;
    }

    public boolean IsKeyPadSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsKeypad() : false;
    }

    public boolean IsBarcodeSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsBarcode() : false;
    }

    public boolean IsWiFiSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsWiFi() : false;
    }

    public boolean IsPOSSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsPOS() : false;
    }

    public boolean IsPassportReaderSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsPassportReader() : false;
    }

    public boolean IsFingerPrintSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsFingerPrint() : false;
    }

    public boolean IsBluetoothSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsBluetooth() : false;
    }

    public boolean IsMSRICSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsMSRIC() : false;
    }

    public boolean IsSocialDistanceSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsSocialDistance() : false;
    }

    public boolean IsOCRSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsOCR() : false;
    }

    public boolean IsMRZSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsMRZ() : false;
    }

    public boolean IsNewArchitectureModel() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsNewArchitectureModel() : false;
    }

    public boolean IsFeatureInformationExSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsFeatureInformationEx() : false;
    }

    public boolean IsSLEDSupported() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.IsSLED() : false;
    }

    private boolean isUHFAttached() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.isUHFAttached() : false;
    }

    private boolean isMSRICAttached() {
        return kdcDeviceInfo != null ? kdcDeviceInfo.isMSRICAttached() : false;
    }

    public boolean IsWiFiInstalled() {
        // Unsupported Wi-Fi returns false without sending a command. Most other Wi-Fi calls below
        // send regardless of IsWiFiSupported.
        if (!IsWiFiSupported())
            return false;

        KDCCommandResult ret = execCommand(new KDCCommand("GwQ"));

        return KDCConverter.ToBoolean(ret.getRawResult());
    }

    public boolean EnableWiFiPower(boolean enable) {
        if (!IsWiFiSupported())
            return false;

        KDCCommandResult res = execCommand(new KDCCommand("GwPS",
                enable));

        return res.getStatus();
    }

    public boolean IsWiFiPowerEnabled() {
        KDCCommandResult ret = execCommand(new KDCCommand("GwPG"));

        return KDCConverter.ToBoolean(ret.getRawResult());
    }

    public boolean EnableWiFiAutoConnect(boolean enable) {
        KDCCommandResult res = execCommand(new KDCCommand(
                "GwCS",
                enable));
        return res.getStatus();
    }

    public boolean IsWiFiAutoConnectEnabled() {
        KDCCommandResult ret = execCommand(new KDCCommand(
                "GwCG"));
        return KDCConverter.ToBoolean(ret.getRawResult());
    }

    public boolean SetWiFiServerIPAddress(String ipAddress) {
        KDCCommand command;

        command = new KDCCommand(
                "GwSIS",
                ipAddress != null ? ipAddress : "0.0.0.0").setTerminator("\r");

        KDCCommandResult res = execCommand(command);

        return res.getStatus();
    }

    public String GetWiFiServerIPAddress() {
        KDCCommandResult ret = execCommand(new KDCCommand("GwSIG"));

        return ret.getResult();
    }

    public boolean SetWiFiServerURLAddress(String urlAddress) {
        KDCCommand command;

        command = new KDCCommand(
                "GwSUS",
                urlAddress != null ? urlAddress : "").setTerminator("\r");

        KDCCommandResult res = execCommand(command);

        return res.getStatus();
    }

    public String GetWiFiServerURLAddress() {
        KDCCommandResult ret = execCommand(new KDCCommand("GwSUG"));

        return ret.getResult();
    }

    public boolean SetWiFiServerPortNumber(int portNumber) {
        KDCCommand command;

        command = new KDCCommand(
                "GwSNS",
                portNumber).setTerminator("#");

        KDCCommandResult res = execCommand(command);

        return res.getStatus();
    }

    public int GetWiFiServerPortNumber() {
        KDCCommandResult ret = execCommand(new KDCCommand("GwSNG"));

        return KDCConverter.ToInt32(ret.getRawResult());
    }

    public boolean SetWiFiProtocol(KDCConstants.WiFiProtocol protocol) {
        KDCCommand command;

        // A null protocol returns false without contacting the device.
        if (null == protocol)
            return false;

        command = new KDCCommand(
                "GwSLS",
                protocol.ordinal()).setTerminator("#");

        KDCCommandResult res = execCommand(command);

        return res.getStatus();
    }

    public KDCConstants.WiFiProtocol GetWiFiProtocol() {
        KDCCommandResult ret = execCommand(new KDCCommand("GwSLG"));

        // UDP is returned when the reply matches no ordinal, including a reply that fails to
        // convert to a known index.
        KDCConstants.WiFiProtocol protocol = KDCConstants.WiFiProtocol.UDP;

        int index = KDCConverter.ToInt32(ret.getRawResult());
        for (KDCConstants.WiFiProtocol item : KDCConstants.WiFiProtocol.values()) {
            if (index == item.ordinal()) {
                protocol = item;
                break;
            }
        }

        return protocol;
    }

    public boolean EnableWiFiSSL(boolean enable) {
        KDCCommandResult res = execCommand(new KDCCommand(
                "GwSSS",
                enable));

        return res.getStatus();
    }

    public boolean IsWiFiSSLEnabled() {
        KDCCommandResult ret = execCommand(new KDCCommand("GwSSG"));

        return KDCConverter.ToBoolean(ret.getRawResult());
    }

    public boolean SetWiFiServerPage(String page) {
        KDCCommand command;

        command = new KDCCommand(
                "GwSPS",
                page != null ? page : "").setTerminator("\r");

        KDCCommandResult res = execCommand(command);

        return res.getStatus();
    }

    public String GetWiFiServerPage() {
        KDCCommandResult ret = execCommand(new KDCCommand("GwSPG"));

        return ret.getResult();
    }

    public boolean SetWiFiCertification(byte[] certData) {
        // A null certificate returns false without sending. Otherwise the byte length is sent
        // ahead of the data.
        if (null == certData)
            return false;

        KDCCommandResult res = execCommand(new KDCCommand(
                "GwSCS", certData.length, certData));

        return res.getStatus();
    }

    public byte[] GetWiFiCertification() {
        KDCCommandResult ret = execCommand(new KDCCommand(
                "GwSCG"));

        byte[] certData = null;
        // A failed status or missing raw result yields null rather than an empty array.
        if (ret.getStatus() && ret.getRawResult() != null) {
            // the first two bytes of the raw result are skipped
            certData = new byte[ret.getRawResult().length - 2];
            // For a 10-byte raw result, bytes 2 through 9 are copied into an 8-byte certificate.
            System.arraycopy(ret.getRawResult(), 2, certData, 0, ret.getRawResult().length - 2);
        }

        return certData;
    }


	/**
	 * <br/>
	 * Sets the SSID used by the reader's Wi-Fi Access Point (AP) mode.
	 * <br/>
	 * <br/>
	 * @param ssid the new SSID to set
	 * @return true if the SSID was set successfully; false otherwise
	 */
	public boolean SetWiFiApSSID(String ssid)
	{
		// A null SSID is sent as an empty argument. This command ends with "\r", whereas the
		// numeric setters in this class end with "#".
		KDCCommand cmd = new KDCCommand("GwASS", (ssid != null) ? ssid : "").setTerminator("\r");
		KDCCommandResult result = execCommand(cmd);
		return result.getStatus();
	}

	/**
	 * <br/>
	 * Gets the SSID currently in use by the reader's Wi-Fi Access Point (AP) mode.
	 * <br/>
	 * <br/>
	 * @return the current SSID string
	 */
	public String GetWiFiApSSID()
	{
		KDCCommandResult result = execCommand(new KDCCommand("GwASG"));
		return result.getResult();
	}

	/**
	 * <br/>
	 * Sets the passcode for the reader's Wi-Fi Access Point (AP) mode.
	 * <br/>
	 * <br/>
	 * @param passcode the new passcode to set
	 * @return true if the passcode was set successfully; false otherwise
	 */
	public boolean SetWiFiApPasscode(String passcode)
	{
		// A null passcode is sent as an empty argument, terminated with "\r" like the SSID setter.
		KDCCommand cmd = new KDCCommand("GwAPS", (passcode != null) ? passcode : "").setTerminator("\r");
		KDCCommandResult result = execCommand(cmd);
		return result.getStatus();
	}

	/**
	 * <br/>
	 * Gets the passcode currently in use by the reader's Wi-Fi Access Point (AP) mode.
	 * <br/>
	 * <br/>
	 * @return the current passcode string
	 */
	public String GetWiFiApPasscode()
	{
		KDCCommandResult result = execCommand(new KDCCommand("GwAPG"));
		return result.getResult();
	}

	/**
	 * <br/>
	 * Gets the KDC Reader's current connection mode.
	 * <br/>
	 * <br/>
	 * @return {@link KDCConnectionMode} indicating the current KDC connection mode
	 */
	public KDCConstants.KDCConnectionMode GetKDCConnectionMode()
	{
		KDCCommandResult result = execCommand(new KDCCommand("GhCG"));
		return KDCConstants.KDCConnectionMode.getMode(KDCConverter.ToInt32(result.getRawResult()));
	}

	/**
	 * <br/>
	 * Sets the desired KDC Reader connection mode.
	 * <br/>
	 * <br/>
	 * @param mode desired {@link KDCConnectionMode} to set up
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean SetKDCConnectionMode(KDCConstants.KDCConnectionMode mode)
	{
		if (mode == null)
			return false;

		// A null mode returns false before anything is sent. The enum's getValue() is the wire
		// value.
		KDCCommand cmd = new KDCCommand("GhCS", mode.getValue()).setTerminator("#");
		KDCCommandResult result = execCommand(cmd);
		return result.getStatus();
	}

	/**
	 * <br/>
	 * Gets the state indicating whether the KDC Reader is currently charging.
	 * <br/>
	 * <br/>
	 * @return true if the reader is charging; false otherwise
	 */
	public boolean GetChargingStatus()
	{
		KDCCommandResult result = execCommand(new KDCCommand("GhPG"));
		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * <br/>
	 * Starts or stops charging on the KDC Reader.
	 * <br/>
	 * <br/>
	 * @param isStart pass in true to start charging; false to stop it
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean SetChargingStatus(boolean isStart)
	{
		// The boolean form of KDCCommand carries the on/off argument. No terminator is set, unlike
		// the numeric setters.
		KDCCommandResult result = execCommand(new KDCCommand("GhPS", isStart));
		return result.getStatus();
	}

	/**
	 * <br/>
	 * Gets the reader's current threshold to start charging.
	 * <br/>
	 * <br/>
	 * @return {@link ChargingThreshold} indicating the battery level to start charging
	 */
	public KDCConstants.ChargingThreshold GetChargingThreshold()
	{
		KDCCommandResult result = execCommand(new KDCCommand("GhTG"));
		return KDCConstants.ChargingThreshold.getThreshold(KDCConverter.ToInt32(result.getRawResult()));
	}

	/**
	 * <br/>
	 * Sets the battery charge level to start charging.
	 * <br/>
	 * <br/>
	 * @param threshold desired {@link ChargingThreshold} to set up
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean SetChargingThreshold(KDCConstants.ChargingThreshold threshold)
	{
		if (threshold == null)
			return false;

		// A null threshold returns false before anything is sent. GetValue() is sent with a "#"
		// terminator.
		KDCCommand command = new KDCCommand("GhTS", threshold.GetValue()).setTerminator("#");
		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}

	/**
	 * <br/>
	 * Gets the time when the KDC Reader automatically turns itself off.
	 * <br/>
	 * <br/>
	 * @return {@link HibernationTimeout} of the current hibernation timeout value
	 */
	public KDCConstants.HibernationTimeout GetHibernationTimeout()
	{
		KDCCommandResult result = execCommand(new KDCCommand("GPHG"));
		return KDCConstants.HibernationTimeout.getHibernationTimeoutByValue(KDCConverter.ToInt32(result.getRawResult()));
	}

	/**
	 * <br/>
	 * Sets the desired hibernation timeout of the KDC Reader.
	 * <br/>
	 * <br/>
	 * @param timeout desired {@link HibernationTimeout} to set up
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean SetHibernationTimeout(KDCConstants.HibernationTimeout timeout)
	{
		if (timeout == null)
			return false;

		// A null timeout returns false before anything is sent. GetValue() is sent with a "#"
		// terminator.
		KDCCommand command = new KDCCommand("GPHS", timeout.GetValue()).setTerminator("#");
		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}

	/**
	 * <br/>
	 * Sends an KDC command to the KDC Reader.
	 * <br/>
	 * <br/>
	 * @param cmd command array to send to the KDC Reader
	 * @param timeoutMs timeout in millisecond to wait for the response
	 * @param isNeedWakeup pass in true to wake up the device first; false otherwise
	 * @return an instance of {@link KDCRawResult}; null if not connected or not waiting for a response
	 */
	public KDCRawResult SendKDCCommand(byte[] cmd, int timeoutMs, boolean isNeedWakeup)
	{
		KDCCommand command = new KDCCommand(cmd);
		KDCRawResult rawResult = null;

		// A null command or missing connection skips sending entirely and returns null. A
		// non-positive timeout also returns null, because nothing waits for a reply.
		if (cmd != null && IsConnected())
		{
			command.setWakeupNeeded(isNeedWakeup);

			if (timeoutMs > 0)
			{
				// Send command with specific timeout in ms
				command.setWaitTime(timeoutMs);

				KDCCommandResult result = execCommand(command);
				// Raw bytes and status are returned together, so callers can tell a failed
				// exchange from an empty reply.
				rawResult = new KDCRawResult(result.getRawResult(), result.getStatus());
			}
			else
			{
				// timeoutMs of 0 or less means do not wait
				execCommandNoWait(command);
			}
		}

		return rawResult;
	}

	/**
	 * <br/>
	 * Gets the KDC Reader battery level.
	 * <br/>
	 * <br/>
	 * @return the battery level value
	 */
	public int GetExtendedBatteryLevel()
	{
		KDCCommandResult result = execCommand(new KDCCommand("Gx"));
		return KDCConverter.ToInt32(result.getRawResult());
	}

	/**
	 * <br/>
	 * Indicates whether low battery power off is enabled or not.
	 * <br/>
	 * <br/>
	 * @return true if low battery power off is enabled; false otherwise
	 */
	public boolean IsLowBatteryPowerOffEnabled()
	{
		KDCCommandResult result = execCommand(new KDCCommand("GyPG"));
		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * <br/>
	 * Enables low battery power off.
	 * <br/>
	 * <br/>
	 * @param isEnabled pass in true to enable; false otherwise
	 * @return true if the operation was successfully completed; false otherwise
	 */
	public boolean EnableLowBatteryPowerOff(boolean isEnabled)
	{
		KDCCommandResult result = execCommand(new KDCCommand("GyPS", isEnabled));
		return result.getStatus();
	}

	/**
	 * <br/>
	 * Gets the USB mode the KDC Reader is currently configured
	 * <br/>
	 * <br/>
	 * @return {@link USBMode} of the current USB mode; null if the operation failed.
	 */
	public KDCConstants.USBMode GetUSBMode()
	{
		KDCCommandResult result = execCommand(new KDCCommand("GnUG"));
		// A failed query returns null instead of mapping whatever raw bytes came back.
		return (result.getStatus()) ?
				KDCConstants.USBMode.getUSBModeByValue(KDCConverter.ToInt32Ex(result.getRawResult())) :
				null;
	}

	/**
	 * <br/>
	 * Sets the desired USB mode to the KDC Reader.
	 * <br/>
	 * <br/>
	 * The command is sent without waiting for a response.
	 * <br/>
	 * @param mode desired {@link USBMode} to set up
	 */
	public void SetUSBMode(KDCConstants.USBMode mode)
	{
		if (mode == null)
			return;

		KDCCommand command = new KDCCommand("GnUS", mode.GetValue()).setTerminator("#");
		// Sent without waiting, so this method cannot report whether the device accepted the new
		// USB mode.
		execCommandNoWait(command);
	}

	/**
	 * <br/>
	 * Sets the KDC Reader's internal reading beep.
	 * <br/>
	 * <br/>
	 * @param beep desired {@link ReadingBeep} to set up
	 */
	public void GenerateReadingBeep(KDCConstants.ReadingBeep beep)
	{
		// A null argument maps to NONE, so readingBeep is never null.
		this.readingBeep = (beep != null) ? beep : KDCConstants.ReadingBeep.NONE;
	}

	/**
	 * <br/>
	 * Sets the desired type of tone used by the device itself to generate a beep.
	 * <br/>
	 * <br/>
	 * @param toneType desired {@link ToneGenerator#TONE_DTMF_0} ~ {@link ToneGenerator#TONE_PROP_PROMPT}
	 */
	public void SetReadingBeepToneType(int toneType)
	{
		// Stored as given, with no range check against the documented ToneGenerator range.
		this.toneType = toneType;
	}

	/**
	 * <br/>
	 * Overrides the device's internal beep and sets up a user provided audio file as an audio on reading.
	 * <br/>
	 * <br/>
	 * @param context Context
	 * @param resId Resource id of the audio file
	 */
	public void SetReadingBeepSound(Context context, int resId)
	{
		// With no SoundPool this is a no-op. Otherwise the previous sound is unloaded before the
		// new one is loaded, so only one reading sound is held at a time.
		if (soundPool != null)
		{
			soundPool.unload(soundId);
			soundId = soundPool.load(context, resId, 1);
		}
	}

	/**
	 * <br/>
	 * Indicates whether the scan key event is enabled or not.
	 * <br/>
	 * <br/>
	 * @return true if enabled; false otherwise
	 */
	public boolean IsScanKeyEventEnabled()
	{
		KDCCommandResult result = execCommand(new KDCCommand("GVEG"));
		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * <br/>
	 * Enables or disables the scan key event.
	 * <br/>
	 * <br/>
	 * @param isEnabled pass in true to enable; false to disable
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean EnableScanKeyEvent(boolean isEnabled)
	{
		KDCCommandResult result = execCommand(new KDCCommand("GVES", isEnabled));
		return result.getStatus();
	}


	/**
	 * Gets the state indicating whether the KDC Reader is currently being charged or not.
	 * <br/>
	 * <br/>
	 * @return true if the reader is charged; false otherwise
	 */
	public boolean IsKDCChargingStatus()
	{
		KDCCommandResult result = execCommand(new KDCCommand("GVb"));
		return result.getStatus();
	}


	/**
	 * Gets the model features string available in the KDC Reader
	 * <br/>
	 * <br/>
	 * @return model features string
	 */
	public String GetModelFeatureString()
	{
		KDCCommandResult result = execCommand(new KDCCommand("IC"));
		return result.getResult();
	}

	/**
	 * <br/>
	 * Tries to wake up the KDC for the specified period of time.
	 * <br/>
	 * <br/>
	 * @param timeoutMs integer value of time to stay awake (wait) in milliseconds
	 * @return true if successful; false otherwise
	 */
	public boolean Wakeup(int timeoutMs)
	{
		// This command is itself the wake-up, so the automatic wake-up step is turned off.
		// timeoutMs is used directly as the wait time.
		KDCCommand command = new KDCCommand("W")
				.setWakeupNeeded(false)
				.setWaitTime(timeoutMs);
		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}

	/**
	 * <br/>
	 * Indicates whether Power supply to UHF enabled or not.
	 * <br/>
	 * <br/>
	 * @return true if enabled; false otherwise
	 */
	public boolean IsUHFPowerEnabled()
	{
		// Gated on isUHFAttached, while most UHF settings below are gated on IsUHFSupported
		// instead. Both return false without sending anything when the gate fails.
		if (!isUHFAttached())
			return false;

		KDCCommandResult result = execCommand(new KDCCommand("GRUPG"));
		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * <br/>
	 * Enables or disables power supply to UHF.
	 * <br/>
	 * <br/>
	 * @param isEnabled pass in true to enable power; false otherwise
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean EnableUHFPower(boolean isEnabled)
	{
		if (!isUHFAttached())
			return false;

		KDCCommandResult result = execCommand(new KDCCommand("GRUPS", isEnabled));
		return result.getStatus();
	}

	/**
	 * <br/>
	 * Gets the time interval for automatically powering on the UHF device.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @return {@link UHFPowerTime} the current power on time; null if the operation failed
	 */
	public KDCConstants.UHFPowerTime GetUHFPowerOnTime()
	{
		KDCConstants.UHFPowerTime powerOnTime = null;

		if (IsUHFSupported())
		{
			KDCCommandResult result = execCommand(new KDCCommand("GRUOG"));
			powerOnTime = (result.getStatus()) ?
					KDCConstants.UHFPowerTime.getPowerTime(KDCConverter.ToInt32(result.getRawResult())) :
					null;
		}

		return powerOnTime;
	}

	/**
	 * <br/>
	 * Sets the time interval for automatically power On UHF device.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @param powerTime {@link UHFPowerTime}
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean SetUHFPowerOnTime(KDCConstants.UHFPowerTime powerTime)
	{
		boolean bRet = false;

		if (IsUHFSupported() && powerTime != null)
		{
			// The enum ordinal is what goes on the wire, while the getter maps back with
			// getPowerTime(int). Reordering UHFPowerTime constants changes both directions.
			KDCCommand command = new KDCCommand("GRUOS", powerTime.ordinal()).setTerminator("#");
			KDCCommandResult result = execCommand(command);
			bRet = result.getStatus();
		}

		return bRet;
	}

	/**
	 * <br/>
	 * Gets the time interval for automatically powering off the UHF device
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @return {@link UHFPowerTime} the current power off time; null if the operation failed
	 */
	public KDCConstants.UHFPowerTime GetUHFPowerOffTime()
	{
		KDCConstants.UHFPowerTime powerOffTime = null;

		if (IsUHFSupported())
		{
			KDCCommandResult result = execCommand(new KDCCommand("GRUFG"));
			powerOffTime = (result.getStatus()) ?
					KDCConstants.UHFPowerTime.getPowerTime(KDCConverter.ToInt32(result.getRawResult())) :
					null;
		}

		return powerOffTime;
	}

	/**
	 * <br/>
	 * Sets the time interval for automatically power Off UHF device.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @param powerOffTime {@link UHFPowerTime}
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean SetUHFPowerOffTime(KDCConstants.UHFPowerTime powerOffTime)
	{
		boolean bRet = false;

		if (IsUHFSupported() && powerOffTime != null)
		{
			// Same ordinal encoding as SetUHFPowerOnTime, so the same UHFPowerTime ordering
			// governs both the on and off intervals.
			KDCCommand command = new KDCCommand("GRUFS", powerOffTime.ordinal()).setTerminator("#");
			KDCCommandResult result = execCommand(command);
			bRet = result.getStatus();
		}

		return bRet;
	}

	/**
	 * <br/>
	 * Gets the current report format command in used.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @return {@link UHFDataFormat} of the current data format; null if the operation failed
	 */
	public KDCConstants.UHFDataFormat GetUHFDataFormat()
	{
		KDCConstants.UHFDataFormat dataFormat = null;

		if (IsUHFSupported())
		{
			KDCCommandResult result = execCommand(new KDCCommand("GRUDG"));
			dataFormat = (result.getStatus()) ?
					KDCConstants.UHFDataFormat.getDataFormat(KDCConverter.ToInt32(result.getRawResult())) :
					null;
		}

		return dataFormat;
	}

	/**
	 * <br/>
	 * sets the desired data format to be used.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @param dataFormat the {@link UHFDataFormat} to use
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean SetUHFDataFormat(KDCConstants.UHFDataFormat dataFormat)
	{
		boolean bRet = false;

		if (IsUHFSupported() && dataFormat != null)
		{
			// The ordinal is sent, so the UHFDataFormat constant order must match what
			// getDataFormat(int) expects when reading it back.
			KDCCommand command = new KDCCommand("GRUDS", dataFormat.ordinal()).setTerminator("#");
			KDCCommandResult result = execCommand(command);
			bRet = result.getStatus();

			// The cached format in kdcDeviceInfo is updated only after the device accepts the
			// change. It is skipped when no device info is held.
			if (bRet && kdcDeviceInfo != null)
				kdcDeviceInfo.setUhfDataFormat(dataFormat);
		}

		return bRet;
	}

	/**
	 * <br/>
	 * Gets the power level which has been set in the UHF device.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @return {@link UHFPowerLevel} of the current power level; null if the operation failed
	 */
	public KDCConstants.UHFPowerLevel GetUHFPowerLevel()
	{
		KDCConstants.UHFPowerLevel powerLevel = null;

		if (IsUHFSupported())
		{
			KDCCommandResult result = null;
			int powerLevelInt;

			// With no cached device info, the type falls back to MODULE_DETACHED, which lands in
			// the default branch and uses the GRUAG command instead of GRUIG.
			KDCConstants.UHFModuleType moduleType = (kdcDeviceInfo != null) ?
					kdcDeviceInfo.getUhfModuleType() :
					KDCConstants.UHFModuleType.MODULE_DETACHED;

			switch (moduleType)
			{
				// Valid operation for all below constants
				case MODULE_0_5W_TYPE2:
				case MODULE_1_0W_TYPE3:
				case MODULE_1_0W_TYPE4:
				{
					result = execCommand(new KDCCommand("GRUIG"));
					if (result.getStatus())
					{
						powerLevelInt = KDCConverter.ToInt32Ex(result.getRawResult());
						// The device reports the power level offset by 18, so the raw value is
						// shifted down to an enum index. For example, a raw 21 gives
						// getPowerLevel(3). A raw value below 18 leaves powerLevel null, the same
						// as a failed query.
						if (powerLevelInt >= UHF_NON_ZERO_DBM_BASE_VALUE) // Limited to UHFPowerLevel 0 or above (18 is 0x12)
							powerLevel = KDCConstants.UHFPowerLevel.getPowerLevel(powerLevelInt - UHF_NON_ZERO_DBM_BASE_VALUE);
					}
					break;
				}
				default:
				{
					result = execCommand(new KDCCommand("GRUAG"));
					powerLevel = (result.getStatus()) ?
							KDCConstants.UHFPowerLevel.getPowerLevel(KDCConverter.ToInt32(result.getRawResult())) :
							null;
					break;
				}
			}

		}

		return powerLevel;
	}

	/**
	 * <br/>
	 * Sets the power measured in db.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @param powerLevel {@link UHFPowerLevel}
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean SetUHFPowerLevel(KDCConstants.UHFPowerLevel powerLevel)
	{
		boolean bRet = false;

		// Gated on isUHFAttached, whereas GetUHFPowerLevel is gated on IsUHFSupported.
		if (isUHFAttached() && powerLevel != null)
		{
			KDCCommand command = null;
			KDCCommandResult result = null;

			KDCConstants.UHFModuleType moduleType = (kdcDeviceInfo != null) ?
					kdcDeviceInfo.getUhfModuleType() :
					KDCConstants.UHFModuleType.MODULE_DETACHED;

			switch (moduleType)
			{
				// Valid operation for all below constants
				case MODULE_0_5W_TYPE2:
				case MODULE_1_0W_TYPE3:
				case MODULE_1_0W_TYPE4:
				{
					// For these module types the written value is the ordinal plus 18, which
					// mirrors the subtraction in GetUHFPowerLevel. For example, ordinal 3 is sent
					// as 21. Reordering UHFPowerLevel constants changes what reaches the device.
					// The 5000 ms wait applies to both branches.
					command = new KDCCommand("GRUIS", powerLevel.ordinal() + UHF_NON_ZERO_DBM_BASE_VALUE).setTerminator("#").setWaitTime(5000);
					result = execCommand(command);
					bRet = result.getStatus();
					break;
				}
				default:
				{
					// Other module types, including the MODULE_DETACHED fallback when
					// kdcDeviceInfo is null, take the plain ordinal with no offset.
					command = new KDCCommand("GRUAS", powerLevel.ordinal()).setTerminator("#").setWaitTime(5000);
					result = execCommand(command);
					bRet = result.getStatus();
					break;
				}
			}
		}

		return bRet;
	}

	/**
	 * <br/>
	 * Indicates whether UHF single read is enabled or not.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @return true if enabled; false otherwise
	 */
	public boolean IsUHFSingleReadEnabled()
	{
		int rawReadMode = -1;

		if (IsUHFSupported())
		{
			KDCCommandResult result = execCommand(new KDCCommand("GROG"));
			rawReadMode = (result.getStatus()) ?
					KDCConverter.ToInt32(result.getRawResult()) :
					-1;
		}

		// When UHF is unsupported or the query fails, -1 stays in place, so the result is false
		// rather than an error.
		return rawReadMode == 0; // 0 = Single Read
	}

	/**
	 * <br/>
	 * Enables UHF single read.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean EnableUHFSingleRead()
	{
		boolean bRet = false;

		if (IsUHFSupported())
		{
			// 0 selects single read, matching the value IsUHFSingleReadEnabled checks for.
			KDCCommandResult result = execCommand(new KDCCommand("GROS", 0));
			bRet = result.getStatus();
		}

		return bRet;
	}

	/**
	 * <br/>
	 * Indicates whether UHF multiple read is enabled or not.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @return true if enabled; false otherwise
	 */
	public boolean IsUHFMultipleReadEnabled()
	{
		int rawReadMode = -1;

		if (IsUHFSupported())
		{
			KDCCommandResult result = execCommand(new KDCCommand("GROG"));
			rawReadMode = KDCConverter.ToInt32(result.getRawResult());
		}

		// Single read is 0 and multiple read is 1. Any other value, including the -1 default when
		// UHF is unsupported, reports false for both methods.
		return rawReadMode == 1; // 1 = Multiple Read
	}

	/**
	 * <br/>
	 * Enables UHF multiple read.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean EnableUHFMultipleRead()
	{
		boolean bRet = false;

		if (IsUHFSupported())
		{
			// 1 selects multiple read, matching the value IsUHFMultipleReadEnabled checks for.
			KDCCommandResult result = execCommand(new KDCCommand("GROS", 1));
			bRet = result.getStatus();
		}

		return bRet;
	}

	/**
	 * <br/>
	 * Gets the set UHF Reading Mode.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @return {@link UHFReadMode} of the current reading mode; null if the operation failed
	 */
	public KDCConstants.UHFReadMode GetUHFReadMode()
	{
		KDCConstants.UHFReadMode readMode = null;

		if (IsUHFSupported())
		{
			KDCCommandResult result = execCommand(new KDCCommand("GRRG"));
			readMode = (result.getStatus()) ?
					KDCConstants.UHFReadMode.getReadMode(KDCConverter.ToInt32(result.getRawResult())) :
					null;
		}

		return readMode;
	}

	/**
	 * <br/>
	 * Sets the desired UHF Read mode.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @param readMode {@link UHFReadMode}
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean SetUHFReadMode(KDCConstants.UHFReadMode readMode)
	{
		boolean bRet = false;

		if (IsUHFSupported() && readMode != null)
		{
			// ReadMode is sent by ordinal with no terminator, unlike the other UHF setters in this
			// class, which append "#".
			KDCCommand command = new KDCCommand("GRRS", readMode.ordinal());
			KDCCommandResult result = execCommand(command);
			bRet = result.getStatus();
		}

		return bRet;
	}

	/**
	 * <br/>
	 * Gets the UHF data type currently in use.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @return {@link UHFDataType} of the current data type; null if the operation failed
	 */
	public KDCConstants.UHFDataType GetUHFDataType()
	{
		KDCConstants.UHFDataType readDataType = null;

		if (IsUHFSupported())
		{
			KDCCommandResult result = execCommand(new KDCCommand("GRUMG"));
			readDataType = (result.getStatus()) ?
					KDCConstants.UHFDataType.getDataType(KDCConverter.ToInt32(result.getRawResult())) :
					null;
		}

		return readDataType;
	}

	/**
	 * <br/>
	 * Sets the desired UHF data type.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @param dataType {@link UHFDataType}
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean SetUHFDataType(KDCConstants.UHFDataType dataType)
	{
		boolean bRet = false;

		if (IsUHFSupported() && dataType != null)
		{
			// The ordinal is sent, so UHFDataType constant order must match getDataType(int) for
			// values to round-trip.
			KDCCommand command = new KDCCommand("GRUMS", dataType.ordinal()).setTerminator("#");
			KDCCommandResult result = execCommand(command);
			bRet = result.getStatus();
		}

		return bRet;
	}

	/**
	 * <br/>
	 * Indicates whether the duplicate check on UHF operation is enabled or not.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @return true if enabled; false otherwise
	 */
	public boolean IsUHFDuplicateCheckEnabled()
	{
		if (IsUHFSupported() == false) return false;

		KDCCommandResult result = execCommand(new KDCCommand("GRUdG"));
		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * <br/>
	 * Enables or disables the duplicate check on UHF operations.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @param isEnable pass in true to enable; false to disable
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean EnableUHFDuplicateCheck(boolean isEnable)
	{
		if (IsUHFSupported() == false) return false;

		KDCCommandResult result = execCommand(new KDCCommand("GRUdS", isEnable));
		return result.getStatus();
	}

	/**
	 * <br/>
	 * Gets UHF ID information
	 * <br/>
	 * <br/>
	 * @return UHF ID information; null if the operation failed
	 */
	public String GetUHFId()
	{
		String result = null;

		if (isUHFAttached())
		{
			KDCCommandResult cmdResult = execCommand(new KDCCommand("GRUq"));
			result = (cmdResult.getStatus()) ? cmdResult.getResult() : null;
		}

		return result;
	}

	/**
	 * <br/>
	 * Gets the time allocated for UHF reading for active and single reading.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @return an integer value; -1 if the operation failed
	 */
	public int GetUHFReadingTimeout()
	{
		// -1 means unsupported or failed, since valid timeouts are 0 or more.
		if (IsUHFSupported() == false) return -1;

		KDCCommandResult result = execCommand(new KDCCommand("GRUtG"));
		return (result.getStatus()) ? KDCConverter.ToInt32(result.getRawResult()) : -1;
	}

	/**
	 * <br/>
	 * Sets the time allocated for UHF reading for active and single reading.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @param sec an integer value between 0 ~ 65535
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean SetUHFReadingTimeout(int sec)
	{
		if (IsUHFSupported() == false) return false;

		// Out-of-range values are clamped instead of rejected. For example, -5 is sent as 0 and
		// 70000 as 65535.
		if (sec < UHF_MIN_READING_TIMEOUT)
			sec = UHF_MIN_READING_TIMEOUT;
		else if (sec > UHF_MAX_READING_TIMEOUT)
			sec = UHF_MAX_READING_TIMEOUT;

		// Sends the clamped seconds value with a "#" terminator.
		KDCCommand command = new KDCCommand("GRUtS", sec).setTerminator("#");
		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}

	/**
	 * <br/>
	 * Gets the currently set UHF Tag Reading Mode.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @return {@link UHFReadTagMode} the current tag reading mode; null if the operation failed
	 */
	public KDCConstants.UHFReadTagMode GetUHFReadTagMode()
	{
		KDCConstants.UHFReadTagMode readTagMode = null;

		if (IsUHFSupported())
		{
			KDCCommandResult result = execCommand(new KDCCommand("GRUsG"));

			if (result.getStatus())
			{
				int value = KDCConverter.ToInt32(result.getRawResult());

				// GRUsG alone only separates Active from non-Active reading. A zero takes a second
				// query (GROG) to tell Single (0) from Multiple (anything else). If the second
				// query fails, the result stays null even though the first one succeeded.
				if (value == 0) // Single or Multiple
				{
					result = execCommand(new KDCCommand("GROG"));

					if (result.getStatus())
					{
						value = KDCConverter.ToInt32(result.getRawResult());
						readTagMode = (value == 0) ? KDCConstants.UHFReadTagMode.SINGLE : KDCConstants.UHFReadTagMode.MULTIPLE;
					}
				}
				else // (value != 0)
					readTagMode = KDCConstants.UHFReadTagMode.ACTIVE;
			}
		}

		return readTagMode;
	}

	/**
	 * <br/>
	 * Sets up the desired UHF reading mode.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @param readTagMode {@link UHFReadTagMode}
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean SetUHFReadTagMode(KDCConstants.UHFReadTagMode readTagMode)
	{
		boolean bRet = false;

		if (IsUHFSupported() && readTagMode != null)
		{
			// First set up Active Reading as Single/Multiple Reading
			// depends on this mode is Active Reading or not
			KDCCommandResult result = execCommand(new KDCCommand("GRUsS", readTagMode == KDCConstants.UHFReadTagMode.ACTIVE));
			bRet = result.getStatus();

			if (bRet && readTagMode != KDCConstants.UHFReadTagMode.ACTIVE)
			{
				// Second set up Multiple Reading for Single/Multiple Reading
				result = execCommand(new KDCCommand("GROS", readTagMode == KDCConstants.UHFReadTagMode.MULTIPLE));
				bRet = result.getStatus();
			}
		}

		return bRet;
	}

	/**
	 * <br/>
	 * Indicates whether the UHF Auto Stop for Active Read is enabled or not.
	 * <br/>
	 * <br/>
	 * @return true if enabled; otherwise false
	 */
	public boolean IsUHFStopActiveReadEnabled()
	{
		if (IsUHFSupported() == false) return false;

		KDCCommandResult result = execCommand(new KDCCommand("GRUoG"));
		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * <br/>
	 * Enables or disables UHF Auto Stop for Active Read.
	 * <br/>
	 * <br/>
	 * @param isEnable pass in true to enable; false otherwise
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean EnableUHFStopActiveRead(boolean isEnable)
	{
		if (IsUHFSupported() == false) return false;

		KDCCommandResult result = execCommand(new KDCCommand("GRUoS", isEnable));
		return result.getStatus();
	}

	/**
	 * <br/>
	 * Gets the number of beep when the device reads UHF tag.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @return integer value of the set count; -1 if the operation failed
	 */
	public int GetUHFBeepCount()
	{
		// -1 means unsupported or failed, since valid counts are 0 to 50.
		if (IsUHFSupported() == false) return -1;

		KDCCommandResult result = execCommand(new KDCCommand("GRUcG"));
		return (result.getStatus())? KDCConverter.ToInt32(result.getRawResult()) : -1;
	}

	/**
	 * <br/>
	 * Sets the number of beep when the device reads UHF tag.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @param beepCount an integer value between 0 ~ 50
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean SetUHFBeepCount(int beepCount)
	{
		if (IsUHFSupported() == false) return false;

		// Out-of-range counts are clamped instead of rejected. For example, -1 is sent as 0 and 80
		// as 50.
		if (beepCount < UHF_MIN_BEEP_COUNT)
			beepCount = UHF_MIN_BEEP_COUNT;
		else if (beepCount > UHF_MAX_BEEP_COUNT)
			beepCount = UHF_MAX_BEEP_COUNT;

		KDCCommand command = new KDCCommand("GRUcS", beepCount).setTerminator("#");
		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}

	/**
	 * <br/>
	 * Indicates whether the UHF module stores read data or not.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @return true if device is set to be storing; false otherwise
	 */
	public boolean IsUHFStoreDataEnabled()
	{
		if (IsUHFSupported() == false) return false;
		
		KDCCommandResult result = execCommand(new KDCCommand("GRUrG"));
		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * <br/>
	 * Makes the UHF module store data or not.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @param isEnable pass in true to store data; false otherwise
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean EnableUHFStoreData(boolean isEnable)
	{
		if (IsUHFSupported() == false) return false;

		KDCCommandResult result = execCommand(new KDCCommand("GRUrS", isEnable));
		return result.getStatus();
	}

	/**
	 * <br/>
	 * Indicates whether the charging function in the UHF module is enabled or disabled.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @return true if the charging function is enabled; false otherwise
	 */
	public boolean IsUHFChargingEnabled()
	{
		if (IsUHFSupported() == false) return false;

		KDCCommandResult result = execCommand(new KDCCommand("GRUpG"));
		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * <br/>
	 * Enables or disables the charging function in the UHF module.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @param isEnable pass in true to enable the charging function; false otherwise
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean EnableUHFCharging(boolean isEnable)
	{
		if (IsUHFSupported() == false) return false;

		KDCCommandResult result = execCommand(new KDCCommand("GRUpS", isEnable));
		return result.getStatus();
	}

	/**
	 * <br/>
	 * Enables Burst Mode for Active reading.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean EnableUHFBurstMode()
	{
		if (!isUHFAttached())
			return false;

		// This overload takes no argument and sends GRUf, which is a different command from the
		// GRUBS used by EnableUHFBurstMode(boolean).
		return (execCommand(new KDCCommand("GRUf")).getStatus());
	}

	/**
	 * <br/>
	 * Indicates whether Burst Mode for Active Reading is enabled.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @return true if enabled; otherwise false
	 */
	public boolean IsUHFBurstModeEnabled()
	{
		if (!isUHFAttached())
			return false;

		KDCCommandResult result = execCommand(new KDCCommand("GRUBG"));
		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * <br/>
	 * Enables or disables Burst Mode for Active Reading.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @param isEnable pass in true to enable; false to disable
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean EnableUHFBurstMode(boolean isEnable)
	{
		if (!isUHFAttached())
			return false;

		KDCCommandResult result = execCommand(new KDCCommand("GRUBS", isEnable));
		return result.getStatus();
	}

	/**
	 * <br/>
	 * Indicates whether UHF Key Event is enabled.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @return true if enabled; otherwise false
	 */
	public boolean IsUHFKeyEventEnabled()
	{
		if (!isUHFAttached())
			return false;

		KDCCommandResult result = execCommand(new KDCCommand("GRUGG"));
		return KDCConverter.ToBoolean(result.getRawResult());
	}

	/**
	 * <br/>
	 * Enables or disables UHF Key Event
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @param isEnable pass in true to enable; false to disable
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean EnableUHFKeyEvent(boolean isEnable)
	{
		if (!isUHFAttached())
			return false;

		KDCCommandResult result = execCommand(new KDCCommand("GRUGS", isEnable));
		return result.getStatus();
	}

	/**
	 * <br/>
	 * Indicates whether UHF module is currently attached or not.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @return true if the UHF module is currently attached; false otherwise
	 */
	public boolean IsUHFModuleAttached()
	{
		if (IsUHFSupported() == false) return false;

		// Attachment is judged only by whether the GRUQ command succeeds. No payload is read.
		return (execCommand(new KDCCommand("GRUQ")).getStatus());
	}

	/**
	 * Gets the UHF operating region the device is currently in.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @return {@link UHFRegion}; null if the UHF module is not attached
	 */
	public KDCConstants.UHFRegion GetUHFRegion()
	{
		KDCConstants.UHFRegion region = null;

		if (isUHFAttached())
		{
			// Region queries get a 5000 ms wait, longer than the default used by most other
			// queries here.
			KDCCommand command = new KDCCommand("GRUCG").setWaitTime(5000);
			KDCCommandResult result = execCommand(command);
			// The raw reply is mapped without checking the command status.
			region = KDCConstants.UHFRegion.getRegion(KDCConverter.ToInt32(result.getRawResult()));
		}

		return region;
	}

	/**
	 * Sets the UHF operating region the device should be in.
	 * <br/>
	 * <br/>
	 * Known limitation: In certain KDC models, the parameter (or property) may not be supported.
	 * <br/>
	 * <br/>
	 * @param region desired {@link UHFRegion}
	 * @return true if the operation was successful; false otherwise
	 */
	public boolean SetUHFRegion(KDCConstants.UHFRegion region)
	{
		boolean bRet = false;

		if (isUHFAttached() && region != null)
		{
			// Region is sent with GetValue() rather than its ordinal. The 5000 ms wait matches the
			// region query.
			KDCCommand command = new KDCCommand("GRUCS", region.GetValue()).setTerminator("#").setWaitTime(5000);
			KDCCommandResult result = execCommand(command);
			bRet = result.getStatus();
		}

		return bRet;
	}

	/**
	 * Execute UHF Smart Hopping. 
	 * @return	Command success status.
	 */
	public boolean ExecuteUHFSmartHopping()
	{
		if(!IsUHFSupported()) return false;
		
		// Smart hopping is given up to 10 s to complete.
		KDCCommandResult result = execCommand(new KDCCommand("GRUH").setWaitTime(10000));
		
		return result.getStatus();
	}
	
	/**
	 * @return 	UHF Smart Hopping Enable / Disable
	 */
	public boolean IsUHFSmartHoppingEnabled()
	{
		boolean bRet = false;
		
		if(IsUHFSupported())
		{
			KDCCommandResult result = execCommand(new KDCCommand("GRUhG"));			
			bRet = KDCConverter.ToBoolean(result.getRawResult());
		}
		return bRet;
	}
	
	/**
	 * @param isEnable	Smart Hopping Enable / Disable
	 * @return	Command success status.
	 */
	public boolean EnableUHFSmartHopping(boolean isEnable)
	{
		boolean bRet = false;
		
		if(IsUHFSupported())
		{
			KDCCommandResult result = execCommand(new KDCCommand("GRUhS", isEnable));
			bRet = result.getStatus();
		}
		
		return bRet;
	}
	
	/**
	 * Cancel any currently running UHF read or write
	 */
	public void CancelUHFReading()
	{
		if(IsUHFSupported())
		{
			// The cancel is sent without wakeup and without waiting for a reply, so the caller
			// gets no result.
			KDCCommand command = new KDCCommand("a").setWakeupNeeded(false);
			execCommandNoWait(command);
		}
	}

	/**
	 * @return enum KDCConstants.UHFModuleType
	 */
	public KDCConstants.UHFModuleType GetUHFModuleType() 
	{
		KDCCommandResult result;
		KDCConstants.UHFModuleType type = null;

		if(IsUHFSupported()) 
		{
			result = execCommand(new KDCCommand("GRUm"));
			if (result.getStatus())
			{
				// Null is returned when UHF is unsupported or the command fails.
				type = KDCConstants.UHFModuleType.getModuleType(KDCConverter.ToInt32Ex(result.getRawResult()));
			}
		}

		return type;
	}

	/**
	 * Get UHF Power Level
	 * @return	Integer of power level, or -1 on failure
	 */
	public int GetUHFPowerLevelEx() 
	{
		// -1 is returned both when UHF is unsupported and when the command fails.
		int powerLevel = -1;
		if(!IsUHFSupported()) return powerLevel;

		KDCCommandResult result = null;

		// GRUAG reports power as an offset from 18 on these module types, so 18 is added back. For
		// example, a raw 12 gives a level of 30. With no device info the type is MODULE_DETACHED,
		// which takes the default GRUIG branch.
		KDCConstants.UHFModuleType uhfModuleType = (kdcDeviceInfo != null) ? kdcDeviceInfo.getUhfModuleType() : KDCConstants.UHFModuleType.MODULE_DETACHED;

		switch(uhfModuleType)
		{
			case MODULE_0_5W_TYPE1:
			case MODULE_1_0W_TYPE1:
			case MODULE_1_0W_TYPE2:
				result = execCommand(new KDCCommand("GRUAG"));
				if (result.getStatus()) 
					powerLevel = KDCConverter.ToInt32(result.getRawResult()) + UHF_NON_ZERO_DBM_BASE_VALUE;
				else
					powerLevel = -1;
				break;

			default:
				result = execCommand(new KDCCommand("GRUIG"));
				if (result.getStatus()) 
					powerLevel = KDCConverter.ToInt32Ex(result.getRawResult());
				break;
		}

		return powerLevel;
	}

	/**
	 * Set UHF Power Level
	 * @return	Command success status.
	 */
	public boolean SetUHFPowerLevelEx(int level)	 
	{
		boolean bRet = false;
		if(!isUHFAttached()) return bRet;

		KDCCommand command = null;
		KDCCommandResult result = null;

		KDCConstants.UHFModuleType uhfModuleType = (kdcDeviceInfo != null) ? kdcDeviceInfo.getUhfModuleType() : KDCConstants.UHFModuleType.MODULE_DETACHED;

		switch(uhfModuleType)
		{
			case MODULE_0_5W_TYPE1:
			case MODULE_1_0W_TYPE1:
			case MODULE_1_0W_TYPE2:
				// This is the inverse of the +18 in GetUHFPowerLevelEx, so a level of 30 is sent
				// as 12. Levels below 18 return false and nothing is sent to the reader.
				level -= UHF_NON_ZERO_DBM_BASE_VALUE;
				if (level < 0) return bRet;
				command = new KDCCommand("GRUAS", level).setTerminator("#").setWaitTime(5000);
				result = execCommand(command);
				break;

			default:
				command = new KDCCommand("GRUIS", level).setTerminator("#").setWaitTime(5000);
				result = execCommand(command);
				break;
		}

		bRet = result.getStatus();
		return bRet;
	}
	
	/**
	 * @return UHF Power Timeout
	 */
	public int GetUHFPowerTimeout()
	{
		int timeout = -1;
		
		if(IsUHFSupported())
		{			
			KDCCommandResult result = execCommand(new KDCCommand("GRUzG"));
			if(result.getStatus())
				timeout = KDCConverter.ToInt32(result.getRawResult());
		}
		
		return timeout;
	}
	
	/**
	 * @param timeout	Set Timeout
	 * @return	Command success status.
	 */
	public boolean SetUHFPowerTimeout(int timeout)
	{
		boolean bRet = false;
		
		if(IsUHFSupported())
		{
			KDCCommand command = new KDCCommand("GRUzS", timeout).setTerminator("#").setWaitTime(5000);
			KDCCommandResult result = execCommand(command);
			bRet = result.getStatus();
		}
		
		return bRet;
	}
	
	/**
	 * Get RFID Read TID Length
	 * @return It will return Read TID Length
	 */
	public int GetUHFReadTIDLength()
	{
		if(!IsUHFSupported()) return -1;

		KDCCommandResult result = execCommand(new KDCCommand("GRUXG"));

		return result.getStatus() ? KDCConverter.ToInt32(result.getRawResult()) : -1;
	}

	/**
	 * When general tag reading, Read TID
	 * @param	length (0~31)
	 * @return	Command success status.
	 */
	public boolean SetUHFReadTIDLength(int length)
	{
		if(!IsUHFSupported()) return false;

		// The length is clamped to 0..31. For example, 40 is sent as 31.
		length = (length < UHF_MIN_READ_TID_LENGTH) ? UHF_MIN_READ_TID_LENGTH : (length > UHF_MAX_READ_TID_LENGTH) ? UHF_MAX_READ_TID_LENGTH : length;

		KDCCommand command = new KDCCommand("GRUXS", length).setTerminator("#");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Get UHF Read TID Address
	 * It will return Read TID Address 0~31
	 */
	public int GetUHFReadTIDAddress()
	{
		if(!IsUHFSupported()) return -1;

		KDCCommandResult result = execCommand(new KDCCommand("GRUJG"));

		return result.getStatus() ? KDCConverter.ToInt32(result.getRawResult()) : -1;
	}

	/**
	 * When general tag reading, Read TID
	 * @param	address (0~31)
	 * @return	Command success status.
	 */
	public boolean SetUHFReadTIDAddress(int address)  
	{
		if(!IsUHFSupported()) return false;

		// The address is clamped to 0..31, so -5 is sent as 0.
		address = (address < UHF_MIN_READ_TID_ADDRESS) ? UHF_MIN_READ_TID_ADDRESS : (address > UHF_MAX_READ_TID_ADDRESS) ? UHF_MAX_READ_TID_ADDRESS : address;

		KDCCommand command = new KDCCommand("GRUJS", address).setTerminator("#");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}
	
	/**
	 * When using continuous tag reading, if the same tag repeated, skip to optimize reading time.
	 * @return	True / False
	 */
	public boolean IsUHFAutoSessionControlEnabled()
	{
		if(!IsUHFSupported()) return false;

		KDCCommandResult result = execCommand(new KDCCommand("GRUkG"));

		return KDCConverter.ToBoolean(result.getRawResult());
	}
	
	/**
	 * When using continuous tag reading, if the same tag repeated, skip to optimize reading time.
	 * @param isEnable All continuous tag reading methods, If tags are repeated, skip to optimize reading time
	 * @return	Command success status.
	 */
	public boolean EnableUHFAutoSessionControl(boolean isEnable) 
	{
		if(!IsUHFSupported()) return false;

		KDCCommandResult result = execCommand(new KDCCommand("GRUkS", isEnable));

		return result.getStatus();
	}

	/**
	 * Get UHF Auto Session Control Timeout
	 * @return Timeout, or -1 on failure
	 */
	public int GetUHFAutoSessionControlTimeout()
	{
		if(!IsUHFSupported()) return -1;

		KDCCommandResult result = execCommand(new KDCCommand("GRUjG"));

		return result.getStatus() ? KDCConverter.ToInt32(result.getRawResult()) : -1;
	}

	/**
	 * Set UHF Auto Session Control Timeout
	 * @param timeout (1 ~ 600)
	 * @return	Command success status.
	 */
	public boolean SetUHFAutoSessionControlTimeout(int timeout)  
	{
		if(!isUHFAttached()) return false;

		// The timeout is clamped to 1..600. For example, 0 is sent as 1.
		timeout = (timeout < UHF_MIN_AUTO_SESSION_CONTROL_TIMEOUT) ? UHF_MIN_AUTO_SESSION_CONTROL_TIMEOUT : (timeout > UHF_MAX_AUTO_SESSION_CONTROL_TIMEOUT) ? UHF_MAX_AUTO_SESSION_CONTROL_TIMEOUT : timeout;

		KDCCommand command = new KDCCommand("GRUjS", timeout).setTerminator("#");
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Send UHF Unique Tag Code
	 * @param type 1. EPC 2. TID 3. EPC_TID
	 * @return command status. Setting EPC Only, TID Only, EPC+TID.
	 */
	public boolean SendUHFUniqueTag(KDCConstants.UHFUniqueType type) 
	{
		boolean bRet = false;
		KDCConstants.UHFDataType dataType = null;
		
		if(!IsConnected() || !IsUHFSupported()) return bRet;

		// The saved unique list is cleared before the type is checked, so it is emptied even when
		// the call fails.
		uniqueUhfData.clear();

		switch (type) 
		{
			case EPC:
				dataType = KDCConstants.UHFDataType.EPC;
				break;
				
			case TID:
				dataType = KDCConstants.UHFDataType.TID;
				break;
				
			case EPC_TID:
				dataType = KDCConstants.UHFDataType.EPC_TID;
				break;
				
			default:
				// Any other type turns unique filtering off and reports success without sending a
				// command.
				isUniqueUhfEnabled = false;				
				return true;
		}
		
		if(dataType != null) 
		{
			bRet = SetUHFDataType(dataType);

			// If SetUHFDataType fails, isUniqueUhfEnabled keeps its previous value.
			if (bRet) 
				isUniqueUhfEnabled = true;
		}

		return bRet;
	}

	/**
	 * Clear All Saved List
	 */
	public void ClearUHFUniqueTag() 
	{
		uniqueUhfData.clear();
	}
	
	/**
	 * Get RFID firmware version of the attached reader.
	 * @return the reader firmware version
	 */
	public String GetUHFVersion() 
	{
		String sRet = null;
		
		if(!isUHFAttached()) return sRet;
		
		KDCCommandResult result = execCommand(new KDCCommand("GRUv"));
		sRet = result.getStatus() ? result.getResult() : null;
		
		return sRet;
	}

	/**
	 * Get RFID Module firmware version of the attached reader.
	 * Versions that do not contain "RED4S" are returned with a "1." prefix.
	 * @return the reader Module firmware version
	 */
	public String GetUHFModuleVersion()
	{
		String sRet = null;
		
		if(!isUHFAttached()) return sRet;
		
		KDCCommandResult result = execCommand(new KDCCommand("GRUv"));
		
		if (result.getStatus()) 
		{
			sRet = result.getResult();
		    
			// Versions containing "RED4S" are returned as received, untrimmed.
			if(sRet != null && !sRet.isEmpty() && !sRet.contains("RED4S"))
				sRet = "1." + sRet.trim();
		}
		
		return sRet;
	}
	
	
	/**
	 * Get RFID channel list of the attached reader.
	 * @return the RFID channel list.
	 */
	public List<String> GetUHFChannelList() 
	{
		KDCCommandResult result;
		List<String> channelList = null;

		if(!isUHFAttached()) return channelList;

		KDCCommand command = new KDCCommand("GRUeG").setWaitTime(5000);
		result = execCommand(command);

		if(result.getStatus()) 
		{
			// A successful status with no result text yields an empty list. Null means the reader
			// is not attached or the command failed.
			channelList = new ArrayList<>();

			if(result.getResult() != null) 
			{
				String[] responses = result.getResult().split(";");
				try 
				{
					// The first field is the entry count in hex and must equal the number of
					// fields after it. Otherwise an empty list is returned, not null. A parse or
					// substring failure returns null instead.
					int count = Integer.parseInt(responses[0], 16);
					if (!(count > 0 && count == responses.length - 1)) return channelList;

					String[] channels = Arrays.copyOfRange(responses, 1, responses.length);
					for (String channel : channels) 
					{
						// The first two characters of each entry are skipped, and the rest is a
						// hex frequency converted to decimal text.
						String frequency = channel.substring(2);
						String frequencyAsDecimal = Integer.valueOf(frequency, 16).toString();
						channelList.add(frequencyAsDecimal);
					}
					// The list is sorted as strings, not by numeric value.
					Collections.sort(channelList, String::compareTo);
				} 
				catch (IndexOutOfBoundsException | IllegalArgumentException e) 
				{
					e.printStackTrace();
					channelList = null;
				}
			}
		}

		return channelList;
	}

	/**
	 * Set frequency channel by channel number.
	 * Smart hopping is disabled first if it is enabled.
	 *     @see {@link #EnableUHFSmartHopping(boolean)}
	 *
	 * For MODULE_1_0W_TYPE1 and MODULE_1_0W_TYPE3, the region's frequency channels between the lowest
	 * and highest in the list will be set.
	 * For other module types, all frequency channels in the list will be set.
	 * Frequencies that are not supported by the region make the call fail.
	 *
	 * @return command success status
	 */
	public boolean SetUHFChannelList(List<String> channelList, KDCConstants.UHFModuleType type, KDCConstants.UHFRegion region) 
	{
		Map<String, String> channelNumberMap = KDCUHFUtils.GetUHFChannelNumberMapByRegion(region);
		List<String> channelFrequencyList = KDCUHFUtils.GetUHFChannelFrequencyListByRegion(region);

		if(!isUHFAttached() || channelList == null || type == null || region == null ||
				channelNumberMap == null || channelFrequencyList == null) return false;

		boolean bRet = false;

		/* Disable Smart Hopping before setting channel list for smart hopping enabled devices. */
		if(IsUHFSmartHoppingEnabled())
		{
			bRet = EnableUHFSmartHopping(false);
			if(!bRet)
			{
				Log.e("KDCReader", "Disabling smart hopping is failed.");
				return false;
			}
		}

		StringBuilder stringBuilder = new StringBuilder();
		try 
		{
			/* Sort, remove duplicates */
			HashSet<String> channelSet = new HashSet<>(channelList);
			List<String> allChannelList = new ArrayList<>(channelSet);
			Collections.sort(allChannelList, String::compareTo);

			switch (type) 
			{
				case MODULE_1_0W_TYPE3:
				case MODULE_1_0W_TYPE1:
					// With at least two entries, every region frequency from the lowest to the
					// highest selected one is sent, not just the selected ones. Both ends must
					// exactly match entries in the region list after trimming.
					if (channelList.size() >= 2) 
					{
						String startChannel = allChannelList.get(0).trim();
						String endChannel = allChannelList.get(allChannelList.size() - 1).trim();

						/* Checking custom frequency list is contained by region-specific frequency list */
						int startChannelIndex = channelFrequencyList.indexOf(startChannel);
						int endChannelIndex = channelFrequencyList.indexOf(endChannel);

						if (startChannelIndex == -1 || endChannelIndex == -1)
							return false;
						else
							allChannelList = channelFrequencyList.subList(startChannelIndex, endChannelIndex + 1);
					}
					break;
					
				default:
					break;
			}

			int count = allChannelList.size();
			// The count prefix comes first, and entries are joined by ';' with no trailing
			// separator.
			stringBuilder.append(KDCConverter.ToHexString(count));
			stringBuilder.append(";");

			for (int i = 0; i < count; i++) 
			{
				String frequency = allChannelList.get(i).trim();
				String channelNumber = channelNumberMap.get(frequency);
				// One frequency missing from the region map aborts the whole call, and nothing is
				// sent.
				if (channelNumber != null) 
					stringBuilder.append(String.format("%02X%06X", Integer.parseInt(channelNumber), Integer.parseInt(frequency)));
				else
					return false;

				if (i < count - 1)
					stringBuilder.append(";");
			}
		} 
		catch (NumberFormatException e) 
		{
			e.printStackTrace();
			return false;
		}

		KDCCommand command = new KDCCommand("GRUeS", stringBuilder.toString()).setTerminator("#").setWaitTime(5000);
		KDCCommandResult result = execCommand(command);

		return result.getStatus();
	}

	/**
	 * Start UHF user mode to read/write tag
	 * @return command success status
	 */
	public boolean StartUHFUserReadWriteMode() 
	{
		boolean bRet = false;
		
		if(IsUHFSupported())
		{
			KDCCommandResult result = execCommand(new KDCCommand("GRUUS", true));			
			bRet = result.getStatus();
		}
		
		return bRet;
	}

	/**
	 * Finish UHF user mode to read/write tag
	 * @return command success status
	 */
	public boolean FinishUHFUserReadWriteMode() 
	{
		boolean bRet = false;
		
		if(IsUHFSupported())
		{
			KDCCommandResult result = execCommand(new KDCCommand("GRUUS", false));
			bRet = result.getStatus();
		}
		
		return bRet;
	}
	

	/**
	 * Read tags that respond to a broadcast tag read request
	 * @param timeout Tag reading time out(unit:msec)
	 * @return ArrayList<byte[]> = Tag List.
     * @see {@link UHFStatus}
	 */
	public ArrayList<byte[]> GetUHFTagList(int timeout, UHFStatus status) 
	{
		ArrayList<byte[]> retList = null;
		// Error codes and the data format are read from and written to the caller's status. When
		// it is null, a local one is used and the code is lost.
		UHFStatus stat = (status != null) ? status : new UHFStatus();

		/* 256: invalid input */
		stat.setErrorCode(UHFStatus.UHF_COMMON_ERROR);
		
		/* 
		 * It will determine the result formatting of UHF sake of unknown format of EPC / USERDATA
		 * when the Format type is changed then the corresponding result will be returned 
		 */
		boolean isHexString = (stat.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL) ? true : false;
		
		/* Check whether the UHF reader is attached or not, if attached, then proceed with reading tags. */
		if(!isUHFAttached()) return retList;
			
		// The timeout is given in milliseconds but sent in 100 ms units, clamped to 0..255. For
		// example, 3000 becomes 30, and 30000 becomes 300, which is clamped to 255.
		int time = (timeout / UHF_TIMEOUT_UNIT);
		time = (time > (UHF_MAX_TIMEOUT)) ? UHF_MAX_TIMEOUT : (time < UHF_MIN_TIMEOUT) ? UHF_MIN_TIMEOUT : time;

		// The time is sent as decimal text. The reply wait is 15 s plus the unclamped timeout.
		String timeStr = Integer.toString(time);

		/* Prepare command sequence */
		KDCCommand command = new KDCCommand("GRUK", timeStr).setTerminator("#").setWaitTime(15000 + timeout);

		/* Send command to the connected reader and check whether the command sent successfully */
		KDCCommandResult result = execCommand(command);

		// parseUHFResponseHeader updates the error code, and tags are parsed only when it is 0.
		// The first five characters of the reply are a header and are skipped.
		if(parseUHFResponseHeader(result, stat) && stat.GetErrorCode() == UHFStatus.UHF_SUCCESS) 
		{			
			try 
			{
				/*
				 * Remove the tag list header (first 5 characters)
				 * and split them with the delimiter ';'
				 */
				String[] tags = result.getResult().substring(UHF_HEADER_LENGTH).split(";");
				
				/* Remove the duplicate tag data and add them to the list */
				HashSet<String> tagSet = new HashSet<>();
				Collections.addAll(tagSet, tags);

				boolean isAdded = false;
				retList = new ArrayList<>();
				// Tags come from a HashSet, so duplicates are dropped and the list order does not
				// follow the reader's order.
				for (String tag : tagSet) 
				{
					if (!tag.isEmpty()) 
					{
						// In HEX_DECIMAL format, each tag is returned as the bytes of its hex
						// text. Otherwise the hex text is decoded into raw bytes.
						isAdded = (isHexString) ? retList.add(tag.getBytes()) : 
								retList.add(KDCConverter.ASCIIHexString2HexArray(tag));
					}
				}
			} 
			catch (IndexOutOfBoundsException e) 
			{
				e.printStackTrace();
			}
		}

		/* 
		 * If the error code was changed from invalid input and there is no tag data,
		 * then set the error code as NO TAG FOUND (128)
		 */
		if(stat.GetErrorCode() != UHFStatus.UHF_COMMON_ERROR)
		{
			// Any code other than 256 becomes 128 when no tags were collected. This includes
			// nonzero codes set from the reader's reply.
			if(retList == null || retList.isEmpty()) 
				stat.setErrorCode(UHFStatus.UHF_NO_TAG_DETECTED);
		}

		return retList;
	}
	
	/**
	 * Select a tag to perform the operation on
	 * @param epc format as HEX String (length as multiple of 4 digit)
	 * @return command success status
     * @see {@link UHFStatus}
	 */
	public boolean SelectUHFTag(byte[] epc, UHFStatus status) 
	{
		boolean bRet = false;
		int hexEpcUnit = 4;
		UHFStatus stat = (status != null) ? status : new UHFStatus();
		
		stat.setErrorCode(UHFStatus.UHF_COMMON_ERROR);
		
		if(epc == null || epc.length == 0)
			return bRet;
		
		/* Determine the EPC format based on user selection */
		boolean isHexString = (stat.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL) ? true : false;
		
		if(!isUHFAttached()) 
			return bRet;
		
		/* Convert the input epc to HEX String */
		String epcHex = (isHexString) ? new String(epc) : KDCConverter.ToHexString(epc);

		/* EPC should be multiple of 4 digits or a number divisible by 4 */
		int remain = epcHex.length() % hexEpcUnit;
		// The EPC is right-padded with zeros to a multiple of four hex digits. For example,
		// "ABCDE" becomes "ABCDE000".
		if(remain != 0) 
		{
			StringBuilder stringBuilder = new StringBuilder(epcHex);
			for(int i = remain; i < hexEpcUnit; i++) 
				stringBuilder.append("0");

			epcHex = stringBuilder.toString();
		}

		/* Prepare the command sequence */
		KDCCommand command = new KDCCommand("GRUT", epcHex).setTerminator("#").setWaitTime(15000);

		/* Send command to the connected reader and check whether the command sent successfully */
		KDCCommandResult result = execCommand(command);
		
		bRet = parseUHFResponseHeader(result, stat) && stat.GetErrorCode() == UHFStatus.UHF_SUCCESS;		

		return bRet;
	}
	
	/**
	 * Read a block data out from the specified bank
	 * @param pwd Reserved bank password (len: 8 hex char)
	 * @param bank Select a bank to read
	 * @param start Address value in the bank where preparing data to read
	 * @param length Number of words to read
	 * @return byte[] = Data.
     * @see {@link UHFStatus}
	 */
	public byte[] ReadUHFTagMemory(byte[] pwd, KDCConstants.UHFMemoryBank bank, int start, int length, UHFStatus status)
	{
		byte[] data = null;
		int hexPwdUnit = 8;
		UHFStatus stat = (status != null) ? status : new UHFStatus();
	
		stat.setErrorCode(UHFStatus.UHF_COMMON_ERROR);
		
		if(pwd == null || pwd.length == 0)
			return data;
		
		/* Determine the buffer format based on user selection */
		boolean isHexString = (stat.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL) ? true : false;
		
		/* Check whether the UHF reader is attached or not */
		if(!isUHFAttached())
			return data;
		
		/* Convert bank value to format specifier(2-digit HEX) */
		String bankHex = String.format(Locale.US, "%02X", bank.ordinal() & (0xFF));
		
		/* Convert to HEX String */
		String pwdHex = (isHexString) ? new String(pwd) : KDCConverter.ToHexString(pwd);

		// The password is cut or right-padded to exactly eight hex digits. For example, "1234"
		// becomes "12340000".
		if(pwdHex.length() > hexPwdUnit)		
			pwdHex = pwdHex.substring(0, hexPwdUnit); //hex 8 unit
		else if(pwdHex.length() < hexPwdUnit) 
		{
			StringBuilder stringBuilder = new StringBuilder(pwdHex);
			for(int i = pwdHex.length(); i < hexPwdUnit; i++)
				stringBuilder.append("0");
			
			pwdHex = stringBuilder.toString();
		}

		/* Set how much time need to perform reading on words specified by the length. */
		int count = length / UHF_MAX_READ_TAG_LENGTH;
		if(length % UHF_MAX_READ_TAG_LENGTH != 0) 
			count = count + 1;
			
		int waitTime = 15000;
		if(count > 1) 
			waitTime = 15000 * count;
		
		// Start and length are masked to 16 bits. For example, 0x12345 is sent as "2345" and -1 as
		// "FFFF".
		String startHex = String.format(Locale.US, "%04X", start & 0xFFFF);
	    String lengthHex = String.format(Locale.US, "%04X", length & 0xFFFF);
	    
	    // The wire layout is password;bank;start;length, all in hex.
	    String param = String.format(Locale.US, "%s;%s;%s;%s", pwdHex, bankHex, startHex, lengthHex);
	    
	    KDCCommand command = new KDCCommand("GRUR", param).setTerminator("#").setWaitTime(waitTime);

		/* Send / execute the command to the reader  */
		KDCCommandResult result = execCommand(command);			
		
		if(parseUHFResponseHeader(result, stat) && stat.GetErrorCode() == UHFStatus.UHF_SUCCESS) 
		{
			try 
			{
				/* Remove the header data (first 5 characters) */
				String memoryData = result.getResult().substring(UHF_HEADER_LENGTH);
				
				data = (isHexString) ? memoryData.getBytes() : 
					KDCConverter.ASCIIHexString2HexArray(memoryData);
			}
			catch (IndexOutOfBoundsException e) 
			{	
				e.printStackTrace();
			}
		}		
		
		return data;
	}
	
	/**
	 * Write data to the specified bank
	 * @param pwd Reserved bank password (standard len: 8 hex char)
	 * @param bank Select a bank to write
	 * @param start Address value in the bank where Preparing data to write
	 * @param length Number of words to write
	 * @param data Byte[] containing data to be written 
	 * @return	Command success status
     * @see {@link UHFStatus}
	 */
	public boolean WriteUHFTagMemory(byte[] pwd, KDCConstants.UHFMemoryBank bank, 
			int start, int length, byte[] data, UHFStatus status)
	{
		boolean bRet = false;		
		int hexPwdUnit = 8;
		int hexDataUnit = 4;
		UHFStatus stat = (status != null) ? status : new UHFStatus();

		stat.setErrorCode(UHFStatus.UHF_COMMON_ERROR);
		
		if(pwd == null || data == null || pwd.length == 0 
				|| data.length == 0)
			return bRet;
		
		/* Determine the buffer format based on user selection */
		boolean isHexString = (stat.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL ? true : false);
		
		/* Check whether the UHF reader is attached or not */
		if(!isUHFAttached())
			return bRet;
		
		/* Convert the input data to HEX (string buffer) */
		String dataHex = (isHexString) ? new String(data) : KDCConverter.ToHexString(data);
		String bankHex = String.format(Locale.US, "%02X", bank.ordinal() & (0xFF));
		String startHex = String.format(Locale.US, "%04X", start & 0xFFFF);
		String pwdHex = (isHexString) ? new String(pwd) : KDCConverter.ToHexString(pwd);

		if(pwdHex.length() > hexPwdUnit)		
			pwdHex = pwdHex.substring(0, hexPwdUnit);
		else if(pwdHex.length() < hexPwdUnit) 
		{
			StringBuilder stringBuilder = new StringBuilder(pwdHex);
			for(int i = pwdHex.length(); i < hexPwdUnit; i++)
				stringBuilder.append("0");
			
			pwdHex = stringBuilder.toString();
		}

		/* Hex data should be multiple of 4 digits (can be divisible by 4) */
		int remain = dataHex.length() % hexDataUnit;
		// The data is right-padded with zeros to whole 16-bit words, which are four hex digits
		// each.
		if(remain != 0) 
		{
			StringBuilder stringBuilder = new StringBuilder(dataHex);
			for(int i = remain;i < hexDataUnit;i++ )
				stringBuilder.append("0");
			
			dataHex = stringBuilder.toString();
		}
		
		/* Validate the length of the buffer with respect to the data length */
		if(length != 0)
		{
			// A nonzero length and the data are made to agree. Extra data is cut: a length of 2
			// keeps the first 8 hex digits. Short data lowers the length: 8 digits against a
			// length of 5 sends a length of 2. A length of 0 leaves the data untouched and is sent
			// as "0000".
			if(length * hexDataUnit < dataHex.length())
				dataHex = dataHex.substring(0, length * hexDataUnit);
			else if(length * hexDataUnit > dataHex.length())
				length = dataHex.length() / hexDataUnit;
		}
		
		/* Set how much time need to perform writing on words specified by the length. */
		int count = length / UHF_MAX_WRITE_TAG_LENGTH;
		if(length % UHF_MAX_WRITE_TAG_LENGTH != 0) 
			count = count + 1;
			
		int waitTime = 15000;
		if(count > 1) 
			waitTime = 15000 * count;
	    
	    String lengthHex = String.format(Locale.US, "%04X", length & 0xFFFF);
	    
	    String param = String.format(Locale.US, "%s;%s;%s;%s;%s", pwdHex, bankHex, startHex, lengthHex, dataHex);
	    
	    KDCCommand command = new KDCCommand("GRUW", param).setTerminator("#").setWaitTime(waitTime);
	    
		/* Send / execute the command to the reader */
		KDCCommandResult result = execCommand(command);

		bRet = parseUHFResponseHeader(result, stat) && stat.GetErrorCode() == UHFStatus.UHF_SUCCESS;

		return bRet;
	}
	
	/**
	 * Lock some memory banks of a tag.
	 * @param pwd Reserved bank password (len: 8 hex char)
	 * @param mask Bit mask to set the data command / parameter
	 * @return	Command success status
     * @see {@link UHFStatus}
	 */
	public boolean SetUHFTagLock(byte[] pwd, int mask, UHFStatus status) 
	{
		boolean bRet = false;		
		int hexPwdUnit = 8;
		UHFStatus stat = (status != null) ? status : new UHFStatus();

		stat.setErrorCode(UHFStatus.UHF_COMMON_ERROR);
		
		if(pwd == null || pwd.length == 0)
			return bRet;
		
		/* Determine the buffer format based on user selection */
		boolean isHexString = (stat.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL ? true : false);
		
		/* Check whether the UHF reader is attached or not */
		if(!isUHFAttached())
			return bRet;
		
		/* Convert the password to HEX (string buffer) */
		String pwdHex = (isHexString) ? new String(pwd) : KDCConverter.ToHexString(pwd);

		/* Truncate or pad the password to 8 hex digits */
		if(pwdHex.length() > hexPwdUnit)		
			pwdHex = pwdHex.substring(0, hexPwdUnit);
		else if(pwdHex.length() < hexPwdUnit) 
		{
			StringBuilder stringBuilder = new StringBuilder(pwdHex);
			for(int i = pwdHex.length(); i < hexPwdUnit; i++)
				stringBuilder.append("0");
			
			pwdHex = stringBuilder.toString();
		}
	    
	    // Only the low 24 bits of the mask are sent, as six hex digits. For example, 0x1000
	    // becomes "001000".
	    String param = String.format(Locale.US, "%s;%06X", pwdHex, mask & 0xFFFFFF);
	    
	    KDCCommand command = new KDCCommand("GRUL", param).setTerminator("#").setWaitTime(15000);
	    
		/* Send / execute the command to the reader */
		KDCCommandResult result = execCommand(command);

		bRet = parseUHFResponseHeader(result, stat) && stat.GetErrorCode() == UHFStatus.UHF_SUCCESS;

		return bRet;
	}


    // Kill UHF Tag.
    public boolean KillUHFTag(byte[] killPassword, UHFStatus status) {

        boolean bRet = false;

        UHFStatus stat = status;
        if (stat == null) stat = new UHFStatus();
        // 256 is preset so that every early return leaves a non-zero error code in the caller's
        // status. It is overwritten only once a response header parses.
        stat.setErrorCode(UHFStatus.UHF_COMMON_ERROR);

        if ((killPassword == null || killPassword.length == 0)) return bRet;

        // In HEX_DECIMAL mode the bytes are already ASCII hex text and are used as is. Otherwise
        // the raw bytes are converted to hex text.
        boolean isHexDecimal = (stat.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL);

        if (isUHFAttached() == true) {

            String killPasswordStr = (isHexDecimal == true) ? new String(killPassword) : KDCConverter.ToHexString(killPassword);

            final int KillPasswordHexLength = 8;

            // The password is forced to exactly 8 characters. Longer input is cut, and shorter
            // input is right-padded with '0', so "1234" becomes "12340000".
            if (killPasswordStr.length() > KillPasswordHexLength) {
                killPasswordStr = killPasswordStr.substring(0, KillPasswordHexLength);
            }
            else if (killPasswordStr.length() < KillPasswordHexLength) {
                StringBuilder resultBuilder = new StringBuilder(killPasswordStr);
                for (int i = killPasswordStr.length(); i < KillPasswordHexLength; i++)
                    resultBuilder.append("0");
                killPasswordStr = resultBuilder.toString();
            }

            KDCCommand command = new KDCCommand("GRUZ", killPasswordStr).setTerminator("#").setWaitTime(15000);
            KDCCommandResult result = execCommand(command);
            // Success needs both a parsed header and a device error code of 0.
            if (parseUHFResponseHeader(result, stat) && stat.GetErrorCode() == UHFStatus.UHF_SUCCESS) bRet = true;
        }
        return bRet;
    }

    // Set UHF Untraceable Parameter.
    public boolean SetUHFUntraceable(int xpc, int epc, int tid, int user, int range, byte[] pwd, UHFStatus status) {

        boolean bRet = false;

        final List<Integer> controlParameters = new ArrayList<>();

        UHFStatus stat = status;
        if (stat == null) stat = new UHFStatus();
        stat.setErrorCode(UHFStatus.UHF_COMMON_ERROR);

        if ((pwd == null || pwd.length == 0)) return bRet;

        boolean isHexDecimal = (stat.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL);

        // The insertion order xpc, epc, tid, user, range is the field order sent to the device.
        // Each value keeps only its low 8 bits, and the password follows the last ';'.
        controlParameters.add(xpc);
        controlParameters.add(epc);
        controlParameters.add(tid);
        controlParameters.add(user);
        controlParameters.add(range);

        if (isUHFAttached() == true) {

            StringBuilder parameterStrBuilder = new StringBuilder();
            for (int applyValue : controlParameters) {
                parameterStrBuilder.append(KDCConverter.ToHexString(applyValue & 0xFF));
                parameterStrBuilder.append(";");
            }

            String passwordStr = (isHexDecimal == true) ? new String(pwd) : KDCConverter.ToHexString(pwd);

            final int PasswordHexLength = 8;

            // The same 8-character rule as KillUHFTag applies: truncate when longer, pad with '0'
            // when shorter.
            if (passwordStr.length() > PasswordHexLength) {
                passwordStr = passwordStr.substring(0, PasswordHexLength);
            }
            else if (passwordStr.length() < PasswordHexLength) {
                StringBuilder resultBuilder = new StringBuilder(passwordStr);
                for (int i = passwordStr.length(); i < PasswordHexLength; i++)
                    resultBuilder.append("0");
                passwordStr = resultBuilder.toString();
            }

            parameterStrBuilder.append(passwordStr);

            KDCCommand command = new KDCCommand("GRUS", parameterStrBuilder.toString()).setTerminator("#").setWaitTime(15000);
            KDCCommandResult result = execCommand(command);
            if (parseUHFResponseHeader(result, stat) && stat.GetErrorCode() == UHFStatus.UHF_SUCCESS) bRet = true;
        }
        return bRet;
    }

    // Set UHF Select Parameter.
    public boolean SetUHFSelectParameter(int target, int action, KDCConstants.UHFMemoryBank memoryBank, int bitPtrAddress, int maskBitLength, byte[] mask, boolean isTruncated, UHFStatus status) {

        boolean bRet = false;

        UHFStatus stat = status;
        if (stat == null) stat = new UHFStatus();
        stat.setErrorCode(UHFStatus.UHF_COMMON_ERROR);

        // A zero-length mask is allowed here, unlike the password and message checks elsewhere.
        if ((memoryBank == null || mask == null)) return bRet;

        StringBuilder stringBuilder = new StringBuilder();
        boolean isHexDecimal = (stat.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL);

        // Both limits describe 256 bits: 64 hex characters in HEX_DECIMAL mode, or 32 raw bytes
        // otherwise.
        final int HEX_MASK_LIMIT = 64; /* 256/4 */
        final int ASCII_MASK_LIMIT = 32; /* 256/8 */

        int maskLimitSize = isHexDecimal == true ? HEX_MASK_LIMIT : ASCII_MASK_LIMIT;

        if (mask.length > maskLimitSize) { // MASK( 256 bit error ).
            return bRet;
        }

        int remainder = 0;

        if (isUHFAttached() == true) {

            String maskStr = (isHexDecimal == true) ? new String(mask) : KDCConverter.ToHexString(mask);

            final int byteUnit = 8;
            final int ascii_hex_unit = 2;

            // Fulfill a remainder value to last data.
            remainder = maskStr.length() % ascii_hex_unit;
            if (remainder != 0) {
                stringBuilder.setLength(0);
                stringBuilder.trimToSize();
                stringBuilder.append(maskStr);
                for (int i = remainder; i < ascii_hex_unit; i++)
                    stringBuilder.append("0");
                maskStr = stringBuilder.toString();

            }
            // Align to byte unit length.
            int byteUnitMaskBitLength = (maskBitLength / byteUnit) + ((maskBitLength % byteUnit) != 0 ? 1 : 0);
            int maskStrValue = byteUnitMaskBitLength * ascii_hex_unit;
            if (maskStrValue != 0) {
                if (maskStrValue > maskStr.length()) {
                    maskBitLength = ((maskStr.length() * byteUnit) / ascii_hex_unit);
                } else if (maskStrValue < maskStr.length()) {
                    maskStr = maskStr.substring(0, maskStrValue);
                }
            }
            stringBuilder.setLength(0);
            stringBuilder.trimToSize();
            stringBuilder.append(KDCConverter.ToHexString(target & 0xFF)).append(";")
                    .append(KDCConverter.ToHexString(action & 0xFF)).append(";")
                    .append(KDCConverter.ToHexString((memoryBank.ordinal()) & 0xFF)).append(";")
                    .append(KDCConverter.ToHexString(KDCConverter.To4ByteArray(bitPtrAddress))).append(";")
                    .append(KDCConverter.ToHexString(maskBitLength & 0xFF)).append(";")
                    .append(maskStr).append(";")
                    .append(KDCConverter.ToHexString((isTruncated == true) ? 1 : 0));

            KDCCommand command = new KDCCommand("GRUES", stringBuilder.toString()).setTerminator("#").setWaitTime(15000);
            KDCCommandResult result = execCommand(command);
            if (parseUHFResponseHeader(result, stat) && stat.GetErrorCode() == UHFStatus.UHF_SUCCESS) bRet = true;
        }
        return bRet;
    }


    // Get UHF Select Parameter.
    public UHFResult GetUHFSelectParameter(UHFStatus status) {

        UHFResult uhfResult = null;

        UHFStatus stat = status;
        if (stat == null) stat = new UHFStatus();
        stat.setErrorCode(UHFStatus.UHF_COMMON_ERROR);

        boolean isHexDecimal = (stat.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL);

        if (isUHFAttached() == true) {

            // This command carries no payload and no terminator, unlike the matching set command.
            KDCCommand command = new KDCCommand("GRUEG").setWaitTime(15000);
            KDCCommandResult result = execCommand(command);
            if (parseUHFResponseHeader(result, stat) && stat.GetErrorCode() == UHFStatus.UHF_SUCCESS) {

                try {
                    // Skips the five-character header. Seven ';'-separated fields are required and
                    // any extras are ignored. Too few fields or a non-hex field returns null, even
                    // though the status already reads 0.
                    String parseStr = result.getResult().substring(UHF_HEADER_LENGTH);
                    String[] fields = parseStr.split(";");

                    if (fields.length >= UHF_SELECT_PARAM_SIZE) { // at least,7
                        int target, action, bitPtrAddress, maskBitLength;
                        byte[] mask;
                        boolean isTruncated;
                        KDCConstants.UHFMemoryBank memoryBank;

                        target = Integer.valueOf(fields[0], 16); // field min 0 to max 0xFF.
                        action = Integer.valueOf(fields[1], 16); // field min 0 to max 0xFF.
                        memoryBank = KDCConstants.UHFMemoryBank.getMemoryBank(Integer.valueOf(fields[2], 16));
                        bitPtrAddress = Integer.valueOf(fields[3], 16);
                        maskBitLength = Integer.valueOf(fields[4], 16); // field min 0 to max 0xFF.

                        isTruncated = KDCConverter.ToBoolean(KDCConverter.HexString2HexBytes(fields[6]));

                        // The mask keeps the form of the data-format setting: the hex text as
                        // bytes in HEX_DECIMAL mode, and decoded raw bytes otherwise.
                        if (isHexDecimal)
                            mask = fields[5].getBytes(); // field length min 0 to max 64 byte.
                        else
                            mask = KDCConverter.ASCIIHexString2HexArray(fields[5]); // field length min 0 to max 32 byte.

                        uhfResult = new UHFResult();
                        uhfResult.setSelectParameter(new UHFResult.SelectParameter(target, action, memoryBank, bitPtrAddress, maskBitLength, mask, isTruncated));
                    }
                } catch (NumberFormatException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
        return uhfResult;
    }

    // Set UHF Query Parameter.
    public boolean SetUHFQueryParameter(int dr, int m, int trExt, int sel, int session, int target, int q, UHFStatus status) {

        boolean bRet = false;

        UHFStatus stat = status;
        if (stat == null) stat = new UHFStatus();
        stat.setErrorCode(UHFStatus.UHF_COMMON_ERROR);

        if (isUHFAttached() == true) {

            StringBuilder stringBuilder = new StringBuilder();

            // The seven fields are sent in this order, each reduced to its low 8 bits and
            // separated by ';'.
            stringBuilder.append(KDCConverter.ToHexString(dr & 0xFF)).append(";")
                    .append(KDCConverter.ToHexString(m & 0xFF)).append(";")
                    .append(KDCConverter.ToHexString(trExt & 0xFF)).append(";")
                    .append(KDCConverter.ToHexString(sel & 0xFF)).append(";")
                    .append(KDCConverter.ToHexString(session & 0xFF)).append(";")
                    .append(KDCConverter.ToHexString(target & 0xFF)).append(";")
                    .append(KDCConverter.ToHexString(q & 0xFF));

            KDCCommand command = new KDCCommand("GRUYS", stringBuilder.toString()).setTerminator("#").setWaitTime(15000);
            KDCCommandResult result = execCommand(command);

            if (parseUHFResponseHeader(result, stat) && stat.GetErrorCode() == UHFStatus.UHF_SUCCESS) bRet = true;
        }
        return bRet;
    }

    // Get UHF Query Parameter.
    public UHFResult GetUHFQueryParameter(UHFStatus status) {

        UHFResult uhfResult = null;

        UHFStatus stat = status;
        if (stat == null) stat = new UHFStatus();
        stat.setErrorCode(UHFStatus.UHF_COMMON_ERROR);

        if (isUHFAttached() == true) {

            KDCCommand command = new KDCCommand("GRUYG").setWaitTime(15000);
            KDCCommandResult result = execCommand(command);

            if (parseUHFResponseHeader(result, stat) && stat.GetErrorCode() == UHFStatus.UHF_SUCCESS) {

                try {
                    // Skips the five-character header. Fewer than seven fields, or any field that
                    // is not hex, leaves the result null despite a zero error code.
                    String parseStr = result.getResult().substring(UHF_HEADER_LENGTH);
                    String[] fields = parseStr.split(";");

                    if (fields.length >= UHF_QUERY_PARAM_SIZE) { // at least,7

                        int dr, m, trExt, sel, session, target, q;

                        dr = Integer.parseInt(fields[0], 16);
                        m = Integer.parseInt(fields[1], 16);
                        trExt = Integer.parseInt(fields[2], 16);
                        sel = Integer.parseInt(fields[3], 16);
                        session = Integer.parseInt(fields[4], 16);
                        target = Integer.parseInt(fields[5], 16);
                        q = Integer.parseInt(fields[6], 16);

                        uhfResult = new UHFResult();
                        uhfResult.setQueryParameter(new UHFResult.QueryParameter(dr, m, trExt, sel, session, target, q));
                    }
                } catch (NumberFormatException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
        return uhfResult;
    }

    // Authenticate UHF Tag.
    public byte[] AuthenticateUHFTag(int senRep, int incRepLen, int csi, int messageBitLength, byte[] message, UHFStatus status) {

        byte[] data = null;
        StringBuilder stringBuilder = new StringBuilder();

        UHFStatus stat = status;
        if (stat == null) stat = new UHFStatus();
        stat.setErrorCode(UHFStatus.UHF_COMMON_ERROR);

        if ((message == null || message.length == 0)) return data;

        boolean isHexDecimal = (stat.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL);

        int remainder = 0;

        if (isUHFAttached() == true) {

            String messageStr = (isHexDecimal == true) ? new String(message) : KDCConverter.ToHexString(message);

            final int byteUnit = 8;
            final int ascii_hex_unit = 2;

            // Fulfill a remainder value to last data.
            remainder = messageStr.length() % ascii_hex_unit;
            if (remainder != 0) {
                stringBuilder.setLength(0);
                stringBuilder.trimToSize();
                stringBuilder.append(messageStr);
                for (int i = remainder; i < ascii_hex_unit; i++) stringBuilder.append("0");
                messageStr = stringBuilder.toString();
            }

            // Align to byte unit length.
            int byteUnitMessageBitLength = (messageBitLength / byteUnit) + ((messageBitLength % byteUnit) != 0 ? 1 : 0);
            int messageStrValue = (byteUnitMessageBitLength * ascii_hex_unit);
            if (messageStrValue != 0) {
                if (messageStrValue > messageStr.length()) {
                    messageBitLength = ((messageStr.length() * byteUnit) / ascii_hex_unit);
                } else if (messageStrValue < messageStr.length()) {
                    messageStr = messageStr.substring(0, messageStrValue);
                }
            }

            stringBuilder.setLength(0);
            stringBuilder.trimToSize();
            // The field order is fixed: three 2-digit fields, then the bit length as 4 hex digits
            // holding only its low 16 bits, then the message.
            stringBuilder.append(String.format(Locale.US, "%02X", (senRep & 0xFF))).append(";")
                    .append(String.format(Locale.US, "%02X", (incRepLen & 0xFF))).append(";")
                    .append(String.format(Locale.US, "%02X", (csi & 0xFF))).append(";")
                    .append(String.format(Locale.US, "%04X", (messageBitLength & 0xFFFF))).append(";")
                    .append(messageStr);

            KDCCommand command = new KDCCommand("GRUN", stringBuilder.toString()).setTerminator("#").setWaitTime(15000);
            KDCCommandResult result = execCommand(command);
            if (parseUHFResponseHeader(result, stat) && stat.GetErrorCode() == UHFStatus.UHF_SUCCESS) {
                try {

                    // The first five characters are the "H" plus error-code header already checked
                    // by parseUHFResponseHeader. The rest is the tag's reply.
                    String parseStr = result.getResult().substring(UHF_HEADER_LENGTH);
                    if (isHexDecimal)
                        data = parseStr.getBytes();
                    else
                        data = KDCConverter.ASCIIHexString2HexArray(parseStr);

                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }
        return data;
    }

    /**
     * Accepts only replies that start with "H" in either case followed by four hex characters
     * holding the device error code. It returns true whenever that header parses, even for a
     * non-zero code, so callers must also check GetErrorCode() == 0. A null or missing result
     * leaves the status at its preset 256.
     */
    private boolean parseUHFResponseHeader(KDCCommandResult result, UHFStatus status) {

        boolean bRet = false;

        if (result != null) {

            if (result.getResult() == null) return bRet;

            try {

                String headerMark = result.getResult().substring(0, 1);

                if (headerMark.equalsIgnoreCase("H")) {

                    String parseStr = result.getResult().substring(1, UHF_HEADER_LENGTH);
                    int errorStatus = KDCConverter.ToInt32(KDCConverter.HexString2HexBytes(parseStr));

                    if (status != null)
                        status.setErrorCode(errorStatus);

                    bRet = true;
                }

            }catch (IndexOutOfBoundsException e){
                e.printStackTrace();
            }


        }

        return bRet;

    }

    // Get the SD Finding Range.
    public KDCConstants.SDFindingRange GetSDFindingRange() {
        KDCCommandResult result = execCommand(new KDCCommand("bTS1G"));
        return KDCConstants.SDFindingRange.getSDFindingRangeByValue(KDCConverter.ToInt32Ex(result.getRawResult()));
    }

    // Set the SD Finding Range.
    public boolean SetSDFindingRange(KDCConstants.SDFindingRange range) {
        // A null range is rejected before any command is sent.
        if (range == null)
            return false;

        KDCCommand command = new KDCCommand("bTS1S", range.GetValue()).setTerminator("#");
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    // Get the status if HOST ALERT is ENABLED or DISABLED.
    public boolean IsSDFindingHostAlertEnabled() {
        KDCCommandResult result = execCommand(new KDCCommand("bTS2G"));
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    // Set the Host Alert ENABLED or DISABLED.
    public boolean EnableSDFindingHostAlert(boolean isEnable) {
        KDCCommandResult result = execCommand(new KDCCommand("bTS2S", isEnable));
        return result.getStatus();
    }

    // Get the status if BEEP is ENABLED or DISABLED.
    public boolean IsSDFindingBeepEnabled() {
        KDCCommandResult result = execCommand(new KDCCommand("bTS3G"));
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    // Set the Beep ENABLED or DISABLED.
    public boolean EnableSDFindingBeep(boolean isEnable) {
        KDCCommandResult result = execCommand(new KDCCommand("bTS3S", isEnable));
        return result.getStatus();
    }

    // Get the status if VIBRATOR is ENABLED or DISABLED.
    public boolean IsSDFindingVibratorEnabled() {
        KDCCommandResult result = execCommand(new KDCCommand("bTS4G"));
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    // Set the Vibrator ENABLED or DISABLED.
    public boolean EnableSDFindingVibrator(boolean isEnable) {
        KDCCommandResult result = execCommand(new KDCCommand("bTS4S", isEnable));
        return result.getStatus();
    }

    // Get the status if STORE is ENABLED or DISABLED.
    public boolean IsSDFindingStoreEnabled() {
        KDCCommandResult result = execCommand(new KDCCommand("bTS5G"));
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    // Set the Store ENABLED or DISABLED.
    public boolean EnableSDFindingStore(boolean isEnable) {
        KDCCommandResult result = execCommand(new KDCCommand("bTS5S", isEnable));
        return result.getStatus();
    }

    // Get the SD Finding Security Mode Data.
    public KDCConstants.SDFindingSecurity GetSDFindingSecurity() {
        KDCCommandResult result = execCommand(new KDCCommand("bTS6G"));
        return KDCConstants.SDFindingSecurity.getSDFindingSecurityByValue(KDCConverter.ToInt32Ex(result.getRawResult()));
    }

    // Set the SD Finding Security Mode Data.
    public boolean SetSDFindingSecurity(KDCConstants.SDFindingSecurity security) {
        // A null security mode is rejected before any command is sent.
        if (security == null)
            return false;

        KDCCommand command = new KDCCommand("bTS6S", security.GetValue()).setTerminator("#");
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    // Get the KEY data.
    public String GetSDFindingCustomKeyData() {
        KDCCommandResult result = execCommand(new KDCCommand("bTS7G"));
        String hexString = result.getResult();

        // Any reply that is not exactly 8 characters long is treated as missing. A valid reply is
        // returned in upper case.
        if (hexString == null || hexString.length() != SD_FINDING_CUSTOM_KEY_LENGTH)
            return null;

        return hexString.toUpperCase(Locale.US);
    }

    // Set the KEY data.
    public boolean SetSDFindingCustomKeyData(String hexKey) {
        // The key must be exactly 8 characters, all hex digits in either case. Any other input is
        // rejected without sending a command.
        final boolean isLengthValid = ((hexKey != null) && (hexKey.length() == SD_FINDING_CUSTOM_KEY_LENGTH));
        final boolean isHexValid = ((hexKey != null) && (hexKey.matches("[0-9a-fA-F]+")));

        if (!isLengthValid || !isHexValid)
            return false;

        KDCCommand command = new KDCCommand("bTS7S", hexKey).setTerminator("#");
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    // Get Interface Firmware Version
    public String GetInterfaceVersion() {
        // Only SKXPRO and SKX5 are queried. Other models, or no device info at all, return null
        // without sending a command.
        KDCConstantsPrivate.KDC.ModelConfig modelType = (kdcDeviceInfo != null) ? kdcDeviceInfo.getModelConfig() : null;
        boolean isLibraryMode = (modelType == KDCConstantsPrivate.KDC.ModelConfig.SKXPRO || modelType == KDCConstantsPrivate.KDC.ModelConfig.SKX5);

        if (isLibraryMode == true) {
            KDCCommandResult result = execCommand(new KDCCommand("Ib"));
            return result.getResult();
        }
        return null;
    }

    // Get Power Delivery Firmware Version
    public String GetPowerDeliveryVersion() {
        // Only SKXPRO and SKX5 are queried. Other models return null without contacting the
        // device.
        KDCConstantsPrivate.KDC.ModelConfig modelType = (kdcDeviceInfo != null) ? kdcDeviceInfo.getModelConfig() : null;
        boolean isLibraryMode = (modelType == KDCConstantsPrivate.KDC.ModelConfig.SKXPRO || modelType == KDCConstantsPrivate.KDC.ModelConfig.SKX5);

        if (isLibraryMode == true) {
            KDCCommandResult result = execCommand(new KDCCommand("Id"));
            return result.getResult();
        }
        return null;
    }

    // Get Bootloader Firmware Version
    public String GetBootloaderVersion() {
        KDCCommandResult result = execCommand(new KDCCommand("IB"));
        return result.getResult();
    }

    // Device firmware download.
    public void DownloadFirmware(KDCConstants.DownloadType downloadType, byte[] firmwareData, KDCDownloadListener listener) {

        KDCDownloader downloader = null;

        KDCFirmwareValidator validator = new KDCFirmwareValidator();

        // 62978 covers a missing type, missing data, data the validator rejects, and any case
        // where no downloader is chosen below.
        if (downloadType == null || firmwareData == null || !validator.validate(firmwareData)) {
            if (listener != null)
                listener.onError(KDCConstants.RCODE_DOWNLOAD_INVALID_PARAMETER);
            return;
        }

        // Any other agent is rejected with 62977. This includes the download agent installed
        // below, so a second download cannot start while one is running.
        if (!(connectionAgent instanceof KDCConnectionDeviceAgent)) {
            if (listener != null)
                listener.onError(KDCConstants.RCODE_DOWNLOAD_INVALID_STATE);
            return;
        }

        byte[] binaryData = validator.getFirmware(firmwareData);

        switch (downloadType) {
            case KDC_FIRMWARE: {
                // Both versions are read here, while the regular device agent is still in place,
                // because the agent is replaced further down.
                String connectedFwVersion = GetKDCFirmwareVersion(true);
                String connectedBlVersion = GetBootloaderVersion();
                downloader = new KDCFirmwareDownloader(connectedFwVersion, connectedBlVersion);
            }
            break;

            case INTERFACE_FIRMWARE:
                downloader = new AtmegaDownloader();
                break;

            case POWER_DELIVERY_FIRMWARE:
                downloader = new CCGDownloader();
                break;

            case KDC_FIRMWARE_V2:
                downloader = new KDCFirmwareDownloaderV2(0);
                break;

            case BLE_FIRMWARE_V2:
                downloader = new KDCFirmwareDownloaderV2(1);
                break;

            // UHF firmware comes as hex text and is converted to binary first.
            case UHF_FIRMWARE_V2:
                try {

                    // If conversion yields no bytes, downloader stays null and the method reports
                    // 62978.
                    ArrayList<Byte> byteList = KDCConverter.ConvertHexToBinary(binaryData);
                    if (!byteList.isEmpty()) {
                        binaryData = new byte[byteList.size()];
                        int index = 0;
                        for(byte data : byteList){
                            binaryData[index++] = data;
                        }

                        downloader = new KDCFirmwareDownloaderV2(2);
                    }
                }catch (IndexOutOfBoundsException e){
                    e.printStackTrace();
                }
                break;

            case BOOTLOADER_FIRMWARE_V2:
                downloader = new KDCFirmwareDownloaderV2(128);
                break;

            default:
                break;
        }

        // if downloader is null returns.
        if (downloader == null) {
            if (listener != null)
                listener.onError(KDCConstants.RCODE_DOWNLOAD_INVALID_PARAMETER);
            return;
        }

        // V2 downloaders need the V2 download agent. Both agent types share the current
        // connection, sync options and this reader as listener.
        if (downloader instanceof KDCFirmwareDownloaderV2)
            connectionAgent = new KDCConnectionDownloadV2Agent(wrContext.get());
        else
            connectionAgent = new KDCConnectionDownloadAgent(wrContext.get());

        connectionAgent.initialize(kdcDeviceInfo, kdcSyncOptions);
        connectionAgent.setConnection(connection);
        connectionAgent.setAgentListener(this);

        downloader.setConnectionAgent(connectionAgent);

        downloader.setDownloadListener(listener);
        downloader.downloadToDevice(binaryData);

        downloader.dispose();

        // Restore the regular device agent after the download.
        connectionAgent = new KDCConnectionDeviceAgent(wrContext.get());
        connectionAgent.initialize(kdcDeviceInfo, kdcSyncOptions);
        connectionAgent.setConnection(connection);
        connectionAgent.setAgentListener(this);
    }

    public boolean IsDownloadV2Supported() {
        KDCCommandResult result = execCommand(new KDCCommand("Ix"));
        return result.getStatus();
    }

    /***
     * Gets the size of the test data.
     *
     * @return KDCConstants.TestDataSize
     */
    public KDCConstants.TestDataSize GetTestDataSize() {
        KDCCommandResult result = execCommand(new KDCCommand("GoBG"));
        // The reply is read as an index into TestDataSize, matching the ordinal that
        // SetTestDataSize sends.
        return KDCConstants.TestDataSize.getTestDataSizeByIndex(KDCConverter.ToInt32(result.getRawResult()));
    }

    /***
     * Sets the size of the test data.
     *
     * @param testDataSize   (KDCConstants.TestDataSize)
     * @return true if the command succeeded, otherwise false
     */
    public boolean SetTestDataSize(KDCConstants.TestDataSize testDataSize) {
        // The enum ordinal is the value sent, so reordering TestDataSize changes what the device
        // receives.
        KDCCommand command = new KDCCommand("GoBS", testDataSize.ordinal()).setTerminator("#");
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    /***
     * Reads the contents of the test data.
     *
     * @return Test data string.
     */
    public String ReadTestData() {
        // This command waits up to 10 seconds and does not wake the device first. A failed command
        // returns null rather than partial text.
        KDCCommand command = new KDCCommand("GoBP").setWaitTime(10000).setWakeupNeeded(false);
        KDCCommandResult result = execCommand(command);
        return result.getStatus() ? result.getResult() : null;
    }


	public WakeResult doWakeupTest(int hz, int durationEachHz, int numberOfTest) {
		// The device-agent wakeup test runs only when a connection exists, reports that it needs
		// waking, the ACTIVATED setting is present and the agent is a KDCConnectionDeviceAgent.
		// Otherwise an empty WakeResult is returned.
		if( connection!=null && connection.isWakeupNeeded() && settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED) && connectionAgent instanceof KDCConnectionDeviceAgent)
			return ((KDCConnectionDeviceAgent)connectionAgent).doWakeupTest(hz, durationEachHz, numberOfTest);
		else
			return new WakeResult();
	}
	public boolean IsAgingTestEnabled() {
		KDCCommandResult result = execCommand(new KDCCommand("GyZSG"));
		return KDCConverter.ToBoolean(result.getRawResult());
	}
	public boolean EnableAgingTest(boolean enable) {
		KDCCommandResult result = execCommand(new KDCCommand("GyZSS", enable));
		return result.getStatus();
	}

	public KDCConstants.AgingTestMode GetAgingTestMode() {
		KDCCommandResult result = execCommand(new KDCCommand("GyZMG"));
		return KDCConstants.AgingTestMode.getAgingTestModeByRawValue(KDCConverter.ToInt32(result.getRawResult()));
	}

	public boolean SetAgingTestMode(KDCConstants.AgingTestMode mode) {
		// Unlike the getters, the aging-test setters end the command with a "#" terminator.
		KDCCommand command = new KDCCommand("GyZMS", mode.GetValue())
				.setTerminator("#");

		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}

	public int GetAgingTestInterval() {
		KDCCommandResult result = execCommand(new KDCCommand("GyZTG"));
		return KDCConverter.ToInt32Ex(result.getRawResult());
	}

	public boolean SetAgingTestInterval(int interval) {
		// This uses the same "#" terminator as SetAgingTestMode.
		KDCCommand command = new KDCCommand("GyZTS", interval)
				.setTerminator("#");
		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}
	public boolean IsImmediateSleepAfterScanEnabled() {
		KDCCommandResult result = execCommand(new KDCCommand("GySG"));
		return KDCConverter.ToBoolean(result.getRawResult());
	}
	public boolean EnableImmediateSleepAfterScan(boolean enable) {
		KDCCommandResult result = execCommand(new KDCCommand("GySS", enable));
		return result.getStatus();
	}

	public int SoftwareTrigger_POS() {
		// Every POS call first checks checkExecCondition. A nonzero code is returned as is, before
		// any command is built or sent.
		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_SCAN_BARCODE)));
		return result.getResultCode();
	}
	public int EnableNFC_POS() {
		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		// Enabling NFC sends four zero parameter bytes, while disabling it sends none.
		byte[] paramByte = new byte[4];
		paramByte [0] = 0;
		paramByte [1] = 0;
		paramByte [2] = 0;
		paramByte [3] = 0;
		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_ENABLE_NFC), paramByte));
		return result.getResultCode();
	}
	public int DisableNFC_POS() {
		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_DISABLE_NFC)));
		return result.getResultCode();
	}

	public int EnableMSR_POS() {
		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		byte[] paramByte = new byte[1];
		paramByte [0] = 0;
		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_ENABLE_MSR), paramByte));
		return result.getResultCode();
	}
	public int DisableMSR_POS() {
		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_DISABLE_MSR)));
		return result.getResultCode();
	}

	public int EnableCardReader_POS(short target) {
		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		byte[] paramByte = new byte[1];
		// Only the low byte of target is sent, so values above 255 lose their upper bits.
		paramByte [0] = (byte)(target & 0xFF);
		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_ENABLE_CARD_READER), paramByte));
		return result.getResultCode();
	}

	public int DisableCardReader_POS(short target) {
		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		byte[] paramByte = new byte[1];
		paramByte [0] = (byte)(target & 0xFF);
		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_DISABLE_CARD_READER), paramByte));
		return result.getResultCode();
	}


	public int ReadCard_POS(short target, short timeout) {
		// The public entry point always sends an encryption flag of 0.
		return readCard_POS(target, (short) 0, timeout);
	}
	@SuppressWarnings("deprecation")
	private int readCard_POS(short target, short encryptionFlag, short timeout) {
		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		// The payload is target, encryption flag, then the timeout as two bytes with the high byte
		// first.
		byte[] paramByte = new byte[4];
		paramByte [0] = (byte)(target & 0xFF);
		paramByte [1] = (byte)(encryptionFlag & 0xFF);
		paramByte [2] = (byte)(timeout>>8 & 0xFF);
		paramByte [3] = (byte)(timeout & 0xFF);
		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_READ_CARD), paramByte));
		return result.getResultCode();
	}
	public int CancelReadCard_POS(short target) {
		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		byte[] paramByte = new byte[1];
		paramByte [0] = (byte)(target & 0xFF);
		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_CANCEL_READ_CARD), paramByte));
		return result.getResultCode();
	}
	public int SelectEMVApplication_POS(short aid) {

		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		byte[] paramByte = new byte[1];
		paramByte [0] = (byte)(aid & 0xFF);
		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_SELECT_EMV_APPLICATION), paramByte));
		return result.getResultCode();
	}
	public int InitiateEMVTransaction_POS(short pinblockFormat, short maxDigit, short transType, int amount, int otherAmount, short additionalOperation) {
		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		// The layout is format at 0, max digits at 1, transaction type at 2, amount at 3 to 6,
		// other amount at 7 to 10, and additional operation at 11.
		byte[] paramByte = new byte[12];
		paramByte [0] = (byte)(pinblockFormat & 0xFF);
		paramByte [1] = (byte)(maxDigit & 0xFF);
		paramByte [2] = (byte)(transType & 0xFF);

		byte[] amountByte = KDCConverter.To4ByteArray(amount);
		System.arraycopy(amountByte, 0, paramByte, 3, 4);
		byte[] otherAmountByte = KDCConverter.To4ByteArray(otherAmount);
		System.arraycopy(otherAmountByte, 0, paramByte, 7, 4);
		paramByte [11] = (byte)(additionalOperation & 0xFF);

		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_INITIATE_EMV_TRANSACTION), paramByte));
		return result.getResultCode();
	}
	public int SelectApplicationAndInitiateEMVTransaction_POS(short pinblockFormat, short maxDigit, short aid, short transType, int amount, int otherAmount, short additionalOperation) {
		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		// This uses the same fields as InitiateEMVTransaction_POS, with the aid inserted at byte
		// 2. Every later field shifts by one, and the packet grows to 13 bytes.
		byte[] paramByte = new byte[13];
		paramByte [0] = (byte)(pinblockFormat & 0xFF);
		paramByte [1] = (byte)(maxDigit & 0xFF);
		paramByte [2] = (byte)(aid & 0xFF);
		paramByte [3] = (byte)(transType & 0xFF);

		byte[] amountByte = KDCConverter.To4ByteArray(amount);
		System.arraycopy(amountByte, 0, paramByte, 4, 4);
		byte[] otherAmountByte = KDCConverter.To4ByteArray(otherAmount);
		System.arraycopy(otherAmountByte, 0, paramByte, 8, 4);
		paramByte [12] = (byte)(additionalOperation & 0xFF);

		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_SELECT_APP_INITIATE_EMV_TRANSACTION), paramByte));
		return result.getResultCode();
	}
	public int ReplyEMVTransaction_POS(KPOSEMVTagList sendTLVs) {
		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		short sendTLVsLength = 0;
		if( sendTLVs != null )
			sendTLVsLength = sendTLVs.GetLength();

		// The payload is a 2-byte length, high byte first, followed by the TLV bytes. For example,
		// 300 bytes of TLVs give 0x01, 0x2C. A null list sends just the two zero length bytes.
		byte[] paramByte = new byte[sendTLVsLength + 2];
		paramByte [0] = (byte)(sendTLVsLength>>8 & 0xFF);
		paramByte [1] = (byte)(sendTLVsLength & 0xFF);
		if( sendTLVsLength > 0 )
			System.arraycopy(sendTLVs.GetTLVs(), 0, paramByte, 2, sendTLVsLength);

		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_REPLY_EMV_TRANSACTION), paramByte));
		return result.getResultCode();
	}


	public int EnterPIN_POS(String pan, short pinblockFormat, short maxDigit, short timeout) {
		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		int panLength = 0;
		if( pan != null )
			panLength = pan.length();

		// The layout is 5 header bytes (format, max digits, 2-byte timeout high byte first, PAN
		// length) followed by the PAN as ASCII.
		byte[] paramByte = new byte[panLength + 5];
		Arrays.fill(paramByte, (byte) 0x00);
		paramByte [0] = (byte)(pinblockFormat & 0xFF);
		paramByte [1] = (byte)(maxDigit & 0xFF);
		paramByte [2] = (byte)(timeout>>8 & 0xFF);
		paramByte [3] = (byte)(timeout & 0xFF);
		paramByte [4] = (byte)panLength;
		if( panLength != 0 ) {
			byte[] panAsciiByte = null;
			try {
				panAsciiByte = pan.getBytes("US-ASCII");
			} catch (Exception e) {
				e.printStackTrace();
				panAsciiByte = new byte[panLength];
				Arrays.fill(panAsciiByte, (byte) 0x00);
			}
			System.arraycopy(panAsciiByte, 0, paramByte, 5, panAsciiByte.length);
		}


		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_ENTER_PIN), paramByte));
		return result.getResultCode();

	}
	public int CancelEnterPIN_POS() {
		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_CANCEL_ENTER_PIN)));
		return result.getResultCode();
	}

	public KPOSResult GetDeviceStatus_POS() {
		// Unlike the int-returning calls, a failed precondition here is carried inside the
		// returned KPOSResult.
		KPOSResult posResult = new KPOSResult();
		int resultCode = checkExecCondition();
		if( resultCode != 0 ) {
			posResult.setResultCode(resultCode);
			return posResult;
		};

		KDCCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_GET_DEVICE_STATUS)));
		byte[] respMessage = result.getRawResult();
		if( respMessage != null ) {
			if( respMessage.length >= 12 ) {
				// The result code is taken from offset 10, so at least 12 bytes are needed. A
				// shorter or null response is reported as code 1, and on a nonzero device code
				// only the result code is filled in.
				posResult.setResultCode(respMessage, 10);
				if( posResult.GetResultCode() == 0 && respMessage.length >= 87 ) {
					// The one 13-byte buffer is refilled for each version field. Byte 12 is always
					// zeroed, and the serial copy fills only bytes 0 to 9, leaving 10 and 11 at
					// zero.
					byte[] bVersion = new byte[13];
					System.arraycopy(respMessage, 12, bVersion, 0, 10);
					bVersion[12] = 0x00;
					posResult.setSerialNumber(bVersion);
					System.arraycopy(respMessage, 22, bVersion, 0, 12);
					bVersion[12] = 0x00;
					posResult.setLoaderVersion(bVersion);
					System.arraycopy(respMessage, 34, bVersion, 0, 12);
					bVersion[12] = 0x00;
					posResult.setFirmwareVersion(bVersion);
					System.arraycopy(respMessage, 46, bVersion, 0, 12);
					bVersion[12] = 0x00;
					posResult.setApplicationVersion(bVersion);
					// Bytes 58 to 69 of the response are skipped; the Bluetooth version starts at
					// 70.
					System.arraycopy(respMessage, 70, bVersion, 0, 12);
					bVersion[12] = 0x00;
					posResult.setBluetoothVersion(bVersion);
					posResult.setBarcodeType( respMessage[82]);
					posResult.setBatteryStatus(respMessage[84]);
					// A response of 108 bytes or more also carries the batch count at 85, the
					// 14-byte name at 87 to 100, and the card enable status at 101.
					if( respMessage.length >= 108 ) {
						posResult.setNumOfEMVBatchData(respMessage, 85);
						byte[] bName = new byte[15];
						System.arraycopy(respMessage, 87, bName, 0, 14);
						bName[14] = 0x00;
						posResult.setBTName(bName);
						posResult.setCardEnableStatus(respMessage[101]);
						if( respMessage.length >= 109 )
							posResult.setKeypadMenuEntryEnabled(respMessage[106]);
					}
				}
			}
			else
				posResult.setResultCode(1);
		}
		else
			posResult.setResultCode(KPOSConstants.RCODE_NO_RESPONSE);

		return posResult;
	}
	public int SetBeepSound_POS(short keytoneVolume, short beepVolume, boolean beepSoundFlag, boolean enableBeepPowerOn,
								boolean enableBeepBarcode, boolean enableBeepConnection) {
		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		// The six bytes are keytone volume, beep volume, then four flags sent as 1 or 0 in
		// parameter order.
		byte[] paramByte = new byte[6];
		paramByte[0] = (byte)(keytoneVolume&0xFF);
		paramByte[1] = (byte)(beepVolume&0xFF);
		paramByte[2] = (byte)(beepSoundFlag == true ? 1 : 0);
		paramByte[3] = (byte)(enableBeepPowerOn == true ? 1 : 0);
		paramByte[4] = (byte)(enableBeepBarcode == true ? 1 : 0);
		paramByte[5] = (byte)(enableBeepConnection == true ? 1 : 0);

		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_SET_BEEP_SOUND), paramByte));
		return result.getResultCode();
	}
	public KPOSResult GetBeepSound_POS() {
		KPOSResult posResult = new KPOSResult();
		int resultCode = checkExecCondition();
		if( resultCode != 0 ) {
			posResult.setResultCode(resultCode);
			return posResult;
		};

		KDCCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_GET_BEEP_SOUND)));
		byte[] respMessage = result.getRawResult();
		if( respMessage != null ) {
			if( respMessage.length >= 12 ) {
				posResult.setResultCode(respMessage, 10);
				// Bytes 12 to 17 hold the six beep settings, in the same order SetBeepSound_POS
				// sends them.
				if( posResult.GetResultCode() == 0 && respMessage.length >= 18 ) {
					posResult.setKeytoneVolume(respMessage[12]);
					posResult.setBeepVolume(respMessage[13]);
					posResult.setBeepSoundFlag(respMessage[14]);
					posResult.setBeepOnPowerOnEvent(respMessage[15]);
					posResult.setBeepOnBarcodeScanEvent(respMessage[16]);
					posResult.setBeepOnConnectionEvent(respMessage[17]);
				}
			}
			else
				posResult.setResultCode(1);
		}
		else
			posResult.setResultCode(KPOSConstants.RCODE_NO_RESPONSE);

		return posResult;
	}
	public int SetKeypadMenuEntry_POS(boolean enableKeypad) {

		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		byte[] paramByte = new byte[1];
		paramByte [0] = (byte)(enableKeypad == true ? 1 : 0);

		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_SET_MENU_ENTRY_USING_KEYPAD), paramByte));
		return result.getResultCode();
	}


	public int SyncDateTime_POS() {
		return setDateTime_POS(Calendar.getInstance());
	}
	private int setDateTime_POS(Calendar cal) {
		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		byte[] paramByte = new byte[6];
		int index = 0;
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int date = cal.get(Calendar.DATE);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);

		// Out-of-range years return 0x0202 without sending anything. The year goes out as its
		// offset from 2000, so it fits one byte: 2000 is sent as 0 and 2099 as 99.
		if( year < 2000 || year > 2099 ) {
			return KPOSConstants.RCODE_INVALID_PARAMETER;
		}
		year -= 2000;
		paramByte[index++] = (byte)(year&0xFF);
		// Calendar.MONTH counts from 0, so it is shifted to 1 to 12 before sending.
		month++;
		paramByte[index++] = (byte)(month&0xFF);
		paramByte[index++] = (byte)(date&0xFF);
		paramByte[index++] = (byte)(hour&0xFF);
		paramByte[index++] = (byte)(minute&0xFF);
		paramByte[index++] = (byte)(second&0xFF);

		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_SET_DATE_TIME), paramByte));
		return result.getResultCode();
	}
	public KPOSResult GetDateTime_POS() {
		KPOSResult posResult = new KPOSResult();
		int resultCode = checkExecCondition();
		if( resultCode != 0 ) {
			posResult.setResultCode(resultCode);
			return posResult;
		};

		KDCCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_GET_DATE_TIME)));
		byte[] respMessage = result.getRawResult();
		if( respMessage != null ) {
			if( respMessage.length >= 12 ) {
				posResult.setResultCode(respMessage, 10);
				if( posResult.GetResultCode() == 0 && respMessage.length >= 18 ) {
					// The raw bytes are widened as signed Java bytes and handed on unchanged, with
					// no offset added to the year.
					int year = respMessage[12];
					int month = respMessage[13];
					int date = respMessage[14];
					int hour = respMessage[15];
					int minute = respMessage[16];
					int second = respMessage[17];
					posResult.setDateTime(year, month, date, hour, minute, second);
				}
			}
			else
				posResult.setResultCode(1);
		}
		else
			posResult.setResultCode(KPOSConstants.RCODE_NO_RESPONSE);

		return posResult;
	}

	public int EnableBatteryAlarm_POS(short interval, short level) {
		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		// Only 1 to 3600 is accepted; anything else returns 0x0202, the same code the date setter
		// uses, and nothing is sent. The interval is sent high byte first: 3600 is 0x0E10, giving
		// 0x0E then 0x10.
		if( interval > 0 && interval <= 3600 ) {
			byte[] paramByte = new byte[3];
			paramByte [0] = (byte)((interval>>8) & 0xFF);
			paramByte [1] = (byte)(interval & 0xFF);
			paramByte [2] = (byte)(level & 0xFF);

			KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_ENABLE_BATTERY_ALARM), paramByte));
			return result.getResultCode();
		}
		else
			return KPOSConstants.RCODE_INVALID_PARAMETER;
	}
	public int DisableBatteryAlarm_POS() {

		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_DISABLE_BATTERY_ALARM)));
		return result.getResultCode();
	}


	public int ReadData_POS(short titleID, short target, short timeout, short maxDigit, boolean enableMask) {
		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		// The layout is title ID (2 bytes, high first), target, timeout (2 bytes, high first), max
		// digits and the mask flag, 7 bytes in all.
		byte[] paramByte = new byte[7];
		paramByte [0] = (byte)(titleID>>8 & 0xFF);
		paramByte [1] = (byte)(titleID & 0xFF);
		paramByte [2] = (byte)(target & 0xFF);
		paramByte [3] = (byte)(timeout>>8 & 0xFF);
		paramByte [4] = (byte)(timeout & 0xFF);
		paramByte [5] = (byte)(maxDigit & 0xFF);
		paramByte [6] = (byte)(enableMask == false ? 0 : 1);

		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_READ_DATA), paramByte));
		return result.getResultCode();
	}
	public int CancelReadData_POS() {

		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_CANCEL_READ_DATA)));
		return result.getResultCode();
	}
	public int FindMyKDC_POS(short count) {

		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		byte[] paramByte = new byte[1];
		paramByte [0] = (byte)(count & 0xFF);

		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_FIND_MY_KDC), paramByte));
		return result.getResultCode();
	}
	public int SetDisplayMessage_POS(String line1Message, String line2Message, String line3Message, String line4Message, short timeout) {

		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		// The 58 bytes start with a 2-byte timeout, high byte first. The four lines are then
		// packed in order, and each setMessageParam call returns the index where the next one
		// starts.
		byte[] paramByte = new byte[58];
		int index = 0;
		paramByte [index++] = (byte)(timeout>>8 & 0xFF);
		paramByte [index++] = (byte)(timeout & 0xFF);
		index = setMessageParam(line1Message, 0, paramByte, index, null);
		index = setMessageParam(line2Message, 0, paramByte, index, null);
		index = setMessageParam(line3Message, 0, paramByte, index, null);
		index = setMessageParam(line4Message, 0, paramByte, index, null);

		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_SET_DISPLAY), paramByte));
		return result.getResultCode();
	}
	public int ClearDisplay_POS() {
		int resultCode = checkExecCondition();
		if( resultCode != 0 )
			return resultCode;

		KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_CLEAR_DISPLAY)));
		return result.getResultCode();
	}


    //region POS

    /**
     * Enables the keypad, showing the input on the given LCD line.<br/>
     *
     * @param lcdLineNo  Line No on the LCD (1..4)
     * @param maxDigit   Maximum number of digits (up to 13)
     * @param clearFlag  Clear flag
     * @param enableMask Mask flag
     * @param timeout    How long to enable Keypad data
     * @return Result code
     */
    public int EnableKeypad_POS(short lcdLineNo, short maxDigit, boolean clearFlag, boolean enableMask, short timeout) {
        // Any non-zero condition is returned as is and no command is sent.
        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            return execCondition;
        }

        // Range checks run after checkExecCondition, so a connection that is not ready reports its
        // own code before a bad line number is seen.
        if (lcdLineNo < 1 || lcdLineNo > 4) {
            return KPOSConstants.RCODE_INVALID_PARAMETER;
        }

        if (maxDigit > 13) {
            return KPOSConstants.RCODE_INVALID_PARAMETER;
        }

        byte[] paramByte = new byte[6];

        int wrkOffset = 0;
        // The 6-byte layout is line, max digits, clear flag, mask flag, timeout high byte, timeout
        // low byte. A timeout of 300 is sent as 0x01 0x2C.
        paramByte[wrkOffset++] = (byte) (lcdLineNo & 0xFF);
        paramByte[wrkOffset++] = (byte) (maxDigit & 0xFF);
        paramByte[wrkOffset++] = (byte) (clearFlag ? 1 : 0);
        paramByte[wrkOffset++] = (byte) (enableMask ? 1 : 0);
        paramByte[wrkOffset++] = (byte) (timeout >> 8 & 0xFF);
        paramByte[wrkOffset++] = (byte) (timeout & 0xFF);

        KPOSCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_ENABLE_KEYPAD), paramByte));

        return execResult.getResultCode();
    }

    /**
     * Enables the keypad in event-only mode.<br/>
     *
     * @return Result code
     */
    public int EnableKeypadEventOnly_POS() {
        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            return execCondition;
        }

        KPOSCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_ENABLE_KEYPAD_EVENT_ONLY)));

        return execResult.getResultCode();
    }

    /**
     * Disables the keypad and, optionally, clears the display.<br/>
     *
     * @param bEraseAll Erase All
     * @return Result code
     */
    public int DisableKeypad_POS(boolean bEraseAll) {
        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            return execCondition;
        }

        byte[] paramByte = new byte[1];

        int wrkOffset = 0;
        paramByte[wrkOffset++] = (byte) (bEraseAll ? 1 : 0);

        KPOSCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_DISABLE_KEYPAD), paramByte));

        return execResult.getResultCode();
    }

    /**
     * Starts reading a contactless EMV card.
     *
     * @param pinblockFormat   PIN block format
     * @param maxDigit         Maximum number of PIN digits
     * @param transType        Transaction type
     * @param amount           Amount
     * @param otherAmount      Other amount
     * @param onlinePINSupport Online PIN support
     * @param timeout          Timeout
     * @return Result code
     */
    public int ReadEmvCLCard_POS(short pinblockFormat, short maxDigit, short transType, int amount, int otherAmount, short onlinePINSupport, short timeout) {
        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            return execCondition;
        }

        byte[] paramByte = new byte[16];

        int wrkOffset = 0;
        // The 16-byte layout is timeout (2 bytes, big-endian), PIN block format, max digits,
        // transaction type, amount at 5..8, other amount at 9..12, online PIN flag at 13, and
        // zeros at 14..15. Timeout comes first here but last in EnableKeypad_POS.
        paramByte[wrkOffset++] = (byte) (timeout >> 8 & 0xFF);
        paramByte[wrkOffset++] = (byte) (timeout & 0xFF);
        paramByte[wrkOffset++] = (byte) (pinblockFormat & 0xFF);
        paramByte[wrkOffset++] = (byte) (maxDigit & 0xFF);
        paramByte[wrkOffset++] = (byte) (transType & 0xFF);

        byte[] amountBytes = KDCConverter.To4ByteArray(amount);

        System.arraycopy(amountBytes, 0, paramByte, wrkOffset, 4);

        wrkOffset += 4;

        amountBytes = KDCConverter.To4ByteArray(otherAmount);

        System.arraycopy(amountBytes, 0, paramByte, wrkOffset, 4);

        wrkOffset += 4;

        paramByte[wrkOffset++] = (byte) (onlinePINSupport & 0xFF);

        // The two trailing zeros are written explicitly so wrkOffset ends at 16, matching the
        // array size.
        paramByte[wrkOffset++] = 0x00;

        paramByte[wrkOffset++] = 0x00;

        KPOSCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_READ_EMV_CL_CARD), paramByte));

        return execResult.getResultCode();
    }

    public int StopEmvCLTransaction_POS() {
        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            return execCondition;
        }

        KPOSCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_STOP_EMV_CL_TRANSACTION)));

        return execResult.getResultCode();
    }

    //R-KL

    /**
     * Begin R-KL mode<br>
     *
     * @param key Target key (1 or 2)<br>
     * @return Result code<br>
     */
    public int BeginRKLMode_POS(short key) {
        // The key is checked before checkExecCondition here, so 514 is returned even when the
        // connection is not ready.
        if (key != 1 && key != 2) {
            return KPOSConstants.RCODE_INVALID_PARAMETER;
        }

        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            return execCondition;
        }

        byte[] paramByte = new byte[1];

        int index = 0;

        paramByte[index++] = (byte) (key & 0xFF);

        KPOSCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_BEGIN_RKL_MODE), paramByte));

        return execResult.getResultCode();
    }

    /**
     * End R-KL mode<br>
     *
     * @return Result code<br>
     */
    public int EndRKLMode_POS() {
        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            return execCondition;
        }

        KPOSCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_END_RKL_MODE)));

        return execResult.getResultCode();
    }

    /**
     * Reads the R-KL serial number and its 512-byte signature. The result carries either the
     * device result code or 1 when no usable header arrived.
     */
    public KPOSResult GetRKLSerialNumberAndSignature_POS() {
        KPOSResult posResult = new KPOSResult();

        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            posResult.setResultCode(execCondition);
            return posResult;
        }

        KDCCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_GET_KDC_SN_SIGN)));

        byte[] respMessage = execResult.getRawResult();

        if (respMessage != null) {
            // Only the 12-byte header is length-checked. The result code sits in bytes 10 and 11
            // and the payload starts at 12. A null or shorter response yields result code 1.
            if (respMessage.length >= 12) {
                posResult.setResultCode(respMessage, 10);

                if (posResult.GetResultCode() == 0) {
                    // On success the serial number is read from bytes 12..17 and the signature
                    // from 18..529, so a successful response must hold at least 530 bytes.
                    byte[] serialNumber = new byte[6];

                    System.arraycopy(respMessage, 12, serialNumber, 0, 6);
                    posResult.setRKLSerialNumber(serialNumber, 6);

                    byte[] signature = new byte[512];

                    System.arraycopy(respMessage, 18, signature, 0, 512);
                    posResult.setRKLSerialNumberSignature(signature);
                }
            } else {
                posResult.setResultCode(1);
            }
        } else {
            posResult.setResultCode(KPOSConstants.RCODE_NO_RESPONSE);
        }

        return posResult;
    }

    public KPOSResult GetKDCPublicKeyAndSignature_POS() {
        KPOSResult posResult = new KPOSResult();

        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            posResult.setResultCode(execCondition);
            return posResult;
        }

        KDCCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_GET_KDC_PK_SIGN)));

        byte[] respMessage = execResult.getRawResult();

        if (respMessage != null) {
            if (respMessage.length >= 12) {
                posResult.setResultCode(respMessage, 10);

                if (posResult.GetResultCode() == 0) {
                    // Bytes 12 and 13 hold the key length, read by KDCConverter.ToInt. The key
                    // starts at 14 and the 512-byte signature follows it, so with a 270-byte key
                    // the signature spans 284..795.
                    int wrkOffset = 12;

                    byte[] publicKeyLengthArr = new byte[2];
                    publicKeyLengthArr[0] = respMessage[wrkOffset++];
                    publicKeyLengthArr[1] = respMessage[wrkOffset++];
                    int publicKeyLength = KDCConverter.ToInt(publicKeyLengthArr);

                    // A zero length skips the key, so the signature is then read straight from
                    // byte 14.
                    if (publicKeyLength > 0) {
                        byte[] publicKey = new byte[publicKeyLength];
                        System.arraycopy(respMessage, wrkOffset, publicKey, 0, publicKeyLength);
                        posResult.setKDCPublicKey(publicKey, publicKeyLength);

                        wrkOffset += publicKeyLength;
                    }

                    byte[] signature = new byte[512];

                    System.arraycopy(respMessage, wrkOffset, signature, 0, 512);
                    posResult.setKDCPublicKeySignature(signature);
                }
            } else {
                posResult.setResultCode(1);
            }
        } else {
            posResult.setResultCode(KPOSConstants.RCODE_NO_RESPONSE);
        }

        return posResult;
    }

    /**
     * Sends the HSM public key and its signature as a 2-byte big-endian length, then the
     * hex-encoded key without its sequence header, then the hex-encoded signature. Argument errors
     * return 514 even when checkExecCondition would fail.
     */
    public int LoadHSMPublicKeyAndSignature_POS(byte[] rsaPublicKey, byte[] rsaSignature) {
        if (rsaPublicKey == null || rsaSignature == null) {
            return KPOSConstants.RCODE_INVALID_PARAMETER;
        }

        // Only a signature of exactly 256 bytes is accepted; any other size returns 514 before the
        // device state is checked.
        if (rsaSignature.length != 256) {
            return KPOSConstants.RCODE_INVALID_PARAMETER;
        }

        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            return execCondition;
        }

        // The public key is hex-encoded without its sequence header
        byte[] sequenceAndRSAPublicKey = KDCConverter.HexArray2ASCIIHexArray(rsaPublicKey,
                KPOSConstantsPrivate.KPOS.SEQUENCE_HEADER.length,
                rsaPublicKey.length - KPOSConstantsPrivate.KPOS.SEQUENCE_HEADER.length);

        byte[] asciiHexEncodedSign = KDCConverter.HexArray2ASCIIHexArray(rsaSignature, 0, rsaSignature.length);

        byte[] paramByte = new byte[2 + sequenceAndRSAPublicKey.length + asciiHexEncodedSign.length];

        int wrkOffset = 0;

        // The length prefix carries the raw key length, including its sequence header, not the
        // length of the hex-encoded body that follows. A 270-byte key still sends 0x01 0x0E.
        paramByte[wrkOffset++] = (byte) (rsaPublicKey.length >> 8 & 0xFF);

        paramByte[wrkOffset++] = (byte) (rsaPublicKey.length & 0xFF);

        System.arraycopy(sequenceAndRSAPublicKey, 0, paramByte, wrkOffset, sequenceAndRSAPublicKey.length);

        wrkOffset += sequenceAndRSAPublicKey.length;

        System.arraycopy(asciiHexEncodedSign, 0, paramByte, wrkOffset, asciiHexEncodedSign.length);

        KPOSCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_LOAD_HSM_PK_SIGN), paramByte));

        return execResult.getResultCode();
    }

    public KPOSResult GetKDCRandomNumber_POS() {
        KPOSResult posResult = new KPOSResult();

        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            posResult.setResultCode(execCondition);
            return posResult;
        }

        KDCCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_GET_KDC_RANDOM_NUMBER)));

        byte[] respMessage = execResult.getRawResult();

        if (respMessage != null) {
            if (respMessage.length >= 12) {
                posResult.setResultCode(respMessage, 10);

                if (posResult.GetResultCode() == 0) {
                    int wrkOffset = 12;

                    byte[] randomNumber = new byte[6];

                    System.arraycopy(respMessage, wrkOffset, randomNumber, 0, 6);
                    posResult.setRandomNumber(randomNumber, 6);
                }
            } else {
                posResult.setResultCode(1);
            }
        } else {
            posResult.setResultCode(KPOSConstants.RCODE_NO_RESPONSE);
        }

        return posResult;
    }

    public int LoadDUKPTKeyWithRSAkey_POS(byte[] encryptedKey, byte[] ksnAndSignature) {
        if (encryptedKey == null || ksnAndSignature == null) {
            return KPOSConstants.RCODE_INVALID_PARAMETER;
        }

        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            return execCondition;
        }

        byte[] paramByte = new byte[encryptedKey.length + ksnAndSignature.length + 2];

        int wrkOffset = 0;

        // Only the encrypted key gets a length prefix. ksnAndSignature is appended with no length
        // of its own, so its size is whatever the total leaves. A 256-byte key sends 0x01 0x00.
        paramByte[wrkOffset++] = (byte) ((encryptedKey.length >> 8) & 0xFF);

        paramByte[wrkOffset++] = (byte) (encryptedKey.length & 0xFF);

        System.arraycopy(encryptedKey, 0, paramByte, wrkOffset, encryptedKey.length);

        wrkOffset += encryptedKey.length;

        System.arraycopy(ksnAndSignature, 0, paramByte, wrkOffset, ksnAndSignature.length);

        KPOSCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_LOAD_DUKPT_KEY_RSA), paramByte));

        return execResult.getResultCode();
    }

    /**
     * Sends one encrypted key behind a 2-byte big-endian length prefix; an empty key sends just
     * 0x00 0x00.
     */
    public int LoadFixedKeyWithRSAkey_POS(byte[] encryptedKey) {
        if (encryptedKey == null) {
            return KPOSConstants.RCODE_INVALID_PARAMETER;
        }

        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            return execCondition;
        }

        byte[] paramByte = new byte[encryptedKey.length + 2];

        int wrkOffset = 0;

        paramByte[wrkOffset++] = (byte) ((encryptedKey.length >> 8) & 0xFF);

        paramByte[wrkOffset++] = (byte) (encryptedKey.length & 0xFF);

        System.arraycopy(encryptedKey, 0, paramByte, wrkOffset, encryptedKey.length);

        KPOSCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_LOAD_FIXED_KEY_RSA), paramByte));

        return execResult.getResultCode();
    }

    /**
     * Retrieves the number designated to the KTC hardware model.<br>
     *
     * @return KPOSResult Object containing error code and KTC Hardware Model Number.<br>
     */
    public KPOSResult GetKTCHardwareModelNumber_POS() {
        KPOSResult posResult = new KPOSResult();

        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            posResult.setResultCode(execCondition);
            return posResult;
        }

        KDCCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_GET_HW_MODEL_NUMBER)));

        byte[] respMessage = execResult.getRawResult();

        if (respMessage != null) {
            if (respMessage.length >= 12) {
                posResult.setResultCode(respMessage, 10);

                if (posResult.GetResultCode() == 0) {
                    // The whole response is passed with offset 12 so the model number is taken
                    // from the payload after the header.
                    posResult.setKTCHWModelNumber(respMessage, 12);
                }
            } else {
                posResult.setResultCode(1);
            }
        } else {
            posResult.setResultCode(KPOSConstants.RCODE_NO_RESPONSE);
        }

        return posResult;
    }

    /**
     * Set SSG encrypt seed (PAN)<br>
     *
     * @param pan 16 byte data<br>
     * @return Result code<br>
     */
    public int SetSSGEncryptSeedPAN_POS(byte[] pan) {
        // The PAN must be exactly 16 bytes; null or any other length returns 514 without sending a
        // command.
        if (pan == null || pan.length != 16) {
            return KPOSConstants.RCODE_INVALID_PARAMETER;
        }

        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            return execCondition;
        }

        byte[] paramByte = new byte[pan.length];

        System.arraycopy(pan, 0, paramByte, 0, pan.length);

        KPOSCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_SET_ENCRYPT_SEED_DATA), paramByte));

        return execResult.getResultCode();
    }

    /**
     * Starts an IC cash read. Timeout goes first as two big-endian bytes, then the PIN flag byte.
     */
    public int ReadICCash_POS(short timeout, boolean bsupportPin) {
        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            return execCondition;
        }

        byte[] paramByte = new byte[3];

        int wrkOffset = 0;

        paramByte[wrkOffset++] = (byte) (timeout >> 8 & 0xFF);
        paramByte[wrkOffset++] = (byte) (timeout & 0xFF);
        // The flag is inverted on the wire: true sends 0x00 and false sends 0x01.
        paramByte[wrkOffset++] = (byte) ((bsupportPin) ? (0x00) : (0x01));

        KPOSCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_READ_IC_CASH), paramByte));

        return execResult.getResultCode();
    }

    public int SelectICCashAccount_POS(short Account) {
        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            return execCondition;
        }

        byte[] paramByte = new byte[1];

        int wrkOffset = 0;

        paramByte[wrkOffset++] = (byte) (Account & 0xFF);

        KPOSCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_SELECT_IC_CASH_ACCOUNT), paramByte));

        return execResult.getResultCode();
    }

    public int LoadKICCPINEncryptionKey_POS(byte[] data, short keyLen) {
        if (data == null) {
            return KPOSConstants.RCODE_INVALID_PARAMETER;
        }

        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            return execCondition;
        }

        // keyLen is sent in one byte, so only 0..255 go out unchanged. data must hold at least
        // keyLen bytes; anything past keyLen is not sent.
        byte[] paramByte = new byte[1 + keyLen];

        int index = 0;

        paramByte[index++] = (byte) (keyLen & 0xFF);

        System.arraycopy(data, 0, paramByte, index, keyLen);

        KPOSCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_KICC_LOAD_PINBLOCK_ENCRYPTION_KEY), paramByte));

        return execResult.getResultCode();
    }

    public KPOSResult GetKICCSessionKeyForIPEKPublicKey_POS() {
        KPOSResult posResult = new KPOSResult();

        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            posResult.setResultCode(execCondition);
            return posResult;
        }

        KDCCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_KICC_GET_SESSION_KEY_FOR_PUBLIC_KEY)));

        byte[] respMessage = execResult.getRawResult();

        if (respMessage != null) {
            if (respMessage.length >= 12) {
                posResult.setResultCode(respMessage, 10);

                if (posResult.GetResultCode() == 0) {
                    // Same layout as the public-key response: a 2-byte length at 12..13, key bytes
                    // from 14. A zero length sets no session key while the result stays 0.
                    int wrkOffset = 12;

                    byte[] sessionKeyLengthArr = new byte[2];
                    sessionKeyLengthArr[0] = respMessage[wrkOffset++];
                    sessionKeyLengthArr[1] = respMessage[wrkOffset++];
                    int sessionKeyLength = KDCConverter.ToInt(sessionKeyLengthArr);

                    if (sessionKeyLength > 0) {
                        byte[] sessionKey = new byte[sessionKeyLength];
                        System.arraycopy(respMessage, wrkOffset, sessionKey, 0, sessionKeyLength);
                        posResult.setKICCSessionKeyBytes(sessionKey, sessionKeyLength);
                    }
                }
            } else {
                posResult.setResultCode(1);
            }
        } else {
            posResult.setResultCode(KPOSConstants.RCODE_NO_RESPONSE);
        }

        return posResult;
    }

    public int LoadKICCIPEKPublicKey_POS(byte[] data, short size) {
        if (data == null) {
            return KPOSConstants.RCODE_INVALID_PARAMETER;
        }

        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            return execCondition;
        }

        // size goes out as two big-endian bytes and exactly size bytes of data follow, so data
        // must be at least that long; extra bytes are ignored.
        byte[] paramByte = new byte[2 + size];

        int wrkOffset = 0;

        paramByte[wrkOffset++] = (byte) (size >> 8 & 0xFF);
        paramByte[wrkOffset++] = (byte) (size & 0xFF);

        System.arraycopy(data, 0, paramByte, wrkOffset, size);

        KPOSCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_KICC_LOAD_IPEK_PUBLICKEY), paramByte));

        return execResult.getResultCode();
    }

    public KPOSResult GetKICCSessionKeyForIPEK_POS() {
        KPOSResult posResult = new KPOSResult();

        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            posResult.setResultCode(execCondition);
            return posResult;
        }

        KDCCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_KICC_GET_SESSION_KEY_FOR_IPEK)));

        byte[] respMessage = execResult.getRawResult();

        if (respMessage != null) {
            if (respMessage.length >= 12) {
                posResult.setResultCode(respMessage, 10);

                if (posResult.GetResultCode() == 0) {
                    // Same layout as the public-key response: a 2-byte length at 12..13, key bytes
                    // from 14. A zero length sets no session key while the result stays 0.
                    int wrkOffset = 12;

                    byte[] sessionKeyLengthArr = new byte[2];
                    sessionKeyLengthArr[0] = respMessage[wrkOffset++];
                    sessionKeyLengthArr[1] = respMessage[wrkOffset++];
                    int sessionKeyLength = KDCConverter.ToInt(sessionKeyLengthArr);

                    if (sessionKeyLength > 0) {
                        byte[] sessionKey = new byte[sessionKeyLength];
                        System.arraycopy(respMessage, wrkOffset, sessionKey, 0, sessionKeyLength);
                        posResult.setKICCSessionKeyBytes(sessionKey, sessionKeyLength);
                    }
                }
            } else {
                posResult.setResultCode(1);
            }
        } else {
            posResult.setResultCode(KPOSConstants.RCODE_NO_RESPONSE);
        }

        return posResult;
    }

    public int LoadKICCIPEK_POS(byte[] data, short size) {
        if (data == null) {
            return KPOSConstants.RCODE_INVALID_PARAMETER;
        }

        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            return execCondition;
        }

        // size goes out as two big-endian bytes and exactly size bytes of data follow, so data
        // must be at least that long; extra bytes are ignored.
        byte[] paramByte = new byte[2 + size];

        int wrkOffset = 0;

        paramByte[wrkOffset++] = (byte) (size >> 8 & 0xFF);
        paramByte[wrkOffset++] = (byte) (size & 0xFF);

        System.arraycopy(data, 0, paramByte, wrkOffset, size);

        KPOSCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_KICC_LOAD_IPEK), paramByte));

        return execResult.getResultCode();
    }

    /**
     * Checks the integrity of the KTC device.<br>
     *
     * @return Result code
     */
    public int CheckKTCDeviceIntegrity_POS() {
        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            return execCondition;
        }

        KPOSCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_CHECK_KDC_INTEGRITY)));

        return execResult.getResultCode();
    }

    /**
     * Verifies the POS Terminal Number (at most 16 bytes, zero padded).<br>
     *
     * @return Result code
     */
    public int VerifyKTCPOSTerminal_POS(String posTerminalNo) {
        if (posTerminalNo == null) {
            return KPOSConstants.RCODE_INVALID_PARAMETER;
        }

        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            return execCondition;
        }

        byte[] paramByte = new byte[16];

        Arrays.fill(paramByte, (byte) 0x00);

        // getBytes() uses the platform default charset. Longer results are cut to 16 bytes and
        // shorter ones are padded with zeros; the cut can split a multi-byte character.
        byte[] terminalNoBytes = posTerminalNo.getBytes();

        if (terminalNoBytes.length > 16) {
            System.arraycopy(terminalNoBytes, 0, paramByte, 0, 16);
        } else {
            System.arraycopy(terminalNoBytes, 0, paramByte, 0, terminalNoBytes.length);
        }

        KPOSCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_KTC_VERIFY_POS_TERMINAL), paramByte));

        return execResult.getResultCode();
    }

    /**
     * Reads a count byte followed by that many key check value records into a KPOSKeyCheckValue
     * list.
     */
    public KPOSResult GetKICCKCVs_POS() {
        KPOSResult posResult = new KPOSResult();

        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            posResult.setResultCode(execCondition);
            return posResult;
        }

        KDCCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_GET_KCVS_KICC)));

        byte[] respMessage = execResult.getRawResult();

        if (respMessage != null) {
            if (respMessage.length >= 12) {
                posResult.setResultCode(respMessage, 10);

                if (posResult.GetResultCode() == 0) {
                    int wrkOffset = 12;

                    // The count is one unsigned byte, 0..255; zero leaves the key check value list
                    // unset.
                    short numberOfKey = (short) (respMessage[wrkOffset++] & 0xFF);

                    if (numberOfKey > 0) {
                        KPOSKeyCheckValue[] kcvList = new KPOSKeyCheckValue[numberOfKey];

                        byte[] vanCode = null;
                        byte[] kcv = null;

                        // Each record is 8 bytes: slot number, 4-byte VAN code, 3-byte KCV. With
                        // two keys the records sit at 13..20 and 21..28, so the response must
                        // reach byte 28.
                        for (int idx = 0; idx < numberOfKey; idx++) {
                            short slotNo = (short) (respMessage[wrkOffset++] & 0xFF);

                            // Fresh arrays are made on each pass so no two entries are handed the
                            // same buffers.
                            vanCode = new byte[4];

                            System.arraycopy(respMessage, wrkOffset, vanCode, 0, 4);

                            wrkOffset += 4;

                            kcv = new byte[3];

                            System.arraycopy(respMessage, wrkOffset, kcv, 0, 3);

                            wrkOffset += 3;

                            kcvList[idx] = new KPOSKeyCheckValue(slotNo, vanCode, kcv);
                        }

                        posResult.setKeyCheckValueList(kcvList);
                    }
                }
            } else {
                posResult.setResultCode(1);
            }
        } else {
            posResult.setResultCode(KPOSConstants.RCODE_NO_RESPONSE);
        }

        return posResult;
    }

    public KPOSResult GetSupportedLocales_POS(){
        KPOSResult posResult = new KPOSResult();

        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            posResult.setResultCode(execCondition);
            return posResult;
        }

        KDCCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_GET_SUPPORTED_LOCALES)));

        byte[] respMessage = execResult.getRawResult();

        if (respMessage != null) {
            if (respMessage.length >= 12) {
                posResult.setResultCode(respMessage, 10);

                if (posResult.GetResultCode() == 0) {
                    // The locale byte is optional: a successful 12-byte response keeps result 0
                    // but sets no locales.
                    if (respMessage.length >= 13) {
                        posResult.setSupportedLocales(respMessage[12]);
                    }
                }
            } else {
                posResult.setResultCode(1);
            }
        } else {
            posResult.setResultCode(KPOSConstants.RCODE_NO_RESPONSE);
        }

        return posResult;
    }

    /**
     * Writes a length byte and up to 13 message bytes; returns the next position.
     */
    private int setMessageParam(String str, int index, byte[] paramByte, int wrkOffset, KPOSConstants.KPOSLocale locale){
        byte[] buf = null;
        int len = 0;

        if (str != null) {
            if (locale == null) {
                // With no locale the platform default charset is used, so the same text can give
                // different bytes on different devices.
                buf = str.getBytes();
            } else {
                try {
                    // If the locale's encoding is not supported, the stack trace is printed and
                    // buf stays null, so a zero length byte is written and nothing is copied into
                    // the slot.
                    buf = str.getBytes(locale.getEncoding());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        if (buf != null) {
            // The cut is by bytes, not characters, so a multi-byte character at the 13-byte limit
            // can be split.
            len = Math.min(KPOSConstantsPrivate.KPOS.MESSAGE_LENGTH, buf.length);
        }

        // Each message field takes a fixed 14 bytes, one length byte and a 13-byte slot, so the
        // returned position always moves by 14 whatever the text length. "AB" writes 2, 'A', 'B'
        // and leaves the other 11 slot bytes as they were.
        paramByte[wrkOffset++] = (byte) len;
        if (buf != null) {
            System.arraycopy(buf, 0, paramByte, wrkOffset, len);
        }

        wrkOffset += KPOSConstantsPrivate.KPOS.MESSAGE_LENGTH;
        return wrkOffset;
    }

    //endregion


    public int SetDisplayMessage_POS(String line1Message, String line2Message, String line3Message, String line4Message, KPOSConstants.KPOSLocale locale, short timeout)
    {
        byte[] byteData;

        // Busy and not-activated checks run before argument checks, so they take priority over
        // 514.
        int rc = checkExecCondition();
        if(rc != 0)
            return rc;

        // A null locale falls back to ENGLISH, and its encoding is used for the message text.
        locale = locale != null ? locale : KPOSConstants.KPOSLocale.ENGLISH;

        // 59 = 3 header bytes + 4 lines of 14 bytes, so each setMessageParam call must advance i
        // by 14 or the array overflows.
        byteData = new byte[59];

        int i = 0;

        // The timeout goes high byte first. For example, 300 (0x012C) is written as 0x01, 0x2C.
        byteData[i++] = (byte) ((timeout >> 8) & 0xFF);
        byteData[i++] = (byte) (timeout & 0xFF);
        byteData[i++] = locale.getId();

        i = setMessageParam(line1Message, 0, byteData, i, locale);
        i = setMessageParam(line2Message, 0, byteData, i, locale);
        i = setMessageParam(line3Message, 0, byteData, i, locale);
        i = setMessageParam(line4Message, 0, byteData, i, locale);

        KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_DISPLAY_MSG), byteData));
        return result.getResultCode();
    }
    public int SetDisplayMessageAndReadKeypad_POS(short textID1, short textID2, short textID3, short textID4, KPOSConstants.KPOSLocale locale, short keypadType, boolean isUseMask, short row, KPOSConstants.KPOSAlign align, short length, short timeout)
    {
        byte[] byteData;

        int rc = checkExecCondition();
        if(rc != 0)
            return rc;

        locale = locale != null ? locale : KPOSConstants.KPOSLocale.ENGLISH;

        // All range checks return before any buffer is built, so nothing is sent for bad
        // arguments.
        if (keypadType != 0 && keypadType != 1)
        {
            rc = KPOSConstants.RCODE_INVALID_PARAMETER;
            return rc;
        }

        if (row < 1 || row > 4)
        {
            rc = KPOSConstants.RCODE_INVALID_PARAMETER;
            return rc;
        }

        if (length < 1 || length > 13)
        {
            rc = KPOSConstants.RCODE_INVALID_PARAMETER;
            return rc;
        }

        // 16 = 3 header bytes + 4 text IDs of 2 bytes each + 5 keypad bytes.
        byteData = new byte[16];

        int i = 0;

        byteData[i++] = (byte)((timeout >> 8) & 0xFF);
        byteData[i++] = (byte)(timeout & 0xFF);
        byteData[i++] = locale.getId();

        short[] texts = new short[] { textID1,textID2,textID3, textID4 };

        // Each text ID goes high byte first, just like the timeout.
        for (short id : texts)
        {
            byteData[i++] = (byte)((id >> 8) & 0xFF);
            byteData[i++] = (byte)(id & 0xFF);
        }

        byteData[i++] = (byte)(keypadType & 0xFF);
        byteData[i++] = (byte)(isUseMask ? 1 : 0);
        byteData[i++] = (byte)(row & 0xFF);
        byteData[i++] = align.value();
        // This is the last byte of the buffer, so i is not advanced.
        byteData[i] = (byte)(length & 0xFF);

        KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_DISPLAY_MSG_ID_READ_KEYPAD), byteData));
        return result.getResultCode();
    }
    public int SetDisplayMessageAndReadKeypad_POS(String line1Message, String line2Message, String line3Message, String line4Message, KPOSConstants.KPOSLocale locale, short keypadType, boolean isUseMask, short row, KPOSConstants.KPOSAlign align, short length, short timeout)
    {
        byte[] byteData;

        int rc = checkExecCondition();
        if(rc != 0)
            return rc;

        locale = locale != null ? locale : KPOSConstants.KPOSLocale.ENGLISH;

        if (keypadType != 0 && keypadType != 1)
        {
            rc = KPOSConstants.RCODE_INVALID_PARAMETER;
            return rc;
        }

        if (row < 1 || row > 4)
        {
            rc = KPOSConstants.RCODE_INVALID_PARAMETER;
            return rc;
        }

        if (length < 1 || length > 13)
        {
            rc = KPOSConstants.RCODE_INVALID_PARAMETER;
            return rc;
        }

        // 64 = 3 header bytes + 4 lines of 14 bytes + 5 keypad bytes, so the keypad fields land in
        // the last five slots.
        byteData = new byte[64];

        int i = 0;

        byteData[i++] = (byte) ((timeout >> 8) & 0xFF);
        byteData[i++] = (byte) (timeout & 0xFF);
        byteData[i++] = locale.getId();

        i = setMessageParam(line1Message, 0, byteData, i, locale);
        i = setMessageParam(line2Message, 0, byteData, i, locale);
        i = setMessageParam(line3Message, 0, byteData, i, locale);
        i = setMessageParam(line4Message, 0, byteData, i, locale);

        byteData[i++] = (byte)(keypadType & 0xFF);
        byteData[i++] = (byte)(isUseMask ? 1 : 0);
        byteData[i++] = (byte)(row & 0xFF);
        byteData[i++] = align.value();
        byteData[i] = (byte)(length & 0xFF);

        KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_DISPLAY_MSG_READ_KEYPAD), byteData));
        return result.getResultCode();
    }
    public int SetDisplayMessageAndSelectItem_POS(String line1Message, String line2Message, String line3Message, KPOSConstants.KPOSLocale locale, short startItem, String[] items, short timeout)
    {
        byte[] byteData;

        int rc = checkExecCondition();
        if(rc != 0)
            return rc;

        locale = locale != null ? locale : KPOSConstants.KPOSLocale.ENGLISH;

        if (items == null || items.length == 0)
        {
            rc = KPOSConstants.RCODE_INVALID_PARAMETER;
            return rc;
        }

        if (startItem < 1 || startItem > 4)
        {
            rc = KPOSConstants.RCODE_INVALID_PARAMETER;
            return rc;
        }

        // At most 8 items are sent; the rest are dropped
        List<String> itemList;
        if (items.length > KPOSConstantsPrivate.KPOS.MAX_ITEM_COUNT)
        {
            itemList = Arrays.asList(items).subList(0, KPOSConstantsPrivate.KPOS.MAX_ITEM_COUNT);
        }
        else
        {
            itemList = Arrays.asList(items);
        }

        // Header is 2 timeout bytes, 1 locale byte, 3 message lines of 14 bytes, then start item
        // and item count, so 3 + 42 + 2 = 47. Each item adds a 13-byte slot; 3 items give 47 + 39
        // = 86 bytes.
        int length = 47 + (13 * itemList.size());

        byteData = new byte[length];

        int i = 0;

        byteData[i++] = (byte) ((timeout >> 8) & 0xFF);
        byteData[i++] = (byte) (timeout & 0xFF);
        byteData[i++] = locale.getId();

        i = setMessageParam(line1Message, 0, byteData, i, locale);
        i = setMessageParam(line2Message, 0, byteData, i, locale);
        i = setMessageParam(line3Message, 0, byteData, i, locale);

        byteData[i++] = (byte) startItem;
        // The count sent is the trimmed size, which is at most 8.
        byteData[i++] = (byte) itemList.size();

        byte[] itemBytes;
        // Every item takes exactly 13 bytes. Longer text is cut to 13 and shorter text is left
        // zero-padded.
        for (String item : itemList)
        {
            try {
                itemBytes = item.getBytes(locale.getEncoding());
                System.arraycopy(itemBytes, 0, byteData, i, Math.min(itemBytes.length, 13));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // i moves on even when encoding fails, so that slot stays zeroed and later items keep
            // their positions.
            i += 13;
        }

        KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_DISPLAY_MSG_SELECT_ITEM), byteData));
        return result.getResultCode();
    }
    public int ClearDisplayAndCancelKeypad_POS()
    {
        int rc = checkExecCondition();
        if(rc != 0)
            return rc;

        KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_CLEAR_DISPLAY_CANCEL_KEYPAD)));
        return result.getResultCode();
    }
    public int StartDownload_POS()
    {
        int rc = checkExecCondition();
        if(rc != 0)
            return rc;

        KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_DOWNLOAD_START)));
        return result.getResultCode();
    }
    public int SendDownloadData_POS(short sequenceNumber, byte[] data)
    {
        byte[] byteData;

        int rc = checkExecCondition();
        if(rc != 0)
            return rc;

        // The payload is a 2-byte big-endian sequence number followed by data unchanged. data must
        // not be null.
        byteData = new byte[2 + data.length];

        int i = 0;

        byteData[i++] = (byte)((sequenceNumber >> 8) & 0xFF);
        byteData[i] = (byte)(sequenceNumber & 0xFF);

        System.arraycopy(data, 0, byteData, 2, data.length);

        // Download chunks go through execDownloadCommand rather than execCommand.
        KPOSCommandResult result = execDownloadCommand(new KPOSCommand(KDCConverter.To2ByteArray(KPOSConstantsPrivate.KPOS.CMD_DOWNLOAD_DATA), byteData));
        return result.getResultCode();
    }

    public boolean IsKDCReaderActivated() {
        return settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED);
    }

    public boolean IsReInitProcessEnabled() {
        return settingManager.exist(KDCReaderSettingManager.Setting.REINITIALIZATION_PROCESS);
    }

    public void EnableReInitProcess(boolean bEnabled) {
    }

    public boolean SendDisconnectNotification() {
        // Returns the command status, waiting with a wait time of 2000.
        KDCCommandResult result = execCommand(new KDCCommand("bTX").setWaitTime(2000));
        return result.getStatus();
    }

    public boolean IsBleAutoReconnectEnabled() {
        return settingManager.exist(KDCReaderSettingManager.Setting.AUTO_BLE_RECONNECTION);
    }

    public void EnableBleAutoReconnect(boolean bEnabled) {
        if (bEnabled) {
            settingManager.add(KDCReaderSettingManager.Setting.AUTO_BLE_RECONNECTION);
        } else {
            settingManager.remove(KDCReaderSettingManager.Setting.AUTO_BLE_RECONNECTION);
        }
    }

    /**
     * @return status code
     */
    private int checkExecCondition()
    {
        // Busy (3) is checked before activation (5), so a busy reader reports 3 even when it is
        // not activated.
        if(connectionAgent.isBusy())
        {
            return 3;
        }

        if(!settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED))
        {
            return 5;
        }

        return 0;
    }

    public String GetSDKRevisionHistory() {
        return "Please refer to Android.SDK.ReleaseNote.pdf instead.";
    }

    public KDCSWBarcodeDataReceivedListener GetSWBarcodeDataReceivedListener() {
        return swBarcodeDataReceivedListener;
    }

    public void SetSWBarcodeDataReceivedListener(KDCSWBarcodeDataReceivedListener listener) {
        this.swBarcodeDataReceivedListener = listener;
    }

    @Override
    public void onSWDecoderDataReceived(List<KDCSWData> swDataList) {
        // Decoded data is dropped unless the connection state is 3.
        if (mConnectionState != KDCConstants.CONNECTION_STATE_CONNECTED) {
            Log.e("KDCReader", "KDC Device is not connected.");
            return;
        }

        // When enabled, the list listener gets the whole batch at once. Otherwise each non-null
        // entry goes to the single-barcode listener. With no listener set, the data is discarded.
        if (isSwBarcodeListenerEnabled) {
            if (swBarcodeDataReceivedListener != null) {
                // The software-trigger flag is cleared before every delivery.
                bIsSoftwareTrigger = false;
                swBarcodeDataReceivedListener.SwBarcodeDataReceived(swDataList);
            }
        } else {
            for(KDCSWData kdcSwData:swDataList) {
                if(kdcSwData == null) {
                    Log.e("KDCReader", "wedgeData is null.");
                    continue;
                }

                if (barcodeDataReceivedListener != null) {
                    bIsSoftwareTrigger = false;
                    barcodeDataReceivedListener.BarcodeDataReceived(kdcSwData);
                }
            }
        }
    }

    public void SetSoftwareDecoderContext(Context context) {
        // This is held weakly so the reader does not keep the context alive.
        // ActivateSoftwareDecoder falls back to its own context once this one is gone.
        wrSWDecoderContext = new WeakReference<>(context);
    }

    /**
     * The result code starts at 62720 and stays there, with a null message and null device ID,
     * when context is null. It also stays there when the cached path finds no stored entitlement
     * ID.
     */
    public KDCSWDecoderActivationResult ActivateSoftwareDecoder(Context context, String pelvatiaActivationCode) {
        KDCSWDecoderActivationResult swDecoderActivationResult = new KDCSWDecoderActivationResult();

        ActivationResult honeywellActivationResult = null;
        int resultCode = 62720;
        String resultMsg = null;
        String deviceId = null;

        if (!isSwiftDecoderLoaded()) {
            swDecoderActivationResult.setResultCode(62772);
            swDecoderActivationResult.setResultMessage("Software decoder library not loaded.");
            return swDecoderActivationResult;
        }

        Map<ActivationResult, Integer> HONEYWELL_MAPPING_TABLE = new HashMap<>();
        HONEYWELL_MAPPING_TABLE.put(ActivationResult.FAILED_UNKNOWN, 62774);
        HONEYWELL_MAPPING_TABLE.put(ActivationResult.SUCCESS, 0);
        HONEYWELL_MAPPING_TABLE.put(ActivationResult.FAILED_NOT_CREATED, 62721);
        HONEYWELL_MAPPING_TABLE.put(ActivationResult.FAILED_INSUFFICIENT_MEMORY, 62722);
        HONEYWELL_MAPPING_TABLE.put(ActivationResult.FAILED_ALREADY_CREATED, 62723);
        HONEYWELL_MAPPING_TABLE.put(ActivationResult.FAILED_FOLDER_PATH_ERROR, 62724);
        HONEYWELL_MAPPING_TABLE.put(ActivationResult.FAILED_DEVICEID_ERROR, 62725);
        HONEYWELL_MAPPING_TABLE.put(ActivationResult.FAILED_DEVICETYPE_ERROR, 62726);
        HONEYWELL_MAPPING_TABLE.put(ActivationResult.FAILED_CUSTOMERID_ERROR, 62727);
        HONEYWELL_MAPPING_TABLE.put(ActivationResult.FAILED_DEACTIVATION_NOT_ALLOWED, 62728);
        HONEYWELL_MAPPING_TABLE.put(ActivationResult.FAILED_CURL_FAILURE, 62729);
        HONEYWELL_MAPPING_TABLE.put(ActivationResult.FAILED_FLEXERA_FAILURE, 62730);
        HONEYWELL_MAPPING_TABLE.put(ActivationResult.FAILED_INVALID_KEY, 62731);
        HONEYWELL_MAPPING_TABLE.put(ActivationResult.FAILED_CLOCK_WINDBACK_DETECTED, 62732);
        HONEYWELL_MAPPING_TABLE.put(ActivationResult.FAILED_FLEXERA_COM, 62734);
        HONEYWELL_MAPPING_TABLE.put(ActivationResult.FAILED_FLEXERA_NO_RESPONSE, 62735);
        HONEYWELL_MAPPING_TABLE.put(ActivationResult.FAILED_NOT_ACTIVATED, 62770);
        HONEYWELL_MAPPING_TABLE.put(ActivationResult.FAILED_CURL_HOST_NOT_FOUND, 62737);
        HONEYWELL_MAPPING_TABLE.put(ActivationResult.FAILED_ALL_FEATURES_EXPIRED, 62738);
        HONEYWELL_MAPPING_TABLE.put(ActivationResult.FAILED_PERPETUAL_LICENSE, 62739);
        HONEYWELL_MAPPING_TABLE.put(ActivationResult.FAILED_LICENSE_INACTIVE, 62740);
        HONEYWELL_MAPPING_TABLE.put(ActivationResult.FAILED_BLANK_ID, 62741);

        Map<Integer, String> HONEYWELL_DESC_MAPPING_TABLE = new HashMap<>();
        HONEYWELL_DESC_MAPPING_TABLE.put(62774, "[SW] Activation unknown fail.");
        HONEYWELL_DESC_MAPPING_TABLE.put(62721, "[SW] License Manager not created.");
        HONEYWELL_DESC_MAPPING_TABLE.put(62722, "[SW] LM has insufficient memory.");
        HONEYWELL_DESC_MAPPING_TABLE.put(62723, "[SW] LM already created.");
        HONEYWELL_DESC_MAPPING_TABLE.put(62724, "[SW] LM cannot write to specified path.");
        HONEYWELL_DESC_MAPPING_TABLE.put(62725, "[SW] LM Device Id error");
        HONEYWELL_DESC_MAPPING_TABLE.put(62726, "[SW] LM device type error.");
        HONEYWELL_DESC_MAPPING_TABLE.put(62727, "[SW] License Manager customer Id error.");
        HONEYWELL_DESC_MAPPING_TABLE.put(62728, "[SW] Deactivation not allowed for your license type.");
        HONEYWELL_DESC_MAPPING_TABLE.put(62729, "[SW] No valid activation id attached to the entitlement Id.");
        HONEYWELL_DESC_MAPPING_TABLE.put(62730, "[SW] Communication with server was successful, but activation has failed for an unknown reason.");
        HONEYWELL_DESC_MAPPING_TABLE.put(62731, "[SW] Invalid key error");
        HONEYWELL_DESC_MAPPING_TABLE.put(62732, "[SW] Clock windback detected. System time has been altered.");
        HONEYWELL_DESC_MAPPING_TABLE.put(62733, "[SW] No license available.");
        HONEYWELL_DESC_MAPPING_TABLE.put(62734, "[SW] Communication with server was successful, but it is not responding.");
        HONEYWELL_DESC_MAPPING_TABLE.put(62735, "[SW] No response from server, please check the access to Internet.");
        HONEYWELL_DESC_MAPPING_TABLE.put(62770, "[SW] Deactivation failed, Not activated.");
        HONEYWELL_DESC_MAPPING_TABLE.put(62737, "[SW] Resolve host name failed. Not activated.");
        HONEYWELL_DESC_MAPPING_TABLE.put(62738, "[SW] Activation failed. Features expired.");
        HONEYWELL_DESC_MAPPING_TABLE.put(62739, "[SW] Validity check failed. License Perpetual.");
        HONEYWELL_DESC_MAPPING_TABLE.put(62740, "[SW] Validity check failed. License inactive.");
        HONEYWELL_DESC_MAPPING_TABLE.put(62741, "[SW] Entitlement or Activation ID is blank.");

        Map<Integer, Integer> PELVATIA_MAPPING_TABLE = new HashMap<>();
        PELVATIA_MAPPING_TABLE.put(1001, 62821);
        PELVATIA_MAPPING_TABLE.put(1002, 62822);
        PELVATIA_MAPPING_TABLE.put(1003, 62823);
        PELVATIA_MAPPING_TABLE.put(1004, 62824);
        PELVATIA_MAPPING_TABLE.put(1005, 62825);
        PELVATIA_MAPPING_TABLE.put(1006, 62826);
        PELVATIA_MAPPING_TABLE.put(1100, 62827);

        if (context != null) {
            deviceId = GetSoftwareDecoderDeviceId(context);
            Calendar calendar = Calendar.getInstance();

            // The given code is saved before the activation checks below.
            if (!activationManager.isSamePelvatiaCode(context, pelvatiaActivationCode)) {
                activationManager.setPelvatiaCode(context, pelvatiaActivationCode);
            }

            // The cached path is used only when the code is already activated and no recheck is
            // due. Anything else goes through online activation.
            if (activationManager.isPelvatiaCodeActivated(context) && !activationManager.isPelvatiaCodeCheckRequired(context, calendar.getTime())) {
                String entitlementId = activationManager.getHoneywellCode(context);
                if (entitlementId != null && !entitlementId.isEmpty()) {
                    // The library is activated only if it is not already. An already-active
                    // library counts as SUCCESS.
                    if (!ActivationManager.isActivated(context)) {
                        honeywellActivationResult = ActivationManager.activateEntitlement(context, entitlementId);
                    } else {
                        honeywellActivationResult = ActivationResult.SUCCESS;
                    }
                }
            } else {
                try {
                    HashMap<String, Object> mapResult = activationManager.activate(context, pelvatiaActivationCode, deviceId);
                    String entitlementId = (String) mapResult.get("refKey");
                    Integer returnCode = (Integer) mapResult.get("code");
                    resultMsg = (String) mapResult.get("codeMsg");

                    if (returnCode != null) {
                        // Only server code 1000 with a non-empty refKey counts as success. The
                        // entitlement ID must also be stored before the library is activated,
                        // otherwise the result is 62771.
                        if (returnCode == 1000 && entitlementId != null && !entitlementId.isEmpty()) {
                            if (activationManager.setHoneywellCode(context, entitlementId)) {
                                if (!ActivationManager.isActivated(context)) {
                                    honeywellActivationResult = ActivationManager.activateEntitlement(context, entitlementId);
                                } else {
                                    honeywellActivationResult = ActivationResult.SUCCESS;
                                }

                                // If Honeywell activation is performed successfully, set PELVATIA activation status to true.
                                if (honeywellActivationResult == ActivationResult.SUCCESS) {
                                    activationManager.setPelvatiaCodeActivationStatus(context, true, calendar.getTime());
                                }
                            } else {
                                resultCode = 62771;
                            }
                        } else {
                            Integer code;
                            code = PELVATIA_MAPPING_TABLE.get(returnCode);
                            // Server codes missing from PELVATIA_MAPPING_TABLE become 62720.
                            resultCode = code != null ? code : 62720;

                            // When activation fails, set the Honeywell code to blank and the activation status value to false.
                            activationManager.setHoneywellCode(context, "");
                            activationManager.setPelvatiaCodeActivationStatus(context, false, null);
                        }
                    } else {
                        // A response without "code" is treated the same as an unparsable one.
                        resultCode = 62773;
                        resultMsg = "Invalid response.";
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    resultCode = 62773;
                    // Both exceptions share code 62773 and differ only in the message.
                    if (e instanceof JSONException)
                        resultMsg = "Invalid response.";
                    else
                        resultMsg = "Network problem.";
                }
            }
        }

        // A library result overrides both the code and the server message set above.
        if (honeywellActivationResult != null) {
            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_SW, "KDCReader", "Activation result from engine is " + honeywellActivationResult.getValue());

            Integer code;
            code = HONEYWELL_MAPPING_TABLE.get(honeywellActivationResult);
            // Library results missing from the table become 62774.
            resultCode = code != null ? code : 62774;

            // SUCCESS maps to 0, which has no description, so the message is null on success.
            resultMsg = HONEYWELL_DESC_MAPPING_TABLE.get(resultCode);

            // Engine initialization (HSMDecoder)
            if (honeywellActivationResult == ActivationResult.SUCCESS) {
                Context swDecoderCtx = wrSWDecoderContext.get();
                if (swDecoderCtx != null) {
                    HSMDecoder.getInstance(swDecoderCtx);
                } else {
                    HSMDecoder.getInstance(context);
                }
            }
        }

        swDecoderActivationResult.setResultCode(resultCode);
        swDecoderActivationResult.setResultMessage(resultMsg);
        swDecoderActivationResult.setDeviceId(deviceId);

        return swDecoderActivationResult;
    }

    public boolean IsSoftwareDecoderActivated(Context context) {
        boolean bRet = false;

        // Check the activation state of software decoder library and PELVATIA
        if (isSwiftDecoderLoaded() && context != null && activationManager != null) {
            if (activationManager.isPelvatiaCodeActivated(context)){
                bRet = ActivationManager.isActivated(context);
            }
        }

        return bRet;
    }

    public void SetSoftwareDecoderActivationPeriod(Context context, int period) {
        if(context != null && activationManager != null)
            activationManager.setActivationPeriod(context, Math.max(period, 0));
    }

    @SuppressLint("HardwareIds")
    public String GetSoftwareDecoderDeviceId(Context context) {
        String androidId = null;

        if (context != null) {
            // ANDROID_ID is also sent as the device ID during online activation. It is null when
            // context is null.
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return androidId;
    }

    public boolean SetSoftwareDecoderSetting(KDCSWDecoderSetting swDecoderSetting) {
        boolean bRet = false;

        // This applies only when connected through the software-decode agent. It returns false if
        // serialization yields null.
        if (isSwiftDecoderLoaded() && connectionAgent instanceof KDCConnectionSWDecodeAgent) {
            byte[] byteParam;

            byteParam = KDCUtils.serialize(swDecoderSetting);
            if (byteParam != null) {
                KDCCommandResult result = execCommand(new KDCCommand("SWdS", byteParam.length, byteParam));
                bRet = result.getStatus();
            }
        }

        return bRet;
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
                            kdcReader.kdcErrorListener.ErrorReceived(device, KDCConstants.RCODE_USB_NO_PERMISSION);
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
            kdcReader.fireKDCConnectionListener(storedDevice, btDevice, KDCConstants.CONNECTION_STATE_INITIALIZING, null);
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
                        Matcher kdcMatcher = Pattern.compile("KDC[0-9|X]+").matcher(modelName);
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
                info.putInt("KEY_ERROR_INTERNAL", KDCConstants.RCODE_INITIALIZATION_FAILED);	// ERROR_INIT_FAIL
                info.putString("KEY_ERROR_DESCRIPTION", "Initialization Failed");
                // On failure, state 8 carries the error bundle, then the link is torn down and the
                // agent listener is detached. State 3 is not sent.
                kdcReader.fireKDCConnectionListener(storedDevice, btDevice, KDCConstants.CONNECTION_STATE_INITIALIZING_FAILED, info);

                kdcReader.disconnect(false, false, false);
                kdcReader.connectionAgent.setAgentListener(null);
            }
            if (isNotificationAllowed) {
                kdcReader.fireKDCConnectionListener(storedDevice, btDevice, KDCConstants.CONNECTION_STATE_CONNECTED, null);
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
