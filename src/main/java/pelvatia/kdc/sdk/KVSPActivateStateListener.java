/*
 * Single no-argument callback: the call itself is the whole signal and carries no data.
 */
package pelvatia.kdc.sdk;

public interface KVSPActivateStateListener {
	void onActivated();
}
