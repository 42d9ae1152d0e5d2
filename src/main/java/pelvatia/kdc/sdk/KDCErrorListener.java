/*
 * Single callback reporting an integer error code with the device it concerns.
 */
package pelvatia.kdc.sdk;

public interface KDCErrorListener {
	void ErrorReceived(KDCDevice device, int errorCode);
}
