/*
 * Package-internal callbacks through which a transport reports connection state, raw received
 * bytes, scan results and errors. KDCBluetoothConnection calls the first two from its own threads,
 * never under its lock.
 */
package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

/**
 * Callbacks from a connection to the reader and the agents.
 */
interface KDCConnectionObserver {
	interface ConnectionStateListenerEx2 {
		void onConnectionChangedEx(KDCDevice device, int state, Bundle extras);
	}

	interface HandleDataListener {
		/**
		 * Only the first length bytes of buffer are valid, and the Bluetooth transport reuses
		 * buffer for the next chunk.
		 */
		void onHandleReceivedData(byte[] buffer, int length);
	}

	interface ScanListener {
		void onDeviceScanned(String type, String subType, String name, BluetoothDevice device, String data);

		void onScanFailed(int errorCode);
	}

	interface ErrorListener {
		void onError(KDCDevice device, int errorCode);
	}
}
