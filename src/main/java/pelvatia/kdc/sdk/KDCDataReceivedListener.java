/*
 * Single callback that receives one KDCData item when data arrives.
 */
package pelvatia.kdc.sdk;

public interface KDCDataReceivedListener {
	void DataReceived(KDCData data);
}
