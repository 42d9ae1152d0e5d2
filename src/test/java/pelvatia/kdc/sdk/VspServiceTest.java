/*
 * Robolectric tests that drive KDCReader in EzVSP mode through the library's service, with a
 * SimulatedReader answering for a bonded Bluetooth device. Before each test, setUp copies the
 * services and action filters of the library's manifest into the shadow package manager, so
 * intents are resolved by action as they are on a device; register adds further components the
 * same way. Most tests build the simulated reader first and then a KDCReader from vspReader, start
 * or bind the service and activate communication, and then wait through ReaderFixture.await for
 * the listeners to fill the shared lists before asserting. JUnit makes a new instance for every
 * test, so those lists start empty each time; tearDown clears the simulated readers that
 * SimulatedReader keeps statically.
 */
package pelvatia.kdc.sdk;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.manifest.AndroidManifest;
import org.robolectric.manifest.IntentFilterData;
import org.robolectric.manifest.ServiceData;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** KDCReader through EzVSPService: the service found by its actions, bound, and the reader behind it. */
@RunWith(RobolectricTestRunner.class)
public class VspServiceTest {
	private static final KVSPServiceInfo.KVSPState CONNECTED = KVSPServiceInfo.KVSPState.CONNECTED;
	private static final KVSPServiceInfo.KVSPState SERVICE_NOT_EXIST = KVSPServiceInfo.KVSPState.SERVICE_NOT_EXIST;

