/*
 * Shared setup for Robolectric tests that talk to a reader: bondedDevice makes the shadowed
 * adapter report one bonded classic device, reader registers the SimulatedReader's replies to the
 * connect-time queries at the same address, and await polls a condition while letting the main
 * looper run.
 */
package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.Date;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: a bonded reader played by the SimulatedReader, and waits on other threads. */
final class ReaderFixture {
	static final String ADDRESS = "00:11:22:33:44:55";
	/**
	 * Returned for the M query, and used by PacketParsingTest as the device info serial.
	 */
	static final String SERIAL = "A1B2C3D4E5";
	/** Feature string of a 2D reader with MSR and NFC (PROTOCOL.md §4.6), without Bluetooth firmware query. */
	static final String FEATURES_2D = "KDC470,1,1,0,1,0,0,0,0,1,0,1,0,0,0,0,0,1";
	static final String FEATURES_1D = "KDC200,0,0,0,0,0,0,0,0,1,0,1,0,0,0,0,0,0";
	/**
	 * Deprecated constructor: the year counts from 1900 and the month from zero, in the local time
	 * zone, with whole seconds only.
	 */
	static final Date TIME = new Date(124, 4, 15, 15, 30, 45);

	/**
	 * Holds only static members, so it is never instantiated.
	 */
	private ReaderFixture() {
	}

	/** Turns Bluetooth on and bonds one classic device with this name. */
	static BluetoothDevice bondedDevice(String name) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Both the state and the enabled flag are set, so either check on the adapter sees
		// Bluetooth on.
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName(name);
		shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		return device;
	}

	/** A reader that answers the queries made while connecting (PROTOCOL.md §4.5). */
	static SimulatedReader reader(String features) {
		// Removes readers registered by an earlier test before this one is registered.
		SimulatedReader.clear();
		// Each on() pairs a command with its reply; null gives a reply with no data bytes.
		return SimulatedReader.atAddress(ADDRESS)
				.on("M", SERIAL)
				.on("IC", features)
				.on("V", "3.05.10")
				.on("w1#", (byte[]) null)
				.on("GnMDS1#", (byte[]) null)
				.on("GRQN", new byte[]{0})
				.on("GnIQ", (byte[]) null);
	}

	/** Waits up to five seconds for the condition, running the main looper meanwhile. */
	static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			// Runs queued main-thread work first, so callbacks posted by the code under test can
			// meet the condition.
			ShadowLooper.idleMainLooper();
			if (condition.call()) return;
			// Polls every 20 ms; past the five seconds the loop ends and the test fails.
			Thread.sleep(20);
		}
		fail("condition not met in time");
	}
}
