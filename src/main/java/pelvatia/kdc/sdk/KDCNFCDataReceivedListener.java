/*
 * Single callback that hands over one KDCData item read over NFC.
 */
package pelvatia.kdc.sdk;

public interface KDCNFCDataReceivedListener {
	void NFCDataReceived(KDCData data);
}
