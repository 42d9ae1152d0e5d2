/*
 * Connection callback that reports the reader as a KDCDevice with its state.
 */
package pelvatia.kdc.sdk;

public interface KDCConnectionListenerEx {
	void ConnectionChangedEx(KDCDevice device, int state);
}
