package pelvatia.kdc.sdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.function.Predicate;

import pelvatia.kdc.sdk.KDCConstants.*;

import static org.junit.Assert.*;

/** Reader system settings written and read through KDCReader on a reader played by the SimulatedReader. */
@RunWith(RobolectricTestRunner.class)
public class ReaderSystemSettingsTest {
	/** A 2D reader with MSR, GPS, NFC, Wi-Fi and vibrator (PROTOCOL.md §4.6); firmware 3.x has flash memory. */
	private static final String FEATURES = "KDC470,1,1,1,1,0,0,1,0,1,0,1,0,0,0,0,0,1";

	private SimulatedReader sim;
	private KDCReader reader;

	@Before
	public void connect() {
		ReaderFixture.bondedDevice("KDC470[A1B2C3]");
		sim = ReaderFixture.reader(FEATURES);
		reader = new KDCReader();
		assertTrue(reader.Connect());
	}

	@After
	public void tearDown() {
		reader.Disconnect();
		SimulatedReader.clear();
	}

	@Test
	public void flagsAndValuesGoBothWays() throws Exception {
		flag("Gb", reader::EnableBeepSound, "Gb2", reader::IsBeepSoundEnabled);
		flag("GbPS", reader::EnablePowerOnBeep, "GbPG", reader::IsPowerOnBeepEnabled);
		flag("GbSS", reader::EnableBeepOnScan, "GbSG", reader::IsBeepOnScanEnabled);
		flag("GbCS", reader::EnableBeepOnConnect, "GbCG", reader::IsBeepOnConnectEnabled);
		flag("GnVS", reader::EnableVibrator, "GnVG", reader::IsVibratorEnabled);
		flag("GkNS", reader::EnableKeypad, "GkNG", reader::IsKeypadEnabled);
		flag("GESX", reader::EnableExtendKeypad, "GEGX", reader::IsExtendKeypadEnabled);
		flag("GESE", reader::EnableEnterKeyFunction, "GEGE", reader::IsEnterKeyFunctionEnabled);
		flag("GX", reader::EnableAutoMenuExit, "GX2", reader::IsAutoMenuExitEnabled);
		flag("bTdS", reader::EnableBluetoothDisconnectButton, "bTdG", reader::IsBluetoothDisconnectButtonEnabled);
		flag("bTRS", reader::EnableAutoReconnect, "bTRG", reader::IsAutoReconnectEnabled);
		flag("GfS", reader::EnableMFiMode, "GfG", reader::IsMFiEnabled);
		flag("GwPS", reader::EnableWiFiPower, "GwPG", reader::IsWiFiPowerEnabled);
		flag("GwCS", reader::EnableWiFiAutoConnect, "GwCG", reader::IsWiFiAutoConnectEnabled);
		flag("GwSSS", reader::EnableWiFiSSL, "GwSSG", reader::IsWiFiSSLEnabled);
		flag("GRNS", reader::EnableNFCPower, "GRNG", reader::IsNFCPowerEnabled);
		flag("GRFS", reader::EnableNFCUIDOnly, "GRFG", reader::IsNFCUIDOnlyEnabled);
		flag("GRfS", reader::EnableNFCExtendedFormat, "GRfG", reader::IsNFCExtendedFormatEnabled);
		flag("GhPS", reader::SetChargingStatus, "GhPG", reader::GetChargingStatus);
		flag("GyPS", reader::EnableLowBatteryPowerOff, "GyPG", reader::IsLowBatteryPowerOffEnabled);
		flag("bTS2S", reader::EnableSDFindingHostAlert, "bTS2G", reader::IsSDFindingHostAlertEnabled);
		flag("bTS3S", reader::EnableSDFindingBeep, "bTS3G", reader::IsSDFindingBeepEnabled);
		flag("bTS4S", reader::EnableSDFindingVibrator, "bTS4G", reader::IsSDFindingVibratorEnabled);
		flag("bTS5S", reader::EnableSDFindingStore, "bTS5G", reader::IsSDFindingStoreEnabled);
		flag("GyZSS", reader::EnableAgingTest, "GyZSG", reader::IsAgingTestEnabled);
		flag("GySS", reader::EnableImmediateSleepAfterScan, "GySG", reader::IsImmediateSleepAfterScanEnabled);

		// Bluetooth options are written one by one and read back as the bits of one byte (bT0).
		bit("bT1", reader::EnableBluetoothPower, 2, reader::IsBluetoothPowerEnabled);
		bit("bT3", reader::EnableBluetoothAutoConnect, 8, reader::IsAutoConnectEnabled);
		bit("bT4", reader::EnableBluetoothAutoPowerOn, 16, reader::IsAutoPowerOnEnabled);
		bit("bT5", reader::EnableBluetoothAutoPowerOff, 32, reader::IsBluetoothAutoPowerOffEnabled);
		bit("bT6", reader::EnableBluetoothBeepWarning, 64, reader::IsBluetoothBeepWarningEnabled);
		bit("bT8", reader::EnableBluetoothPowerOffMessage, 4, reader::IsPowerOffMessageEnabled);
		bit("bTW", reader::EnableBluetoothWakeupNull, 128, reader::IsWakeupNullsEnabled);
		bit("bTHA", reader::EnableBluetoothToggle, 1, reader::IsBluetoothToggleEnabled);

		// Each value goes out as hex text (the format's %X) and comes back as a binary number.
		value("GnTS%X#", reader::SetSleepTimeout, "GnTG", reader::GetSleepTimeout, SleepTimeout.MINUTES_10, 600, SleepTimeout.SECONDS_5, 5);
		value("GG7S%X#", reader::SetAutoPowerOffTimeout, "GG7G", reader::GetAutoPowerOffTimeout, 30, 30, 300, 300);
		value("GG7S%X#", reader::SetGPSAutoPowerOffTimeout, "GG7G", reader::GetGPSAutoPowerOffTimeout, 5, 5);
		value("GG6S%X", reader::SetGPSPowerMode, "GG6G", reader::GetGPSPowerMode, GPSPowerMode.SAVE, 1, GPSPowerMode.NORMAL, 0);
		value("T%X#", reader::SetScanTimeout, "t", reader::GetScanTimeout, 3000, 3000, 250, 250);
		value("Z%X#", reader::SetSecurityLevel, "z", reader::GetSecurityLevel, 3, 3, 1, 1);
		value("GnOLS%X#", reader::SetLanguage, "GnOLG", reader::GetLanguage, Language.FRENCH, 3, Language.JAPANESE, 7);
		value("GY%X#", reader::SetDisplayFormat, "GYG", reader::GetDisplayFormat, DisplayFormat.GRAPHIC, 6, DisplayFormat.MEMORY, 3);
		value("GHTS%X#", reader::SetHIDAutoLockTime, "GHTG", reader::GetHIDAutoLockTime, HIDAutoLockTime.MINUTES_15, 15, HIDAutoLockTime.DISABLED, 0);
		value("GHKS%X#", reader::SetHIDKeyboard, "GHKG", reader::GetHIDKeyboard, HIDKeyboard.DANISH, 6, HIDKeyboard.GERMAN, 1);
		value("GndBS%X#", reader::SetHIDInitialDelay, "GndBG", reader::GetHIDInitialDelay, HIDInitialDelay.SECONDS_10, 10, HIDInitialDelay.SECONDS_5, 5);
		value("GndCS%X#", reader::SetHIDInterDelay, "GndCG", reader::GetHIDInterDelay, HIDInterDelay.MSECS_100, 100, HIDInterDelay.MSECS_20, 20);
		value("GnCS%X#", reader::SetHIDControlCharacter, "GnCG", reader::GetHIDControlCharacter, HIDControlCharacter.REPLACE_TO_PIPE, 3, HIDControlCharacter.ALT_NUMPAD, 1);
		value("bTc%X#", reader::SetDeviceProfile, "bTcG", reader::GetDeviceProfile, DeviceProfile.HID_NORMAL, 4, DeviceProfile.iPHONE, 2);
		value("bT71%X#", reader::SetBluetoothAutoPowerOffTimeout, "bT70", reader::GetBluetoothAutoPowerOffTimeout, BluetoothAutoPowerOffDelay.MINUTES_30, 30, BluetoothAutoPowerOffDelay.MINUTE_1, 1);
		value("bTO1%X#", reader::SetBluetoothAutoPowerOnDelay, "bTO0", reader::GetBluetoothAutoPowerOnDelay, BluetoothAutoPowerOnDelay.SECONDS_7, 7, BluetoothAutoPowerOnDelay.DISABLED, 0);
		value("GnlS%X#", reader::SetLEDControlMode, "GnlG", reader::GetLEDControlMode, KDCLedState.LEDControlMode.HOST, 1, KDCLedState.LEDControlMode.DEVICE, 0);
		value("GnkS%X#", reader::SetLEDBrightnessLevel, "GnkG", reader::GetLEDBrightnessLevel, 200, 200, 0, 0);
		value("GMOS%X#", reader::SetBrightnessLevel, "GMOG", reader::GetBrightnessLevel, BrightnessLevel.LEVEL12, 12, BrightnessLevel.LEVEL0, 0);
		value("GRDS%X#", reader::SetNFCDataFormat, "GRDG", reader::GetNFCDataFormat, NFCDataFormat.DATA_ONLY, 1, NFCDataFormat.PACKET_FORMAT, 0);
		value("GnMYS%X#", reader::SetMSRCardType, "GnMYG", reader::GetMSRCardType, MSRCardType.AAMVA, 2, MSRCardType.ISO, 0);
		value("GnMES%X#", reader::SetMSRDataEncryption, "GnMEG", reader::GetMSRDataEncryption, MSRDataEncryption.AES, 1, MSRDataEncryption.NONE, 0);
		value("GnMkS%X#", reader::SetAESKeyLength, "GnMkG", reader::GetAESKeyLength, AESBitLengths.AES_256_BITS, 2, AESBitLengths.AES_128_BITS, 0);
		value("GwSNS%X#", reader::SetWiFiServerPortNumber, "GwSNG", reader::GetWiFiServerPortNumber, 8080, 8080, 80, 80);
		value("GwSLS%X#", reader::SetWiFiProtocol, "GwSLG", reader::GetWiFiProtocol, WiFiProtocol.HTTP_POST, 3, WiFiProtocol.TCP, 1);
		value("GhCS%X#", reader::SetKDCConnectionMode, "GhCG", reader::GetKDCConnectionMode, KDCConnectionMode.OTG, 2, KDCConnectionMode.BLUETOOTH, 1);
		value("GhTS%X#", reader::SetChargingThreshold, "GhTG", reader::GetChargingThreshold, ChargingThreshold.THRESHOLD_80, 80, ChargingThreshold.THRESHOLD_40, 40);
		value("GPHS%X#", reader::SetHibernationTimeout, "GPHG", reader::GetHibernationTimeout, HibernationTimeout.MINUTES_45, 45, HibernationTimeout.DISABLED, 0);
		value("bTS1S%X#", reader::SetSDFindingRange, "bTS1G", reader::GetSDFindingRange, SDFindingRange.SD_FINDING_RANGE_3M, 30, SDFindingRange.SD_FINDING_RANGE_10M, 100);
		value("bTS6S%X#", reader::SetSDFindingSecurity, "bTS6G", reader::GetSDFindingSecurity, SDFindingSecurity.SD_FINDING_SECURITY_CUSTOM_KEY, 2, SDFindingSecurity.SD_FINDING_SECURITY_DISABLE, 0);
		value("GoBS%X#", reader::SetTestDataSize, "GoBG", reader::GetTestDataSize, TestDataSize.SIZE_500, 5, TestDataSize.SIZE_10, 0);
		value("GyZMS%X#", reader::SetAgingTestMode, "GyZMG", reader::GetAgingTestMode, AgingTestMode.AGING_RFID, 2, AgingTestMode.AGING_BARCODE, 1);
		value("GyZTS%X#", reader::SetAgingTestInterval, "GyZTG", reader::GetAgingTestInterval, 100, 100, 1000, 1000);

		// Writes with no read-back.
		sends(() -> reader.SetLEDState(LEDState.BOTH_LED_ON), "GML5#");
		sends(() -> reader.LockDateTimeSetting(true), "GD1");
		sends(() -> reader.EnableGPSModulePower(true), "GG11");
		sends(() -> reader.EnableGPSBypassDataMode(false), "GG20");
		sends(reader::ResetGPSModule, "GG3");
		sends(reader::GPSAcquireTest, "GG4");
		sends(() -> reader.EnableGPSAutoPowerOff(true), "GG51");
		sends(reader::SetFailureAlertBeep, "GMB0");
		sends(reader::SetSuccessAlertBeep, "GMB1");
		sends(() -> reader.SetCustomBeepTone(10, 255, 3), "GMBCa#ff#3#");
		sends(() -> reader.SetCustomVibration(1, 2, 300), "GMVC1#2#12c#");
		sends(() -> reader.EnableWakeupLeadingNullBytes(false), "bTW0");
		// The scan button lock takes the opposite flag; the up/down buttons lock with GB.
		sends(() -> reader.EnableButtonLock(true), "GB1");
		sends(() -> reader.EnableScanButtonLock(true), "GNS0");
		sends(() -> reader.LockButtons(ButtonLockType.ALL_BUTTONS), "GB1", "GNS0");
		sends(() -> reader.UnlockButtons(ButtonLockType.SCAN_BUTTON_ONLY), "GNS1");
		sends(() -> reader.UnlockButtons(ButtonLockType.UP_DOWN_SCAN), "GB0");

		// Reads with no write.
		reads("B", b(85), reader::GetBatteryLevel, 85);
		reads("Gx", b(0x01, 0x2C), reader::GetExtendedBatteryLevel, 300);
		reads("GnS1", b(0, 1, 0, 0x40), reader::GetMemoryLeft, 65600);
		reads("GwQ", b(1), reader::IsWiFiInstalled, true);
		reads("GRQN", b(1), reader::IsNFCInstalled, true);
		reads("bTi", b(1), reader::IsMFiAuthChipInstalled, true);
		reads("bT9", "0011223344AA", reader::GetBluetoothMACAddress, "0011223344AA");
		reads("GVb", (byte[]) null, reader::IsKDCChargingStatus, true);
		reads("GnlG", (byte[]) null, reader::GetLEDControlMode, null);
		reads("GnkG", (byte[]) null, reader::GetLEDBrightnessLevel, -1);
		reads("GwSLG", b(9), reader::GetWiFiProtocol, WiFiProtocol.UDP);
	}

