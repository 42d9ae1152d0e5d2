/*
 * Drives KDCConnectionDeviceAgent directly through an in-memory connection that hands each written
 * command to a SimulatedReader and feeds back every array the reader sends as one read. setUp
 * builds the reader with the 2D feature string and wires the connection and a PacketParsingTest
 * listener into the agent. It then initializes the agent with device info parsed from the same
 * features, so agent and simulator agree on the model. The tests cover how a reply ends (ACK, NAK,
 * expected length, timeout), replies split over reads, barcode packets arriving while a command
 * waits, and KPOS frames whose CRC does not match.
 */
package pelvatia.kdc.sdk;

import android.os.IBinder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.*;

/** The command layer: KDCConnectionDeviceAgent sending commands to the simulated reader and taking its replies. */
@RunWith(RobolectricTestRunner.class)
public class CommandLayerTest {
	/**
	 * JUnit makes a new instance for each test method, so every test starts with a fresh agent and
	 * an empty listener.
	 */
	private final KDCConnectionDeviceAgent agent = new KDCConnectionDeviceAgent(RuntimeEnvironment.getApplication());
	private final PacketParsingTest.Listener listener = new PacketParsingTest.Listener();
	private SimulatedReader sim;
	private SimConnection connection;

	/** A connection whose every write reaches the simulated reader and whose every send from it is one read. */
	private static class SimConnection implements KDCConnection {
		private final SimulatedReader sim;
		/**
		 * Volatile because the simulator's link may run on the replyToNextWrite thread while the
		 * agent sets the listener from its own thread.
		 */
		private volatile KDCConnectionObserver.HandleDataListener dataListener;

		SimConnection(SimulatedReader sim) {
			this.sim = sim;
			// Each call of the link becomes exactly one read of the whole array; bytes sent while
			// no listener is set are dropped.
			sim.setLink(bytes -> {
				// The field is read once, so a concurrent change cannot null it between the check
				// and the call.
				KDCConnectionObserver.HandleDataListener l = dataListener;
				if (l != null) l.onHandleReceivedData(bytes, bytes.length);
			});
		}

		@Override public boolean writeCommand(byte[] command, long waitMsec) {
			// The clone lets the simulator keep the bytes as written even if the caller later
			// reuses its array.
			sim.onWrite(command.clone());
			// Writes always succeed here, so a command can fail only through the reply or its
			// absence.
			return true;
		}
		@Override public void setHandleDataListener(KDCConnectionObserver.HandleDataListener l) { dataListener = l; }
		@Override public boolean isConnected() { return true; }
		@Override public boolean isWakeupNeeded() { return false; }
		@Override public void start() {}
		@Override public boolean connect(KDCDevice device) { return true; }
		@Override public boolean connect(KDCDevice device, boolean autoConnect) { return true; }
		@Override public void stop(boolean isUserRequest) {}
		@Override public boolean isConnecting() { return false; }
		@Override public boolean isSecureSocket() { return false; }
		@Override public void enableSecureSocket(boolean enable) {}
		@Override public void enableConnectionStateListener(boolean enable) {}
		@Override public void enableHandleDataListener(boolean enable) {}
		@Override public KDCDevice getDevice() { return null; }
		@Override public void setService(String key, IBinder service) {}
		@Override public KDCDeviceInfo getCachedKDCDeviceInfo() { return null; }
		@Override public void setCachedKDCDeviceInfo(KDCDeviceInfo info) {}
		@Override public void release() {}
	}

	@Before
	public void setUp() {
		// The simulator and the agent's device info use the same feature string.
		sim = ReaderFixture.reader(ReaderFixture.FEATURES_2D);
		connection = new SimConnection(sim);
		agent.setConnection(connection);
		agent.setAgentListener(listener);
		device(ReaderFixture.FEATURES_2D);
	}

	@After
	public void tearDown() {
		SimulatedReader.clear();
	}

	/**
	 * Rebuilds the device info from a feature string and reinitializes the agent, which lets a
	 * test switch models, as kposFrameWithBadCrcDropped does.
	 */
	private void device(String features) {
		KDCDeviceInfo info = new KDCDeviceInfo(ReaderFixture.SERIAL);
		info.parseModelFeatureStr(features);
		agent.initialize(info, new KDCSyncOptions());
	}

