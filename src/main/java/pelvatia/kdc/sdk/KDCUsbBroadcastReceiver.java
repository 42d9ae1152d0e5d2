/*
 * Listens for USB attach and detach broadcasts and passes those about supported KDC devices on to
 * a KDCReader. On attach it reports status true. On detach it disconnects and reports false only
 * when the reader's current connection is USB and that connection's device name matches the
 * detached device.
 */
package pelvatia.kdc.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.lang.ref.WeakReference;

class KDCUsbBroadcastReceiver extends BroadcastReceiver{

    private static final String TAG = "KDCBroadcastReceiver";

    /**
     * Held as a weak reference so that a registered receiver does not keep the reader alive. Once
     * the reader has been collected, broadcasts are ignored.
     */
    private WeakReference<KDCReader> wrKDCReader;

    KDCUsbBroadcastReceiver(KDCReader kdcReader){
        wrKDCReader = new WeakReference<>(kdcReader);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        KDCReader kdcReader = wrKDCReader.get();
        String action = intent.getAction();

        if (kdcReader == null)
            return;

        KDCConnection connection = kdcReader.getConnection();
        KDCDevice currentDevice = kdcReader.GetConnectedDeviceEx();

        // The USB host API used here exists only from API level 12, so older platforms ignore
        // every broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (usbDevice == null)
                return;

            if (!KDCUsbConnection.isSupportedDevice(usbDevice))
                return;

            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                Log.d(TAG, "ACTION_USB_DEVICE_ATTACHED: " + usbDevice.getDeviceName());
                kdcReader.handleUsbStatusChanged(true);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                Log.d(TAG, "ACTION_USB_DEVICE_DETACHED: " + usbDevice.getDeviceName());
                if (currentDevice == null || !(connection instanceof KDCUsbConnection)) {
                    Log.i(TAG, "Usb connection is not established yet.");
                } else {
                    // Matching by device name avoids dropping the connection when some other
                    // supported device is unplugged.
                    if (usbDevice.getDeviceName().equals(currentDevice.GetDeviceName())) {
                        kdcReader.Disconnect();
                        kdcReader.handleUsbStatusChanged(false);
                    }
                }
            }
        }
    }
}