	@Test
	public void settingsWithTheirOwnLayout() throws Exception {
		// Time: written as yyMMddHHmmss text, read as six binary bytes.
		sends(() -> reader.SetTime(ReaderFixture.TIME), "C240515153045");
		sends(reader::ResetSystemTime, "C000101000000");
		int mark = sim.commands().size();
		long now = System.currentTimeMillis();
		reader.SyncSystemTime();
		String sent = sim.commands().get(mark);
		assertEquals(now / 1000, new SimpleDateFormat("yyMMddHHmmss", Locale.US).parse(sent.substring(1)).getTime() / 1000, 2);
		reads("c", b(24, 5, 15, 15, 30, 45), () -> reader.GetTime().getTime() / 1000, ReaderFixture.TIME.getTime() / 1000);

		// Memory configuration is confirmed (GFCC) before it is set.
		sends(() -> reader.SetMemoryConfiguration(MemoryConfiguration.MEMORY_3M_1M), "GFCC", "GFCS3#");
		reads("GFCG", b(2), reader::GetMemoryConfiguration, MemoryConfiguration.MEMORY_2M_2M);

		// Beep volume: the level is written as high or not (GbV), read back one below Volume's value (Gb3).
		sends(() -> { reader.SetBeepVolume(Volume.HIGH); return true; }, "Gb1", "GbV1");
		sends(() -> { reader.SetBeepVolume(Volume.NONE); return true; }, "Gb0");
		sends(() -> reader.EnableHighBeepVolume(false), "GbV0");
		sim.on("Gb2", b(1));
		reads("Gb3", b(1), reader::GetBeepVolume, Volume.HIGH);
		reads("Gb3", b(0), reader::GetBeepVolume, Volume.LOW);
		assertFalse(reader.IsHighBeepVolumeEnabled());
		reads("Gb2", b(0), reader::GetBeepVolume, Volume.NONE);

		// LED list: per LED id, on, brightness, color and RGB as hex, after the text's length in two bytes.
		List<KDCLedState> leds = Arrays.asList(
				new KDCLedState(KDCLedState.LEDId.RED_LED, true, 255, KDCLedState.LEDColor.RGB, 0x12AB56),
				new KDCLedState(KDCLedState.LEDId.GREEN_LED, false, 16, KDCLedState.LEDColor.GREEN, 0),
				new KDCLedState(null, true, 1, KDCLedState.LEDColor.RED, 0));
		sends(() -> reader.SetLEDStateEx(leds), "GnlL\0\u001c" + "0101FF0212AB56" + "00001000000000" + "#");

		// MSR tracks: one byte a track, written back as hex.
		sim.on("GnMTG", b(1, 0, 1));
		KDCMSRTrack tracks = reader.GetMSRTrackSelection();
		assertEquals(Arrays.asList(true, false, true), Arrays.asList(tracks.IsTrackEnabled(MSRTrack.TRACK1),
				tracks.IsTrackEnabled(MSRTrack.TRACK2), tracks.IsTrackEnabled(MSRTrack.TRACK3)));
		tracks.EnableTrack(MSRTrack.TRACK1, false);
		tracks.EnableTrack(MSRTrack.TRACK2, true);
		sends(() -> reader.SetMSRTrackSelection(tracks), "GnMTS000101#");

		// AES key: written after its length in hex; read as text, and taken with its length for MSR decryption.
		sends(() -> reader.SetAESKey("0123456789ABCDEF"), "GnMKS10#0123456789ABCDEF#");
		reads("GnMKG", "KEY", reader::GetAESKey, "KEY");
		sim.on("GnMkG", b(0));
		assertTrue(reader.EnableDecryptMSRData(true, null, null));
		assertTrue(reader.isDecryptRequired());
		assertArrayEquals(Arrays.copyOf("KEY".getBytes(), 16), reader.requestDecryptKey());
		assertTrue(reader.EnableDecryptMSRData(true, "0123456789ABCDEF0123456789", AESBitLengths.AES_192_BITS));
		assertArrayEquals("0123456789ABCDEF01234567".getBytes(), reader.requestDecryptKey());

		// Wi-Fi texts end with CR; the certificate goes after its length in two bytes and comes back the same way.
		sends(() -> reader.SetWiFiServerIPAddress("10.0.0.2"), "GwSIS10.0.0.2\r");
		sends(() -> reader.SetWiFiServerIPAddress(null), "GwSIS0.0.0.0\r");
		sends(() -> reader.SetWiFiServerURLAddress("scan.example"), "GwSUSscan.example\r");
		sends(() -> reader.SetWiFiServerPage("/in"), "GwSPS/in\r");
		sends(() -> reader.SetWiFiApSSID("KDC-AP"), "GwASSKDC-AP\r");
		sends(() -> reader.SetWiFiApPasscode(null), "GwAPS\r");
		reads("GwSIG", "10.0.0.2", reader::GetWiFiServerIPAddress, "10.0.0.2");
		reads("GwSUG", "scan.example", reader::GetWiFiServerURLAddress, "scan.example");
		reads("GwSPG", "/in", reader::GetWiFiServerPage, "/in");
		reads("GwASG", "KDC-AP", reader::GetWiFiApSSID, "KDC-AP");
		reads("GwAPG", "secret12", reader::GetWiFiApPasscode, "secret12");
		sends(() -> reader.SetWiFiCertification(new byte[]{1, 2, 0x40}), "GwSCS\0\u0003\u0001\u0002@");
		sim.on("GwSCG", b(0, 3, 1, 2, 0x40));
		assertArrayEquals(b(1, 2, 0x40), reader.GetWiFiCertification());

		// Social-distance key: eight hex digits, read back in upper case.
		sends(() -> reader.SetSDFindingCustomKeyData("0a1b2c3d"), "bTS7S0a1b2c3d#");
		reads("bTS7G", "0a1b2c3d", reader::GetSDFindingCustomKeyData, "0A1B2C3D");
		reads("bTS7G", "0a1b2c", reader::GetSDFindingCustomKeyData, null);
		reads("GoBP", "TESTDATA", reader::ReadTestData, "TESTDATA");

		// A raw command: its reply with the status, a refusal, or nothing when not waiting.
		sim.on("Zq1", b(7, 0x40));
		KDCRawResult raw = reader.SendKDCCommand("Zq1".getBytes(), 1000, false);
		assertTrue(raw.GetStatus());
		assertArrayEquals(b(7, 0x40), raw.GetRawResult());
		raw = reader.SendKDCCommand("Zq2".getBytes(), 1000, true);
		assertFalse(raw.GetStatus());
		assertNull(raw.GetRawResult());

		// The wake-up test: NUL bytes, then 'W' until the reader answers; debug logging shows each try.
		KDCReader.EnableDebug(DebugCategory.KDC_READER, true);
		WakeResult wake = reader.doWakeupTest(3, 300, 2);
		assertTrue(wake.GetStartTimestamp() > 0);
		assertEquals(1, wake.GetTryTimestamps().size());
		assertEquals(1, wake.GetAckTimestamps().size());
		assertTrue(ShadowLog.getLogsForTag("KDCDeviceAgent").stream().anyMatch(l -> l.msg.equals("WakeupKDC")));
		KDCReader.EnableDebug(DebugCategory.KDC_READER, false);
		ShadowLog.clear();
		sim.setSilent(true);
		wake = reader.doWakeupTest(0, 100, 2);
		assertEquals(2, wake.GetTryTimestamps().size());
		assertEquals(Collections.emptyList(), wake.GetAckTimestamps());
		assertTrue(ShadowLog.getLogsForTag("KDCDeviceAgent").stream().noneMatch(l -> l.msg.equals("WakeupKDC")));
		sim.setSilent(false);

		// Sent without waiting for an answer.
		assertNull(reader.SendKDCCommand("Zq3".getBytes(), 0, false));
		ReaderFixture.await(() -> sim.commands().contains("Zq3"));
		reader.SetUSBMode(USBMode.USB_HID);
		ReaderFixture.await(() -> sim.commands().contains("GnUS2#"));
	}

