/*
 * Single callback that hands over one KDCData item carrying GPS data.
 */
package pelvatia.kdc.sdk;

public interface KDCGPSDataReceivedListener {
	void GPSDataReceived(KDCData data);
}
