/*
 * Single callback that delivers a whole list of KDCSWData items at once.
 */
package pelvatia.kdc.sdk;

import java.util.List;

public interface KDCSWBarcodeDataReceivedListener {
	void SwBarcodeDataReceived(List<KDCSWData> dataList);
}