	@Test
	public void refusedValues() throws Exception {
		int mark = sim.commands().size();
		// A menu password is five characters of PasswordValue (any case), or "0"/null for none.
		assertFalse(reader.SetMenuPassword("AB@12"));
		assertFalse(reader.SetMenuPassword("AB12"));
		assertFalse(reader.SetSDFindingCustomKeyData("0a1b2c3g"));
		assertFalse(reader.SetSDFindingCustomKeyData("0a1b2c3d4"));
		assertFalse(reader.SetLEDStateEx(Collections.emptyList()));
		assertFalse(reader.SetKDCConnectionMode(null));
		assertEquals(Collections.emptyList(), since(mark));
		sends(() -> reader.SetMenuPassword("ab1z9"), "GW1AB1Z9#");
		sends(() -> reader.SetMenuPassword(null), "GW0");

		// Scan timeouts are brought into 100..10000 ms.
		sends(() -> reader.SetScanTimeout(50), "T64#");
		sends(() -> reader.SetScanTimeout(20000), "T2710#");

		// Refused by the reader: the setter says so, and the memory configuration is not set unconfirmed.
		sim.refuse("GFCC");
		mark = sim.commands().size();
		assertFalse(reader.EnableBeepSound(true));
		assertFalse(reader.SetMemoryConfiguration(MemoryConfiguration.MEMORY_1M_3M));
		assertNull(reader.GetUSBMode());
		assertFalse(reader.IsKDCChargingStatus());
		assertNull(reader.ReadTestData());
		assertEquals(Arrays.asList("Gb1", "GFCC", "GnUG", "GVb", "GoBP"), since(mark));
		reads("GnUG", b(1), reader::GetUSBMode, USBMode.USB_DISK);
	}

