/*
 * Robolectric tests that drive KDCReader over Bluetooth classic, with a SimulatedReader answering
 * commands on the far end of the RFCOMM socket. They cover listing bonded readers and the connect
 * handshake that reads model, serial, versions and feature flags. They cover failure paths ending
 * in states 4, 5 or 8 with an internal error code in the extras, connecting through each Connect
 * entry point and through Listen, and the routing of barcode, MSR, NFC, GPS and key-event packets
 * to their listeners. Listener callbacks append to a synchronized states list that awaitState
 * polls. ShadowHookedDevice lets a test act on each socket before it connects.
 */
package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Bluetooth classic through KDCReader, with the simulated reader at the far end of the socket. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothClassicTest {
	/** 2D reader with MSR, GPS, NFC and Bluetooth (PROTOCOL.md §4.6). */
	private static final String FEATURES_ALL = "KDC470,1,1,1,1,0,0,0,0,1,0,1,0,0,0,1,0,1";
	/**
	 * Track string sent as an MSR payload, in plain and in AES-encrypted form, and expected back
	 * unchanged.
	 */
	private static final String TRACK = ";1234567890123456=2512?";

	/**
	 * JUnit creates a new instance for each test, so this list starts empty every time.
	 */
	private final List<Integer> states = Collections.synchronizedList(new ArrayList<>());

	@After
	public void tearDown() {
		SimulatedReader.clear();
		// The hook is static, so it is reset to keep a later test's sockets unhooked.
		ShadowHookedDevice.onSocket = null;
	}

	@Test
	public void listsBondedKdcAndSkxReadersOnly() {
		BluetoothDevice kdc = ReaderFixture.bondedDevice("KDC470[A1B2C3]");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice skx = adapter.getRemoteDevice("00:11:22:33:44:66");
		shadowOf(skx).setName("SKX100");
		BluetoothDevice phone = adapter.getRemoteDevice("00:11:22:33:44:77");
		shadowOf(phone).setName("Phone");
		// The phone is bonded too but must be left out. SKX100 must be listed even without a
		// bracketed suffix.
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(kdc, skx, phone)));

		// The static list and GetAvailableDeviceListEx("BondedBluetooth") must agree; the latter
		// wraps each device with type BLUETOOTH.
		assertEquals(new HashSet<>(Arrays.asList(kdc, skx)), new HashSet<>(KDCReader.GetAvailableDeviceList()));
		KDCReader reader = new KDCReader();
		List<Object> listed = new ArrayList<>();
		for (KDCDevice<?> device : reader.GetAvailableDeviceListEx("BondedBluetooth")) {
			assertEquals("BLUETOOTH", device.GetType());
			listed.add(device.GetDevice());
		}
		assertEquals(new HashSet<>(Arrays.asList(kdc, skx)), new HashSet<>(listed));

		// Without a Bluetooth adapter nothing is listed and Connect finds nothing.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertTrue(KDCReader.GetAvailableDeviceList().isEmpty());
		assertTrue(reader.GetAvailableDeviceListEx("BondedBluetooth").isEmpty());
		assertFalse(reader.Connect());
	}

	@Test
	public void connectReadsReaderInfoAndDisconnectReportsNone() throws Exception {
		ReaderFixture.bondedDevice("KDC470[A1B2C3]");
		// bTV is answered with the Bluetooth firmware string that GetKDCDeviceInfo later reports.
		ReaderFixture.reader(FEATURES_ALL).on("bTV", "1.2.3");
		KDCReader reader = new KDCReader();
		List<Bundle> extras = Collections.synchronizedList(new ArrayList<>());
		reader.SetKDCConnectionListenerEx2((device, state, extra) -> {
			states.add(state);
			extras.add(extra);
		});

		assertTrue(reader.Connect());
		// Waiting for 2 as well makes sure its report has landed before the list is compared.
		awaitState(3, 1);
		awaitState(2, 1);
		assertTrue(reader.IsConnected());
		assertEquals(Arrays.asList(7, 3), withoutConnecting());
		assertEquals("KDC470", reader.GetKDCModelName());
		assertEquals(ReaderFixture.SERIAL, reader.GetKDCSerialNumber());
		assertEquals("3.05.10", reader.GetKDCFirmwareVersion());
		assertEquals("1.2.3", reader.GetKDCDeviceInfo().GetBluetoothFirmware());
		// The capability checks here and on the next line must match what FEATURES_ALL declares.
		assertTrue(reader.IsModel2D() && reader.IsMSRSupported() && reader.IsGPSSupported() && reader.IsNFCSupported()
				&& reader.IsBluetoothSupported() && reader.IsBarcodeSupported() && reader.IsFlashSupported());
		assertFalse(reader.IsUHFSupported() || reader.IsPOSSupported() || reader.IsWiFiSupported() || reader.IsDisplay());
		// Name and address come from the bonded device that ReaderFixture set up.
		assertEquals("KDC470[A1B2C3]", reader.GetBluetoothName());
		assertEquals(ReaderFixture.ADDRESS, reader.GetBluetoothAddress());

		reader.Disconnect();
		// Disconnect must report state 0.
		awaitState(0, 1);
		assertFalse(reader.IsConnected());
	}

	@Test
	public void readerThatRefusesTheQueriesEndsInInitializingFailed() throws Exception {
		ReaderFixture.bondedDevice("KDC470[A1B2C3]");
		// It answers the wake-up and NAKs every command.
		SimulatedReader.atAddress(ReaderFixture.ADDRESS);
		KDCReader reader = new KDCReader();
		List<Bundle> extras = Collections.synchronizedList(new ArrayList<>());
		reader.SetKDCConnectionListenerEx2((device, state, extra) -> {
			states.add(state);
			extras.add(extra);
		});

		// Connect returns false here, yet state 4 must still be reported afterwards.
		assertFalse(reader.Connect());
		awaitState(4, 1);
		assertFalse(reader.IsConnected());
		assertFalse(states.contains(3));
		// indexOf finds the first report of state 8; its extras must hold the error code under
		// KEY_ERROR_INTERNAL.
		assertEquals(0xF202, extras.get(states.indexOf(8)).getInt("KEY_ERROR_INTERNAL"));
	}

	@Test
	public void readerWithoutFeatureStringIsKnownByItsSerial() throws Exception {
		ReaderFixture.bondedDevice("SKX5[12H456]");
		// The serial's third character names the model; the reader refuses the feature string query.
		SimulatedReader sim = ReaderFixture.reader(null).on("M", "12H4567890").refuse("IC")
				.on("Ib", "1.04").on("Id", "2.07");
		KDCReader reader = new KDCReader();
		// This listener form has no extras argument; only states are kept.
		reader.SetKDCConnectionListenerEx((d, state) -> states.add(state));

		assertTrue(reader.Connect());
		awaitState(3, 1);
		assertEquals("SKX5", reader.GetKDCModelName());
		// The Ib and Id replies become the interface version and the power-delivery version.
		assertEquals("1.04", reader.GetInterfaceVersion());
		assertEquals("2.07", reader.GetPowerDeliveryVersion());
		reader.Disconnect();
		awaitState(0, 1);

		// A third character that names no model leaves the reader unknown.
		states.clear();
		// Only the serial reply changes, with its third character going from H to J. The same
		// reader object is then connected again.
		sim.on("M", "H4J5K6L7M8");
		assertFalse(reader.Connect());
		awaitState(4, 1);
		// The last two reports must be 8, then 4.
		assertEquals(Arrays.asList(8, 4), states.subList(states.size() - 2, states.size()));
	}

	@Test
	@Config(shadows = ShadowHookedDevice.class)
	public void connectToDeviceReportsConnectingAndRefusedLinkFails() throws Exception {
		BluetoothDevice device = ReaderFixture.bondedDevice("KDC470[A1B2C3]");
		ReaderFixture.reader(ReaderFixture.FEATURES_2D);
		KDCReader reader = new KDCReader();
		List<Bundle> extras = Collections.synchronizedList(new ArrayList<>());
		reader.SetKDCConnectionListenerEx2((d, state, extra) -> {
			states.add(state);
			extras.add(extra);
		});

		// Robolectric's socket fails its connect once closed.
		ShadowHookedDevice.onSocket = socket -> {
			try {
				socket.close();
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		};
		// The closed socket makes Connect() fail, reporting state 5 with 61953 as the internal
		// error.
		assertFalse(reader.Connect());
		awaitState(5, 1);
		assertEquals(61953, extras.get(states.indexOf(5)).getInt("KEY_ERROR_INTERNAL"));

		List<ShadowBluetoothSocket> blocked = new ArrayList<>();
		// Blocked sockets are collected so the test can release the first connect later.
		ShadowHookedDevice.onSocket = socket -> {
			shadowOf(socket).blockConnect();
			blocked.add(shadowOf(socket));
		};
		assertTrue(reader.Connect(device));
		// Connect(device) has already returned true while the socket connect is still blocked. The
		// reader counts as connecting, not connected.
		assertTrue(reader.IsConnecting());
		assertFalse(reader.IsConnected());
		// Releasing the connect lets the handshake finish with state 3.
		blocked.get(0).unblockConnect();
		awaitState(3, 1);
		assertTrue(reader.IsConnected());
		assertFalse(reader.IsConnecting());
		reader.Disconnect();
	}

	@Test
	public void connectExAndConnectKdcDeviceReachTheReader() throws Exception {
		BluetoothDevice device = ReaderFixture.bondedDevice("KDC470[A1B2C3]");
		ReaderFixture.reader(ReaderFixture.FEATURES_2D);
		KDCReader reader = new KDCReader();
		reader.SetKDCConnectionListenerEx((d, state) -> states.add(state));

		assertTrue(reader.ConnectEx());
		// The counts rise to 1, 2 and 3 because states is never cleared, so each entry point must
		// add one more report of state 3.
		awaitState(3, 1);
		assertTrue(reader.ConnectEx(new KDCDevice<>(device)));
		awaitState(3, 2);
		assertTrue(reader.Connect(new KDCDevice<>(device)));
		awaitState(3, 3);
		assertEquals("KDC470", reader.GetKDCModelName());
		reader.Disconnect();
	}

	@Test
	public void listenAcceptsIncomingReader() throws Exception {
		BluetoothDevice device = ReaderFixture.bondedDevice("KDC470[A1B2C3]");
		ReaderFixture.reader(ReaderFixture.FEATURES_2D);
		KDCReader reader = new KDCReader();
		List<KDCDevice> devices = Collections.synchronizedList(new ArrayList<>());
		reader.SetKDCConnectionListenerEx((d, state) -> {
			states.add(state);
			devices.add(d);
		});

		// Listen must report state 1 before any device connects.
		reader.Listen();
		awaitState(1, 1);
		// deviceConnected on the shadow server socket simulates an inbound link, and the simulated
		// reader is attached to the socket it returns.
		BluetoothSocket socket = shadowOf(((KDCBluetoothConnection) reader.getConnection()).getServerSocket())
				.deviceConnected(device);
		SimulatedReader.forAddress(ReaderFixture.ADDRESS).attach(socket);
		awaitState(3, 1);
		assertTrue(reader.IsConnected());
		// The report of state 3 must carry the device that connected in.
		assertEquals(device, devices.get(states.indexOf(3)).GetDevice());
		assertEquals(ReaderFixture.SERIAL, reader.GetKDCSerialNumber());
		reader.Disconnect();
	}

	@Test
	public void barcodeRecordSoftwareTriggerAndHangUp() throws Exception {
		BluetoothDevice device = ReaderFixture.bondedDevice("KDC470[A1B2C3]");
		SimulatedReader sim = ReaderFixture.reader(ReaderFixture.FEATURES_2D);
		BlockingQueue<KDCData> barcodes = new LinkedBlockingQueue<>();
		List<BluetoothDevice> devices = Collections.synchronizedList(new ArrayList<>());
		// This constructor connects at once: no Connect call comes before the wait for state 3.
		// The barcode queue is the third argument.
		KDCReader reader = new KDCReader(device, null, barcodes::add, null, null, null, (d, state) -> {
			states.add(state);
			devices.add(d);
		}, false);
		awaitState(3, 1);
		assertEquals(Arrays.asList(7, 3), withoutConnecting());
		assertEquals(device, devices.get(states.indexOf(3)));

		// With all three attach flags on, and comma and CRLF delimiters, the record must be
		// serial, symbology name, data and timestamp, then CR LF.
		reader.EnableAttachSerialNumber(true);
		reader.EnableAttachType(true);
		reader.EnableAttachTimestamp(true);
		reader.SetDataDelimiter(KDCConstants.DataDelimiter.COMMA);
		reader.SetRecordDelimiter(KDCConstants.RecordDelimiter.CRnLF);
		byte[] packet = packet(0x03, 0x1B, "12345678");
		sim.send(packet);
		KDCData data = barcodes.poll(5, TimeUnit.SECONDS);
		// Type 0x1B must be decoded as CODE128.
		assertEquals(KDCConstants.Symbology.CODE128, data.GetBarcodeSymbology());
		assertEquals("12345678", data.GetData());
		assertEquals(ReaderFixture.SERIAL + ",CODE128,12345678," + ReaderFixture.TIME + "\r\n", data.GetRecord());

		// The trigger 'D' is answered by a scan, or by NAK when nothing was read.
		sim.on("D", Arrays.copyOf(packet, packet.length - 1));
		reader.SoftwareTrigger();
		assertEquals("12345678", barcodes.poll(5, TimeUnit.SECONDS).GetData());
		sim.refuse("D");
		reader.SoftwareTrigger();
		// A refused trigger still yields a BARCODE item, with null data.
		data = barcodes.poll(5, TimeUnit.SECONDS);
		assertEquals(KDCConstants.DataType.BARCODE, data.GetDataType());
		assertNull(data.GetData());

		// A hang-up from the reader side must report state 4 and leave the reader disconnected.
		sim.hangUp();
		awaitState(4, 1);
		assertFalse(reader.IsConnected());
	}

	@Test
	public void msrNfcGpsAndOtherDataReachTheirListeners() throws Exception {
		BluetoothDevice device = ReaderFixture.bondedDevice("KDC470[A1B2C3]");
		SimulatedReader sim = ReaderFixture.reader(FEATURES_ALL).on("bTV", "1.2.3");
		BlockingQueue<KDCData> other = new LinkedBlockingQueue<>();
		BlockingQueue<KDCData> gps = new LinkedBlockingQueue<>();
		BlockingQueue<KDCData> msr = new LinkedBlockingQueue<>();
		BlockingQueue<KDCData> nfc = new LinkedBlockingQueue<>();
		// Arguments in order: device, generic listener, barcode (null), GPS, MSR, NFC, another
		// null, connection listener, and false.
		KDCReader reader = new KDCReader(device, other::add, null, gps::add, msr::add, nfc::add, null,
				(d, state) -> states.add(state), false);
		awaitState(3, 1);

		sim.send(packet(0x03, 0x7E, TRACK));
		assertEquals(TRACK, msr.poll(5, TimeUnit.SECONDS).GetMSRData());

		String key = "0123456789ABCDEF";
		// A 16-character ASCII key gives the 16 bytes that AES-128 needs.
		assertTrue(reader.EnableDecryptMSRData(true, key, KDCConstants.AESBitLengths.AES_128_BITS));
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "AES"));
		// TRACK is 23 bytes and the marker is 7, so copyOf pads the 30 bytes with two zeros to 32,
		// two whole blocks as NoPadding requires. The decrypted MSR data must equal TRACK alone.
		byte[] encrypted = cipher.doFinal(Arrays.copyOf((TRACK + "<M/S|R]").getBytes(StandardCharsets.US_ASCII), 32));
		sim.send(SimulatedReader.dataPacket(0x03, true, 0xFE, encrypted, ReaderFixture.TIME));
		assertEquals(TRACK, msr.poll(5, TimeUnit.SECONDS).GetMSRData());

		// Indicator 0xAA with type 0x79. The UID is expected as upper-case hex of the four bytes
		// after the leading 4.
		sim.send(SimulatedReader.dataPacket(0xAA, true, 0x79, new byte[]{4, (byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF}, ReaderFixture.TIME));
		KDCData tag = nfc.poll(5, TimeUnit.SECONDS);
		assertEquals(KDCConstants.NFCTag.MIFARE_1K, tag.GetNFCTagType());
		assertEquals("DEADBEEF", tag.GetNFCUID());

		sim.send(packet(0x03, 0x3E, "<G|P/S]3723.2475,N;12158.3416,W;"));
		// The N/W reading in degrees and minutes must come back as a signed latitude,longitude
		// pair, with W making the longitude negative.
		assertEquals("37.387459,-121.972366", gps.poll(5, TimeUnit.SECONDS).GetGPSData());

		// A key event has no listener of its own: it goes to the generic data listener.
		sim.send(packet(0x03, 0x3F, "F1"));
		KDCData key1 = other.poll(5, TimeUnit.SECONDS);
		assertEquals(KDCConstants.DataType.KEY_EVENT, key1.GetDataType());
		assertEquals("F1", key1.GetKeyEvent());

		// The socket is taken before Dispose so that its closed state can be checked afterwards.
		BluetoothSocket socket = ((KDCBluetoothConnection) reader.getConnection()).getSocket();
		reader.Dispose();
		assertFalse(reader.IsConnected());
		assertFalse(socket.isConnected());
	}

	private static byte[] packet(int indicator, int type, String payload) {
		// ISO-8859-1 turns each char into exactly one byte, so payload lengths equal string
		// lengths.
		return SimulatedReader.dataPacket(indicator, true, type, payload.getBytes(StandardCharsets.ISO_8859_1), ReaderFixture.TIME);
	}

	/** The states reported so far, leaving out 2 (connecting), whose report may come before or after 7. */
	private List<Integer> withoutConnecting() {
		List<Integer> seen = new ArrayList<>(states);
		seen.removeAll(Collections.singleton(2));
		return seen;
	}

	/** Waits until the listener has reported the state at least count times. */
	private void awaitState(int state, int count) throws Exception {
		// Counts over a copy: building the copy takes the synchronized list's lock, while
		// iterating the list itself would not.
		ReaderFixture.await(() -> Collections.frequency(new ArrayList<>(states), state) >= count);
	}

	/** The simulated device, with a hook on each RFCOMM socket it opens (to block or refuse the connect). */
	@Implements(BluetoothDevice.class)
	public static class ShadowHookedDevice extends ShadowSimulatedBluetoothDevice {
		/**
		 * Volatile because it is set on the test thread and read on whatever thread opens the
		 * socket.
		 */
		static volatile Consumer<BluetoothSocket> onSocket;

		@Implementation
		@Override
		protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
			// The hook runs before the socket is returned, so a close or blockConnect is in place
			// before the SDK connects it.
			BluetoothSocket socket = super.createInsecureRfcommSocketToServiceRecord(uuid);
			if (onSocket != null) onSocket.accept(socket);
			return socket;
		}
	}
}
