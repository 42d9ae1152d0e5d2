/*
 * Single-method callback that is handed one KPOSData object per call.
 */
package pelvatia.kdc.sdk;

public interface KPOSDataReceivedListener {
	void POSDataReceived(KPOSData data);
}
