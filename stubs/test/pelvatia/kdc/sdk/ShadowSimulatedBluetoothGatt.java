package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Device stand-in: the GATT server of a BLE reader played by the SimulatedReader registered for
 * the device's address. It offers the UART service (TX for the host's writes, RX notifying the
 * host, with its CCCD), brings the link up a moment after the host connects, answers each TX write
 * from its own thread (Robolectric's shadow answers on the writer's thread, before the writer
 * waits), hands the reader each command the host wrote in 20-byte chunks in one piece, and sends
 * what the reader says as RX notifications of up to 20 bytes once the host enabled them.
 * SimulatedReader.hangUp drops the link. Without a SimulatedReader it is Robolectric's shadow.
 */
@Implements(BluetoothGatt.class)
public class ShadowSimulatedBluetoothGatt extends ShadowBluetoothGatt {
	static final UUID UART = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	static final UUID TX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	static final UUID RX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final int CHUNK = 20;
	// A command ends with a chunk shorter than CHUNK, or when no chunk follows for this long (the
	// host pauses up to 100 ms between the chunks of one command).
	private static final long QUIET_MS = 1000;

	@RealObject
	private BluetoothGatt gatt;
	private final ScheduledExecutorService device = Executors.newSingleThreadScheduledExecutor();
	private final ByteArrayOutputStream command = new ByteArrayOutputStream();
	private ScheduledFuture<?> quiet;
	private SimulatedReader reader;

	@Override
	public void setGattCallback(BluetoothGattCallback callback) {
		super.setGattCallback(callback);
		reader = SimulatedReader.forAddress(gatt.getDevice().getAddress());
		if (reader == null) return;
		BluetoothGattService uart = new BluetoothGattService(UART, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		uart.addCharacteristic(new BluetoothGattCharacteristic(TX,
				BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(CCCD,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
		rx.addDescriptor(cccd);
		uart.addCharacteristic(rx);
		addDiscoverableService(uart);
		allowCharacteristicNotification(rx);
		reader.setLink(new SimulatedReader.Link() {
			@Override
			public void deliver(byte[] bytes) {
				if (isClosed() || !Arrays.equals(cccd.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return;
				for (int i = 0; i < bytes.length; i += CHUNK) {
					rx.setValue(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + CHUNK)));
					callback.onCharacteristicChanged(gatt, rx);
				}
			}

			@Override
			public void close() {
				if (!isClosed()) callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
			}
		});
		device.schedule(() -> callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED),
				50, TimeUnit.MILLISECONDS);
	}

	@Implementation
	@Override
	protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (reader == null) return super.writeCharacteristic(characteristic);
		byte[] chunk = characteristic.getValue();
		// Without a larger MTU a write carries at most 20 bytes.
		if (chunk.length > CHUNK) return false;
		// Unlike Android, this accepts a write to any characteristic, RX included, without
		// checking that it allows writing. It also accepts a new write while an earlier one still
		// awaits onCharacteristicWrite. On Android, both cases return false.
		device.execute(() -> {
			getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
			if (quiet != null) quiet.cancel(false);
			command.write(chunk, 0, chunk.length);
			if (chunk.length < CHUNK) endCommand();
			else quiet = device.schedule(this::endCommand, QUIET_MS, TimeUnit.MILLISECONDS);
		});
		return true;
	}

	private void endCommand() {
		reader.onWrite(command.toByteArray());
		command.reset();
	}

	@Implementation
	@Override
	protected void close() {
		super.close();
		device.shutdown();
	}
}
