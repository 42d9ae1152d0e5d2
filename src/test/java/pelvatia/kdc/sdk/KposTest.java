/*
 * Checks each KPOS call of KDCReader against a simulated POS reader: the request frame it builds,
 * the result code it returns, and how events and replies from the reader become KPOSData and
 * KPOSResult. Case tables pair each call with its command code and expected parameter bytes. run
 * scripts a distinct result code for each call, invokes it, and compares the one frame sent with a
 * frame rebuilt by request. Event tests send an event frame and read what reached the listener
 * registered in connect; some parsed values also go through a Parcel to check they survive. The
 * remaining tests cover a busy reader, bad CRCs, another connection mode and a non-POS reader.
 */
package pelvatia.kdc.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

/** KPOS (payment) calls of KDCReader against the simulated reader playing a POS reader (PROTOCOL.md §5). */
@RunWith(RobolectricTestRunner.class)
public class KposTest {
	/**
	 * connect uses these features, and asserts that the reader then reports POS support.
	 */
	static final String FEATURES_POS = "KDC500,1,1,0,1,0,0,0,1,1,1,1,1,0,0,0,0,1";

	interface Call {
		/**
		 * Returns the int a call yields, mostly its result code, so calls of different shapes fit
		 * one table.
		 */
		int run(KDCReader reader);
	}

	/** A call, the command code it must send and its params. */
	static final class Case {
		final String name;
		final int code;
		final byte[] params;
		final Call call;

		Case(String name, int code, byte[] params, Call call) {
			this.name = name;
			this.code = code;
			this.params = params;
			this.call = call;
		}
	}

	static final byte[] PAN = "4111111111111111".getBytes(StandardCharsets.US_ASCII);
	/**
	 * ReplyEMVTransaction_POS sends these five bytes after a two-byte length 0,5.
	 */
	static final byte[] TLVS = b(0x9F, 0x02, 0x02, 0x10, 0x00);

	/**
	 * Parameters are big-endian. ReadData_POS gives 1,2 for 0x0102, then 3, then 0,30, then 6,
	 * then 1 for true. ReadEmvCLCard_POS sends its timeout first although it is its last argument:
	 * 0,30, then 1, 6, 0, then 1000 and 100 as four bytes each (0,0,0x03,0xE8 and 0,0,0,0x64),
	 * then 1 and two zero bytes.
	 */
	static final Case[] CARD = {
			new Case("EnableCardReader_POS", 0x4605, b(3), r -> r.EnableCardReader_POS((short) 3)),
			new Case("DisableCardReader_POS", 0x4606, b(3), r -> r.DisableCardReader_POS((short) 3)),
			new Case("ReadCard_POS", 0x5003, b(3, 0, 0, 30), r -> r.ReadCard_POS((short) 3, (short) 30)),
			new Case("CancelReadCard_POS", 0x5004, b(3), r -> r.CancelReadCard_POS((short) 3)),
			new Case("EnableMSR_POS", 0x4601, b(0), KDCReader::EnableMSR_POS),
			new Case("DisableMSR_POS", 0x4602, b(), KDCReader::DisableMSR_POS),
			new Case("EnableNFC_POS", 0x4603, b(0, 0, 0, 0), KDCReader::EnableNFC_POS),
			new Case("DisableNFC_POS", 0x4604, b(), KDCReader::DisableNFC_POS),
			new Case("SoftwareTrigger_POS", 0x410B, b(), KDCReader::SoftwareTrigger_POS),
			new Case("ReadData_POS", 0x4105, b(1, 2, 3, 0, 30, 6, 1),
					r -> r.ReadData_POS((short) 0x0102, (short) 3, (short) 30, (short) 6, true)),
			new Case("ReadEmvCLCard_POS", 0x500B, b(0, 30, 1, 6, 0, 0, 0, 0x03, 0xE8, 0, 0, 0, 0x64, 1, 0, 0),
					r -> r.ReadEmvCLCard_POS((short) 1, (short) 6, (short) 0, 1000, 100, (short) 1, (short) 30)),
	};

	/**
	 * InitiateEMVTransaction_POS and the combined call send the same amounts, 1000 and 100, as
	 * four big-endian bytes; the combined call puts the application index 2 after 1 and 6.
	 */
	static final Case[] EMV = {
			new Case("SelectEMVApplication_POS", 0x500E, b(2), r -> r.SelectEMVApplication_POS((short) 2)),
			new Case("InitiateEMVTransaction_POS", 0x500F, b(1, 6, 0, 0, 0, 0x03, 0xE8, 0, 0, 0, 0x64, 1),
					r -> r.InitiateEMVTransaction_POS((short) 1, (short) 6, (short) 0, 1000, 100, (short) 1)),
			new Case("SelectApplicationAndInitiateEMVTransaction_POS", 0x5009, b(1, 6, 2, 0, 0, 0, 0x03, 0xE8, 0, 0, 0, 0x64, 1),
					r -> r.SelectApplicationAndInitiateEMVTransaction_POS((short) 1, (short) 6, (short) 2, (short) 0, 1000, 100, (short) 1)),
			new Case("ReplyEMVTransaction_POS", 0x500A, cat(b(0, 5), TLVS),
					r -> r.ReplyEMVTransaction_POS(new KPOSEMVTagList(TLVS, (short) TLVS.length))),
			new Case("StopEmvCLTransaction_POS", 0x500D, b(), KDCReader::StopEmvCLTransaction_POS),
	};