	/** Silences the reader's own answers; once the host has written its next command, sends these reads. */
	private void replyToNextWrite(byte[]... reads) {
		// In silent mode the simulator gives no scripted answer, so the only reply is the reads
		// passed here.
		sim.setSilent(true);
		// The count is taken before the thread starts, so a write made before the thread first
		// runs is still seen.
		int written = sim.received().size();
		Thread thread = new Thread(() -> {
			// Polls every 5 ms for up to 5 seconds; on timeout the reads are sent anyway.
			long end = System.currentTimeMillis() + 5000;
			while (sim.received().size() == written && System.currentTimeMillis() < end) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					return;
				}
			}
			for (byte[] read : reads) sim.send(read);
		});
		thread.setDaemon(true);
		thread.start();
	}

	private static byte[] bytes(String text) {
		// ISO-8859-1 maps each char below 256 to exactly one byte.
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}

	@Test
	public void replyEndsWithAckOrNak() {
		KDCCommandResult result = agent.execCommand(new KDCCommand("M"));
		assertTrue(result.getStatus());
		assertEquals(ReaderFixture.SERIAL, result.getResult());

		// A lone ACK gives no bytes; NAK fails.
		assertTrue(agent.execCommand(new KDCCommand("w", 1).setTerminator("#")).getStatus());
		// The same command again: a reply that is only an ACK leaves the raw result null.
		assertNull(agent.execCommand(new KDCCommand("w", 1).setTerminator("#")).getRawResult());
		result = agent.execCommand(new KDCCommand("GRUQ"));
		assertFalse(result.getStatus());
		assertNull(result.getRawResult());

		// An ACK byte inside the read is payload.
		sim.on("GnS1", new byte[]{0, 1, 0, SimulatedReader.ACK});
		result = agent.execCommand(new KDCCommand("GnS", true));
		assertArrayEquals(new byte[]{0, 1, 0, SimulatedReader.ACK}, result.getRawResult());
		// The recorded commands carry their appended parameter and terminator, for example w plus
		// 1 plus # gives w1#.
		assertEquals(Arrays.asList("M", "w1#", "w1#", "GRUQ", "GnS1"), sim.commands());

		// No reply within the wait time fails, and the agent is idle again.
		sim.setSilent(true);
		// A 200 ms wait keeps the timeout case quick.
		assertFalse(agent.execCommand(new KDCCommand("B").setWaitTime(200)).getStatus());
		assertFalse(agent.isBusy());
	}

	@Test
	public void replyLongerThanOneRead() {
		// The serial is split into A1B2C and 3D4E5@; the agent joins the reads, and the trailing @
		// ends the reply without becoming part of the result.
		replyToNextWrite(bytes("A1B2C"), bytes("3D4E5@"));
		assertEquals(ReaderFixture.SERIAL, agent.execCommand(new KDCCommand("M")).getResult());

		// With the expected length set, an ACK ending a read does not end a shorter reply.
		byte[] symbology = {1, (byte) 0xFF, (byte) 0xFF, SimulatedReader.ACK, 0, 0, 7, (byte) 0xFF};
		replyToNextWrite(Arrays.copyOf(symbology, 4), SimulatedReader.concat(Arrays.copyOfRange(symbology, 4, 8), new byte[]{SimulatedReader.ACK}));
		// With a length of 8, the ACK that ends the first read at index 3 is kept as payload, and
		// the reply ends only after all eight bytes.
		KDCCommandResult result = agent.execCommand(new KDCCommand("s").setResponseLength(8));
		assertTrue(result.getStatus());
		assertArrayEquals(symbology, result.getRawResult());
	}

	@Test
	public void dataPacketWhileCommandWaits() {
		byte[] packet = SimulatedReader.dataPacket(0x03, true, 0x1B, bytes("12345678"), ReaderFixture.TIME);
		// The data packet arrives before the version reply; it has to go to the listener, and only
		// 3.05.10 ends the command.
		replyToNextWrite(packet, bytes("3.05.10@"));
		KDCCommandResult result = agent.execCommand(new KDCCommand("V"));
		assertTrue(result.getStatus());
		assertEquals("3.05.10", result.getResult());
		assertEquals(1, listener.data.size());
		assertEquals("12345678", listener.data.get(0).GetBarcodeData());
		assertEquals(KDCConstants.Symbology.CODE128, listener.data.get(0).GetBarcodeSymbology());
	}

	@Test
	public void kposFrameWithBadCrcDropped() {
		// Reinitializes the agent with a KDC500 feature string before a KPOS command is run.
		device("KDC500,0,0,0,0,0,0,0,0,0,0,1,1,0,0,0,0,0");
		byte[] badEvent = SimulatedReader.posFrame('E', 0x410B, 267, new byte[]{0, 0, 0, 1, '9'});
		// Flipping a bit of the last byte, part of the CRC, makes the event fail its check.
		badEvent[badEvent.length - 1] ^= 1;
		byte[] badReply = SimulatedReader.posFrame('S', 0x410B, 5, null);
		// This time the second-to-last byte changes, so the bad reply with result 5 is dropped
		// too.
		badReply[badReply.length - 2] ^= 1;
		// All three frames in one read: each frame takes its own length, the rest starts the next.
		replyToNextWrite(SimulatedReader.concat(SimulatedReader.concat(badEvent, badReply), SimulatedReader.posFrame('S', 0x410B, 0, null)));
		// Only the third frame, a valid reply with result 0, can complete the command.
		KPOSCommandResult result = agent.execCommand(new KPOSCommand(new byte[]{0x41, 0x0B}));
		assertTrue(result.getStatus());
		assertEquals(0, result.getResultCode());
		assertTrue(listener.posData.isEmpty());
	}
}
