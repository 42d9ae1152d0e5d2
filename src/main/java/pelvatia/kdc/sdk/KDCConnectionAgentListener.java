/*
 * Declares the callbacks an agent uses to pass received device data up to its owner and to ask
 * about decryption.
 */
package pelvatia.kdc.sdk;

interface KDCConnectionAgentListener {
    void onDeviceDataReceived(KDCData data);

    void onDeviceDataReceived(KPOSData data);

    void onNoBarcodeDataReceived();

    boolean isDecryptRequired();

    byte[] requestDecryptKey();
}
