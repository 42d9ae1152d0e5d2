/*
 * Connection callback that passes a Bundle of extras beside the device and state.
 */
package pelvatia.kdc.sdk;

import android.os.Bundle;

public interface KDCConnectionListenerEx2 {
	void ConnectionChangedEx(KDCDevice device, int state, Bundle extras);
}
