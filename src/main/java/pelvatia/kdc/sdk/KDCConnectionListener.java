/*
 * Public connection callback giving the Bluetooth device and its new state.
 */
package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothDevice;

public interface KDCConnectionListener {
	void ConnectionChanged(BluetoothDevice device, int state);
}
