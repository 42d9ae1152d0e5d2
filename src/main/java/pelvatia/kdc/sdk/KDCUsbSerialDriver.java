package pelvatia.kdc.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import java.io.IOException;

/**
 * The protected fields are meant for subclasses. Nothing here assigns usbDevice, the connection or
 * the endpoints.
 */
@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB_MR1)
abstract class KDCUsbSerialDriver {

    /**
     * Flow control values are 0 and distinct powers of two.
     */
    static final protected int FLOWCONTROL_NONE = 0;
    static final protected int FLOWCONTROL_RTSCTS = 1;
    static final protected int FLOWCONTROL_DTRDSR = 2;
    static final protected int FLOWCONTROL_XONXOFF = 4;


    static final protected int PARITY_NONE = 0;
    static final protected int PARITY_ODD = 1;
    static final protected int PARITY_EVEN = 2;
    static final protected int PARITY_MARK = 3;
    static final protected int PARITY_SPACE = 4;

    /**
     * Written in hex: for example, 0x2580 is 9600 and 0x1C200 is 115200 in decimal.
     */
    static final protected int BAUDRATE_9600 = 0x2580;
    static final protected int BAUDRATE_14400 = 0x3840;
    static final protected int BAUDRATE_19200 = 0x4B00;
    static final protected int BAUDRATE_28800 = 0x7080;
    static final protected int BAUDRATE_38400 = 0x9600;
    static final protected int BAUDRATE_57600 = 0xE100;
    static final protected int BAUDRATE_115200 = 0x1C200;

    static final protected int STOPBITS_1 = 1;
    /**
     * 1.5 stop bits is coded as 3, out of numeric order with the other two values.
     */
    static final protected int STOPBITS_1_5 = 3;
    static final protected int STOPBITS_2 = 2;

    static final protected int DATABITS_5 = 5;
    static final protected int DATABITS_6 = 6;
    static final protected int DATABITS_7 = 7;
    static final protected int DATABITS_8 = 8;

    /**
     * Both buffers start at 2048 bytes, the same size as the read thread's buffer in
     * KDCUsbConnection.
     */
    private static final int DEFAULT_READ_BUFFER_SIZE = 2048;
    private static final int DEFAULT_WRITE_BUFFER_SIZE = 2048;

    protected UsbManager usbManager;
    protected UsbDevice usbDevice;
    protected UsbDeviceConnection usbDeviceConnection;

    protected UsbEndpoint readEndpoint;
    protected UsbEndpoint writeEndpoint;

    /**
     * These locks guard the replacement of readBuffer and writeBuffer. Code using a buffer should
     * hold the matching lock so the array is not swapped mid-transfer.
     */
    protected final Object readBufferLock = new Object();
    protected final Object writeBufferLock = new Object();

    protected byte[] readBuffer;
    protected byte[] writeBuffer;


