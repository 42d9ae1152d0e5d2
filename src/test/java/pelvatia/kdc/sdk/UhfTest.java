/*
 * Exercises KDCReader's UHF API against a SimulatedReader. Table-driven setters and getters check
 * the exact command text and the parsed value; tag operations check both a success reply and a
 * module error reply; inventory packets pushed by the device are checked at the NFC listener. Each
 * test first connects through connect, which registers the module queries the reader sends while
 * connecting and waits for the connection listener to report state 3. Replies are registered with
 * sim.on before each call, and last, sent and sentOnFailure read back what the reader wrote, so
 * every assertion depends on the command log growing in call order.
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
import java.util.function.Function;
import java.util.function.Predicate;

import pelvatia.kdc.sdk.KDCConstants.UHFMemoryBank;
import pelvatia.kdc.sdk.KDCConstants.UHFModuleType;

import static org.junit.Assert.*;

/** UHF module settings, tag operations and inventory of KDCReader against the simulated reader. */
@RunWith(RobolectricTestRunner.class)
public class UhfTest {
	/** A 2D reader whose features report UHF (field 5) and nothing else optional. */
	static final String FEATURES_UHF = "KDC475,1,0,0,0,1,0,0,0,1,0,1,0,0,0,0,0,1";
	/**
	 * In the default binary data format this four-byte access password is written as the eight hex
	 * digits 12345678.
	 */
	static final byte[] PWD = b(0x12, 0x34, 0x56, 0x78);

	/** A setter, the command it must write and its result. */
	static final class Set {
		final String wire;
		final Predicate<KDCReader> call;

		Set(String wire, Predicate<KDCReader> call) {
			this.wire = wire;
			this.call = call;
		}
	}

	/** A getter, the command it writes, the device's reply and the value it must parse. */
	static final class Get {
		final String wire;
		final byte[] reply;
		final Object expected;
		final Function<KDCReader, Object> call;

		Get(String wire, byte[] reply, Object expected, Function<KDCReader, Object> call) {
			this.wire = wire;
			this.reply = reply;
			this.expected = expected;
			this.call = call;
		}
	}

	/** A tag operation, its command, the data after "H0000" and what it returns for that data. */
	static final class Tag {
		final String wire;
		final String data;
		final Object expected;
		final Function<UHFStatus, Object> call;

		Tag(String wire, String data, Object expected, Function<UHFStatus, Object> call) {
			this.wire = wire;
			this.data = data;
			this.expected = expected;
			this.call = call;
		}
	}

	/**
	 * Run in order against a 1.0 W type 3 module. Numbers go out in hex and are clamped: 300
	 * becomes 12C, 70000 is capped at FFFF, a beep count of 80 at 0x32 (50), a TID length of 40 at
	 * 0x1F (31), a negative TID address is raised to 0 and an auto-session timeout of 0 is raised
	 * to 1; Ex(27) goes out as 27 itself (1B).
	 */
	static final Set[] SETTERS = {
			new Set("GRUPS1", r -> r.EnableUHFPower(true)),
			new Set("GRUOS3#", r -> r.SetUHFPowerOnTime(KDCConstants.UHFPowerTime.TIME_1500MS)),
			new Set("GRUFSA#", r -> r.SetUHFPowerOffTime(KDCConstants.UHFPowerTime.TIME_5000MS)),
			// A 1.0 W type 3 module takes the level plus 18 (dBm).
			new Set("GRUIS15#", r -> r.SetUHFPowerLevel(KDCConstants.UHFPowerLevel.LEVEL3)),
			new Set("GRUIS1B#", r -> r.SetUHFPowerLevelEx(27)),
			new Set("GRUDS0#", r -> r.SetUHFDataFormat(KDCConstants.UHFDataFormat.BINARY)),
			new Set("GRUMS5#", r -> r.SetUHFDataType(KDCConstants.UHFDataType.EPC_TID)),
			new Set("GRRS1", r -> r.SetUHFReadMode(KDCConstants.UHFReadMode.BARCODE)),
			new Set("GROS0", KDCReader::EnableUHFSingleRead),
			new Set("GROS1", KDCReader::EnableUHFMultipleRead),
			new Set("GRUdS1", r -> r.EnableUHFDuplicateCheck(true)),
			new Set("GRUtS12C#", r -> r.SetUHFReadingTimeout(300)),
			new Set("GRUtSFFFF#", r -> r.SetUHFReadingTimeout(70000)),
			new Set("GRUcS3#", r -> r.SetUHFBeepCount(3)),
			new Set("GRUcS32#", r -> r.SetUHFBeepCount(80)),
			new Set("GRUrS0", r -> r.EnableUHFStoreData(false)),
			new Set("GRUpS1", r -> r.EnableUHFCharging(true)),
			new Set("GRUf", KDCReader::EnableUHFBurstMode),
			new Set("GRUBS0", r -> r.EnableUHFBurstMode(false)),
			new Set("GRUGS1", r -> r.EnableUHFKeyEvent(true)),
			new Set("GRUCS4#", r -> r.SetUHFRegion(KDCConstants.UHFRegion.EU)),
			new Set("GRUH", KDCReader::ExecuteUHFSmartHopping),
			new Set("GRUhS1", r -> r.EnableUHFSmartHopping(true)),
			new Set("GRUkS1", r -> r.EnableUHFAutoSessionControl(true)),
			new Set("GRUjS78#", r -> r.SetUHFAutoSessionControlTimeout(120)),
			new Set("GRUjS1#", r -> r.SetUHFAutoSessionControlTimeout(0)),
			new Set("GRUXS10#", r -> r.SetUHFReadTIDLength(16)),
			new Set("GRUXS1F#", r -> r.SetUHFReadTIDLength(40)),
			new Set("GRUJS4#", r -> r.SetUHFReadTIDAddress(4)),
			new Set("GRUJS0#", r -> r.SetUHFReadTIDAddress(-5)),
			new Set("GRUzS3C#", r -> r.SetUHFPowerTimeout(60)),
	};

