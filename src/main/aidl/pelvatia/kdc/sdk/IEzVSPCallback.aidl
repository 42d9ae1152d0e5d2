package pelvatia.kdc.sdk;

import pelvatia.kdc.sdk.KDCDevice;

// Calls from EzVSPService to a bound client. onHandleReceivedData is a two-way call: the client
// holds the service's thread until the data is handled.
interface IEzVSPCallback {
	void onConnectionChangedEx(in KDCDevice device, int state);

	void onHandleReceivedData(in byte[] buf, int length);
}
