/*
 * Drives a KDCReader against a SimulatedReader that is scripted with command-to-reply pairs,
 * covering stored-record retrieval, progress callbacks, display commands, NFC tag writes and the
 * reading beep. setUp connects to a bonded 2D reader and waits for connection state 3 before any
 * test sends data. The listeners append to synchronized lists that ReaderFixture.await polls. Each
 * test then compares the reader's return values and the simulator's recorded commands, read
 * through last(n), with the expected order.
 */
package pelvatia.kdc.sdk;

import android.media.SoundPool;
import android.media.ToneGenerator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoredDataAndDisplayTest {
	/** CODE128 on a 2D reader. */
	private static final int CODE128 = 0x1B;

	/**
	 * Connection states from the Ex2 listener, in arrival order; setUp waits for 3.
	 */
	private final List<Integer> states = Collections.synchronizedList(new ArrayList<>());
	private final List<String> barcodes = Collections.synchronizedList(new ArrayList<>());
	private final List<String> progress = Collections.synchronizedList(new ArrayList<>());
	private SimulatedReader sim;
	private KDCReader reader;

	/**
	 * Each callback is recorded as text, so a whole callback sequence can be checked with one
	 * assertEquals.
	 */
	private final KDCProgressListener progressListener = new KDCProgressListener() {
		@Override
		public void onStarted() {
			progress.add("started");
		}

		@Override
		public void onProgress(int total, int index) {
			progress.add("progress " + index + "/" + total);
		}

		@Override
		public void onCompleted() {
			progress.add("completed");
		}

		@Override
		public void onFailed(int index) {
			progress.add("failed " + index);
		}
	};

	@Before
	public void setUp() throws Exception {
		ReaderFixture.bondedDevice("KDC470[A1B2C3]");
		sim = ReaderFixture.reader(ReaderFixture.FEATURES_2D);
		reader = new KDCReader();
		reader.SetKDCConnectionListenerEx2((device, state, extras) -> states.add(state));
		reader.SetBarcodeDataReceivedListener(data -> barcodes.add(data.GetBarcodeData()));
		assertTrue(reader.Connect());
		// Data packets count only once the reader has reported itself connected.
		ReaderFixture.await(() -> states.contains(3));
	}

	@After
	public void tearDown() {
		// Disconnect runs before the static clear so that the next test starts with a freshly
		// scripted simulator.
		reader.Disconnect();
		SimulatedReader.clear();
	}

	@Test
	public void storedRecordsComeBackOneByOneAsDataPackets() throws Exception {
		// N answers with the bytes 0,2, read as a count of 2. GFM answers 0,1,0,0, which as a
		// big-endian int is 65536, the memory size asserted below.
		sim.on("GS1", (byte[]) null).on("N", new byte[]{0, 2}).on("p0#", record("111")).on("p1#", record("222"))
				.on("GS0", (byte[]) null).on("e", (byte[]) null).on("E", (byte[]) null).on("GFM", new byte[]{0, 1, 0, 0});

		assertTrue(reader.StartSynchronization());
		assertEquals(2, reader.GetNumberOfStoredBarcode());
		// Records do not come back as a return value; they arrive later as data packets at the
		// barcode listener, hence the await.
		reader.GetStoredDataSingle();
		ReaderFixture.await(() -> barcodes.size() == 2);
		reader.GetStoredDataSingle(progressListener);
		ReaderFixture.await(() -> progress.contains("completed"));
		assertEquals(Arrays.asList("111", "222", "111", "222"), barcodes);
		// Indices are zero-based and the total is the count from N.
		assertEquals(Arrays.asList("started", "progress 0/2", "progress 1/2", "completed"), progress);
		assertTrue(reader.FinishSynchronization());
		assertTrue(reader.EraseLastData());
		assertTrue(reader.EraseMemory());
		assertEquals(65536, reader.GetCurrentDBMemorySize());
		// Every GetStoredDataSingle call sends N again and then one p<index># per record. That
		// gives N for the count query and N, p0#, p1# twice for the two retrievals.
		assertEquals(Arrays.asList("GS1", "N", "N", "p0#", "p1#", "N", "p0#", "p1#", "GS0", "e", "E", "GFM"), last(12));
	}

	@Test
	public void storedDataFailsWhenReaderFallsSilent() throws Exception {
		// No GS1 is scripted, because retrieval does not depend on StartSynchronization.
		sim.on("N", new byte[]{0, 2}).on("p0#", record("111")).on("p1#", record("222"));
		reader.GetStoredDataSingle(new KDCProgressListener() {
			@Override
			public void onStarted() {
				progressListener.onStarted();
			}

			@Override
			public void onProgress(int total, int index) {
				progressListener.onProgress(total, index);
				// Silencing the simulator after the first progress call leaves p1# unanswered.
				// Retrieval then ends with onFailed(1) and no onCompleted, although p1# still
				// shows up as sent.
				sim.setSilent(true);
			}

			@Override
			public void onCompleted() {
				progressListener.onCompleted();
			}

			@Override
			public void onFailed(int index) {
				progressListener.onFailed(index);
			}
		});
		ReaderFixture.await(() -> progress.contains("failed 1"));
		assertEquals(Arrays.asList("started", "progress 0/2", "failed 1"), progress);
		assertEquals(Collections.singletonList("111"), barcodes);
		assertEquals(Arrays.asList("N", "p0#", "p1#"), last(3));
	}

	@Test
	public void displayCommandsGoOutAsTheReaderTakesThem() {
		for (String command : new String[]{"GMTHello", "GMTHi", "GMC0", "GMd3#", "GMDC#", "GMa;3#", "GL1", "GMf3#",
				"GMS5#", "GMR1#", "Gpm1", "Gps2#", "Gpl14#", "Gpt1#"}) {
			sim.on(command, (byte[]) null);
		}
		// The GMQ commands answer with text that is returned as the user's confirmation. Gpt2
		// answers with the byte 1, which GetPartialDisplayAction reports as SELECT.
		sim.on("GMQSave?", "Y").on("GMQOK?", "N").on("Gpt2", new byte[]{1});

		assertTrue(reader.SetDisplayMessage("Hello"));
		assertTrue(reader.SetDisplayMessage("Hi".getBytes(StandardCharsets.US_ASCII)));
		// An empty message is refused without sending anything, which is why the log holds only 17
		// commands.
		assertFalse(reader.SetDisplayMessage(new byte[0]));
		assertEquals("Y", reader.SetDisplayMessageAndGetUserConfirmation("Save?"));
		assertEquals("N", reader.SetDisplayMessageAndGetUserConfirmation("OK?".getBytes(StandardCharsets.US_ASCII)));
		assertTrue(reader.ClearDisplay());
		assertTrue(reader.DisplayBitmap(3));
		// Per the expected log, 12 goes out as GMDC# and the length 20 further down as Gpl14#, so
		// these numbers are sent as hex digits, not decimal text.
		assertTrue(reader.DisplayBitmapWithClearScreen(12));
		assertTrue(reader.SetDisplayPosition(10, 3));
		assertTrue(reader.EnableDisplayScroll(true));
		assertTrue(reader.SetDisplayMessageFontSize(KDCConstants.FontSize.FONT16X24));
		assertTrue(reader.SetDisplayMessageDuration(5));
		assertTrue(reader.SetMessageTextAttribute(KDCConstants.MessageTextAttribute.REVERSE_TEXT));
		assertTrue(reader.EnablePartialDisplayMenuEntry(true));
		assertTrue(reader.SetPartialDataDisplayStartPosition(2));
		assertTrue(reader.SetPartialDataDisplayLength(20));
		assertTrue(reader.SetPartialDisplayAction(KDCConstants.PartialDataAction.SELECT));
		assertEquals(KDCConstants.PartialDataAction.SELECT, reader.GetPartialDisplayAction());
		assertEquals(Arrays.asList("GMTHello", "GMTHi", "GMQSave?", "GMQOK?", "GMC0", "GMd3#", "GMDC#", "GMa;3#", "GL1",
				"GMf3#", "GMS5#", "GMR1#", "Gpm1", "Gps2#", "Gpl14#", "Gpt1#", "Gpt2"), last(17));
	}

	@Test
	public void nfcTagWritesWrapNdefAndRefuseEmptyPayloads() {
		byte[] ndef = {(byte) 0xD1, 0x01};
		// The bytes are GRW, a two-byte length of 5, then the NDEF TLV: tag 0x03, length 2, the
		// two payload bytes, and terminator 0xFE. That makes 1+1+2+1 = 5.
		byte[] ndefCommand = {'G', 'R', 'W', 0, 5, 0x03, 2, (byte) 0xD1, 0x01, (byte) 0xFE};
		// Only the first 3 of the 4 bytes are sent, as the length argument says, behind a two-byte
		// length of 3.
		byte[] binaryCommand = {'G', 'R', 'W', 0, 3, 1, 2, 3};
		sim.on(text(ndefCommand), (byte[]) null).on(text(binaryCommand), (byte[]) null);

		assertTrue(reader.WriteNDEFDataToNFCTag(ndef));
		assertTrue(reader.WriteBinaryDataToNFCTag(new byte[]{1, 2, 3, 4}, 3));
		assertFalse(reader.WriteNDEFDataToNFCTag(new byte[0]));
		// A length of 0 is refused like the empty NDEF payload, so last(2) holds only the two
		// accepted writes.
		assertFalse(reader.WriteBinaryDataToNFCTag(new byte[]{1}, 0));
		assertEquals(Arrays.asList(text(ndefCommand), text(binaryCommand)), last(2));
	}

	@Test
	public void readingBeepPlaysWhenBarcodeArrives() throws Exception {
		// ShadowSoundPool keeps the resource id that load was given without opening it, so any id
		// stands for a raw resource here (the test app has no resources).
		int sound = 0x7f0e0001;
		// soundPool is private, so it is read by reflection in order to query its shadow's
		// playbacks.
		SoundPool pool = ReflectionHelpers.getField(reader, "soundPool");
		sim.send(record("111"));
		ReaderFixture.await(() -> barcodes.size() == 1);
		// No beep is played until GenerateReadingBeep selects a kind.
		assertEquals(0, ShadowToneGenerator.getPlayedTones().size());

		reader.GenerateReadingBeep(KDCConstants.ReadingBeep.TONE);
		reader.SetReadingBeepToneType(ToneGenerator.TONE_PROP_ACK);
		sim.send(record("222"));
		ReaderFixture.await(() -> barcodes.size() == 2);
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
		assertEquals(ToneGenerator.TONE_PROP_ACK, ShadowToneGenerator.getPlayedTones().get(0).type());
		// Each tone beep lasts 150 ms.
		assertEquals(Duration.ofMillis(150), ShadowToneGenerator.getPlayedTones().get(0).duration());

		reader.GenerateReadingBeep(KDCConstants.ReadingBeep.SOUND);
		reader.SetReadingBeepSound(RuntimeEnvironment.getApplication(), sound);
		sim.send(record("333"));
		ReaderFixture.await(() -> barcodes.size() == 3);
		assertEquals(1, shadowOf(pool).getResourcePlaybacks(sound).size());
		// After switching to SOUND, the tone count stays at 1, so each barcode plays only the
		// selected kind of beep.
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
	}

	private static byte[] record(String barcode) {
		return SimulatedReader.dataPacket(0x03, true, CODE128, barcode.getBytes(StandardCharsets.US_ASCII), ReaderFixture.TIME);
	}

	private static String text(byte[] bytes) {
		// ISO-8859-1 maps each byte to one char, so values such as 0xD1 and 0xFE match the
		// simulator's command strings byte for byte.
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}

	private List<String> last(int n) {
		List<String> commands = sim.commands();
		// With fewer than n recorded commands, subList gets a negative start and throws.
		return commands.subList(commands.size() - n, commands.size());
	}
}