	static final Get[] GETTERS = {
			new Get("GRUPG", b(1), true, KDCReader::IsUHFPowerEnabled),
			new Get("GRUOG", b(3), KDCConstants.UHFPowerTime.TIME_1500MS, KDCReader::GetUHFPowerOnTime),
			new Get("GRUFG", b(10), KDCConstants.UHFPowerTime.TIME_5000MS, KDCReader::GetUHFPowerOffTime),
			new Get("GRUIG", b(21), KDCConstants.UHFPowerLevel.LEVEL3, KDCReader::GetUHFPowerLevel),
			new Get("GRUIG", b(21), 21, KDCReader::GetUHFPowerLevelEx),
			new Get("GRUIG", b(17), null, KDCReader::GetUHFPowerLevel),
			new Get("GRUDG", b(1), KDCConstants.UHFDataFormat.HEX_DECIMAL, KDCReader::GetUHFDataFormat),
			new Get("GRUMG", b(4), KDCConstants.UHFDataType.TID, KDCReader::GetUHFDataType),
			new Get("GRRG", b(1), KDCConstants.UHFReadMode.BARCODE, KDCReader::GetUHFReadMode),
			new Get("GROG", b(1), true, KDCReader::IsUHFMultipleReadEnabled),
			new Get("GROG", b(1), false, KDCReader::IsUHFSingleReadEnabled),
			new Get("GRUsG", b(0), KDCConstants.UHFReadTagMode.MULTIPLE, KDCReader::GetUHFReadTagMode),
			new Get("GRUsG", b(1), KDCConstants.UHFReadTagMode.ACTIVE, KDCReader::GetUHFReadTagMode),
			new Get("GRUdG", b(1), true, KDCReader::IsUHFDuplicateCheckEnabled),
			new Get("GRUtG", b(0x01, 0x2C), 300, KDCReader::GetUHFReadingTimeout),
			new Get("GRUcG", b(3), 3, KDCReader::GetUHFBeepCount),
			new Get("GRUrG", b(1), true, KDCReader::IsUHFStoreDataEnabled),
			new Get("GRUpG", b(1), true, KDCReader::IsUHFChargingEnabled),
			new Get("GRUBG", b(1), true, KDCReader::IsUHFBurstModeEnabled),
			new Get("GRUGG", b(1), true, KDCReader::IsUHFKeyEventEnabled),
			new Get("GRUCG", b(4), KDCConstants.UHFRegion.EU, KDCReader::GetUHFRegion),
			new Get("GRUm", b(5), UHFModuleType.MODULE_1_0W_TYPE3, KDCReader::GetUHFModuleType),
			new Get("GRUv", ascii("2.1.0"), "2.1.0", KDCReader::GetUHFVersion),
			new Get("GRUv", ascii("2.1.0"), "1.2.1.0", KDCReader::GetUHFModuleVersion),
			new Get("GRUv", ascii("RED4S 3.0"), "RED4S 3.0", KDCReader::GetUHFModuleVersion),
			new Get("GRUhG", b(1), true, KDCReader::IsUHFSmartHoppingEnabled),
			new Get("GRUkG", b(1), true, KDCReader::IsUHFAutoSessionControlEnabled),
			new Get("GRUjG", b(0, 120), 120, KDCReader::GetUHFAutoSessionControlTimeout),
			new Get("GRUXG", b(16), 16, KDCReader::GetUHFReadTIDLength),
			new Get("GRUJG", b(4), 4, KDCReader::GetUHFReadTIDAddress),
			new Get("GRUzG", b(60), 60, KDCReader::GetUHFPowerTimeout),
			// EU channels 4, 7 and 10: the count in hex, then each channel number (2 hex digits) and its kHz (6).
			new Get("GRUeG", ascii("03;0A0D3A54;040D35A4;070D37FC"), Arrays.asList("865700", "866300", "866900"),
					KDCReader::GetUHFChannelList),
	};

