/*
 * Callback an app registers with KDCReader to receive each barcode read.
 */
package pelvatia.kdc.sdk;

public interface KDCBarcodeDataReceivedListener {
	void BarcodeDataReceived(KDCData data);
}