	/**
	 * EnterPIN_POS sends 1 and 6, the timeout as 0,30, then the PAN length 16 and the PAN as
	 * ASCII; booleans go out as 1 or 0.
	 */
	static final Case[] PIN = {
			new Case("EnterPIN_POS", 0x5005, cat(b(1, 6, 0, 30, 16), PAN),
					r -> r.EnterPIN_POS("4111111111111111", (short) 1, (short) 6, (short) 30)),
			new Case("CancelEnterPIN_POS", 0x5006, b(), KDCReader::CancelEnterPIN_POS),
			new Case("EnableKeypad_POS", 0x410D, b(2, 6, 1, 1, 0, 30),
					r -> r.EnableKeypad_POS((short) 2, (short) 6, true, true, (short) 30)),
			new Case("EnableKeypadEventOnly_POS", 0x410E, b(), KDCReader::EnableKeypadEventOnly_POS),
			new Case("DisableKeypad_POS", 0x410F, b(1), r -> r.DisableKeypad_POS(true)),
			new Case("SetKeypadMenuEntry_POS", 0x4628, b(1), r -> r.SetKeypadMenuEntry_POS(true)),
	};

	/**
	 * Each message line is a length byte and a 13-byte slot (see lines). The locale goes out as 1
	 * for ENGLISH and 2 for FRENCH. The alignment goes out as 2 for RIGHT and 1 for CENTER. The
	 * four message ids go out as two bytes each. Select items fill 13-byte slots with no length
	 * byte, after the default index 1 and the item count 2.
	 */
	static final Case[] DISPLAY = {
			new Case("SetDisplayMessage_POS", 0x410C, cat(b(0, 30), lines("Hello", "World", null, null)),
					r -> r.SetDisplayMessage_POS("Hello", "World", null, null, (short) 30)),
			new Case("SetDisplayMessage_POS(locale)", 0x5202, cat(b(0, 30, 2), lines("Total", "10.00", null, null)),
					r -> r.SetDisplayMessage_POS("Total", "10.00", null, null, KPOSConstants.KPOSLocale.FRENCH, (short) 30)),
			new Case("SetDisplayMessageAndReadKeypad_POS(ids)", 0x5203, b(0, 30, 1, 0, 1, 0, 2, 0, 3, 0, 4, 1, 1, 2, 2, 6),
					r -> r.SetDisplayMessageAndReadKeypad_POS((short) 1, (short) 2, (short) 3, (short) 4, KPOSConstants.KPOSLocale.ENGLISH,
							(short) 1, true, (short) 2, KPOSConstants.KPOSAlign.RIGHT, (short) 6, (short) 30)),
			new Case("SetDisplayMessageAndReadKeypad_POS", 0x5204, cat(b(0, 30, 1), lines("Amount", null, null, null), b(0, 0, 2, 1, 8)),
					r -> r.SetDisplayMessageAndReadKeypad_POS("Amount", null, null, null, KPOSConstants.KPOSLocale.ENGLISH,
							(short) 0, false, (short) 2, KPOSConstants.KPOSAlign.CENTER, (short) 8, (short) 30)),
			new Case("SetDisplayMessageAndSelectItem_POS", 0x5205,
					cat(b(0, 30, 1), lines("Pay by", null, null), b(1, 2), Arrays.copyOf("Credit".getBytes(), 13), Arrays.copyOf("Debit".getBytes(), 13)),
					r -> r.SetDisplayMessageAndSelectItem_POS("Pay by", null, null, KPOSConstants.KPOSLocale.ENGLISH, (short) 1,
							new String[]{"Credit", "Debit"}, (short) 30)),
			new Case("ClearDisplay_POS", 0x4102, b(), KDCReader::ClearDisplay_POS),
			new Case("ClearDisplayAndCancelKeypad_POS", 0x5206, b(), KDCReader::ClearDisplayAndCancelKeypad_POS),
	};