	/**
	 * These are filled from listener callbacks on other threads, hence the synchronized lists;
	 * states collects each connection state, tags each delivered data item.
	 */
	private final List<Integer> states = Collections.synchronizedList(new ArrayList<>());
	private final List<KDCData> tags = Collections.synchronizedList(new ArrayList<>());
	private SimulatedReader sim;
	private KDCReader reader;

	@After
	public void tearDown() {
		// Unlike the other tests, only a reader that still reports a connection is disconnected.
		if (reader != null && reader.IsConnected()) reader.Disconnect();
		SimulatedReader.clear();
	}

	@Test
	public void moduleSettings() throws Exception {
		connect(UHFModuleType.MODULE_1_0W_TYPE3);
		// Each setter has a reply registered for exactly its expected command, so a differently
		// formatted command goes unanswered and the call fails; the last-command check then pins
		// the exact text.
		for (Set s : SETTERS) {
			sim.on(s.wire, (byte[]) null);
			assertTrue(s.wire, s.call.test(reader));
			assertEquals(s.wire, last());
		}
		// Several getters reuse a command with a new reply; the later registration replaces the
		// earlier one, which is why GRUIG can yield LEVEL3 and then null.
		for (Get g : GETTERS) {
			sim.on(g.wire, g.reply);
			assertEquals(g.wire, g.expected, g.call.apply(reader));
		}

		// Single and multiple read take a second command; active read one.
		sim.on("GRUsS0", (byte[]) null).on("GRUsS1", (byte[]) null);
		// MULTIPLE writes GRUsS0 and then GROS1, while ACTIVE writes only GRUsS1.
		assertEquals(Arrays.asList("GRUsS0", "GROS1"), sent(() -> reader.SetUHFReadTagMode(KDCConstants.UHFReadTagMode.MULTIPLE)));
		assertEquals(Arrays.asList("GRUsS1"), sent(() -> reader.SetUHFReadTagMode(KDCConstants.UHFReadTagMode.ACTIVE)));

		// Channel lists: a 1.0 W type 3 module takes every region channel between the lowest and the highest given,
		// other modules the given ones; smart hopping is turned off first.
		sim.on("GRUhG", b(1)).on("GRUhS0", (byte[]) null)
				.on("GRUeS03;040D35A4;070D37FC;0A0D3A54#", (byte[]) null)
				.on("GRUeS02;010DC65E;320E2612#", (byte[]) null);
		assertEquals(Arrays.asList("GRUhG", "GRUhS0", "GRUeS03;040D35A4;070D37FC;0A0D3A54#"),
				sent(() -> reader.SetUHFChannelList(Arrays.asList("866900", "865700"), UHFModuleType.MODULE_1_0W_TYPE3, KDCConstants.UHFRegion.EU)));
		// Smart hopping now reports off, so the reader skips GRUhS0 and writes the list straight
		// away.
		sim.on("GRUhG", b(0));
		assertEquals(Arrays.asList("GRUhG", "GRUeS02;010DC65E;320E2612#"),
				sent(() -> reader.SetUHFChannelList(Arrays.asList("927250", "902750"), UHFModuleType.MODULE_0_5W_TYPE2, KDCConstants.UHFRegion.US)));
		// A frequency outside the region's plan sends nothing.
		assertEquals(Arrays.asList("GRUhG"),
				sentOnFailure(() -> reader.SetUHFChannelList(Arrays.asList("865700", "902750"), UHFModuleType.MODULE_0_5W_TYPE2, KDCConstants.UHFRegion.EU)));
		// What SetUHFChannelList writes for a region's whole plan (refused here), GetUHFChannelList reads back as that plan.
		for (KDCConstants.UHFRegion region : KDCConstants.UHFRegion.values()) {
			List<String> plan = KDCUHFUtils.GetUHFChannelFrequencyListByRegion(region);
			reader.SetUHFChannelList(plan, UHFModuleType.MODULE_0_5W_TYPE2, region);
			String sent = last();
			assertTrue(region.name(), sent.startsWith("GRUeS"));
			sim.on("GRUeG", sent.substring(5, sent.length() - 1));
			assertEquals(region.name(), plan, reader.GetUHFChannelList());
		}
	}

