package pelvatia.kdc.sdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static pelvatia.kdc.sdk.KDCConstants.DownloadType.*;

@RunWith(RobolectricTestRunner.class)
public class FirmwareDownloadTest {
	private SimulatedReader sim;
	private KDCReader reader;

	@Before
	public void setUp() {
		ReaderFixture.bondedDevice("KDC470[A1B2C3]");
		sim = ReaderFixture.reader(ReaderFixture.FEATURES_2D).on("Ix", (byte[]) null);
		reader = new KDCReader();
		assertTrue(reader.Connect());
	}

	@After
	public void tearDown() {
		reader.Disconnect();
		SimulatedReader.clear();
	}

	@Test
	public void kdcFirmwareGoesInPagesAfterItAndHH() {
		byte[] image = image(1500);
		String page1 = text(Arrays.copyOf(image, 1024));
		String page2 = text(Arrays.copyOf(Arrays.copyOfRange(image, 1024, 1500), 1024));
		sim.on("IB", "1.02").on("IT", (byte[]) null).on("HH2", (byte[]) null).on(page1, (byte[]) null).on(page2, (byte[]) null);

		assertEquals(Arrays.asList("prepare", "start", "status 1024/1500", "status 1500/1500", "finish"), download(KDC_FIRMWARE, image));
		assertEquals(Arrays.asList("V", "IB", "IT", "HH2", page1, page2), last(6));
		// The regular agent is back: a download agent would keep the ACK in the reply.
		assertEquals("1.02", reader.GetBootloaderVersion());
	}

	@Test
	public void interfaceFirmwareGoesFromIntelHexIn64BytePages() {
		byte[] data = image(130);
		List<String> pages = pages(data, 64, 3);
		sim.on("Ia", (byte[]) null).on("\u0003", (byte[]) null);
		for (String page : pages) sim.on(page, (byte[]) null);

		assertEquals(Arrays.asList("prepare", "start", "status 64/130", "status 128/130", "status 130/130", "finish"),
				download(INTERFACE_FIRMWARE, intelHex(data, 24)));
		assertEquals(Arrays.asList("Ia", "\u0003", pages.get(0), pages.get(1), pages.get(2)), last(5));
	}

	@Test
	public void powerDeliveryFirmwareGoesByRowsOfItsHexFile() {
		StringBuilder hex = new StringBuilder("1E9602AA0000\r\n");
		byte[] binary = new byte[3 * 129];
		int[] rows = {0x10, 0x11, 0xFF};
		for (int r = 0; r < 3; r++) {
			byte[] data = image(128);
			binary[r * 129] = (byte) rows[r];
			System.arraycopy(data, 0, binary, r * 129 + 1, 128);
			hex.append(String.format(":00%04X%04X%s00\r\n", rows[r], 128, hexDigits(data)));
		}
		List<String> pages = pages(binary, 129, 3);
		sim.on("Ic", (byte[]) null).on("\u0003", (byte[]) null);
		for (String page : pages) sim.on(page, (byte[]) null);

		assertEquals(Arrays.asList("prepare", "start", "status 129/387", "status 258/387", "status 387/387", "finish"),
				download(POWER_DELIVERY_FIRMWARE, ascii(hex.toString())));
		assertEquals(Arrays.asList("Ic", "\u0003", pages.get(0), pages.get(1), pages.get(2)), last(5));
	}

	@Test
	public void v2FirmwareGoesInFramesToItsTarget() {
		byte[] image = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
		sim.on("IX", (byte[]) null).onFrame(frame -> reply(frame[3], 0, 4));
		Object[][] cases = {{KDC_FIRMWARE_V2, 0}, {BLE_FIRMWARE_V2, 1}, {UHF_FIRMWARE_V2, 2}, {BOOTLOADER_FIRMWARE_V2, 128}};
		for (Object[] c : cases) {
			KDCConstants.DownloadType type = (KDCConstants.DownloadType) c[0];
			assertEquals(type.name(), Arrays.asList("prepare", "start", "status 4/10", "status 8/10", "status 10/10", "finish"),
					download(type, type == UHF_FIRMWARE_V2 ? intelHex(image, 8) : image));
			List<byte[]> sent = sim.received().subList(sim.received().size() - 6, sim.received().size());
			assertEquals("IX", text(sent.get(0)));
			assertArrayEquals(new byte[]{1, (byte) (int) c[1], 0, 0, 0, 10}, body(sent.get(1)));
			assertArrayEquals(new byte[]{2, 0, 0, 1, 2, 3, 4}, body(sent.get(2)));
			assertArrayEquals(new byte[]{2, 0, 1, 5, 6, 7, 8}, body(sent.get(3)));
			assertArrayEquals(new byte[]{2, 0, 2, 9, 10}, body(sent.get(4)));
			assertArrayEquals(new byte[]{3}, body(sent.get(5)));
		}
	}