    public KDCUsbSerialDriver(Context context) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        readBuffer = new byte[DEFAULT_READ_BUFFER_SIZE];
        writeBuffer = new byte[DEFAULT_WRITE_BUFFER_SIZE];
    }

    /**
     * Opens and initializes the device as a USB serial device. Upon success,
     * caller must ensure that {@link #close()} is eventually called.
     *
     * @param device the USB device to open
     * @throws IOException on error opening or initializing the device.
     */
    abstract boolean open(UsbDevice device) throws IOException;

    /**
     * Closes the serial device.
     *
     * @throws IOException on error closing the device.
     */
    abstract void close() throws IOException;

    /**
     * Reads as many bytes as possible into the destination buffer.
     *
     * @param readBuffer    the destination byte buffer
     * @param timeoutMillis the timeout for reading
     * @return the actual number of bytes read
     * @throws IOException      if an error occurred during reading
     */
    abstract int read(byte[] readBuffer, int timeoutMillis) throws IOException;

    /**
     * Writes as many bytes as possible from the source buffer.
     *
     * @param writeBuffer   the source byte buffer
     * @param timeoutMillis the timeout for writing
     * @return the actual number of bytes written
     * @throws IOException if an error occurred during writing
     */
    abstract int write(byte[] writeBuffer, int timeoutMillis) throws IOException;

    /**
     * Flush the data buffer.
     *
     * @throws IOException if an error occurred during writing
     */
    abstract void flush() throws IOException;

    /**
     * Configures the serial port. Baud rates can be chosen from standard
     * values, including {@link #BAUDRATE_9600}, {@link #BAUDRATE_19200},
     * {@link #BAUDRATE_57600}, and {@link #BAUDRATE_115200}.
     *
     * @param baudRate the baud rate
     * @param dataBits the number of data bits, must be
     *                 {@link #DATABITS_5}, {@link #DATABITS_6},
     *                 {@link #DATABITS_7}, or {@link #DATABITS_8}
     * @param stopBits the number of stop bits, must be {@link #STOPBITS_1},
     *                 {@link #STOPBITS_1_5}, or {@link #STOPBITS_2}
     * @param parity   the parity, must be {@link #PARITY_NONE},
     *                 {@link #PARITY_ODD}, {@link #PARITY_EVEN},
     *                 {@link #PARITY_MARK}, or {@link #PARITY_SPACE}
     * @throws IOException on error setting the port configuration
     */
    abstract void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    abstract void setFlowControl(int flowcontrol) throws IOException;


    /**
     * Gets the CD (Carrier Detect) bit from the underlying UART.
     *
     * @return the current state, or {@code false} if not supported
     * @throws IOException if an error occurred during reading
     */
    abstract boolean getCD() throws IOException;

    /**
     * Gets the CTS (Clear To Send) bit from the underlying UART.
     *
     * @return the current state, or {@code false} if not supported
     * @throws IOException if an error occurred during reading
     */
    abstract boolean getCTS() throws IOException;

    /**
     * Gets the DSR (Data Set Ready) bit from the underlying UART.
     *
     * @return the current state, or {@code false} if not supported
     * @throws IOException if an error occurred during reading
     */
    abstract boolean getDSR() throws IOException;

    /**
     * Gets the DTR (Data Terminal Ready) bit from the underlying UART.
     *
     * @return the current state, or {@code false} if not supported
     * @throws IOException if an error occurred during reading
     */
    abstract boolean getDTR() throws IOException;

    /**
     * Sets the DTR (Data Terminal Ready) bit on the underlying UART, if
     * supported.
     *
     * @param dtr   the value to set
     * @throws IOException if an error occurred during writing
     */
    abstract void setDTR(boolean dtr) throws IOException;

    /**
     * Gets the RI (Ring Indicator) bit from the underlying UART.
     *
     * @return the current state, or {@code false} if not supported
     * @throws IOException if an error occurred during reading
     */
    abstract boolean getRI() throws IOException;

    /**
     * Gets the RTS (Request To Send) bit from the underlying UART.
     *
     * @return the current state, or {@code false} if not supported
     * @throws IOException if an error occurred during reading
     */
    abstract boolean getRTS() throws IOException;

    /**
     * Sets the RTS (Request To Send) bit on the underlying UART, if
     * supported.
     *
     * @param rts   the value to set
     * @throws IOException if an error occurred during writing
     */
    abstract void setRTS(boolean rts) throws IOException;

    /**
     * Returns the device.
     *
     * @return the raw {@code UsbDevice}
     */
    final UsbDevice getDevice() {
        // Null until a subclass assigns usbDevice.
        return usbDevice;
    }

    /**
     * Sets the size of the internal buffer used to exchange data with the USB
     * stack for read operations.
     *
     * @param bufferSize the size in bytes
     */
    final void setReadBufferSize(int bufferSize) {
        // An equal size keeps the current array and its contents. Any other size swaps in a zeroed
        // array and discards what was held. A negative size throws NegativeArraySizeException.
        synchronized (readBufferLock) {
            if (bufferSize == readBuffer.length) {
                return;
            }
            readBuffer = new byte[bufferSize];
        }
    }

    /**
     * Sets the size of the internal buffer used to exchange data with the USB
     * stack for write operations.
     *
     * @param bufferSize the size in bytes
     */
    final void setWriteBufferSize(int bufferSize) {
        // An equal size keeps the current array. Any other size swaps in a zeroed array and
        // discards pending data.
        synchronized (writeBufferLock) {
            if (bufferSize == writeBuffer.length) {
                return;
            }
            writeBuffer = new byte[bufferSize];
        }
    }
}
