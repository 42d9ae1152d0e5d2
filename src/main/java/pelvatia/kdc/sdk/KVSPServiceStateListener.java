/*
 * Callback that receives a KVSPServiceInfo whose GetStateCode gives the reported state.
 */
package pelvatia.kdc.sdk;

public interface KVSPServiceStateListener {
	void onServiceStateChanged(KVSPServiceInfo info);
}
