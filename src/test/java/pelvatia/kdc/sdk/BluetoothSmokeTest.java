package pelvatia.kdc.sdk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSmokeTest {
	@After
	public void tearDown() {
		SimulatedReader.clear();
	}

	@Test
	public void connectReadsDeviceInfo() throws Exception {
		ReaderFixture.bondedDevice("KDC470[A1B2C3]");
		SimulatedReader sim = ReaderFixture.reader(ReaderFixture.FEATURES_2D);
		KDCReader reader = new KDCReader();
		assertTrue(reader.Connect());
		assertTrue(reader.IsConnected());
		assertEquals("KDC470", reader.GetKDCModelName());
		assertEquals(ReaderFixture.SERIAL, reader.GetKDCSerialNumber());
		System.out.println(sim.commands());
		reader.Disconnect();
	}
}
