/*
 * Drives ReaderExample against Robolectric's Bluetooth shadows and a SimulatedReader that answers
 * each command string with canned bytes. The adapter is switched on and holds one bonded classic
 * device whose name starts with KDC, so Connect picks it. A helper thread waits until the trigger
 * command arrives and then pushes three more reads. The test passes only if all four reads reach
 * the example's listeners within its timeouts.
 */
package pelvatia.kdc.example;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import pelvatia.kdc.sdk.SimulatedReader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs ReaderExample under Robolectric, with the simulated reader playing a bonded 2D reader with
 * MSR and NFC. Its trigger reads a barcode; another barcode, a card and a tag follow.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExampleTest {
	private static final String ADDRESS = "00:11:22:33:44:55";

	@After
	public void tearDown() {
		// SimulatedReader.clear is static, so it runs after every test to keep one test's
		// simulated reader out of the next.
		SimulatedReader.clear();
	}

	@Test
	public void runExample() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName("KDC470[A1B2C3]");
		// With the type CLASSIC, KDCBluetoothConnection.isClassicDevice accepts the device without
		// looking at service UUIDs.
		shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));

		// The answers to the queries made while connecting (PROTOCOL.md §4.5): serial number,
		// features (2D, MSR, NFC), firmware, packet data format, MSR format, NFC installed.
		byte[] trigger = packet(0x03, 0x1B, "12345678");
		// Each on(...) pairs a command string with its reply. The reply to "D", the trigger, is a
		// full data packet without its last byte.
		SimulatedReader reader = SimulatedReader.atAddress(ADDRESS)
				.on("M", "A1B2C3D4E5")
				.on("IC", "KDC470,1,1,0,1,0,0,0,0,1,0,1,0,0,0,0,0,1")
				.on("V", "3.05.10")
				.on("w1#", (byte[]) null)
				.on("GnMDS1#", (byte[]) null)
				.on("GRQN", new byte[]{1})
				.on("GRFS1", (byte[]) null)
				.on("D", Arrays.copyOf(trigger, trigger.length - 1));

		Thread user = new Thread(() -> {
			try {
				while (!reader.commands().contains("D")) Thread.sleep(20);
				for (byte[] read : new byte[][]{
						packet(0x03, 0x22, "HELLO-KDC"),
						packet(0x03, 0x7E, ";1234567890123456=2512?"),
						SimulatedReader.dataPacket(0xAA, true, 0x79, new byte[]{4, (byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF}, new Date())}) {
					// Reads are 300 ms apart, so all three arrive well inside run's ten-second
					// wait.
					Thread.sleep(300);
					reader.send(read);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		// As a daemon, the thread cannot keep the test JVM alive if run returns early.
		user.setDaemon(true);
		user.start();

		// Four is the trigger's barcode plus the barcode, card and tag sent by the helper thread.
		assertEquals(4, ReaderExample.run(4));
	}

	private static byte[] packet(int indicator, int type, String payload) {
		// ISO-8859-1 turns each character into exactly one byte, so the payload's byte length
		// equals its string length.
		return SimulatedReader.dataPacket(indicator, true, type, payload.getBytes(StandardCharsets.ISO_8859_1), new Date());
	}
}
