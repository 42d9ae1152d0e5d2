/*
 * Feeds hand-built reader packets and POS frames into a KDCConnectionDeviceAgent and checks what
 * reaches its listener. Each test first initializes the agent through device() with a
 * KDCDeviceInfo built from a feature string, because the model's flags decide the packet length
 * format and symbology map. Options set after that still shape the records asserted. The Listener
 * keeps every KDCData and KPOSData it is given and answers the agent's decryption questions from
 * its decrypt and key fields. Several packets arrive in pieces, and nothing is delivered until the
 * whole packet is in.
 */
package pelvatia.kdc.sdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.*;

/** The parsing rules of data packets, KPOS events and device info, as the agent applies them. */
@RunWith(RobolectricTestRunner.class)
public class PacketParsingTest {
	private static final String FEATURES_POS = "KDC500,0,0,0,0,0,0,0,0,0,0,1,1,0,0,0,0,0";
	/**
	 * Twenty-three ASCII characters; with the seven-character suffix added below it fills 30
	 * bytes, which the copy pads with zeros to 32.
	 */
	private static final String TRACK = ";1234567890123456=2512?";
	/** The key KDCReader.EnableDecryptMSRData builds from "0123456789": its bytes, zero-padded to 128 bits. */
	private static final byte[] KEY = Arrays.copyOf("0123456789".getBytes(StandardCharsets.US_ASCII), 16);

	/**
	 * JUnit makes a new test instance for each test, so each test gets its own agent, listener and
	 * options and nothing carries over.
	 */
	private final KDCConnectionDeviceAgent agent = new KDCConnectionDeviceAgent(RuntimeEnvironment.getApplication());
	private final Listener listener = new Listener();
	private final KDCSyncOptions options = new KDCSyncOptions();

	/** Stands where KDCReader stands: takes the parsed data and says whether to decrypt MSR data. */
	static class Listener implements KDCConnectionAgentListener {
		/**
		 * Filled only by the agent's callbacks, through synchronized methods, and read back by
		 * last() under the same lock.
		 */
		final List<KDCData> data = new ArrayList<>();
		final List<KPOSData> posData = new ArrayList<>();
		/**
		 * Returned as they stand by isDecryptRequired and requestDecryptKey, so a test turns
		 * decryption on by setting both before the next packet.
		 */
		boolean decrypt;
		byte[] key;

		@Override
		public synchronized void onDeviceDataReceived(KDCData d) {
			data.add(d);
		}

		@Override
		public synchronized void onDeviceDataReceived(KPOSData d) {
			posData.add(d);
		}

		@Override
		public void onNoBarcodeDataReceived() {
		}

		@Override
		public boolean isDecryptRequired() {
			return decrypt;
		}

		@Override
		public byte[] requestDecryptKey() {
			return key;
		}

		/**
		 * Most recent KDCData; with an empty list get(-1) throws IndexOutOfBoundsException.
		 */
		synchronized KDCData last() {
			return data.get(data.size() - 1);
		}
	}

	@Before
	public void setUp() {
		// The listener is attached before any packet is fed; device() initializes the agent
		// separately for each case.
		agent.setAgentListener(listener);
	}

	/** Initializes the agent with the device info the reader builds from the serial and the feature string. */
	private void device(String features) {
		KDCDeviceInfo info = new KDCDeviceInfo(ReaderFixture.SERIAL);
		// A feature string that fails to parse fails the test here, before any packet is sent.
		assertTrue(info.parseModelFeatureStr(features));
		agent.initialize(info, options);
	}

	private KDCData receive(byte[] packet) {
		int before = listener.data.size();
		agent.onHandleReceivedData(packet, packet.length);
		// Exactly one new KDCData per packet; a packet that yields none or two fails here.
		assertEquals(before + 1, listener.data.size());
		return listener.last();
	}

	private static byte[] packet(int indicator, boolean twoByteLength, int type, String payload) {
		// ISO-8859-1 turns each character into one byte, so the payload length equals the string
		// length.
		return SimulatedReader.dataPacket(indicator, twoByteLength, type, payload.getBytes(StandardCharsets.ISO_8859_1), ReaderFixture.TIME);
	}