	/** The setter, acknowledged by the reader, returns true having written exactly these commands. */
	private void sends(Callable<Boolean> setter, String... commands) throws Exception {
		for (String command : commands) sim.on(command, (byte[]) null);
		int mark = sim.commands().size();
		assertTrue(commands[0], setter.call());
		assertEquals(Arrays.asList(commands), since(mark));
	}

	/** Given this reply to its command, the getter returns the value. */
	private void reads(String command, byte[] reply, Callable<?> getter, Object expected) throws Exception {
		sim.on(command, reply);
		assertEquals(command, expected, getter.call());
	}

	private void reads(String command, String reply, Callable<?> getter, Object expected) throws Exception {
		reads(command, reply == null ? null : reply.getBytes(), getter, expected);
	}

	/** A setting written as code + 1/0 and read as one byte 1/0. */
	private void flag(String set, Predicate<Boolean> setter, String get, Callable<Boolean> getter) throws Exception {
		sends(() -> setter.test(true), set + "1");
		sends(() -> setter.test(false), set + "0");
		reads(get, b(1), getter, true);
		reads(get, b(0), getter, false);
	}

	/** A Bluetooth option written as code + 1/0 and read as its bit of the bT0 byte. */
	private void bit(String set, Predicate<Boolean> setter, int mask, Callable<Boolean> getter) throws Exception {
		sends(() -> setter.test(true), set + "1");
		reads("bT0", b(mask), getter, true);
		reads("bT0", b(~mask & 0xFF), getter, false);
	}

	/** Value, wire number, value, wire number...: each is written by the format and read back from its number. */
	@SuppressWarnings("unchecked")
	private <T> void value(String set, Function<T, Boolean> setter, String get, Callable<T> getter, Object... pairs) throws Exception {
		for (int i = 0; i < pairs.length; i += 2) {
			T v = (T) pairs[i];
			int wire = (Integer) pairs[i + 1];
			sends(() -> setter.apply(v), String.format(Locale.US, set, wire));
			reads(get, wire > 0xFF ? b(wire >> 8, wire & 0xFF) : b(wire), getter, v);
		}
	}

	private List<String> since(int mark) {
		List<String> commands = sim.commands();
		return commands.subList(mark, commands.size());
	}

	private static byte[] b(int... values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
		return bytes;
	}
}