	@Test
	public void powerLevelFollowsModuleType() throws Exception {
		// Older modules take the level itself; the Ex calls speak dBm, 18 above it.
		connect(UHFModuleType.MODULE_0_5W_TYPE1);
		// A type 1 module uses GRUA instead of GRUI: LEVEL3 goes out as 3, Ex(27) as 27 - 18 = 9,
		// and a reply of 3 reads back through GetUHFPowerLevelEx as 21.
		sim.on("GRUAS3#", (byte[]) null).on("GRUAS9#", (byte[]) null).on("GRUAG", b(3));
		assertTrue(reader.SetUHFPowerLevel(KDCConstants.UHFPowerLevel.LEVEL3));
		assertEquals(KDCConstants.UHFPowerLevel.LEVEL3, reader.GetUHFPowerLevel());
		assertTrue(reader.SetUHFPowerLevelEx(27));
		assertEquals("GRUAS9#", last());
		assertEquals(21, reader.GetUHFPowerLevelEx());
		// Ex(10) would map to 10 - 18, below any level, so the call fails without writing
		// anything.
		int count = sim.commands().size();
		assertFalse(reader.SetUHFPowerLevelEx(10));
		assertEquals(count, sim.commands().size());
	}

	@Test
	public void detachedModuleIsLeftAlone() throws Exception {
		ReaderFixture.bondedDevice("KDC475[A1B2C3]");
		// The module query GRUQ is refused while connecting; the reader still connects, but
		// afterwards every UHF call fails without writing, and GRUQ remains the last command.
		sim = ReaderFixture.reader(FEATURES_UHF).refuse("GRUQ");
		reader = new KDCReader();
		assertTrue(reader.Connect());
		assertEquals("GRUQ", last());
		UHFStatus status = new UHFStatus();
		assertFalse(reader.KillUHFTag(PWD, status));
		assertEquals(256, status.GetErrorCode());
		assertFalse(reader.SetUHFRegion(KDCConstants.UHFRegion.US));
		assertNull(reader.GetUHFTagList(1000, status));
		assertEquals("GRUQ", last());
	}

