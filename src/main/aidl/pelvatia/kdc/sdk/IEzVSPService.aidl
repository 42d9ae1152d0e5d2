package pelvatia.kdc.sdk;

import pelvatia.kdc.sdk.IEzVSPCallback;
import pelvatia.kdc.sdk.KDCDevice;
import pelvatia.kdc.sdk.KDCDeviceInfo;

// The connection that EzVSPService holds, as its clients (KDCServiceConnection) see it.
interface IEzVSPService {
	KDCDevice getDevice();

	boolean registerCallback(String packageName, IEzVSPCallback callback);

	boolean unregisterCallback(IEzVSPCallback callback);

	void start();

	void stop(boolean isUserRequest);

	boolean connect(in KDCDevice device);

	boolean isConnected();

	boolean isConnecting();

	boolean writeCommand(in byte[] buffer, long millis);

	boolean isSecureSocket();

	void enableSecureSocket(boolean secureSocket);

	boolean isWakeupNeeded();

	KDCDeviceInfo getCachedKDCDeviceInfo();

	void setCachedKDCDeviceInfo(in KDCDeviceInfo deviceInfo);
}