	/**
	 * EnableBatteryAlarm_POS sends 3600 as 0x0E,0x10 and then 20; SendDownloadData_POS sends the
	 * block number as 0,1 and then the data.
	 */
	static final Case[] DEVICE = {
			new Case("SetBeepSound_POS", 0x4621, b(3, 2, 1, 0, 1, 0), r -> r.SetBeepSound_POS((short) 3, (short) 2, true, false, true, false)),
			new Case("EnableBatteryAlarm_POS", 0x4607, b(0x0E, 0x10, 20), r -> r.EnableBatteryAlarm_POS((short) 3600, (short) 20)),
			new Case("DisableBatteryAlarm_POS", 0x4608, b(), KDCReader::DisableBatteryAlarm_POS),
			new Case("FindMyKDC_POS", 0x410A, b(3), r -> r.FindMyKDC_POS((short) 3)),
			new Case("StartDownload_POS", 0x4401, b(), KDCReader::StartDownload_POS),
			new Case("SendDownloadData_POS", 0x4402, b(0, 1, 7, 8, 9), r -> r.SendDownloadData_POS((short) 1, b(7, 8, 9))),
	};

	/**
	 * The request carries the bytes after SEQUENCE_HEADER as the ASCII hex text ABCD01, followed
	 * by the signature as ASCII hex.
	 */
	static final byte[] HSM_KEY = cat(KPOSConstantsPrivate.KPOS.SEQUENCE_HEADER, b(0xAB, 0xCD, 0x01));
	static final byte[] SIGNATURE = filled(256, 0x5A);

	/**
	 * Some calls send only part of an array. LoadKICCPINEncryptionKey_POS with count 3 sends 3 and
	 * then the first three of four bytes. LoadKICCIPEKPublicKey_POS with 2 sends 0,2 and two of
	 * three bytes. VerifyKTCPOSTerminal_POS pads the id with zeros to 16 bytes.
	 */
	static final Case[] KEYS = {
			new Case("BeginRKLMode_POS", 0x4701, b(1), r -> r.BeginRKLMode_POS((short) 1)),
			new Case("EndRKLMode_POS", 0x4702, b(), KDCReader::EndRKLMode_POS),
			new Case("LoadHSMPublicKeyAndSignature_POS", 0x4705, cat(b(0, 27), ascii("ABCD01"), KDCConverter.HexArray2ASCIIHexArray(SIGNATURE)),
					r -> r.LoadHSMPublicKeyAndSignature_POS(HSM_KEY, SIGNATURE)),
			new Case("LoadDUKPTKeyWithRSAkey_POS", 0x4707, b(0, 3, 1, 2, 3, 4, 5), r -> r.LoadDUKPTKeyWithRSAkey_POS(b(1, 2, 3), b(4, 5))),
			new Case("LoadFixedKeyWithRSAkey_POS", 0x4708, b(0, 2, 7, 8), r -> r.LoadFixedKeyWithRSAkey_POS(b(7, 8))),
			new Case("LoadKICCPINEncryptionKey_POS", 0x4201, b(3, 1, 2, 3), r -> r.LoadKICCPINEncryptionKey_POS(b(1, 2, 3, 4), (short) 3)),
			new Case("LoadKICCIPEKPublicKey_POS", 0x4203, b(0, 2, 5, 6), r -> r.LoadKICCIPEKPublicKey_POS(b(5, 6, 7), (short) 2)),
			new Case("LoadKICCIPEK_POS", 0x4205, b(0, 2, 8, 9), r -> r.LoadKICCIPEK_POS(b(8, 9), (short) 2)),
			new Case("CheckKTCDeviceIntegrity_POS", 0x4503, b(), KDCReader::CheckKTCDeviceIntegrity_POS),
			new Case("VerifyKTCPOSTerminal_POS", 0x4504, Arrays.copyOf(ascii("POS-0001"), 16), r -> r.VerifyKTCPOSTerminal_POS("POS-0001")),
			new Case("SetSSGEncryptSeedPAN_POS", 0x462C, PAN, r -> r.SetSSGEncryptSeedPAN_POS(PAN)),
	};

	static final Case[] IC_CASH = {
			new Case("ReadICCash_POS", 0x5011, b(0, 30, 0), r -> r.ReadICCash_POS((short) 30, true)),
			new Case("SelectICCashAccount_POS", 0x5012, b(2), r -> r.SelectICCashAccount_POS((short) 2)),
	};

	/** The calls that parse their reply into a KPOSResult. */
	static final Call[] RESULTS = {
			r -> r.GetDeviceStatus_POS().GetResultCode(),
			r -> r.GetBeepSound_POS().GetResultCode(),
			r -> r.GetDateTime_POS().GetResultCode(),
			r -> r.GetSupportedLocales_POS().GetResultCode(),
			r -> r.GetRKLSerialNumberAndSignature_POS().GetResultCode(),
			r -> r.GetKDCPublicKeyAndSignature_POS().GetResultCode(),
			r -> r.GetKDCRandomNumber_POS().GetResultCode(),
			r -> r.GetKICCSessionKeyForIPEKPublicKey_POS().GetResultCode(),
			r -> r.GetKICCSessionKeyForIPEK_POS().GetResultCode(),
			r -> r.GetKICCKCVs_POS().GetResultCode(),
			r -> r.GetKTCHardwareModelNumber_POS().GetResultCode(),
			KDCReader::SyncDateTime_POS,
	};