	private Application app;
	/**
	 * Holds every state code reported to stateListener, in order. The tests compare the whole
	 * list, so Collections.singletonList(CONNECTED) means exactly one report.
	 */
	private final List<KVSPServiceInfo.KVSPState> states = new CopyOnWriteArrayList<>();
	/**
	 * Both readers in remoteServiceSharedByTwoClients use this one listener, so their reports land
	 * in the same list and states.size() == 2 marks the second reader's report.
	 */
	private final KVSPServiceStateListener stateListener = info -> states.add(info.GetStateCode());
	/**
	 * Raw connection state values in the order they arrive. The tests wait for 3 before checking a
	 * started or bound reader, and for 0 after Disconnect.
	 */
	private final List<Integer> connectionStates = new CopyOnWriteArrayList<>();
	private final List<String> barcodes = new CopyOnWriteArrayList<>();
	/**
	 * Passed as activations::incrementAndGet, so every activation callback the reader makes adds
	 * one; the tests wait on the count.
	 */
	private final AtomicInteger activations = new AtomicInteger();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Runs before each test because Robolectric gives each test a fresh application and
		// package manager, so the registrations don't carry over.
		registerManifestServices();
	}

	@After
	public void tearDown() {
		// SimulatedReader keeps its readers in static state, which outlives the test, so it is
		// cleared after each one.
		SimulatedReader.clear();
	}

	/**
	 * Registers the services the library's manifest declares, with their actions. In its binary
	 * resource mode Robolectric 4.18 installs the app's components only from a compiled resource
	 * APK (android_resource_apk); a manifest file alone gives it no services.
	 */
	private void registerManifestServices() {
		// Only the manifest file is parsed (no resource or asset directory), and the relative path
		// resolves against the working directory, so the tests must run from the module root.
		for (ServiceData service : new AndroidManifest(Paths.get("src/main/AndroidManifest.xml"), null, null).getServices()) {
			for (IntentFilterData filter : service.getIntentFilters()) {
				// Each filter is registered on its own; a service with two filters gets its
				// component added once and both filters attached.
				register(new ComponentName(app.getPackageName(), service.getName()), filter.getActions().toArray(new String[0]));
			}
		}
	}

	private void register(ComponentName name, String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) filter.addAction(action);
		// The IfNotPresent call leaves an existing component in place, so calling register again
		// for the same name only adds another filter.
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
		shadowOf(app.getPackageManager()).addIntentFilterForService(name, filter);
	}

	/** A reader on the simulated device that reports its connection states and barcodes here. */
	private KDCReader vspReader() {
		KDCReader reader = new KDCReader();
		reader.SetKDCConnectionListener((device, state) -> connectionStates.add(state));
		reader.SetBarcodeDataReceivedListener(data -> barcodes.add(data.GetBarcodeData()));
		// The tests rely on this succeeding; startVSPServiceConnectsThroughService then expects
		// GetConnectionMode to report EZVSP.
		assertTrue(reader.SetVSPServiceContext(app));
		return reader;
	}

	/**
	 * Bonds the device before the simulated reader is made, so it has to be called before
	 * vspReader in the tests that connect.
	 */
	private static SimulatedReader simulatedReader() {
		ReaderFixture.bondedDevice("KDC470[A1B2C3]");
		// on("Iv", "B1234") sets the answer to command Iv. The tests read B1234 back through
		// GetKDCFirmwareBuild, and bindVSPServiceAndDeactivation checks that Iv is not sent while
		// deactivated.
		return ReaderFixture.reader(ReaderFixture.FEATURES_2D).on("Iv", "B1234");
	}

	private static byte[] barcode(String text) {
		// ISO-8859-1 gives one byte per character, so the packet carries exactly the text's
		// characters; for example, "12345678" becomes 8 bytes.
		return SimulatedReader.dataPacket(0x03, true, 0x1B, text.getBytes(StandardCharsets.ISO_8859_1), ReaderFixture.TIME);
	}

	@Test
	public void startVSPServiceConnectsThroughService() throws Exception {
		SimulatedReader sim = simulatedReader();
		KDCReader reader = vspReader();
		assertEquals(KDCConstants.ConnectionMode.EZVSP, reader.GetConnectionMode());
		// Communication is activated, with no callback, before the start, so the reader may query
		// the device once connected. A deactivated reader sends no command, as
		// bindVSPServiceAndDeactivation shows.
		reader.ActivateVSPCommunication(null);
		reader.StartVSPService(stateListener);
		ReaderFixture.await(() -> connectionStates.contains(3));

		// Robolectric lists bound services with the started ones.
		List<Intent> started = shadowOf(app).getAllStartedServices();
		assertEquals(KVSPConstants.ACTION_START, started.get(0).getAction());
		assertEquals(KVSPConstants.ACTION_BIND, started.get(1).getAction());
		// The component was resolved by action from the manifest registration in setUp; no intent
		// here names EzVSPService directly.
		assertEquals(EzVSPService.class.getName(), started.get(0).getComponent().getClassName());
		assertEquals(Collections.singletonList(CONNECTED), states);
		assertTrue(reader.IsConnected());
		assertEquals("KDC470", reader.GetKDCModelName());
		assertEquals("B1234", reader.GetKDCFirmwareBuild());
		// The packet comes from the device side and reaches the barcode listener asynchronously,
		// hence the wait.
		sim.send(barcode("12345678"));
		ReaderFixture.await(() -> barcodes.contains("12345678"));

		reader.Disconnect();
		ReaderFixture.await(() -> connectionStates.contains(0));
		assertFalse(reader.IsConnected());
		reader.Dispose();
	}

	@Test
	public void bindVSPServiceAndDeactivation() throws Exception {
		SimulatedReader sim = simulatedReader();
		KDCReader reader = vspReader();
		reader.ActivateVSPCommunication(activations::incrementAndGet);
		reader.BindVSPService(stateListener);
		ReaderFixture.await(() -> connectionStates.contains(3));
		assertEquals(Collections.singletonList(CONNECTED), states);
		// Only the bind intent is listed, so the count of 1 shows that no start intent was sent.
		assertEquals(1, shadowOf(app).getAllStartedServices().size());
		// The activation callback has run once by the time the connection is reported.
		assertEquals(1, activations.get());

		// Deactivated, the reader sends no command and drops what the service passes on.
		reader.DeactivateVSPCommunication();
		assertNull(reader.GetKDCFirmwareBuild());
		assertFalse(sim.commands().contains("Iv"));
		sim.send(barcode("1111"));
		// Gives the dropped packet time to arrive. The later check that barcodes equals exactly
		// ["2222"] then proves "1111" was discarded and not merely late.
		Thread.sleep(500);

		reader.ActivateVSPCommunication(activations::incrementAndGet);
		// Reactivation calls the new callback, taking the count from 1 to 2.
		ReaderFixture.await(() -> activations.get() == 2);
		assertEquals("B1234", reader.GetKDCFirmwareBuild());
		sim.send(barcode("2222"));
		ReaderFixture.await(() -> !barcodes.isEmpty());
		assertEquals(Collections.singletonList("2222"), barcodes);

		// Binding again replaces the earlier binding.
		reader.BindVSPService(stateListener);
		ReaderFixture.await(() -> states.size() == 2);
		// A single live connection after two binds shows the first was unbound when the second was
		// made.
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		reader.Dispose();
	}

	@Test
	public void serviceNotFoundOrAmbiguous() {
		KDCReader reader = vspReader();
		// Neither action resolves, so the listener hears SERVICE_NOT_EXIST twice and nothing is
		// started. No simulated reader is needed, since no connection is ever made.
		reader.StartVSPService("other.action.START", "other.action.BIND", stateListener);
		assertEquals(Arrays.asList(SERVICE_NOT_EXIST, SERVICE_NOT_EXIST), states);
		assertTrue(shadowOf(app).getAllStartedServices().isEmpty());

		// A second service answering the bind action: the reader binds to neither.
		register(new ComponentName("com.example.other", "com.example.other.VspService"), KVSPConstants.ACTION_BIND);
		// Cleared so that only the outcome of the next bind is compared.
		states.clear();
		reader.BindVSPService(stateListener);
		assertEquals(Collections.singletonList(KVSPServiceInfo.KVSPState.SECURITY_PROBLEM), states);
		reader.Dispose();
	}

	/**
	 * The service runs in another app: its binder is not local, so every call goes through the
	 * generated Proxy and Stub.onTransact, KDCDevice and KDCDeviceInfo as parcels. A second client
	 * binding to the connected service takes the device and its information from the service when
	 * it is activated.
	 */
	@Test
	public void remoteServiceSharedByTwoClients() throws Exception {
		// Only the host component registered below answers this action; EzVSPService's manifest
		// filters don't.
		String action = "com.example.vsphost.BIND";
		// Firmware 5.x makes a new-architecture model.
		SimulatedReader sim = simulatedReader().on("V", "5.01.00");
		// A real EzVSPService is created here, and its binder serves both clients.
		IBinder local = Robolectric.buildService(EzVSPService.class).create().get().onBind(new Intent(action));
		// A plain Binder has no local interface attached, so the client's asInterface falls back
		// to the Proxy; every transaction is handed on to the service's own binder.
		IBinder remote = new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return local.transact(code, data, reply, flags);
			}
		};
		ComponentName host = new ComponentName("com.example.vsphost", EzVSPService.class.getName());
		register(host, action);
		// Binding to the host component now yields the wrapping binder, not the service's own.
		shadowOf(app).setComponentNameAndServiceForBindService(host, remote);

		KDCReader first = vspReader();
		first.ActivateVSPCommunication(null);
		first.BindVSPService(action, stateListener);
		ReaderFixture.await(() -> connectionStates.contains(3));
		assertEquals("KDC470", first.GetKDCModelName());
		// Taken once the first reader is connected, to show later that the second reader's
		// activation sends nothing to the device.
		int commandCount = sim.commands().size();

		KDCReader second = vspReader();
		second.BindVSPService(action, stateListener);
		ReaderFixture.await(() -> states.size() == 2);
		assertEquals(Arrays.asList(CONNECTED, CONNECTED), states);
		// Before activation the second reader holds no device information, even though the service
		// is already connected.
		assertNull(second.GetKDCDeviceInfo());
		second.ActivateVSPCommunication(activations::incrementAndGet);
		ReaderFixture.await(() -> activations.get() == 1);

		KDCDeviceInfo info = second.GetKDCDeviceInfo();
		// A separate object, rebuilt from the parcel, yet its values match the first reader's.
		assertNotSame(first.GetKDCDeviceInfo(), info);
		assertEquals(ReaderFixture.SERIAL, info.GetSerialNumber());
		assertEquals("KDC470", info.GetModelName());
		assertEquals("5.01.00", info.GetFirmwareVersion());
		assertTrue(info.IsNewArchitectureModel());
		// An unchanged count means the information came from the service and not from new device
		// commands.
		assertEquals(commandCount, sim.commands().size());
		KDCDevice<?> device = second.GetCurrentDeviceEx();
		assertNotSame(first.GetCurrentDeviceEx(), device);
		assertEquals("CLASSIC", device.GetSubType());
		assertEquals(ReaderFixture.ADDRESS, ((BluetoothDevice) device.GetDevice()).getAddress());
		assertEquals("B1234", second.GetKDCFirmwareBuild());
		second.Dispose();
		first.Dispose();
	}
}
