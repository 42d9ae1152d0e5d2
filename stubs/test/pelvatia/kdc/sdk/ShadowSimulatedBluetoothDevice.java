package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.UUID;

/**
 * Device stand-in: a Bluetooth device whose RFCOMM sockets, secure or not, lead to the
 * SimulatedReader registered for its address. Robolectric's own shadow hands every caller one
 * shared socket; this one opens a new socket per call, as a real device does.
 */
@Implements(BluetoothDevice.class)
public class ShadowSimulatedBluetoothDevice extends ShadowBluetoothDevice {
	@RealObject
	private BluetoothDevice device;

	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
		// The UUID is ignored here, unlike Android, which looks up the service record for it;
		// every socket leads to the simulated reader, whatever the UUID.
		return open();
	}

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
		return open();
	}

	private BluetoothSocket open() {
		BluetoothSocket socket = ReflectionHelpers.callStaticMethod(ShadowBluetoothSocket.class, "create",
				ClassParameter.from(BluetoothDevice.class, device));
		SimulatedReader reader = SimulatedReader.forAddress(device.getAddress());
		if (reader != null) reader.attach(socket);
		return socket;
	}
}