	@Test
	public void barcodeOn1DAnd2DReaders() {
		// 2D: two-byte data length, camera symbology map; the packet arrives in two reads.
		device(ReaderFixture.FEATURES_2D);
		options.attachSerialNumber = true;
		options.attachType = true;
		options.attachTimestamp = true;
		options.dataDelimiter = KDCConstants.DataDelimiter.COMMA;
		options.recordDelimiter = KDCConstants.RecordDelimiter.CRnLF;
		byte[] packet = packet(0x03, true, 0x1B, "12345678");
		// Only the first 9 bytes; the agent holds them and reports nothing until the rest arrives
		// in the next call.
		agent.onHandleReceivedData(packet, 9);
		assertTrue(listener.data.isEmpty());
		agent.onHandleReceivedData(Arrays.copyOfRange(packet, 9, packet.length), packet.length - 9);
		KDCData data = listener.last();
		assertEquals(KDCConstants.DataType.BARCODE, data.GetDataType());
		assertEquals(KDCConstants.Symbology.CODE128, data.GetBarcodeSymbology());
		assertEquals("12345678", data.GetBarcodeData());
		assertEquals(8, data.GetDataBytesLength());
		// Compared in whole seconds.
		assertEquals(ReaderFixture.TIME.getTime() / 1000, data.GetTimestamp().getTime() / 1000);
		assertNull(data.GetGPSData());
		// Serial, symbology name, data and the Date's toString, joined by commas and ended with CR
		// LF, as the three attach options and the two delimiters ask.
		assertEquals(ReaderFixture.SERIAL + ",CODE128,12345678," + ReaderFixture.TIME + "\r\n", data.GetRecord());

		// 1D: one-byte data length, laser symbology map (06 is CODE128, 1B would be out of range).
		device(ReaderFixture.FEATURES_1D);
		data = receive(packet(0x03, false, 0x06, "12345678"));
		assertEquals(KDCConstants.Symbology.CODE128, data.GetBarcodeSymbology());
		assertEquals("12345678", data.GetBarcodeData());
		// On the 1D map 0x1B still delivers data, but with UNDEFINED symbology.
		assertEquals(KDCConstants.Symbology.UNDEFINED, receive(packet(0x03, false, 0x1B, "1")).GetBarcodeSymbology());

		// 1D with the same packet format as 2D: two-byte length, laser map.
		device("KDC200,0,0,0,0,0,0,0,0,1,0,1,0,0,0,0,0,1");
		data = receive(packet(0x03, true, 0x00, "4006381333931"));
		assertEquals(KDCConstants.Symbology.EAN13, data.GetBarcodeSymbology());
		assertEquals("4006381333931", data.GetBarcodeData());
	}

	@Test
	public void msrWithAndWithoutDecryption() throws Exception {
		device(ReaderFixture.FEATURES_2D);
		// LF alone ends each record below.
		options.recordDelimiter = KDCConstants.RecordDelimiter.LF;

		KDCData plain = receive(packet(0x03, true, 0x7E, TRACK));
		assertEquals(KDCConstants.DataType.MSR, plain.GetDataType());
		assertEquals(TRACK, plain.GetMSRData());
		assertEquals(TRACK + "\n", plain.GetRecord());

		// The reader sends the track and its suffix, zero-padded to whole AES blocks, encrypted.
		byte[] clear = Arrays.copyOf((TRACK + "<M/S|R]").getBytes(StandardCharsets.US_ASCII), 32);
		// ECB with no padding takes input only in whole 16-byte blocks, hence the 32-byte copy
		// above.
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		byte[] encrypted = cipher.doFinal(clear);
		// Type 0xFE carries the encrypted bytes; they are binary, so they go to dataPacket
		// directly, not through the string helper.
		byte[] packet = SimulatedReader.dataPacket(0x03, true, 0xFE, encrypted, ReaderFixture.TIME);

		// Decryption off: the MSR data is the encrypted bytes as they came.
		KDCData data = receive(packet);
		assertEquals(KDCConstants.DataType.MSR, data.GetDataType());
		assertArrayEquals(encrypted, data.GetMSRDataBytes());
		// With decryption off, GetData and GetMSRData give the same text.
		assertEquals(data.GetData(), data.GetMSRData());

		// Decryption on: the decrypted text is cut at the suffix.
		listener.decrypt = true;
		listener.key = KEY;
		// The same packet again, now decrypted with KEY.
		data = receive(packet);
		assertEquals(TRACK, data.GetMSRData());
		// The decrypted bytes keep the suffix and zero padding of both blocks; only the text is
		// cut.
		assertArrayEquals(clear, data.GetMSRDataBytes());
		// GetDataBytes still holds the payload as it was received, still encrypted.
		assertArrayEquals(encrypted, data.GetDataBytes());
		assertEquals(TRACK + "\n", data.GetRecord());
	}

