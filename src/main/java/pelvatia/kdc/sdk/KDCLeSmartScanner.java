/*
 * BLE scan contract: start with a listener and UUID strings, then stop.
 */
package pelvatia.kdc.sdk;

import java.util.List;

interface KDCLeSmartScanner {
	boolean startScan(KDCConnectionObserver.ScanListener scanListener, List<String> uuidList);

	void stopScan();
}
