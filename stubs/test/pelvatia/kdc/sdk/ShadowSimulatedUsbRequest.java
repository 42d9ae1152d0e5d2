package pelvatia.kdc.sdk;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;

/**
 * Device stand-in: a request on a connection played by ShadowSimulatedUsbDeviceConnection. Queueing
 * returns at once, as on a device; the connection completes the request in requestWait.
 */
@Implements(UsbRequest.class)
public class ShadowSimulatedUsbRequest {
	@RealObject
	private UsbRequest realRequest;

	private ShadowSimulatedUsbDeviceConnection connection;
	private int maxPacketSize;

	@Implementation
	protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
		this.connection = Shadow.extract(connection);
		maxPacketSize = endpoint.getMaxPacketSize();
		// Always succeeds here, unlike Android's UsbRequest, whose initialize returns false when
		// native setup fails.
		return true;
	}

	@Implementation
	protected boolean queue(ByteBuffer buffer, int length) {
		return connection != null && connection.queue(realRequest, buffer, length, maxPacketSize);
	}

	@Implementation
	protected void close() {
		if (connection != null) connection.cancel(realRequest);
		connection = null;
	}
}
