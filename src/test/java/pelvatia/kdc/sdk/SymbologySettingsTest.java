/*
 * Drives KDCReader's symbology, barcode option and minimum length calls against a SimulatedReader,
 * and checks both the values parsed from canned replies and the exact commands written. Each step
 * registers replies with sim.on before the call, takes a mark of the command count, and then
 * compares everything written after that mark, so the order of registration, mark and call
 * matters. A command with no registered reply is refused by the simulation, and that is how each
 * false result is produced.
 */
package pelvatia.kdc.sdk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import pelvatia.kdc.sdk.KDCConstants.BarcodeOption;
import pelvatia.kdc.sdk.KDCConstants.MRZMode;
import pelvatia.kdc.sdk.KDCConstants.Symbology;

import static org.junit.Assert.*;

/** Symbologies, barcode options and minimum length, read and written through KDCReader on a connected reader. */
@RunWith(RobolectricTestRunner.class)
public class SymbologySettingsTest {
	/** A 2D reader with OCR and MRZ (fields 21 and 22); firmware 5.x makes it a new-architecture model. */
	private static final String FEATURES_2D_OCR_MRZ = "KDC470,1,0,0,0,0,0,0,0,1,0,1,0,0,0,0,0,1,0,0,0,1,1,0";

	private SimulatedReader sim;
	private KDCReader reader;

	@After
	public void tearDown() {
		// Disconnect only if the test got as far as creating a reader; the static SimulatedReader
		// registry is cleared in every case so replies do not carry into the next test.
		if (reader != null) reader.Disconnect();
		SimulatedReader.clear();
	}

	/**
	 * The simulated reader answers the version query "V" with the given firmware, and that
	 * firmware together with the features decides which model the reader assumes.
	 */
	private void connect(String features, String firmware) {
		ReaderFixture.bondedDevice("KDC470[A1B2C3]");
		sim = ReaderFixture.reader(features).on("V", firmware);
		reader = new KDCReader();
		assertTrue(reader.Connect());
	}

	/** The commands written since the mark. */
	private List<String> since(int mark) {
		List<String> commands = sim.commands();
		return commands.subList(mark, commands.size());
	}

	@Test
	public void symbologiesAndOptionsOn2DReader() {
		connect(FEATURES_2D_OCR_MRZ, "5.01.00");
		KDCDeviceInfo info = reader.GetKDCDeviceInfo();
		assertEquals(MRZMode.MRZ_MODE_OCR_MRZ, reader.GetMRZMode(info));

		// Words 000002A1 (Codabar, Code 128, EAN-13, I2of5) and 42000200 (QR; OCR mode 2 and the MRZ flag 0x40).
		sim.on("s", new byte[]{0, 0, 0x02, (byte) 0xA1, 0x42, 0, 0x02, 0});
		// The mark is taken after registering the reply, so only GetSymbology's own command, a
		// single "s", falls inside the slice.
		int mark = sim.commands().size();
		KDCSymbology symbology = reader.GetSymbology();
		assertEquals(Arrays.asList("s"), since(mark));
		assertEquals(Arrays.asList(Symbology.CODABAR, Symbology.CODE128, Symbology.EAN13, Symbology.I2OF5, Symbology.QR_CODE,
				Symbology.OCR_B, Symbology.MRZ), symbology.GetSelectedSymbologies());

		symbology.Enable(Symbology.CODE128, false);
		symbology.Enable(Symbology.DATA_MATRIX, true);
		symbology.Enable(Symbology.OCR_A, true);
		symbology.Enable(Symbology.MRZ, false);
		// The first word pair is what SetSymbology must write: disabling Code 128 takes 0x20 out
		// of the first word (0x2A1 becomes 0x281), and enabling OCR_A while disabling MRZ turns
		// the second word's top byte from 0x42 into 0x01; the other two are the all-on masks.
		sim.on("S00000281#01000220#", (byte[]) null);
		sim.on("S01FFFFFF#000007FF#", (byte[]) null);
		sim.on("S01FFCFFF#000007E5#", (byte[]) null);
		mark = sim.commands().size();
		assertTrue(reader.SetSymbology(symbology, info));
		// Without a Honeywell engine the full mask; with one, the reduced mask.
		assertTrue(reader.EnableAllSymbologies());
		sim.on("IHM", "N5603");
		assertTrue(reader.EnableAllSymbologies());
		// The reader refuses (NAK); without device info nothing is sent.
		assertFalse(reader.DisableAllSymbologies());
		assertFalse(reader.SetSymbology(symbology, null));
		// Each EnableAllSymbologies first writes "IHM"; the first got no reply and chose the full
		// mask, the second chose the reduced one; SetSymbology with null info wrote nothing at
		// all.
		assertEquals(Arrays.asList("S00000281#01000220#", "IHM", "S01FFFFFF#000007FF#", "IHM", "S01FFCFFF#000007E5#",
				"S00000000#00000000#"), since(mark));

		// Words 10000101 (UPC-E as UPC-A, Codabar and Code 39 start/stop) and 20008000 (EAN-13 2-digit addenda, GS1-128 emulation).
		sim.on("o", new byte[]{0x10, 0, 0x01, 0x01, 0x20, 0, (byte) 0x80, 0});
		sim.on("l", new byte[]{0x0C});
		// Relative to 10000101 and 20008000, the GS1 group swaps 0x20 for 0x40 in the second
		// word's top byte, and Codabar check digit verification adds 0x04 to the first word's low
		// byte.
		sim.on("O10000105#40008000#", (byte[]) null);
		sim.on("O80100008#04444E63#", (byte[]) null);
		sim.on("L14#", (byte[]) null);
		mark = sim.commands().size();
		KDCBarcodeOption options = reader.GetBarcodeOption();
		assertEquals(Arrays.asList(BarcodeOption.UPCE_AS_UPCA, BarcodeOption.CODABAR_TRANSMIT_START_STOP,
				BarcodeOption.CODE39_TRANSMIT_START_STOP, BarcodeOption.EAN13_2DIGIT_ADDENDA_ON, BarcodeOption.GS1_128_EMULATION),
				options.GetSelectedBarcodeOptions());
		// One option of an exclusive group clears the others of it.
		options.Enable(BarcodeOption.GS1_RSS_EMULATION, true);
		options.Enable(BarcodeOption.CODABAR_CHECK_DIGIT_VERIFY_TRANSMIT, true);
		assertTrue(reader.SetBarcodeOption(options, info));
		assertTrue(reader.EnableAllOptions());
		assertFalse(reader.DisableAllOptions());
		assertFalse(reader.SetBarcodeOption(options, null));
		// "l" answers 0x0C, which is 12; 20 is written in hex as "L14#", and 21 is still written
		// as "L15#" but has no reply registered, so it is refused.
		assertEquals(12, reader.GetMinimumBarcodeLength());
		assertTrue(reader.SetMinimumBarcodeLength(20));
		assertFalse(reader.SetMinimumBarcodeLength(21));
		assertEquals(Arrays.asList("o", "O10000105#40008000#", "O80100008#04444E63#", "O00000000#00000000#", "l", "L14#", "L15#"),
				since(mark));
	}