	/**
	 * Synchronized because the listener is called from the reader's thread while the test polls.
	 */
	private final List<KPOSData> events = Collections.synchronizedList(new ArrayList<>());
	private SimulatedReader sim;
	private KDCReader reader;

	@After
	public void tearDown() {
		// A test that fails before connecting leaves nothing to disconnect.
		if (reader != null && reader.IsConnected()) reader.Disconnect();
		SimulatedReader.clear();
	}

	@Test
	public void cardReading() throws Exception {
		connect();
		// A POS reader is asked only for its serial number and features in KDC framing.
		assertEquals(Arrays.asList("M", "IC"), sim.commands());

		// PROTOCOL.md §5.3: the whole request frame, CRC included.
		sim.onPos(0x410B, 0, null);
		assertEquals(0, reader.SoftwareTrigger_POS());
		// Twelve bytes with no parameters: 02, 0x51, length 0,0x0C, four zero bytes, the command
		// 0x41,0x0B, then the two CRC bytes.
		assertArrayEquals(b(0x02, 0x51, 0x00, 0x0C, 0, 0, 0, 0, 0x41, 0x0B, 0x05, 0x4A), last());

		run(CARD);

		// Bytes 0 and 1 hold the lengths of the track 1 and track 2 texts (15 and 9). Track 1
		// starts at offset 3 and track 2 at 83. Every other byte stays zero, so track 3 trims to
		// an empty string.
		byte[] msr = new byte[243];
		msr[0] = 15;
		msr[1] = 9;
		System.arraycopy(ascii("%B4111^DOE/J^25"), 0, msr, 3, 15);
		System.arraycopy(ascii(";4111=25?"), 0, msr, 83, 9);
		KPOSData swiped = event(0x5003, 259, msr);
		assertEquals("%B4111^DOE/J^25", swiped.GetTrack1().trim());
		assertEquals(";4111=25?", swiped.GetTrack2().trim());
		assertEquals("", swiped.GetTrack3().trim());

		// Four bytes 0,0,0,8 come before the eight barcode digits.
		KPOSData barcode = event(0x410B, 267, cat(b(0, 0, 0, 8), ascii("12345678")));
		assertEquals(0x410B, barcode.GetCommandCode());
		assertArrayEquals(ascii("12345678"), barcode.GetBarcodeBytes());

		// Byte 1 is the UID length 4, with the UID at offset 2, and byte 15 is the data length 2,
		// with the data at 16. The getters return lower-case hex, and the reversed UID has its
		// bytes in the opposite order.
		byte[] nfc = new byte[18];
		nfc[0] = 1;
		nfc[1] = 4;
		System.arraycopy(b(0x04, 0xA1, 0xB2, 0xC3), 0, nfc, 2, 4);
		nfc[15] = 2;
		nfc[16] = (byte) 0xDE;
		nfc[17] = (byte) 0xAD;
		KPOSData tapped = event(0x4603, 268, nfc);
		assertEquals("04a1b2c3", tapped.GetNFCUID());
		assertEquals("c3b2a104", tapped.GetNFCUIDReversed());
		assertEquals("dead", tapped.GetNFCData());

		assertEquals(1, event(0x500B, 277, b(0, 1)).GetEMVResultCode());
		// The two bytes 0x01,0x06 are read big-endian as 0x0106.
		assertEquals(0x0106, event(0x5003, 262, b(0x01, 0x06)).GetErrorCode());
		// A timeout of ReadCard_POS is told apart from other timeouts.
		assertEquals(KPOSConstants.EVT_TIMEOUT_CARD_READ, event(0x5003, 257, null).GetEventCode());
	}

	@Test
	public void emv() throws Exception {
		connect();
		run(EMV);

		// Auto selection is off and there are two AIDs; each entry ends with its name length and
		// name (4 and VISA, 2 and MC).
		KPOSData apps = event(0x500F, 260, cat(b(0, 2, 1, 1, 4), ascii("VISA"), b(2, 2, 2), ascii("MC")));
		assertFalse(apps.IsAutoAppSelection());
		assertEquals(2, apps.GetNumberOfAIDs());
		assertEquals("VISA", apps.GetEMVApplicationList()[0].GetName());
		assertEquals(2, apps.GetEMVApplicationList()[1].GetIndex());
		assertEquals("MC", apps.GetEMVApplicationList()[1].GetName());
		// The list has to survive a round trip through a Parcel.
		assertEquals("MC", parceled(apps, KPOSData.CREATOR).GetEMVApplicationList()[1].GetName());

		// An online request: PIN block, no KSN, the TLVs to send to the host.
		KPOSData online = event(0x500F, 276, cat(filled(16, 0x11), b(0, 0, 5), TLVS));
		assertArrayEquals(filled(16, 0x11), online.GetPinBlockBytes());
		assertArrayEquals(TLVS, online.GetEMVTagList().GetTLVs());
	}

