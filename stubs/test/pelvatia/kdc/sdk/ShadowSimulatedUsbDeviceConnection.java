package pelvatia.kdc.sdk;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Device stand-in: a connection to a USB device leads to the SimulatedReader registered for the
 * device's name, and behaves as a real device does. A queued IN request completes with whatever
 * the reader has sent, up to the request's length; Robolectric's own shadow completes it only once
 * the whole buffer is filled. A request shorter than the packet the reader sends fails, as a real
 * one overflows. Bulk OUT writes go to the reader; as the host may write a command byte by byte
 * with pauses, the bytes are passed on once the host has been quiet for a moment.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowSimulatedUsbDeviceConnection extends ShadowUsbDeviceConnection {
	private static final long QUIET_MILLIS = 300;

	@RealObject
	private UsbDeviceConnection realConnection;

	private SimulatedReader reader;
	private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
	private UsbRequest queued;
	private ByteBuffer queuedBuffer;
	private int queuedLength;
	private int queuedPacketSize;
	private boolean closed;

	private final ByteArrayOutputStream written = new ByteArrayOutputStream();
	private final ScheduledExecutorService writer = Executors.newSingleThreadScheduledExecutor();
	private ScheduledFuture<?> flush;

	@Implementation
	protected void __constructor__(UsbDevice device) {
		Shadow.invokeConstructor(UsbDeviceConnection.class, realConnection, ClassParameter.from(UsbDevice.class, device));
		reader = SimulatedReader.forAddress(device.getDeviceName());
		if (reader == null) return;
		reader.setLink(new SimulatedReader.Link() {
			@Override
			public void deliver(byte[] bytes) {
				receive(bytes);
			}

			@Override
			public void close() {
				// The reader is unplugged.
				ShadowSimulatedUsbDeviceConnection.this.close();
			}
		});
	}

	private synchronized void receive(byte[] bytes) {
		incoming.write(bytes, 0, bytes.length);
		notifyAll();
	}

	/** Called by the request shadow; one request is queued at a time. */
	synchronized boolean queue(UsbRequest request, ByteBuffer buffer, int length, int maxPacketSize) {
		if (closed) return false;
		queued = request;
		queuedBuffer = buffer;
		queuedLength = length;
		queuedPacketSize = maxPacketSize;
		notifyAll();
		return true;
	}

	synchronized void cancel(UsbRequest request) {
		if (queued == request) queued = null;
	}

	/** Waits for the queued request to complete; an interrupt does not end the wait, as on a device. */
	@Implementation
	protected synchronized UsbRequest requestWait(long timeout) throws TimeoutException {
		long end = System.currentTimeMillis() + timeout;
		boolean interrupted = false;
		try {
			while (!closed && (queued == null || incoming.size() == 0)) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) throw new TimeoutException();
				try {
					wait(left);
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
			byte[] bytes = incoming.toByteArray();
			if (closed || queuedLength < Math.min(bytes.length, queuedPacketSize)) return null;
			// Like the platform's queue(ByteBuffer, int): data from index 0, position = bytes read.
			int n = Math.min(bytes.length, queuedLength);
			// array() works only for a heap buffer. A direct ByteBuffer, which Android's requests
			// accept, throws UnsupportedOperationException here.
			System.arraycopy(bytes, 0, queuedBuffer.array(), 0, n);
			queuedBuffer.position(n);
			incoming.reset();
			incoming.write(bytes, n, bytes.length - n);
			UsbRequest request = queued;
			queued = null;
			return request;
		} finally {
			if (interrupted) Thread.currentThread().interrupt();
		}
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}

	/** Only OUT transfers are played; the host reads through requests. */
	@Implementation
	protected synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		// The timeout is ignored: this returns length at once, while Android blocks until the
		// transfer ends or the timeout passes. An IN endpoint gives -1 here, where Android would
		// read into the buffer.
		if (closed || reader == null || endpoint.getDirection() != UsbConstants.USB_DIR_OUT) return -1;
		written.write(buffer, offset, length);
		if (flush != null) flush.cancel(false);
		flush = writer.schedule(this::flushWritten, QUIET_MILLIS, TimeUnit.MILLISECONDS);
		return length;
	}

	private void flushWritten() {
		byte[] bytes;
		synchronized (this) {
			bytes = written.toByteArray();
			written.reset();
		}
		if (bytes.length > 0) reader.onWrite(bytes);
	}

	@Implementation
	protected synchronized void close() {
		closed = true;
		writer.shutdown();
		notifyAll();
	}
}
