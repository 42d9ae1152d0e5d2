/*
 * Robolectric tests that drive KDCReader over Bluetooth LE against a simulated GATT peer. They
 * cover mode selection, scanning with and without a manufacturer-data filter, connecting,
 * exchanging data, and reconnection after a dropped link. result() builds shadow scan results byte
 * by byte, and device() marks each remote device as LE with a given name. Listeners append into
 * synchronized lists because callbacks may come on other threads. Tests poll those lists with
 * ReaderFixture.await, or with awaitAdvancing where delayed work needs the shadow clock moved on.
 * tearDown clears SimulatedReader so no simulated peer survives into the next test.
 */
package pelvatia.kdc.sdk;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BleTest {
	/**
	 * Standard Bluetooth SIG UUIDs for the Device Information and HID services, in 128-bit base
	 * form, used as the advertised service in scan results.
	 */
	private static final UUID DEVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	private static final UUID HID = UUID.fromString("00001812-0000-1000-8000-00805f9b34fb");

	private final Application app = RuntimeEnvironment.getApplication();
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Filled by scanListener; scanned and failures are what the scan tests assert on.
	 */
	private final List<KDCDevice<BluetoothDevice>> scanned = Collections.synchronizedList(new ArrayList<>());
	private final List<Integer> failures = Collections.synchronizedList(new ArrayList<>());
	private final List<Integer> states = Collections.synchronizedList(new ArrayList<>());
	private final List<KDCData> data = Collections.synchronizedList(new ArrayList<>());
	private final KDCScanResultListener scanListener = new KDCScanResultListener() {
		@Override
		public void onDeviceScanned(KDCDevice<BluetoothDevice> device) {
			scanned.add(device);
		}

		@Override
		public void onScanFailed(int errorCode) {
			failures.add(errorCode);
		}
	};

	@Before
	public void setUp() {
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		shadowOf(adapter).setEnabled(true);
	}

	@After
	public void tearDown() {
		SimulatedReader.clear();
	}

	@Test
	public void smartModeNeedsTheLeFeature() {
		KDCReader reader = new KDCReader();
		reader.SetContext(app);
		// Without FEATURE_BLUETOOTH_LE the mode is refused with 61952. Once the feature is
		// declared, the same call returns 0.
		assertEquals(61952, reader.SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_SMART));
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		assertEquals(0, reader.SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_SMART));
	}

	@Test
	public void scanReportsReadersAndFailures() throws Exception {
		BluetoothDevice kdc = device("00:00:00:00:00:01", "KDC470[A1B2C3]");
		BluetoothDevice skx = device("00:00:00:00:00:02", "SKX100[000001]");
		BluetoothDevice other = device("00:00:00:00:00:03", "Headset");
		BluetoothDevice hidOnly = device("00:00:00:00:00:04", "KDC200[000002]");
		BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
		// Four advertisements: two KDC/SKX-named devices with UART or Device Information, a UART
		// device with another name, and a KDC-named device advertising only HID.
		shadowOf(scanner).addScanResult(result(kdc, ShadowSimulatedBluetoothGatt.UART, null));
		shadowOf(scanner).addScanResult(result(skx, DEVICE_INFO, null));
		shadowOf(scanner).addScanResult(result(other, ShadowSimulatedBluetoothGatt.UART, null));
		shadowOf(scanner).addScanResult(result(hidOnly, HID, null));
		KDCReader reader = leReader();

		assertTrue(reader.StartScan(scanListener));
		ShadowLooper.idleMainLooper();
		Set<BluetoothDevice> found = new HashSet<>();
		for (KDCDevice<BluetoothDevice> kdcDevice : scanned) {
			assertEquals("BLUETOOTH", kdcDevice.GetType());
			assertEquals("SMART", kdcDevice.GetSubType());
			found.add(kdcDevice.GetDevice());
		}
		// Only kdc and skx are expected: the Headset is left out despite advertising UART, and
		// hidOnly is left out for advertising only HID. Every report must be typed
		// BLUETOOTH/SMART.
		assertEquals(2, scanned.size());
		assertEquals(new HashSet<>(Arrays.asList(kdc, skx)), found);

		// The one registered callback is fetched from the shadow scanner to inject a failure,
		// which must reach onScanFailed with the same code.
		ScanCallback callback = shadowOf(scanner).getScanCallbacks().iterator().next();
		callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
		ShadowLooper.idleMainLooper();
		assertEquals(Collections.singletonList(ScanCallback.SCAN_FAILED_INTERNAL_ERROR), failures);

		reader.StopScan();
		// StopScan must unregister the callback from the scanner.
		assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
	}

	@Test
	public void scanFiltersByManufacturerDataAndHid() throws Exception {
		BluetoothDevice match = device("00:00:00:00:00:01", "KDC470[A1B2C3]");
		BluetoothDevice otherData = device("00:00:00:00:00:02", "KDC470[A1B2C4]");
		BluetoothDevice noData = device("00:00:00:00:00:03", "KDC470[A1B2C5]");
		BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
		// match advertises only HID, otherData differs from the filter in one character of its
		// manufacturer data, and noData has none.
		shadowOf(scanner).addScanResult(result(match, HID, "STORE-0001-AISLE"));
		shadowOf(scanner).addScanResult(result(otherData, ShadowSimulatedBluetoothGatt.UART, "STORE-0002-AISLE"));
		shadowOf(scanner).addScanResult(result(noData, ShadowSimulatedBluetoothGatt.UART, null));
		KDCReader reader = leReader();

		// The filter is cut to 16 characters, which the first device advertises.
		assertTrue(reader.StartScan(scanListener, "STORE-0001-AISLE-7", true));
		ShadowLooper.idleMainLooper();
		// Only match is expected. With the filter and the true flag, an HID-only device is
		// reported here, unlike hidOnly in the unfiltered scan.
		assertEquals(1, scanned.size());
		assertEquals(match, scanned.get(0).GetDevice());
		reader.StopScan();
	}

	@Test
	public void connectsTalksAndDisconnects() throws Exception {
		BluetoothDevice device = device(ReaderFixture.ADDRESS, "KDC470[A1B2C3]");
		// 47 bytes with the command code: three chunks.
		String message = "Welcome to the LE reader, aisle 7, shelf 4 B";
		// The cast picks the byte[] overload of on for the reply to the display command.
		SimulatedReader sim = ReaderFixture.reader(ReaderFixture.FEATURES_2D).on("GMT" + message, (byte[]) null);
		KDCReader reader = leReader();
		// Auto connection mode is off, so this connection keeps the BLUETOOTH_SMART mode set in
		// leReader, which the mode assertion then checks.
		reader.EnableAutoConnectionMode(false);
		listen(reader);

		assertTrue(reader.Connect(device));
		awaitAdvancing(() -> states.contains(3));
		// Over LE the states must arrive exactly in this order; no report is allowed to move.
		assertEquals(Arrays.asList(2, 7, 3), states);
		assertEquals(KDCConstants.ConnectionMode.BLUETOOTH_SMART, reader.GetConnectionMode());
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		// Connecting must have written ENABLE_NOTIFICATION_VALUE to the CCCD descriptor of the RX
		// characteristic.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, gatt.getService(ShadowSimulatedBluetoothGatt.UART)
				.getCharacteristic(ShadowSimulatedBluetoothGatt.RX).getDescriptor(ShadowSimulatedBluetoothGatt.CCCD).getValue());
		assertEquals("KDC470", reader.GetKDCModelName());

		assertTrue(reader.SetDisplayMessage(message));
		// The simulated reader must have received the whole command, reassembled from its chunks.
		assertTrue(sim.commands().contains("GMT" + message));

		// An unsolicited barcode packet from the reader must surface through the data listener,
		// with its payload as GetData.
		sim.send(SimulatedReader.dataPacket(0x03, true, 0x1B, "12345678".getBytes(StandardCharsets.US_ASCII), ReaderFixture.TIME));
		ReaderFixture.await(() -> !data.isEmpty());
		assertEquals("12345678", data.get(0).GetData());

		reader.Disconnect();
		assertFalse(reader.IsConnected());
		// The last state reported after Disconnect must be 0.
		assertEquals(0, (int) states.get(states.size() - 1));
		// Still one GATT after Disconnect: a requested disconnect must not open a new link.
		assertEquals(1, shadowOf(device).getBluetoothGatts().size());
	}

	@Test
	public void lostLinkReconnectsOnlyWhileEnabled() throws Exception {
		BluetoothDevice device = device(ReaderFixture.ADDRESS, "KDC470[A1B2C3]");
		SimulatedReader sim = ReaderFixture.reader(ReaderFixture.FEATURES_2D);
		KDCReader reader = new KDCReader();
		reader.SetContext(app);
		// The LE feature is declared after SetContext, and SetConnectionMode is never called, so
		// the mode is left to automatic selection.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		listen(reader);

		// Auto mode picks BLE for an LE device.
		assertTrue(reader.Connect(device));
		awaitAdvancing(() -> states.contains(3));
		assertEquals(KDCConstants.ConnectionMode.BLUETOOTH_SMART, reader.GetConnectionMode());
		// Auto-reconnect is expected to be on by default.
		assertTrue(reader.IsBleAutoReconnectEnabled());

		states.clear();
		// hangUp drops the link from the reader side. The first state must be 4, followed by a
		// second GATT and state 3 again.
		sim.hangUp();
		awaitAdvancing(() -> states.contains(3));
		assertEquals(4, (int) states.get(0));
		assertEquals(2, shadowOf(device).getBluetoothGatts().size());
		assertTrue(reader.IsConnected());

		reader.EnableBleAutoReconnect(false);
		assertFalse(reader.IsBleAutoReconnectEnabled());
		states.clear();
		// With auto-reconnect off, a second drop must still report 4.
		sim.hangUp();
		ReaderFixture.await(() -> states.contains(4));
		// A real sleep gives any reconnect attempt time to show. The GATT count must stay at 2 and
		// the reader must stay disconnected.
		Thread.sleep(200);
		assertEquals(2, shadowOf(device).getBluetoothGatts().size());
		assertFalse(reader.IsConnected());
	}

	private BluetoothDevice device(String address, String name) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		// The LE type is what the lost-link test relies on for automatic mode to choose
		// BLUETOOTH_SMART.
		shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
		return device;
	}

	/** A reader in BLE mode, as an app sets it up. */
	private KDCReader leReader() {
		// Declared first because SetConnectionMode refuses BLUETOOTH_SMART without it, as
		// smartModeNeedsTheLeFeature shows.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		KDCReader reader = new KDCReader();
		reader.SetContext(app);
		assertEquals(0, reader.SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_SMART));
		return reader;
	}

	private void listen(KDCReader reader) {
		// Only the state is kept; the device and extras arguments are ignored.
		reader.SetKDCConnectionListenerEx2((device, state, extras) -> states.add(state));
		reader.SetDataReceivedListener(data::add);
	}

	/** An LE advertisement with one 128-bit service UUID and optional manufacturer data. */
	private static ScanResult result(BluetoothDevice device, UUID service, String manufacturerData) {
		ByteArrayOutputStream adv = new ByteArrayOutputStream();
		// BLE sends UUIDs little-endian, so the least significant half is written first and each
		// half is byte-reversed. The last byte of the string form ends up first.
		ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
				.putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
		// The AD length of 17 counts the type byte 0x07 (complete list of 128-bit service UUIDs)
		// plus the 16 UUID bytes.
		adv.write(17);
		adv.write(0x07);
		adv.write(uuid.array(), 0, 16);
		if (manufacturerData != null) {
			byte[] bytes = manufacturerData.getBytes(StandardCharsets.US_ASCII);
			// The length is the payload plus 3: the 0xFF manufacturer-specific type byte and the
			// two identifier bytes written next. For "STORE-0001-AISLE" that is 16 + 3 = 19.
			adv.write(bytes.length + 3);
			adv.write(0xFF);
			adv.write(0x78);
			adv.write(0x07);
			adv.write(bytes, 0, bytes.length);
		}
		// parseFromBytes is hidden API, so it is reached by reflection, and the record comes from
		// the platform's own parser.
		ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
				ClassParameter.from(byte[].class, adv.toByteArray()));
		// No test asserts the RSSI of -60 or the zero timestamp.
		return new ScanResult(device, record, -60, 0);
	}

	/** Waits for the condition while moving the clock on, so delayed work on BLE threads runs. */
	private static void awaitAdvancing(Callable<Boolean> condition) throws Exception {
		ReaderFixture.await(() -> {
			// Each poll moves the shadow clock on by 500 ms before checking, so work posted with a
			// delay becomes due.
			ShadowSystemClock.advanceBy(Duration.ofMillis(500));
			return condition.call();
		});
	}
}