	@Test
	public void pinAndKeypad() throws Exception {
		connect();
		run(PIN);
		// With 5 in place of 2 as the first argument, the call returns 514 and not the reader's
		// scripted code.
		assertEquals(514, reader.EnableKeypad_POS((short) 5, (short) 6, true, true, (short) 30));

		// A 16-byte PIN block, then the KSN length 10 and the KSN text.
		KPOSData pin = event(0x5005, 263, cat(filled(16, 0x22), b(10), ascii("FFFF987654")));
		assertArrayEquals(filled(16, 0x22), pin.GetPinBlockBytes());
		assertEquals("FFFF987654", pin.GetPinBlockKSN());
		assertEquals('5', event(0x410E, 293, ascii("5")).GetPressedKey());
		assertEquals("123", event(0x410D, 270, cat(b(3), ascii("123"))).GetValueEntered());
		assertEquals(KPOSConstants.EVT_TIMEOUT_PIN_ENTRY, event(0x5005, 257, null).GetEventCode());
	}

	@Test
	public void display() throws Exception {
		connect();
		run(DISPLAY);
		// The two calls below must send nothing; the count is compared after both.
		int sent = sim.received().size();
		assertEquals(514, reader.SetDisplayMessageAndReadKeypad_POS("A", null, null, null, null, (short) 0, false, (short) 5,
				KPOSConstants.KPOSAlign.LEFT, (short) 8, (short) 30));
		assertEquals(514, reader.SetDisplayMessageAndSelectItem_POS("A", null, null, null, (short) 1, new String[0], (short) 30));
		assertEquals(sent, sim.received().size());

		// The reply payload is the single byte 0x61, which GetSupportedLocales returns unchanged.
		sim.onPos(0x5201, 0, b(0x61));
		assertEquals(0x61, reader.GetSupportedLocales_POS().GetSupportedLocales());
		assertSent(0x5201, b());

		assertEquals(2, event(0x5205, 269, b(2)).GetSelectedItemIndex());
	}

	@Test
	public void device() throws Exception {
		connect();
		run(DEVICE);

		// A 96-byte status body at fixed offsets: serial 0, loader 10, firmware 22, application
		// 34, Bluetooth 58, barcode type 70, battery 72, EMV batch count 74, Bluetooth name 75.
		// Byte 89 set to 2 and byte 94 set to 1 give MSR off, NFC on and keypad menu entry on.
		// Unset bytes stay zero, so the strings are trimmed.
		byte[] status = new byte[96];
		put(status, 0, "A1B2C3D4E5");
		put(status, 10, "LDR 1.00");
		put(status, 22, "FW 2.10");
		put(status, 34, "APP 3.20");
		put(status, 58, "BT 4.30");
		status[70] = 1;
		status[72] = 80;
		status[74] = 7;
		put(status, 75, "KDC500[A1B2C3]");
		status[89] = 2;
		status[94] = 1;
		sim.onPos(0x4620, 0, status);
		KPOSResult info = reader.GetDeviceStatus_POS();
		assertSent(0x4620, b());
		assertEquals(0, info.GetResultCode());
		assertEquals("A1B2C3D4E5", info.GetSerialNumber().trim());
		assertEquals("LDR 1.00", info.GetLoaderVersion().trim());
		assertEquals("FW 2.10", info.GetFirmwareVersion().trim());
		assertEquals("APP 3.20", info.GetApplicationVersion().trim());
		assertEquals("BT 4.30", info.GetBluetoothVersion().trim());
		assertEquals(1, info.GetBarcodeType());
		assertEquals(80, info.GetBatteryStatus());
		assertEquals(7, info.GetNumOfEMVBatchData());
		assertEquals("KDC500[A1B2C3]", info.GetBluetoothName().trim());
		assertFalse(info.isMSREnabled());
		assertTrue(info.isNFCEnabled());
		assertTrue(info.isKeypadMenuEntryEnabled());

		// The six bytes are the two volumes and then four flags, each 1 or 0.
		sim.onPos(0x4622, 0, b(3, 2, 1, 0, 1, 0));
		KPOSResult beep = reader.GetBeepSound_POS();
		assertSent(0x4622, b());
		assertEquals(3, beep.GetKeyToneVolume());
		assertEquals(2, beep.GetBeepVolume());
		assertTrue(beep.GetBeepSoundFlag());
		assertFalse(beep.IsBeepOnPowerOnEvent());
		assertTrue(beep.IsBeepOnBarcodeScanEvent());
		assertFalse(beep.IsBeepOnConnectionEvent());

		sim.onPos(0x462D, 0, null);
		assertEquals(0, reader.SyncDateTime_POS());
		byte[] frame = last();
		// The command code sits in bytes 8 and 9, big-endian, as request builds it.
		assertEquals(0x462D, ((frame[8] & 0xff) << 8) | (frame[9] & 0xff));
		Calendar sent = Calendar.getInstance();
		// The parameters are the year minus 2000, a month counted from 1, then the day, hour,
		// minute and second; Calendar counts months from 0, hence the minus 1.
		sent.set(2000 + frame[10], frame[11] - 1, frame[12], frame[13], frame[14], frame[15]);
		// The sent time has to be within 5 seconds of now.
		assertTrue(Math.abs(sent.getTimeInMillis() - System.currentTimeMillis()) < 5000);

		// Year 24 becomes 2024 and month 5 becomes MAY.
		sim.onPos(0x462E, 0, b(24, 5, 15, 15, 30, 45));
		Calendar time = reader.GetDateTime_POS().GetDateTime();
		assertSent(0x462E, b());
		assertEquals(Arrays.asList(2024, Calendar.MAY, 15, 15, 30, 45), Arrays.asList(time.get(Calendar.YEAR), time.get(Calendar.MONTH),
				time.get(Calendar.DAY_OF_MONTH), time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.SECOND)));