	@Test
	public void tagOperations() throws Exception {
		connect(UHFModuleType.MODULE_1_0W_TYPE3);
		// The inventory timeout of 3000 goes out as 30, the same tenths scale as the 255 cap
		// below. WriteUHFTagMemory is asked for 2 words, so only the first four of the five data
		// bytes are written, in lower-case hex. SetUHFSelectParameter writes the pointer 32 as
		// eight hex digits, the length 16 as 10, and truncation as 01.
		Tag[] ops = {
				new Tag("GRUK30#", "E2001122;3000AABB;", Arrays.asList("3000AABB", "E2001122"),
						st -> sortedHex(reader.GetUHFTagList(3000, st))),
				new Tag("GRUTe2001100#", "", true, st -> reader.SelectUHFTag(b(0xE2, 0x00, 0x11), st)),
				new Tag("GRUR00000000;01;0002;0004#", "3000E2001122AABB", "3000E2001122AABB",
						st -> hex(reader.ReadUHFTagMemory(b(0, 0, 0, 0), UHFMemoryBank.EPC, 2, 4, st))),
				new Tag("GRUW12345678;03;0000;0002;cafebabe#", "", true,
						st -> reader.WriteUHFTagMemory(PWD, UHFMemoryBank.USER, 0, 2, b(0xCA, 0xFE, 0xBA, 0xBE, 0x01), st)),
				new Tag("GRUL12345678;0C0300#", "", true, st -> reader.SetUHFTagLock(PWD, 0x0C0300, st)),
				new Tag("GRUZ12345678#", "", true, st -> reader.KillUHFTag(PWD, st)),
				new Tag("GRUS01;02;00;01;00;12345678#", "", true, st -> reader.SetUHFUntraceable(1, 2, 0, 1, 0, PWD, st)),
				new Tag("GRUES04;00;01;00000020;10;abcd;01#", "", true,
						st -> reader.SetUHFSelectParameter(4, 0, UHFMemoryBank.EPC, 32, 16, b(0xAB, 0xCD), true, st)),
				new Tag("GRUEG", "04;00;01;00000020;10;ABCD;01", "4,0,EPC,32,16,ABCD,true",
						st -> select(reader.GetUHFSelectParameter(st))),
				new Tag("GRUYS00;01;00;00;01;00;04#", "", true, st -> reader.SetUHFQueryParameter(0, 1, 0, 0, 1, 0, 4, st)),
				new Tag("GRUYG", "00;01;00;00;01;00;04", "0,1,0,0,1,0,4", st -> query(reader.GetUHFQueryParameter(st))),
				new Tag("GRUN00;01;00;0010;0001#", "DEADBEEF", "DEADBEEF",
						st -> hex(reader.AuthenticateUHFTag(0, 1, 0, 16, b(0x00, 0x01), st))),
		};
		// Each entry runs twice: first against "H0000" plus its data, expecting the value and
		// UHF_SUCCESS; then against "H" and a four-digit hex code that is different for each entry
		// (0xE0 plus the index), expecting false or null and that same code in the status.
		for (int i = 0; i < ops.length; i++) {
			Tag t = ops[i];
			UHFStatus status = new UHFStatus();
			sim.on(t.wire, "H0000" + t.data);
			assertEquals(t.wire, t.expected, t.call.apply(status));
			assertEquals(t.wire, last());
			assertEquals(t.wire, UHFStatus.UHF_SUCCESS, status.GetErrorCode());

			int code = 0xE0 + i;
			sim.on(t.wire, String.format("H%04X", code));
			assertEquals(t.wire, t.expected instanceof Boolean ? false : null, t.call.apply(status));
			// The inventory reports any failure without tags as "no tag detected".
			assertEquals(t.wire, i == 0 ? UHFStatus.UHF_NO_TAG_DETECTED : code, status.GetErrorCode());
		}
		// Module-specific codes map to the common ones; the raw code stays readable.
		UHFStatus status = new UHFStatus();
		sim.on("GRUZ12345678#", "H5036");
		assertFalse(reader.KillUHFTag(PWD, status));
		assertEquals(UHFStatus.UHF_NO_TAG_DETECTED, status.GetErrorCode());
		assertEquals(UHFStatus.UHF_NO_TAG_ERROR, status.GetRawErrorCode());

		// Hex-text format: passwords and data are taken and returned as text.
		status.SetUHFDataFormat(KDCConstants.UHFDataFormat.HEX_DECIMAL);
		sim.on("GRURABCD0000;03;0000;0001#", "H00001A2B");
		assertArrayEquals(ascii("1A2B"), reader.ReadUHFTagMemory(ascii("ABCD"), UHFMemoryBank.USER, 0, 1, status));

		// Arguments out of range: the timeout is capped at 25.5 s, a password cut to 8 digits, a mask over 256 bits refused.
		sim.on("GRUK255#", "H0000E200;").on("GRUZ01020304#", "H0000");
		// 60000 is capped at 255, which is 25.5 s, and of the five password bytes only the first
		// four, 01020304, are written.
		assertEquals(Arrays.asList("E200"), sortedHex(reader.GetUHFTagList(60000, new UHFStatus())));
		assertTrue(reader.KillUHFTag(b(1, 2, 3, 4, 5), new UHFStatus()));
		int count = sim.commands().size();
		UHFStatus refused = new UHFStatus();
		// 33 bytes are 264 bits, which is over the 256-bit limit, so the call reports
		// UHF_COMMON_ERROR and writes nothing.
		assertFalse(reader.SetUHFSelectParameter(4, 0, UHFMemoryBank.EPC, 0, 0, new byte[33], false, refused));
		assertEquals(UHFStatus.UHF_COMMON_ERROR, refused.GetErrorCode());
		assertEquals(count, sim.commands().size());

		// User read/write mode and cancelling a read.
		sim.on("GRUUS1", (byte[]) null).on("GRUUS0", (byte[]) null);
		assertTrue(reader.StartUHFUserReadWriteMode());
		assertTrue(reader.FinishUHFUserReadWriteMode());
		assertEquals("GRUUS0", last());
		// The test polls for the "a" command instead of checking last immediately after the call.
		reader.CancelUHFReading();
		ReaderFixture.await(() -> "a".equals(last()));
	}

