/*
 * Single callback that hands over one KDCData item read from the MSR.
 */
package pelvatia.kdc.sdk;

public interface KDCMSRDataReceivedListener {
	void MSRDataReceived(KDCData data);
}
