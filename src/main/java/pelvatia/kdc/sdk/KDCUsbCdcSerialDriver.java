/*
 * Drives a CDC-ACM serial device over the Android USB host API. open finds the interfaces and bulk
 * endpoints, claims them, sets the line coding, raises DTR and RTS, and prepares one UsbRequest
 * for reads. Reads go through that single request under readBufferLock, writes go through chunked
 * bulk transfers under writeBufferLock, and line settings go as class control requests to the
 * control interface. close clears the shared connection first, so every later call throws
 * IOException until open runs again.
 */
package pelvatia.kdc.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

/**
 * USB CDC-ACM serial driver: control requests go to the communication interface, data to the bulk
 * endpoints of the data interface.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
class KDCUsbCdcSerialDriver extends KDCUsbSerialDriver {
    private static final String TAG = "KDCUsbCdcDriver";

    /**
     * USB_TYPE_CLASS (0x20) combined with interface recipient 0x01 gives 0x21, a host-to-device
     * class request aimed at an interface; every ACM control message here uses it.
     */
    private static final int USB_RECIP_INTERFACE = 0x01;
    private static final int USB_RT_ACM = UsbConstants.USB_TYPE_CLASS | USB_RECIP_INTERFACE;

    /**
     * CDC request codes sent in bRequest: line coding carries the 7-byte structure built in
     * setParameters, and control line state carries the DTR and RTS bits in wValue.
     */
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;

    /**
     * Milliseconds each control transfer may take before it counts as failed.
     */
    private static final int CONTROL_TIMEOUT = 1000;

    private UsbInterface controlInterface;
    private UsbInterface dataInterface;

    /**
     * Only one read request exists per open device. isReadRequestQueued records whether it is
     * still pending, so a read that timed out reuses it instead of queueing a second one.
     */
    private UsbRequest readRequest;
    private ByteBuffer readRequestBuffer;
    private boolean isReadRequestQueued;

    /**
     * The last DTR and RTS levels sent; the getters return these cached values and never read a
     * level back from the device.
     */
    private boolean dtr;
    private boolean rts;

    KDCUsbCdcSerialDriver(Context context) {
        super(context);
    }

    /**
     * Opens 115200 baud 8N1 with DTR and RTS raised. A device with a single interface is used for
     * both the control requests and the data.
     */
    @Override
    boolean open(UsbDevice device) throws IOException {
        // A null connection means the device could not be opened, and false is returned before any
        // interface or endpoint is touched.
        usbDeviceConnection = usbManager.openDevice(device);
        if (usbDeviceConnection == null) return false;
        usbDevice = device;

        try {
            // The first communication-class interface becomes the control interface. A CDC
            // data-class interface always takes the data slot, replacing any earlier pick, while
            // any other interface fills it only while it is still empty. Example: interfaces COMM
            // then DATA give control 0 and data 1.
            controlInterface = null;
            dataInterface = null;
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                    if (controlInterface == null) controlInterface = usbInterface;
                } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA || dataInterface == null) {
                    dataInterface = usbInterface;
                }
            }
            // With a single interface of either kind, both slots end up pointing at it.
            if (dataInterface == null) dataInterface = controlInterface;
            if (controlInterface == null) controlInterface = dataInterface;
            if (dataInterface == null) throw new IOException("No USB interface");

            readEndpoint = null;
            writeEndpoint = null;
            // Only bulk endpoints count, and when a direction has several, the last one found is
            // kept.
            for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = dataInterface.getEndpoint(i);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        readEndpoint = endpoint;
                    } else {
                        writeEndpoint = endpoint;
                    }
                }
            }
            if (readEndpoint == null || writeEndpoint == null) throw new IOException("No bulk endpoints");

            // force true lets Android detach a kernel driver that holds the interface. The data
            // interface is claimed separately only when it differs, so a shared interface is
            // claimed once.
            if (!usbDeviceConnection.claimInterface(controlInterface, true)
                    || (dataInterface != controlInterface && !usbDeviceConnection.claimInterface(dataInterface, true))) {
                throw new IOException("Could not claim USB interface");
            }

            // Line settings go out before the read request is created, so a failed control
            // transfer aborts the open.
            setParameters(BAUDRATE_115200, DATABITS_8, STOPBITS_1, PARITY_NONE);
            dtr = true;
            rts = true;
            setControlLineState();

            readRequest = new UsbRequest();
            isReadRequestQueued = false;
            if (!readRequest.initialize(usbDeviceConnection, readEndpoint)) throw new IOException("Could not initialize USB request");
        } catch (IOException e) {
            // Any failure releases whatever was claimed and clears the connection before the
            // exception reaches the caller.
            close();
            throw e;
        }
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_USB_CDC, TAG, "opened " + device.getDeviceName());
        return true;
    }

    /**
     * Closing the request wakes a read blocked in queue or requestWait, which then fails.
     */
    @Override
    void close() throws IOException {
        // The field is cleared before the interfaces are released, so read, write and control
        // calls that start afterward throw instead of using a closing connection; a second close
        // finds nothing to do.
        UsbDeviceConnection connection = usbDeviceConnection;
        usbDeviceConnection = null;
        if (connection != null) {
            if (controlInterface != null) connection.releaseInterface(controlInterface);
            if (dataInterface != null && dataInterface != controlInterface) connection.releaseInterface(dataInterface);
            connection.close();
            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_USB_CDC, TAG, "closed");
        }

        UsbRequest request = readRequest;
        readRequest = null;
        if (request != null) request.close();
    }

    /**
     * Each request asks for up to dest.length bytes, at most the read buffer; a packet longer
     * than that would overflow it. A call returns what the device sent, or 0 when nothing arrived
     * within the timeout; the request then stays queued for the next call.
     */
    @Override
    int read(byte[] dest, int timeoutMillis) throws IOException {
        // Both fields are copied into locals once, so a concurrent close cannot null them between
        // the check and their use.
        UsbDeviceConnection connection = usbDeviceConnection;
        UsbRequest request = readRequest;
        if (connection == null || request == null) throw new IOException("USB device is not open");

        synchronized (readBufferLock) {
            // A new request is queued only when none is pending. Example: a 64-byte dest with a
            // larger read buffer asks for 64 bytes, with the buffer wrapping readBuffer from index
            // 0 at position 0.
            if (!isReadRequestQueued) {
                int length = Math.min(dest.length, readBuffer.length);
                readRequestBuffer = ByteBuffer.wrap(readBuffer, 0, length);
                if (!request.queue(readRequestBuffer, length)) throw new IOException("Queueing USB request failed");
                isReadRequestQueued = true;
            }

            UsbRequest response;
            // From Android O, requestWait can time out, in which case the request stays queued and
            // 0 is returned. Earlier versions have no timed wait, so timeoutMillis is ignored and
            // the call blocks until a transfer completes or the request is closed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    response = connection.requestWait(timeoutMillis);
                } catch (TimeoutException e) {
                    return 0;
                }
            } else {
                response = connection.requestWait();
            }
            if (response == null) throw new IOException("Waiting for USB request failed");
            isReadRequestQueued = false;

            // Completion moves the buffer position forward by the bytes received, and because the
            // wrap starts at index 0, that position is also the count to copy.
            int numBytes = readRequestBuffer.position();
            System.arraycopy(readRequestBuffer.array(), 0, dest, 0, numBytes);
            return numBytes;
        }
    }

    @Override
    int write(byte[] src, int timeoutMillis) throws IOException {
        UsbDeviceConnection connection = usbDeviceConnection;
        if (connection == null) throw new IOException("USB device is not open");

        // Each pass copies at most one max packet, also capped by writeBuffer, and sends it.
        // Example: 100 bytes with 64-byte packets go out as 64 then 36. offset advances by the
        // bytes actually written, so a short transfer resends the rest on the next pass. An empty
        // src sends nothing and returns 0.
        int offset = 0;
        synchronized (writeBufferLock) {
            while (offset < src.length) {
                int length = Math.min(src.length - offset, Math.min(writeBuffer.length, writeEndpoint.getMaxPacketSize()));
                System.arraycopy(src, offset, writeBuffer, 0, length);
                int written = connection.bulkTransfer(writeEndpoint, writeBuffer, length, timeoutMillis);
                // A count of zero or less ends the write with an exception, and bytes already sent
                // stay sent.
                if (written <= 0) throw new IOException("Error writing " + length + " bytes at offset " + offset);
                offset += written;
            }
        }
        return offset;
    }

    /**
     * CDC-ACM has no purge request.
     */
    @Override
    void flush() throws IOException {
    }

    @Override
    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        // bCharFormat is 0 for one stop bit, 1 for one and a half and 2 for two; any value other
        // than the two named constants maps to 0.
        byte charFormat;
        switch (stopBits) {
            case STOPBITS_1_5:
                charFormat = 1;
                break;
            case STOPBITS_2:
                charFormat = 2;
                break;
            default:
                charFormat = 0;
                break;
        }

        // dwDTERate (little endian), bCharFormat, bParityType, bDataBits. The parity constants
        // already match the CDC codes.
        byte[] lineCoding = {
                (byte) (baudRate & 0xFF),
                (byte) ((baudRate >> 8) & 0xFF),
                (byte) ((baudRate >> 16) & 0xFF),
                (byte) ((baudRate >> 24) & 0xFF),
                charFormat,
                (byte) parity,
                (byte) dataBits};
        // Example: 115200 baud is 0x0001C200, giving rate bytes 00 C2 01 00, followed by the
        // format, parity and data-bit bytes; the structure is sent with wValue 0.
        sendAcmControlMessage(SET_LINE_CODING, 0, lineCoding);
    }

    /**
     * CDC-ACM has no flow control request.
     */
    @Override
    void setFlowControl(int flowcontrol) throws IOException {
    }

    @Override
    boolean getCD() throws IOException {
        // No serial-state notification is ever read, so CD, CTS, DSR and RI always report false.
        return false;
    }

    @Override
    boolean getCTS() throws IOException {
        return false;
    }

    @Override
    boolean getDSR() throws IOException {
        return false;
    }

    @Override
    boolean getDTR() throws IOException {
        return dtr;
    }

    @Override
    void setDTR(boolean dtr) throws IOException {
        // Every request carries both lines, so changing DTR also resends the current RTS level.
        this.dtr = dtr;
        setControlLineState();
    }

    @Override
    boolean getRI() throws IOException {
        return false;
    }

    @Override
    boolean getRTS() throws IOException {
        return rts;
    }

    @Override
    void setRTS(boolean rts) throws IOException {
        this.rts = rts;
        setControlLineState();
    }

    private void setControlLineState() throws IOException {
        // In wValue, bit 0 is DTR and bit 1 is RTS: both raised gives 3, and DTR alone gives 1.
        sendAcmControlMessage(SET_CONTROL_LINE_STATE, (dtr ? 0x1 : 0) | (rts ? 0x2 : 0), null);
    }

    /**
     * Used for both line coding and line state; wIndex is the control interface id.
     */
    private void sendAcmControlMessage(int request, int value, byte[] buf) throws IOException {
        UsbDeviceConnection connection = usbDeviceConnection;
        if (connection == null || controlInterface == null) throw new IOException("USB device is not open");

        // A null buf sends a request with a zero-length data stage.
        int length = buf != null ? buf.length : 0;
        // A negative return from controlTransfer means the request failed, which becomes an
        // IOException naming the request code in hex.
        if (connection.controlTransfer(USB_RT_ACM, request, value, controlInterface.getId(), buf, length, CONTROL_TIMEOUT) < 0) {
            throw new IOException("USB control request 0x" + Integer.toHexString(request) + " failed");
        }
    }
}