	@Test
	public void inventoryReachesNfcListener() throws Exception {
		connect(UHFModuleType.MODULE_1_0W_TYPE3);
		byte[] epc1 = b(0x30, 0x00, 0xE2, 0x00, 0x11, 0x22);
		byte[] epc2 = b(0x30, 0x00, 0xE2, 0x00, 0x33, 0x44);
		// In the binary RSSI_EPC packet each EPC's bytes become an upper-case hex string, and the
		// single RSSI value of -56 is repeated for every tag.
		sim.send(SimulatedReader.uhfListPacket(KDCConstants.UHFDataType.RSSI_EPC.ordinal(), -56, 0x0384, epc1, epc2));
		KDCData binary = next();
		assertEquals(KDCConstants.DataType.UHF_LIST, binary.GetDataType());
		assertEquals(KDCConstants.NFCTag.RFID, binary.GetNFCTagType());
		assertEquals(KDCConstants.UHFDataType.RSSI_EPC, binary.GetUHFListDataType());
		assertEquals(Arrays.asList("3000E2001122", "3000E2003344"), binary.GetUHFList());
		assertEquals(Arrays.asList(-56, -56), binary.GetUHFRssiList());

		// Once SetUHFDataFormat selects HEX_DECIMAL, a list payload is ASCII text and is kept as
		// it is.
		sim.on("GRUDS1#", (byte[]) null);
		assertTrue(reader.SetUHFDataFormat(KDCConstants.UHFDataFormat.HEX_DECIMAL));
		sim.send(SimulatedReader.uhfListPacket(KDCConstants.UHFDataType.EPC.ordinal(), -40, 0x0384, ascii("3000E200")));
		KDCData text = next();
		assertEquals(KDCConstants.UHFDataType.EPC, text.GetUHFListDataType());
		assertEquals(Arrays.asList("3000E200"), text.GetUHFList());
		// A list that arrives whole while a command waits for its reply is delivered, then the reply is taken.
		sim.on("GRUDS1#", SimulatedReader.uhfListPacket(KDCConstants.UHFDataType.EPC.ordinal(), -40, 0x0384, ascii("3000E201")));
		assertTrue(reader.SetUHFDataFormat(KDCConstants.UHFDataFormat.HEX_DECIMAL));
		assertEquals(Arrays.asList("3000E201"), next().GetUHFList());

		// Unique tags: a tag read again is passed on only after the list is cleared.
		sim.on("GRUMS0#", (byte[]) null);
		// SendUHFUniqueTag(EPC) writes the same GRUM data-type command as SetUHFDataType, with the
		// value 0.
		assertTrue(reader.SendUHFUniqueTag(KDCConstants.UHFUniqueType.EPC));
		assertEquals("GRUMS0#", last());
		sim.send(rfid("E2001122"));
		sim.send(rfid("E2001122"));
		sim.send(rfid("E2003344"));
		// The repeated E2001122 is dropped, so only two items arrive; clearing happens after both,
		// so the repeat sent next is the one that must get through.
		ReaderFixture.await(() -> tags.size() == 2);
		reader.ClearUHFUniqueTag();
		sim.send(rfid("E2001122"));
		ReaderFixture.await(() -> tags.size() == 3);
		List<String> data = new ArrayList<>();
		for (KDCData d : tags) data.add(d.GetNFCData());
		// Delivery order is not asserted, so the data are sorted before comparing.
		Collections.sort(data);
		assertEquals(Arrays.asList("E2001122", "E2001122", "E2003344"), data);
	}