	@Test
	public void symbologiesAndOptionsOn1DReader() {
		// Firmware 3.x with the 1D features gives no MRZ mode, and symbology and option masks of a
		// single word each.
		connect(ReaderFixture.FEATURES_1D, "3.05.10");
		KDCDeviceInfo info = reader.GetKDCDeviceInfo();
		assertEquals(MRZMode.MRZ_MODE_NONE, reader.GetMRZMode(info));

		// One word, laser bits: EAN-13 (0), Code 39 (4), Code 128 (6).
		sim.on("s", new byte[]{0, 0, 0, 0x51});
		// Enabling UPC-A adds 0x04 to 0x51, which gives 0x55.
		sim.on("S00000055#", (byte[]) null);
		sim.on("S000FFFFF#", (byte[]) null);
		// Laser option bits: verify check digit (13), EAN-13 return check digit (31).
		sim.on("o", new byte[]{(byte) 0x80, 0, 0x20, 0});
		// Bytes 80 00 20 00 carry bits 31 and 13; UPC-E as UPC-A adds 0x200 (bit 9), so the word
		// written back is 0x80002200.
		sim.on("O80002200#", (byte[]) null);
		sim.on("OFCC8FE01#", (byte[]) null);
		int mark = sim.commands().size();
		KDCSymbology symbology = reader.GetSymbology();
		assertEquals(Arrays.asList(Symbology.EAN13, Symbology.CODE39, Symbology.CODE128), symbology.GetSelectedSymbologies());
		symbology.Enable(Symbology.UPCA, true);
		assertTrue(reader.SetSymbology(symbology, info));
		assertTrue(reader.EnableAllSymbologies());
		assertFalse(reader.DisableAllSymbologies());

		KDCBarcodeOption options = reader.GetBarcodeOption();
		assertEquals(Arrays.asList(BarcodeOption.VERIFY_CHECK_DIGIT, BarcodeOption.EAN13_RETURN_CHECK_DIGIT),
				options.GetSelectedBarcodeOptions());
		options.Enable(BarcodeOption.UPCE_AS_UPCA, true);
		assertTrue(reader.SetBarcodeOption(options, info));
		assertTrue(reader.EnableAllOptions());
		assertFalse(reader.DisableAllOptions());
		// One mark spans both halves, so the whole order is checked: one-word commands throughout,
		// with the refused all-off form last in each half.
		assertEquals(Arrays.asList("s", "S00000055#", "S000FFFFF#", "S00000000#", "o", "O80002200#", "OFCC8FE01#", "O00000000#"),
				since(mark));
	}
}