		int count = sim.received().size();
		// An alarm interval of 0 returns 0x0202 and sends no frame.
		assertEquals(0x0202, reader.EnableBatteryAlarm_POS((short) 0, (short) 20));
		assertEquals(count, sim.received().size());
		assertEquals(35, event(0x4607, 294, b(35)).GetBatteryStatus());
	}

	@Test
	public void keys() throws Exception {
		connect();
		run(KEYS);

		byte[] signature = new byte[256];
		for (int i = 0; i < signature.length; i++) signature[i] = (byte) i;
		// The reader sends signatures as ASCII hex; the getters below must turn them back into
		// these 256 raw bytes.
		byte[] hexSignature = KDCConverter.HexArray2ASCIIHexArray(signature);

		sim.onPos(0x4703, 0, cat(ascii("RKL001"), hexSignature));
		KPOSResult rkl = reader.GetRKLSerialNumberAndSignature_POS();
		assertSent(0x4703, b());
		assertEquals("RKL001", rkl.GetRKLSerialNumber());
		assertArrayEquals(signature, rkl.GetRKLSerialNumberSignatureBytes());

		// A two-byte length 6, then the key as six hex characters, which become three bytes.
		sim.onPos(0x4704, 0, cat(b(0, 6), ascii("0A0B0C"), hexSignature));
		KPOSResult publicKey = reader.GetKDCPublicKeyAndSignature_POS();
		assertSent(0x4704, b());
		assertArrayEquals(b(0x0A, 0x0B, 0x0C), publicKey.GetKDCPublicKeyBytes());
		assertArrayEquals(signature, publicKey.GetKDCPublicKeySignatureBytes());

		sim.onPos(0x4706, 0, b(1, 2, 3, 4, 5, 6));
		KPOSResult random = reader.GetKDCRandomNumber_POS();
		assertSent(0x4706, b());
		assertArrayEquals(b(1, 2, 3, 4, 5, 6), random.GetRandomNumberBytes());

		sim.onPos(0x4202, 0, b(0, 4, 0x31, 0x32, 0x33, 0x34));
		assertArrayEquals(b(0x31, 0x32, 0x33, 0x34), reader.GetKICCSessionKeyForIPEKPublicKey_POS().GetKICCSessionKeyBytes());
		assertSent(0x4202, b());
		sim.onPos(0x4204, 0, b(0, 2, 0x41, 0x42));
		assertArrayEquals(b(0x41, 0x42), reader.GetKICCSessionKeyForIPEK_POS().GetKICCSessionKeyBytes());
		assertSent(0x4204, b());

		// A count of 2, then for each entry a slot number, a 4-byte VAN code and a 3-byte KCV.
		sim.onPos(0x4630, 0, cat(b(2, 1), ascii("VAN1"), b(0xA1, 0xA2, 0xA3), b(2), ascii("VAN2"), b(0xB1, 0xB2, 0xB3)));
		KPOSResult kcvResult = reader.GetKICCKCVs_POS();
		KPOSKeyCheckValue[] kcvs = kcvResult.GetKeyCheckValueList();
		assertSent(0x4630, b());
		assertEquals(2, kcvs.length);
		assertEquals(1, kcvs[0].GetSlotNo());
		assertArrayEquals(ascii("VAN1"), kcvs[0].GetVANCode());
		assertArrayEquals(b(0xA1, 0xA2, 0xA3), kcvs[0].GetKCV());
		assertEquals(2, kcvs[1].GetSlotNo());
		assertArrayEquals(ascii("VAN2"), kcvs[1].GetVANCode());
		assertArrayEquals(b(0xB1, 0xB2, 0xB3), kcvs[1].GetKCV());
		assertArrayEquals(b(0xB1, 0xB2, 0xB3), parceled(kcvResult, KPOSResult.CREATOR).GetKeyCheckValueList()[1].GetKCV());

		sim.onPos(0x462B, 0, ascii("KTC-HW-MODEL-001"));
		assertEquals("KTC-HW-MODEL-001", reader.GetKTCHardwareModelNumber_POS().GetKTCHWModelNumber());
		assertSent(0x462B, b());
	}

	@Test
	public void icCash() throws Exception {
		connect();
		run(IC_CASH);

		// Field widths: issuer code 3, track 3 data 30, card serial 16, bypass PIN 2, encrypted
		// data 132.
		byte[] card = cat(ascii("123"), filled(30, '3'), filled(16, '7'), ascii("01"), filled(132, 0xEE));
		KPOSICCashCard cash = event(0x5011, 295, card).GetICCashCardData();
		assertArrayEquals(ascii("123"), cash.GetIssuerCode());
		assertArrayEquals(filled(30, '3'), cash.GetTrack3Data());
		assertArrayEquals(filled(16, '7'), cash.GetCardSerialNumber());
		assertArrayEquals(ascii("01"), cash.GetBypassPIN());
		assertArrayEquals(filled(132, 0xEE), cash.GetEncryptedData());

		// A count of 2, then for each account its index, the info length and the info; a length of
		// 0 gives null info.
		KPOSData accounts = event(0x5011, 296, cat(b(2, 1, 3), ascii("ABC"), b(2, 0)));
		assertEquals(2, accounts.GetNumberOfICCashAccounts());
		KPOSICCashAccount[] list = accounts.GetICCashCardAccountList();
		assertEquals(1, list[0].GetAccountIndex());
		assertArrayEquals(ascii("ABC"), list[0].GetAccountInfo());
		assertEquals(2, list[1].GetAccountIndex());
		assertNull(list[1].GetAccountInfo());
		assertArrayEquals(ascii("ABC"), parceled(accounts, KPOSData.CREATOR).GetICCashCardAccountList()[0].GetAccountInfo());
	}

	@Test
	public void downloadDataNeedsAPosReader() throws Exception {
		ReaderFixture.bondedDevice("KDC200[A1B2C3]");
		// A 1D reader without POS features.
		sim = ReaderFixture.reader(ReaderFixture.FEATURES_1D);
		reader = new KDCReader();
		assertTrue(reader.Connect());
		int before = sim.received().size();
		// On this reader both calls return the same code without sending a frame.
		assertEquals(reader.StartDownload_POS(), reader.SendDownloadData_POS((short) 1, b(7, 8, 9)));
		assertEquals(before, sim.received().size());
	}

	@Test
	public void busyNotActivatedAndBadCrc() throws Exception {
		connect();
		List<Call> all = new ArrayList<>(Arrays.asList(RESULTS));
		for (Case[] group : new Case[][]{CARD, EMV, PIN, DISPLAY, DEVICE, KEYS, IC_CASH}) {
			for (Case c : group) all.add(c.call);
		}

		int before = sim.received().size();
		// An array, so the lambda can store the result where the test can read it.
		int[] pending = {-1};
		Thread thread = new Thread(() -> pending[0] = reader.ReadCard_POS((short) 3, (short) 30));
		thread.start();
		// Waits until the ReadCard_POS frame is out, so the reader is still waiting for its reply
		// when the other calls run.
		ReaderFixture.await(() -> sim.received().size() == before + 1);
		// While a command is pending every call returns 3, and the count check after the loop
		// shows none of them sent anything.
		for (Call call : all) assertEquals(3, call.run(reader));
		assertEquals(before + 1, sim.received().size());

		// Frames with a bad CRC are dropped; an event while the command waits reaches the listener.
		sim.send(badCrc(SimulatedReader.posFrame('E', 0x5003, 262, b(0, 9))));
		// With this reply dropped as well, the command can only end with the good reply's result
		// 0.
		sim.send(badCrc(SimulatedReader.posFrame('S', 0x5003, 7, null)));
		sim.send(SimulatedReader.posFrame('E', 0x5003, 277, b(0, 1)));
		sim.send(SimulatedReader.posFrame('S', 0x5003, 0, null));
		thread.join(5000);
		assertEquals(0, pending[0]);
		ReaderFixture.await(() -> !events.isEmpty());
		assertEquals(1, events.size());
		assertEquals(277, events.get(0).GetEventCode());

		reader.SetConnectionMode(KDCConstants.ConnectionMode.EZVSP);
		// In EZVSP mode every call returns 5.
		for (Call call : all) assertEquals(5, call.run(reader));
	}

	// ---- helpers ----

	private void connect() throws Exception {
		ReaderFixture.bondedDevice("KDC500[A1B2C3]");
		sim = ReaderFixture.reader(FEATURES_POS);
		reader = new KDCReader();
		reader.SetKPOSDataReceivedListener(events::add);
		assertTrue(reader.Connect());
		assertTrue(reader.IsPOSSupported());
	}

	/** Runs each call against a reply with its own result code; checks the frame sent and the code returned. */
	private void run(Case... cases) {
		for (int i = 0; i < cases.length; i++) {
			Case c = cases[i];
			// Each case gets its own result code 0x30 plus its index, so a call that returned
			// another case's code would fail.
			sim.onPos(c.code, 0x30 + i, null);
			int before = sim.received().size();
			assertEquals(c.name, 0x30 + i, c.call.run(reader));
			// Exactly one frame per call.
			assertEquals(c.name, before + 1, sim.received().size());
			assertArrayEquals(c.name, request(c.code, c.params), last());
		}
	}

	private void assertSent(int code, byte[] params) {
		assertArrayEquals(request(code, params), last());
	}

	private byte[] last() {
		List<byte[]> received = sim.received();
		return received.get(received.size() - 1);
	}

	/** Sends an event and returns what reached the listener. */
	private KPOSData event(int command, int event, byte[] data) throws Exception {
		// Cleared first so that index 0 holds this event.
		events.clear();
		sim.send(SimulatedReader.posFrame('E', command, event, data));
		ReaderFixture.await(() -> !events.isEmpty());
		return events.get(0);
	}

	/** The value as another component gets it: written to a parcel and made again by its creator. */
	static <T extends Parcelable> T parceled(T value, Parcelable.Creator<T> creator) {
		Parcel parcel = Parcel.obtain();
		value.writeToParcel(parcel, 0);
		// Rewinds the parcel so the creator reads from the start of what was written.
		parcel.setDataPosition(0);
		T copy = creator.createFromParcel(parcel);
		parcel.recycle();
		return copy;
	}

	static byte[] request(int code, byte[] params) {
		// Twelve bytes of overhead: a 10-byte header and the 2-byte CRC. Bytes 4 to 7 stay zero,
		// and the length counts the whole frame.
		int length = 12 + params.length;
		byte[] frame = new byte[length];
		frame[0] = 0x02;
		frame[1] = 0x51;
		frame[2] = (byte) (length >> 8);
		frame[3] = (byte) length;
		frame[8] = (byte) (code >> 8);
		frame[9] = (byte) code;
		System.arraycopy(params, 0, frame, 10, params.length);
		// The CRC covers every byte except its own two, and is stored high byte first.
		short crc = KDCUtils.CalculateCRC16(frame, length - 2);
		frame[length - 2] = (byte) (crc >> 8);
		frame[length - 1] = (byte) crc;
		return frame;
	}

	static byte[] badCrc(byte[] frame) {
		// Changes the frame in place as well as returning it.
		frame[frame.length - 1] ^= 0x55;
		return frame;
	}

	/** Message lines as the display calls send them: a length byte and a 13-byte slot each. */
	static byte[] lines(String... lines) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String line : lines) {
			// A null line goes out as length 0 and 13 zero bytes.
			byte[] text = line == null ? new byte[0] : ascii(line);
			out.write(text.length);
			// Longer text is cut to 13 bytes, though the length byte keeps the full length.
			out.write(Arrays.copyOf(text, 13), 0, 13);
		}
		return out.toByteArray();
	}

	static void put(byte[] into, int at, String text) {
		byte[] bytes = ascii(text);
		System.arraycopy(bytes, 0, into, at, bytes.length);
	}

	static byte[] ascii(String text) {
		return text.getBytes(StandardCharsets.US_ASCII);
	}

	static byte[] filled(int size, int value) {
		byte[] bytes = new byte[size];
		Arrays.fill(bytes, (byte) value);
		return bytes;
	}

	static byte[] b(int... values) {
		byte[] bytes = new byte[values.length];
		// Each int is cast to a byte, so 0xFF becomes -1, which lets the tables write unsigned
		// values.
		for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
		return bytes;
	}

	static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) out.write(part, 0, part.length);
		return out.toByteArray();
	}
}