	// ---- helpers ----

	/** Connects to a UHF reader whose module answers the connect queries (PROTOCOL.md §4.5). */
	private void connect(UHFModuleType module) throws Exception {
		// The module answers GRUQ, reports binary data format (GRUDG 0) and gives its module type
		// as the enum ordinal; listeners are set before Connect so no state or tag is missed, and
		// the last three commands show this query order.
		ReaderFixture.bondedDevice("KDC475[A1B2C3]");
		sim = ReaderFixture.reader(FEATURES_UHF).on("GRUQ", (byte[]) null).on("GRUDG", b(0)).on("GRUm", b(module.ordinal()));
		reader = new KDCReader();
		reader.SetKDCConnectionListenerEx2((device, state, extras) -> states.add(state));
		reader.SetNFCDataReceivedListener(tags::add);
		assertTrue(reader.Connect());
		ReaderFixture.await(() -> states.contains(3));
		List<String> commands = sim.commands();
		assertEquals(Arrays.asList("GRUQ", "GRUDG", "GRUm"), commands.subList(commands.size() - 3, commands.size()));
	}

	private KDCData next() throws Exception {
		// Waits until the listener has delivered something, then removes the oldest item, so each
		// call consumes exactly one delivery.
		ReaderFixture.await(() -> !tags.isEmpty());
		return tags.remove(0);
	}

	/** An NFC packet of an RFID tag, which a UHF reader sends with the tag's data as its payload. */
	private static byte[] rfid(String data) {
		return SimulatedReader.dataPacket(0xAA, true, 0x72, ascii(data), ReaderFixture.TIME);
	}

	private String last() {
		List<String> commands = sim.commands();
		// Fails if nothing was written yet; every caller runs after at least the connect commands.
		return commands.get(commands.size() - 1);
	}

	/** The commands a successful call wrote. */
	private List<String> sent(java.util.function.BooleanSupplier call) {
		int before = sim.commands().size();
		// Asserting success here ties the returned slice to a call that succeeded.
		assertTrue(call.getAsBoolean());
		List<String> commands = sim.commands();
		return commands.subList(before, commands.size());
	}

	private List<String> sentOnFailure(java.util.function.BooleanSupplier call) {
		int before = sim.commands().size();
		assertFalse(call.getAsBoolean());
		List<String> commands = sim.commands();
		return commands.subList(before, commands.size());
	}

	private static List<String> sortedHex(List<byte[]> list) {
		// Null passes through so that a failed inventory matches a null expectation.
		if (list == null) return null;
		List<String> out = new ArrayList<>();
		for (byte[] item : list) out.add(hex(item));
		Collections.sort(out);
		return out;
	}

	private static String select(UHFResult result) {
		if (result == null) return null;
		UHFResult.SelectParameter p = result.GetSelectParameter();
		// The select parameters are flattened into one string so the Tag table can compare them:
		// the mask as hex, the bank as its enum name.
		return p.GetTarget() + "," + p.GetAction() + "," + p.GetMemoryBank() + "," + p.GetPointer() + "," + p.GetLength() + ","
				+ hex(p.GetMaskData()) + "," + p.IsTruncated();
	}

	private static String query(UHFResult result) {
		if (result == null) return null;
		UHFResult.QueryParameter p = result.GetQueryParameter();
		return p.GetDr() + "," + p.GetCycles() + "," + p.GetTRext() + "," + p.GetSel() + "," + p.GetSession() + ","
				+ p.GetTarget() + "," + p.GetSlotNum();
	}

	private static String hex(byte[] bytes) {
		if (bytes == null) return null;
		StringBuilder sb = new StringBuilder();
		// Masking with 0xff keeps negative bytes such as 0xE2 to two digits.
		for (byte x : bytes) sb.append(String.format("%02X", x & 0xff));
		return sb.toString();
	}

	static byte[] ascii(String text) {
		return text.getBytes(StandardCharsets.US_ASCII);
	}

	static byte[] b(int... values) {
		byte[] bytes = new byte[values.length];
		// The cast keeps the low eight bits, so 0xE2 is stored as its signed byte.
		for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
		return bytes;
	}
}
