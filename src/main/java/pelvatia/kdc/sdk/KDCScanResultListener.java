/*
 * Bluetooth scan callbacks: one call per found device, or an error code.
 */
package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothDevice;

public interface KDCScanResultListener {
	void onDeviceScanned(KDCDevice<BluetoothDevice> device);

	void onScanFailed(int errorCode);
}