	@Test
	public void nfcPacketOnA1DReader() {
		// An NFC packet has a two-byte data length even on a 1D reader.
		device("KDC200,0,0,0,1,0,0,0,0,1,0,1,0,0,0,0,0,0");
		options.attachType = true;
		options.dataDelimiter = KDCConstants.DataDelimiter.SEMICOLON;
		// The leading 4 matches the count of UID bytes that follow it.
		byte[] uidOnly = {4, (byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF};
		KDCData data = receive(SimulatedReader.dataPacket(0xAA, true, 0x79, uidOnly, ReaderFixture.TIME));
		assertEquals(KDCConstants.DataType.NFC, data.GetDataType());
		assertEquals(KDCConstants.NFCTag.MIFARE_1K, data.GetNFCTagType());
		assertEquals("DEADBEEF", data.GetNFCUID());
		// Reversal works on bytes, not characters: DE AD BE EF becomes EF BE AD DE.
		assertEquals("EFBEADDE", data.GetNFCUIDReversed());
		assertNull(data.GetNFCData());
		// With nothing after the UID, every data getter gives null or zero.
		assertEquals(0, data.GetNFCDataBytesLength());
		assertNull(data.GetNFCDataBase64());
		// The record holds the tag name and the reversed UID, joined by the semicolon delimiter.
		assertEquals("MIFARE_1K;EFBEADDE", data.GetRecord());

		// Tag data starts at offset 16 of the payload.
		byte[] withData = Arrays.copyOf(uidOnly, 18);
		// Indexes 5 to 15 stay zero from the copy, so only the bytes at 16 and 17 are tag data.
		withData[16] = 0x12;
		withData[17] = (byte) 0xAB;
		data = receive(SimulatedReader.dataPacket(0xAA, true, 0x7D, withData, ReaderFixture.TIME));
		assertEquals(KDCConstants.NFCTag.ISO15693, data.GetNFCTagType());
		assertEquals("DEADBEEF", data.GetNFCUID());
		assertEquals("12AB", data.GetNFCData());
		assertEquals("ISO15693;EFBEADDE;12AB", data.GetRecord());
	}

	@Test
	public void gpsTextInsidePackets() {
		device(ReaderFixture.FEATURES_2D);
		options.attachLocation = true;
		options.dataDelimiter = KDCConstants.DataDelimiter.TAB;
		// Text before the GPS marker is the barcode; each field after it is degrees and minutes
		// with a hemisphere letter.
		KDCData data = receive(packet(0x03, true, 0x22, "QR-TEXT<G|P/S]3723.2475,N;12158.3416,W;"));
		assertEquals(KDCConstants.Symbology.QR_CODE, data.GetBarcodeSymbology());
		assertEquals("QR-TEXT", data.GetBarcodeData());
		// 3723.2475 N is 37 + 23.2475/60 ≈ 37.387459; 12158.3416 W is −(121 + 58.3416/60) ≈
		// −121.972366.
		assertEquals("37.387459,-121.972366", data.GetGPSData());
		// Barcode data and GPS text, joined by the tab delimiter.
		assertEquals("QR-TEXT\t37.387459,-121.972366", data.GetRecord());

		// A GPS packet (3E on a 2D reader), south and east.
		data = receive(packet(0x03, true, 0x3E, "<G|P/S]3351.6000,S;15112.6000,E;"));
		assertEquals(KDCConstants.DataType.GPS, data.GetDataType());
		// A GPS packet carries no data of its own, only the location.
		assertEquals("", data.GetData());
		// S and E: 3351.6 S is −(33 + 51.6/60) = −33.86, and 15112.6 E is 151 + 12.6/60 = 151.21.
		assertEquals("-33.860001,151.209991", data.GetGPSData());
	}

	@Test
	public void deviceInfoFromSerialAndFeatures() {
		// A 10-character serial names the model by its third character.
		KDCDeviceInfo info = new KDCDeviceInfo("11z1000000");
		assertEquals("11z1000000", info.GetSerialNumber());
		// 'z' as third character gives the software-decoder model, which reports 2D barcode but
		// neither new architecture nor extended feature info.
		assertEquals("KDCSWDECODER", info.GetModelName());
		assertTrue(info.IsModel2D() && info.IsBarcode());
		assertFalse(info.IsNewArchitectureModel() || info.IsFeatureInformationEx());
		// An 11-character serial is the new architecture; other lengths are refused.
		assertTrue(new KDCDeviceInfo("A1B2C3D4E5F").IsNewArchitectureModel());
		// A six-character serial is refused and kept as the empty string.
		assertEquals("", new KDCDeviceInfo("A1B2C3").GetSerialNumber());

		// The feature string overrides every flag.
		assertTrue(info.parseModelFeatureStr("KDC480,0,1,1,1,1,0,0,1,1,1,0,1,0,0,1,1,1,1,0,1,0,1,1"));
		assertTrue(info.IsFeatureInformationEx());
		assertEquals("KDC480", info.GetModelName());
		assertFalse(info.IsModel2D() || info.IsBarcode() || info.IsCDMA() || info.IsOCR());
		assertTrue(info.IsMSR() && info.IsGPS() && info.IsNFC() && info.IsUHF() && info.IsKeypad() && info.IsVib()
				&& info.IsDisp() && info.IsPOS() && info.IsBluetooth() && info.IsMSRIC() && info.IsSamePacketFormat()
				&& info.IsSocialDistance() && info.IsMRZ() && info.IsSLED());

		// Too few fields change nothing; a field that is no number makes the model unknown.
		assertFalse(info.parseModelFeatureStr("KDC470,1,0,0,1,0,0,0,0,1,0,1,0,0,0,1,0"));
		assertTrue(info.IsFeatureInformationEx());
		// Seventeen values, but the last is not a number: refused, and the model config becomes
		// UNKNOWN.
		assertFalse(info.parseModelFeatureStr("KDC470,1,0,0,1,0,0,0,0,1,0,1,0,0,0,1,0,x"));
		assertEquals(KDCConstantsPrivate.KDC.ModelConfig.UNKNOWN, info.getModelConfig());
	}

	@Test
	public void kposEventFrameBecomesKposData() {
		device(FEATURES_POS);
		// A four-byte big-endian length of 8, then the eight digits; GetBarcodeBytes drops the
		// length, and GetDataBytes keeps it.
		byte[] barcode = {0, 0, 0, 8, '1', '2', '3', '4', '5', '6', '7', '8'};
		byte[] frame = SimulatedReader.posFrame('E', 0x410B, 267, barcode);
		// Assembled across reads.
		agent.onHandleReceivedData(frame, 3);
		agent.onHandleReceivedData(Arrays.copyOfRange(frame, 3, frame.length), frame.length - 3);
		assertEquals(1, listener.posData.size());
		KPOSData data = listener.posData.get(0);
		assertTrue(data.ParseData());
		assertEquals(0x410B, data.GetCommandCode());
		assertEquals(267, data.GetEventCode());
		assertArrayEquals("12345678".getBytes(StandardCharsets.US_ASCII), data.GetBarcodeBytes());
		assertArrayEquals(barcode, data.GetDataBytes());

		// A connect result is renamed by the command that asked for it (0x5003: read card).
		byte[] connect = SimulatedReader.posFrame('E', 0x5003, 257, null);
		agent.onHandleReceivedData(connect, connect.length);
		// 257 under command 0x5003 is reported as 513, which is 256 higher.
		assertEquals(513, listener.posData.get(1).GetEventCode());
		assertTrue(listener.posData.get(1).ParseData());
		// A reply frame with no command waiting is not an event.
		byte[] reply = SimulatedReader.posFrame('S', 0x410B, 0, null);
		agent.onHandleReceivedData(reply, reply.length);
		// Still two: the 'S' reply is dropped because no command is waiting for it.
		assertEquals(2, listener.posData.size());
	}
}
