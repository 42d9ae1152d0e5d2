/*
 * Connects a KDCReader to a scripted simulated reader and checks each data-format getter and
 * setter in three ways: the exact command it sends, how it parses the scripted answer, and null or
 * false when the reader NAKs or answers something unparseable. The simulator maps each exact
 * command string to its reply bytes, or to null for a bare acknowledgement. Commands are compared
 * only from a mark taken once the connection listener has reported state 3, so the connect
 * sequence is left out. The last part checks how the attach flags and delimiters shape the record
 * built for a received barcode.
 */
package pelvatia.kdc.sdk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import pelvatia.kdc.sdk.KDCConstants.DataFormat;
import pelvatia.kdc.sdk.KDCConstants.PartialDataAction;

import static org.junit.Assert.*;

/** How the reader formats its data, read and written through KDCReader, and the record KDCData builds. */
@RunWith(RobolectricTestRunner.class)
public class DataFormatSettingsTest {
	private KDCReader reader;

	@After
	public void tearDown() {
		// The reader is null if the test failed before creating it.
		if (reader != null) reader.Disconnect();
		SimulatedReader.clear();
	}

	@Test
	public void dataFormatSettingsAndRecord() throws Exception {
		ReaderFixture.bondedDevice("KDC470[A1B2C3]");
		SimulatedReader sim = ReaderFixture.reader(ReaderFixture.FEATURES_2D)
				.on("GnF", new byte[]{0}).on("w0#", (byte[]) null)
				.on("u", new byte[]{4}).on("U3#", (byte[]) null)
				.on("GEGP", "<<").on("GESP\0\2AB", (byte[]) null).on("GEGS", (byte[]) null)
				.on("GTG", "3").on("GTS3#", (byte[]) null)
				.on("GEGA", new byte[]{1}).on("GESA2#", (byte[]) null)
				.on("GEGO", new byte[]{2}).on("GEGL", new byte[]{0x0B}).on("GEGT", new byte[]{0})
				.on("GnMPOG", new byte[]{5}).on("GnMPLG", new byte[]{0x1A}).on("GnMPTG", new byte[]{1});
		reader = new KDCReader();
		// Synchronized because connection states are reported from another thread while the test
		// polls the list.
		List<Integer> states = Collections.synchronizedList(new ArrayList<>());
		BlockingQueue<KDCData> barcodes = new LinkedBlockingQueue<>();
		reader.SetKDCConnectionListenerEx2((device, state, extras) -> states.add(state));
		reader.SetBarcodeDataReceivedListener(barcodes::add);
		assertTrue(reader.Connect());
		ReaderFixture.await(() -> states.contains(3));
		// Everything the test checks below comes after this index.
		int mark = sim.commands().size();

		// GetCurrentDataFormat sends nothing (GnF appears once, for GetDataFormat), so it reports
		// the reader object's own format, PACKET_DATA, while the device answers 0 for
		// BARCODE_ONLY.
		assertEquals(DataFormat.PACKET_DATA, reader.GetCurrentDataFormat());
		assertEquals(DataFormat.BARCODE_ONLY, reader.GetDataFormat());
		assertTrue(reader.SetDataFormat(DataFormat.BARCODE_ONLY));
		assertEquals(DataFormat.BARCODE_ONLY, reader.GetCurrentDataFormat());
		assertTrue(reader.SetDataFormat(DataFormat.PACKET_DATA));
		assertEquals(DataFormat.PACKET_DATA, reader.GetCurrentDataFormat());
		assertEquals(KDCConstants.DataProcess.STORE_IF_NOT_SENT, reader.GetDataProcessMode());
		assertTrue(reader.SetDataProcessMode(KDCConstants.DataProcess.STORE_IF_SENT));
		assertEquals("<<", reader.GetDataPrefix());
		// AB goes out as GESP, a zero byte, the length 2, then the text.
		assertTrue(reader.SetDataPrefix("AB"));
		assertEquals("", reader.GetDataSuffix());
		assertEquals(KDCConstants.DataTerminator.CRLF, reader.GetDataTerminator());
		assertTrue(reader.SetDataTerminator(KDCConstants.DataTerminator.CRLF));
		assertEquals(KDCConstants.AIMIDStatus.PREFIX, reader.GetAIMIDSetting());
		assertTrue(reader.SetAIMIDSetting(KDCConstants.AIMIDStatus.SUFFIX));
		// Start 2, length 11 and ERASE come from the GEGO, GEGL and GEGT replies 2, 0x0B and 0.
		KDCPartialDataOptions partial = reader.GetBarcodePartialDataOption();
		assertEquals(Arrays.asList(2, 11, PartialDataAction.ERASE),
				Arrays.asList(partial.GetStartingPosition(), partial.GetLength(), partial.GetDataAction()));
		// Sends GESO3#, GESL10# and GEST1#: the length 16 is written in hex and SELECT as 1; the
		// MSR setter below gives GnMPOS4#, GnMPLS10# and GnMPTS0#.
		reader.SetBarcodePartialDataOption(new KDCPartialDataOptions(3, 16, PartialDataAction.SELECT));
		partial = reader.GetMSRPartialDataOption();
		assertEquals(Arrays.asList(5, 26, PartialDataAction.SELECT),
				Arrays.asList(partial.GetStartingPosition(), partial.GetLength(), partial.GetDataAction()));
		reader.SetMSRPartialDataOption(new KDCPartialDataOptions(4, 16, PartialDataAction.ERASE));
		assertEquals(Arrays.asList("GnF", "w0#", "w1#", "u", "U3#", "GEGP", "GESP\0\2AB", "GEGS", "GTG", "GTS3#", "GEGA",
				"GESA2#", "GEGO", "GEGL", "GEGT", "GESO3#", "GESL10#", "GEST1#", "GnMPOG", "GnMPLG", "GnMPTG", "GnMPOS4#",
				"GnMPLS10#", "GnMPTS0#"), sim.commands().subList(mark, sim.commands().size()));

		// Refused: the reader NAKs, or answers a terminator that is no number.
		sim.refuse("GnF").refuse("U3#").on("GTG", "x");
		// GnF now draws a NAK.
		assertNull(reader.GetDataFormat());
		assertFalse(reader.SetDataProcessMode(KDCConstants.DataProcess.STORE_IF_SENT));
		// The terminator reply x is no number, so the getter gives null.
		assertNull(reader.GetDataTerminator());

		// The attached fields and the delimiters show in the record of the next barcode.
		byte[] packet = SimulatedReader.dataPacket(0x03, true, 0x1B, "12345678".getBytes(StandardCharsets.US_ASCII),
				ReaderFixture.TIME);
		// Each attached field joins the record, separated by the data delimiter.
		reader.EnableAttachSerialNumber(true);
		reader.EnableAttachType(true);
		reader.EnableAttachTimestamp(true);
		reader.SetDataDelimiter(KDCConstants.DataDelimiter.SEMICOLON);
		reader.SetRecordDelimiter(KDCConstants.RecordDelimiter.TAB);
		sim.send(packet);
		// Serial, symbology name, data and time are joined by semicolons, and the tab record
		// delimiter ends the record.
		assertEquals(ReaderFixture.SERIAL + ";CODE128;12345678;" + ReaderFixture.TIME + "\t",
				barcodes.poll(5, TimeUnit.SECONDS).GetRecord());
		reader.EnableAttachSerialNumber(false);
		reader.EnableAttachType(false);
		reader.EnableAttachTimestamp(false);
		reader.SetRecordDelimiter(KDCConstants.RecordDelimiter.NONE);
		sim.send(packet);
		// With every attachment off and no record delimiter, only the barcode text remains.
		assertEquals("12345678", barcodes.poll(5, TimeUnit.SECONDS).GetRecord());
	}
}
