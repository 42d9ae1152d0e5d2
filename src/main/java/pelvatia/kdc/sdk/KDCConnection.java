/*
 * Declares the link to a device that an agent drives. It covers opening the link (start, connect),
 * closing it (stop, release), reporting its state, and sending raw bytes with writeCommand. Bytes
 * that arrive are passed to whatever HandleDataListener is registered.
 */
package pelvatia.kdc.sdk;

import android.os.IBinder;
import android.os.RemoteException;

import java.io.IOException;

interface KDCConnection {
    void start();

    boolean connect(KDCDevice device);

    boolean connect(KDCDevice device, boolean autoConnect);

    void stop(boolean isUserRequest);

    boolean isConnected();

    boolean isConnecting();

    boolean isSecureSocket();

    boolean isWakeupNeeded();

    void enableSecureSocket(boolean enableSecuredConnection);

    boolean writeCommand(byte[] command, long waitMsec) throws IOException, InterruptedException, RemoteException;

    void enableConnectionStateListener(boolean enable);

    void enableHandleDataListener(boolean enable);

    KDCDevice getDevice();

    void setService(final String key, final IBinder service);

    KDCDeviceInfo getCachedKDCDeviceInfo();

    void setCachedKDCDeviceInfo(final KDCDeviceInfo cachedKDCDeviceInfo);

    void release();

    /**
     * Both agents in this document call this from their own setConnection, so that incoming bytes
     * reach their onHandleReceivedData.
     */
    void setHandleDataListener(KDCConnectionObserver.HandleDataListener handleDataListener);
}