	@Test
	public void refusalOrSilenceEndsInTheDownloadersCode() {
		// Nothing is set for IT, so the reader refuses it.
		assertEquals(Arrays.asList("prepare", "error 62976"), download(KDC_FIRMWARE, image(10)));
		assertEquals(Arrays.asList("prepare", "error 62976"), download(KDC_FIRMWARE_V2, image(10)));

		sim.on("IX", (byte[]) null).onFrame(frame -> reply(frame[3], 0x2005, 0));
		assertEquals(Arrays.asList("prepare", "error 62985"), download(BLE_FIRMWARE_V2, image(10)));

		sim.onFrame(frame -> frame[3] == 1 ? reply(1, 0, 64) : null);
		assertEquals(Arrays.asList("prepare", "start", "error 62979"), download(KDC_FIRMWARE_V2, image(10)));

		assertTrue(reader.IsDownloadV2Supported());
	}

	@Test
	public void missingOrRejectedImageEnds62978() {
		assertEquals(Collections.singletonList("error 62978"), download(KDC_FIRMWARE, null));
		assertEquals(Collections.singletonList("error 62978"), download(KDC_FIRMWARE_V2, new byte[0]));
		assertEquals(Collections.singletonList("error 62978"), download(UHF_FIRMWARE_V2, ascii("no hex")));
		assertEquals(Collections.singletonList("error 62978"), download(INTERFACE_FIRMWARE, ascii("no hex")));
		assertEquals(Collections.singletonList("error 62978"), download(POWER_DELIVERY_FIRMWARE, ascii("no hex")));
		assertTrue(reader.IsDownloadV2Supported());
		assertEquals("Ix", last(1).get(0));
	}

	@Test
	public void versionsAndDownloadV2Support() {
		sim.on("IB", "1.02");
		assertEquals("1.02", reader.GetBootloaderVersion());
		assertTrue(reader.IsDownloadV2Supported());
		// Only the SKXPRO and SKX5 have interface and power delivery firmware.
		assertNull(reader.GetInterfaceVersion());
		assertNull(reader.GetPowerDeliveryVersion());
		assertEquals(Arrays.asList("IB", "Ix"), last(2));
		sim.refuse("Ix");
		assertFalse(reader.IsDownloadV2Supported());
	}

	private List<String> download(KDCConstants.DownloadType type, byte[] image) {
		List<String> events = new ArrayList<>();
		reader.DownloadFirmware(type, image, new KDCDownloadListener() {
			public void onPrepare() {
				events.add("prepare");
			}

			public void onStart() {
				events.add("start");
			}

			public void onStatus(int sentSize, int streamSize) {
				events.add("status " + sentSize + "/" + streamSize);
			}

			public void onFinish() {
				events.add("finish");
			}

			public void onError(int code) {
				events.add("error " + code);
			}
		});
		return events;
	}

	private List<String> last(int n) {
		List<String> commands = sim.commands();
		return commands.subList(commands.size() - n, commands.size());
	}

	/** Bytes the simulated reader takes as one command: none is 0, 'W' or 02. */
	private static byte[] image(int size) {
		byte[] image = new byte[size];
		for (int i = 0; i < size; i++) image[i] = (byte) ('A' + i % 20);
		return image;
	}

	private static List<String> pages(byte[] data, int pageSize, int count) {
		List<String> pages = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			pages.add(text(Arrays.copyOf(Arrays.copyOfRange(data, i * pageSize, Math.min(data.length, (i + 1) * pageSize)), pageSize)));
		}
		return pages;
	}

	private static byte[] intelHex(byte[] data, int perLine) {
		StringBuilder hex = new StringBuilder();
		for (int at = 0; at < data.length; at += perLine) {
			byte[] line = Arrays.copyOfRange(data, at, Math.min(data.length, at + perLine));
			hex.append(String.format(":%02X%04X00%s00\r\n", line.length, at, hexDigits(line)));
		}
		return ascii(hex.append(":00000001FF\r\n").toString());
	}

	private static String hexDigits(byte[] data) {
		StringBuilder hex = new StringBuilder();
		for (byte b : data) hex.append(String.format("%02X", b));
		return hex.toString();
	}

	/** A download reply: 02, length 7, command, result code, packet size, sequence number, CRC. */
	private static byte[] reply(int command, int result, int packetSize) {
		byte[] body = {(byte) command, (byte) (result >> 8), (byte) result, (byte) (packetSize >> 8), (byte) packetSize, 0, 0};
		short crc = KDCUtils.CalculateCRC16ForDownload(body, body.length);
		byte[] frame = SimulatedReader.concat(new byte[]{2, 0, 7}, body);
		return SimulatedReader.concat(frame, new byte[]{(byte) (crc >> 8), (byte) crc});
	}

	/** The command byte and parameters of a download frame. */
	private static byte[] body(byte[] frame) {
		return Arrays.copyOfRange(frame, 3, frame.length - 2);
	}

	private static String text(byte[] bytes) {
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}

	private static byte[] ascii(String text) {
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}
}
