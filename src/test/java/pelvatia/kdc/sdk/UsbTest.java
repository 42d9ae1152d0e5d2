/*
 * Tests KDCReader's USB host path under Robolectric, using shadowed UsbManager devices built as
 * CDC-ACM and toggling the USB host system feature per case. A SimulatedReader, also reachable
 * under the USB device name, answers behind the device. The cases cover listing, choosing the
 * connection mode, ConnectEx, a missing permission, and auto reconnect driven by attach and detach
 * broadcasts. Connection states arrive through the listener into a synchronized list, and
 * awaitState counts occurrences because states repeat across reconnects.
 */
package pelvatia.kdc.sdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsbManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** USB host through KDCReader, with the simulated reader behind the CDC device. */
@RunWith(RobolectricTestRunner.class)
public class UsbTest {
	private static final String NAME = "/dev/bus/usb/001/002";
	private static final String PRODUCT = "KDC470[A1B2C3]";

	private final List<Integer> states = Collections.synchronizedList(new ArrayList<>());
	private Application app;
	private ShadowUsbManager usbManager;
	private SimulatedReader sim;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
		usbManager = shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE));
		// The simulated reader is registered under NAME as well, so the USB connection to that
		// device reaches the same 2D reader.
		sim = ReaderFixture.reader(ReaderFixture.FEATURES_2D).alsoAt(NAME);
	}

	@After
	public void tearDown() {
		SimulatedReader.clear();
	}

	@Test
	public void listsAttachedReadersOnlyWithUsbHost() {
		UsbDevice kdc = device(NAME, 0x1C40, 0x0439);
		// Only the first vendor and product pair is listed; the other two devices differ in
		// product id or in vendor id and are left out.
		usbManager.addOrUpdateUsbDevice(kdc, true);
		usbManager.addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", 0x1C40, 0x0440), true);
		usbManager.addOrUpdateUsbDevice(device("/dev/bus/usb/001/004", 0x1C41, 0x0439), true);
		KDCReader reader = new KDCReader();
		reader.SetContext(app);

		List<KDCDevice<?>> devices = reader.GetAvailableDeviceListEx("AttachedUsbDevice");
		assertEquals(1, devices.size());
		assertSame(kdc, devices.get(0).GetDevice());
		assertEquals("USB", devices.get(0).GetType());
		assertEquals("USBDEVICE", devices.get(0).GetSubType());
		assertEquals(NAME, devices.get(0).GetDeviceName());
		assertEquals(PRODUCT, devices.get(0).GetKdcName());
		assertSame(kdc, reader.GetAvailableDeviceListEx("AttachedUsbDevice", UsbDevice.class).get(0).GetDevice());

		// The feature is checked again on each listing, so turning it off empties the list even
		// though the devices stay attached.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, false);
		assertTrue(reader.GetAvailableDeviceListEx("AttachedUsbDevice").isEmpty());
	}

	@Test
	public void setConnectionModeUsbHostNeedsTheFeature() {
		KDCReader reader = new KDCReader();
		reader.SetContext(app);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, false);
		// Without the feature the mode is refused with a nonzero code and the previous mode stays;
		// with the feature the call returns 0 and the connection becomes a KDCUsbConnection.
		assertEquals(61952, reader.SetConnectionMode(KDCConstants.ConnectionMode.USB_HOST));
		assertNotEquals(KDCConstants.ConnectionMode.USB_HOST, reader.GetConnectionMode());
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
		assertEquals(0, reader.SetConnectionMode(KDCConstants.ConnectionMode.USB_HOST));
		assertTrue(reader.getConnection() instanceof KDCUsbConnection);
	}

	@Test
	public void connectExFindsReaderThatAnswersCommandsAndSendsData() throws Exception {
		usbManager.addOrUpdateUsbDevice(device(NAME, 0x1C40, 0x0439), true);
		BlockingQueue<KDCData> barcodes = new LinkedBlockingQueue<>();
		KDCReader reader = new KDCReader();
		reader.SetContext(app);
		reader.SetBarcodeDataReceivedListener(barcodes::add);
		reader.SetKDCConnectionListenerEx((d, state) -> states.add(state));

		// ConnectEx with no argument finds the attached reader by itself and switches the mode to
		// USB host; the model, serial and firmware come from the simulated reader.
		assertTrue(reader.ConnectEx());
		assertTrue(reader.IsConnected());
		assertEquals(KDCConstants.ConnectionMode.USB_HOST, reader.GetConnectionMode());
		assertEquals(NAME, reader.GetConnectedDeviceEx().GetDeviceName());
		assertEquals("KDC470", reader.GetKDCModelName());
		assertEquals(ReaderFixture.SERIAL, reader.GetKDCSerialNumber());
		assertEquals("3.05.10", reader.GetKDCFirmwareVersion());

		// Polling with a timeout makes a missing delivery fail the test instead of hanging it.
		sim.send(SimulatedReader.dataPacket(0x03, true, 0x1B, "12345678".getBytes(StandardCharsets.ISO_8859_1), ReaderFixture.TIME));
		assertEquals("12345678", barcodes.poll(5, TimeUnit.SECONDS).GetData());

		reader.Disconnect();
		// A Disconnect made by the user is reported as state 0.
		awaitState(0, 1);
		assertFalse(reader.IsConnected());
	}

	@Test
	public void connectExOfUsbDeviceReachesTheReader() throws Exception {
		usbManager.addOrUpdateUsbDevice(device(NAME, 0x1C40, 0x0439), true);
		KDCReader reader = new KDCReader();
		reader.SetContext(app);
		reader.SetKDCConnectionListenerEx((d, state) -> states.add(state));

		assertTrue(reader.ConnectEx(reader.GetAvailableDeviceListEx("AttachedUsbDevice").get(0)));
		awaitState(3, 1);
		assertEquals(ReaderFixture.SERIAL, reader.GetKDCSerialNumber());

		// The cable pulled: the link is lost (4), not ended by the user (0), also once connected again.
		sim.hangUp();
		awaitState(4, 1);
		// awaitState counts occurrences, so the second cable pull must produce a new state 4.
		assertTrue(reader.ConnectEx());
		sim.hangUp();
		awaitState(4, 2);
		assertFalse(states.contains(0));
	}

	@Test
	public void readerWithoutPermissionIsReported() {
		UsbDevice kdc = device(NAME, 0x1C40, 0x0439);
		// Added without permission: both connect paths fail and report the same error code to the
		// error listener, and no connection is made.
		usbManager.addOrUpdateUsbDevice(kdc, false);
		KDCReader reader = new KDCReader();
		reader.SetContext(app);
		List<Integer> errors = new ArrayList<>();
		reader.SetKDCErrorListener((device, code) -> errors.add(code));

		assertFalse(reader.ConnectEx());
		assertFalse(reader.ConnectEx(reader.GetAvailableDeviceListEx("AttachedUsbDevice").get(0)));
		assertEquals(List.of(62464, 62464), errors);
		assertFalse(reader.IsConnected());
	}

	@Test
	public void autoReconnectConnectsOnAttachAndDisconnectsOnDetach() throws Exception {
		UsbDevice kdc = device(NAME, 0x1C40, 0x0439);
		KDCReader reader = new KDCReader();
		reader.SetContext(app);
		reader.SetKDCConnectionListenerEx((d, state) -> states.add(state));

		// 0 is the success return; enabling registers a receiver for attach broadcasts.
		assertEquals(0, reader.EnableUsbAutoReconnect(app, true));
		assertTrue(reader.IsUsbAutoReconnectEnabled());
		// Permission is granted before the broadcast so that the connect it triggers can open the
		// device.
		usbManager.addOrUpdateUsbDevice(kdc, true);
		app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, kdc));
		// Broadcasts are delivered on the main looper, which Robolectric runs only when it is
		// idled.
		ShadowLooper.idleMainLooper();
		awaitState(3, 1);
		assertTrue(reader.IsConnected());

		usbManager.removeUsbDevice(kdc);
		// A detach is reported as state 0, while a cable pull through hangUp reports 4.
		app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, kdc));
		ShadowLooper.idleMainLooper();
		awaitState(0, 1);
		assertFalse(reader.IsConnected());

		assertEquals(0, reader.EnableUsbAutoReconnect(app, false));
		assertFalse(reader.IsUsbAutoReconnectEnabled());
		// Disabling removes the attach receiver, so no receiver is left for the intent.
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)).isEmpty());
	}

	/** A CDC-ACM device: a communication interface and a data interface with bulk IN and OUT. */
	private static UsbDevice device(String name, int vendorId, int productId) {
		// Interface 0 is the communication interface with an interrupt IN endpoint; interface 1
		// carries the data over bulk endpoints, 0x81 IN and 0x01 OUT by the USB direction bit.
		UsbInterface comm = new UsbInterface(0, 0, "comm", UsbConstants.USB_CLASS_COMM, 2, 1);
		comm.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10)});
		UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
		data.setEndpoints(new UsbEndpoint[]{
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, "cdc", 0x80, 50);
		configuration.setInterfaces(new UsbInterface[]{comm, data});
		// The product string is the reader name with its id in brackets, which the listing returns
		// as GetKdcName; the serial stub gives every package the same serial.
		return new UsbDevice.Builder(name, vendorId, productId, UsbConstants.USB_CLASS_COMM, 0, 0, "KDC", PRODUCT, "1.00",
				new UsbConfiguration[]{configuration}, ReaderFixture.SERIAL, false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return ReaderFixture.SERIAL;
					}
				});
	}

	/** Waits until the listener has reported the state at least count times. */
	private void awaitState(int state, int count) throws Exception {
		// The synchronized list is copied before counting, so it is not iterated while listener
		// threads add to it.
		ReaderFixture.await(() -> Collections.frequency(new ArrayList<>(states), state) >= count);
	}
}
