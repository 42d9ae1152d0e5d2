/*
 * Turns an Intel Hex firmware image into raw bytes and sends it to the device in fixed 64-byte
 * pages through a connection agent, reporting progress to an optional listener. downloadToDevice
 * drives the whole sequence: parse the text, enter download mode with a text command, send the
 * page count, send each page in order, then wait a fixed delay before reporting completion. Any
 * failure stops the sequence at that point and is reported once through onError. The agent is held
 * weakly, and setConnectionAgent must be called before downloading or the call reports an invalid
 * state.
 */
package pelvatia.kdc.sdk;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * This is for the firmware downloading for the ATMega device
 */
class AtmegaDownloader implements KDCDownloader {
    private final static String TAG = AtmegaDownloader.class.getSimpleName();
    /**
     * Bytes per download page; every page sent is exactly this long, with the last one
     * zero-padded.
     */
    private final static int PAGE_SIZE = 64;
    /**
     * Holds one text line of the hex file without its CR LF; a line longer than this throws during
     * parsing, which downloadToDevice reports as an invalid parameter.
     */
    private final static int LINE_BUFFER_SIZE = 60;
    private final static byte CARRIAGE_RETURN = 0x0D;
    /**
     * Intel Hex record types read from the record-type field: type 0 carries data bytes and type 1
     * marks the end of the file.
     */
    private final static byte DATA_FLAG = 0;
    private final static byte DONE_FLAG = 1;
    private final static int MAX_WAIT_TIME_END_COMMAND = 1000; // Wait time at the end of the download (in millis)

    /**
     * Held weakly so the downloader does not keep the agent alive; if it has been collected,
     * downloadToDevice reports an invalid state and execCommand sends nothing.
     */
    private WeakReference<KDCConnectionAgent> wrConnectionAgent = new WeakReference<>(null);
    /**
     * Optional; every callback site checks for null, so a download with no listener runs silently.
     */
    private KDCDownloadListener downloadListener;

    @Override
    public void setConnectionAgent(KDCConnectionAgent connectionAgent) {
        wrConnectionAgent = new WeakReference<>(connectionAgent);
    }

    @Override
    public void setDownloadListener(KDCDownloadListener listener) {
        downloadListener = listener;
    }

    /**
     * Download the data to the device to update firmware
     *
     * @param buf The data in Intel Hex format
     */
    @Override
    public void downloadToDevice(byte[] buf) {
        // Read once into a local so the agent cannot vanish between the check and the commands
        // below.
        final KDCConnectionAgent connectionAgent = wrConnectionAgent.get();
        if (connectionAgent == null) {
            if (downloadListener != null)
                downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_INVALID_STATE);

            return;
        }

        if (buf == null) {
            if (downloadListener != null)
                downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_INVALID_PARAMETER);

            return;
        }

        // Stays null when parsing yields no data records, which is then reported as an invalid
        // parameter rather than sending an empty image.
        byte[] binData = null;

        try {
            // A missing end record or an over-long line throws an IndexOutOfBoundsException from
            // the parser, caught below and reported as an invalid parameter.
            ArrayList<Byte> data = ConvertHexToBinary(buf);  // Parse Intel Hex format
            if (!data.isEmpty()) {
                binData = new byte[data.size()];

                // Unboxes the parsed list into a plain array so pages can be copied with
                // System.arraycopy.
                int i = 0;
                for (Byte n : data)
                    binData[i++] = n;
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();

            if (downloadListener != null)
                downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_INVALID_PARAMETER);

            return;
        }

        if (binData == null) {
            if (downloadListener != null)
                downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_INVALID_PARAMETER);

            return;
        }

        int firmwareSize = binData.length;

        // onPrepare is only reached once the image has parsed, so a listener never sees it for bad
        // input.
        if (downloadListener != null)
            downloadListener.onPrepare();

        // 1. Enter download mode
        if (!EnterDownloadMode()) {
            if (downloadListener != null)
                downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_ERROR);

            return;
        }

        int nPageSize = GetPageSize();

        // Rounds up to whole pages: a 1000-byte image with 64-byte pages gives (1000 + 63) / 64 =
        // 16 pages, the last holding 40 bytes.
        int nTotalPage = (firmwareSize + nPageSize - 1) / nPageSize;

        // 2. Start download
        if (!StartDownload(nTotalPage)) {
            if (downloadListener != null)
                downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_ERROR);

            return;
        }

        // onStart fires only after the device has accepted both download mode and the page count.
        if (downloadListener != null)
            downloadListener.onStart();

        // One page buffer is reused for every page to avoid reallocating per send.
        byte[] page = new byte[nPageSize];

        // 3. Send download data
        for (int i = 0; i < nTotalPage; i++) {
            // All pages take nPageSize bytes except the last; for 1000 bytes, page 15 gets
            // min(1000 - 960, 64) = 40.
            int cpySize = Math.min(firmwareSize - (i * nPageSize), nPageSize);

            // Clearing first means the tail of a short last page is sent as zeros rather than
            // leftovers from the previous page.
            Arrays.fill(page, (byte) 0);
            System.arraycopy(binData, i * nPageSize, page, 0, cpySize);

            // Pages go out strictly in order and the first rejected page aborts the download; no
            // page is retried.
            if (!SendDownloadData(page)) {
                if (downloadListener != null)
                    downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_ERROR);
                return;
            }

            // Reports bytes sent so far against the total; for 1000 bytes the calls report 64,
            // 128, up to 960 and finally 1000.
            if (downloadListener != null)
                downloadListener.onStatus(i * nPageSize + cpySize, firmwareSize);
        }

        // 4. End download
        EndDownload();

        if (downloadListener != null)
            downloadListener.onFinish();
    }

    @Override
    public void dispose() {
        // Only drops the listener; the agent reference is kept, and a later download still runs
        // but reports nothing.
        downloadListener = null;
    }

    /**
     * Send the download command to the device
     *
     * @param command The command to send
     * @return The result of the command
     */
    private KDCCommandResult execCommand(final KDCCommand command) {
        // Without an agent, returns a result built from the command alone and nothing is sent.
        final KDCConnectionAgent connectionAgent = wrConnectionAgent.get();
        if (connectionAgent == null)
            return new KDCCommandResult(command);

        return connectionAgent.execCommand(command);
    }

    /**
     * Enter download mode
     *
     * @return TRUE: Success   FALSE: Failed to enter download mode
     */
    private boolean EnterDownloadMode() {
        // The fixed text command that switches the device into download mode; it uses the
        // command's default delay and wake-up settings, unlike the data commands.
        KDCCommand kdcCommand = new KDCCommand("Ia");
        KDCCommandResult cmdResult = execCommand(kdcCommand);
        return cmdResult.getStatus();
    }

    /**
     * Send the total number of the download pages to the device
     *
     * @param nTotalPage The total number of download pages
     * @return TRUE: Success   FALSE: Failed to start the download
     */
    private boolean StartDownload(int nTotalPage) {
        // The page count is sent as a single byte, so only its low 8 bits reach the device; 300
        // pages would be sent as 44.
        byte[] params = new byte[1];
        params[0] = (byte) nTotalPage;

        KDCCommand kdcCommand = new KDCCommand(params).setDelayTime(0).setWakeupNeeded(false);   // No wake up, no delay to send a command
        KDCCommandResult cmdResult = execCommand(kdcCommand);
        return cmdResult.getStatus();
    }

    /**
     * Send the download page data to the device
     *
     * @param page The download page
     * @return TRUE: Success   FALSE: Failed to send the download page
     */
    private boolean SendDownloadData(byte[] page) {
        KDCCommand kdcCommand = new KDCCommand(page).setDelayTime(0).setWakeupNeeded(false);   // No wake up, no delay to send a command
        KDCCommandResult cmdResult = execCommand(kdcCommand);
        return cmdResult.getStatus();
    }

    /**
     * End the download by waiting for the device
     */
    private void EndDownload() {
        try {
            // A fixed pause after the last page, giving the device time to finish before onFinish
            // is reported.
            Thread.sleep(MAX_WAIT_TIME_END_COMMAND);
        } catch (InterruptedException e) {
            e.printStackTrace();

            // set the thread interrupted flag
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Get the maximum size of ATMega device's download page size
     *
     * @return The download page size
     */
    private int GetPageSize() {
        return PAGE_SIZE;
    }

    /**
     * Convert the Text/Hex file to the binary file.
     * For ATMega, the file format of the firmware is Intel Hex.
     *
     * @param srcData Text/Hex encoded data array
     * @return ArrayList of decoded data
     */
    private ArrayList<Byte> ConvertHexToBinary(byte[] srcData) {
        // nSrcIdx walks the whole text; nIdx walks the current line in buffer and is reset at each
        // line end.
        int nSrcIdx = 0;
        int nIdx = 0;

        ArrayList<Byte> destData = new ArrayList<>();

        byte[] buffer = new byte[LINE_BUFFER_SIZE];

        int nBinDataLen;
        byte nDataFlag;

        while (true) {
            // Copies one character, then looks ahead: when the next character is CR the line is
            // complete and buffer[0..nIdx-1] holds it, starting with the ':' mark.
            buffer[nIdx++] = srcData[nSrcIdx++];

            // There is no end-of-input check; the loop only stops at a type-1 record, so text
            // lacking one runs off the array and throws.
            if (srcData[nSrcIdx] == CARRIAGE_RETURN) {
                nSrcIdx = nSrcIdx + 2; // Skip "\r\n" characters

                // Get 1 byte (2 digits Hex) for the data length
                nBinDataLen = getHexValue(buffer[1]) * 16 + getHexValue(buffer[2]);

                // Get 1 byte (2 digits Hex) for the data flag
                nDataFlag = (byte) (getHexValue(buffer[7]) * 16 + getHexValue(buffer[8]));

                // Reached at the last line of the Intel Hex file
                if (nDataFlag == DONE_FLAG)
                    break;

                // The data flag is 0, so this contains actual data
                if (nDataFlag == DATA_FLAG) {
                    // Get the Hex binary data
                    for (int i = 0; i < nBinDataLen * 2; i += 2)
                        destData.add((byte) (getHexValue(buffer[9 + i]) * 16 + getHexValue(buffer[10 + i])));
                }

                // Reset only after a full line so the next characters fill buffer from index 0.
                nIdx = 0;
            }
        }

        return destData;
    }

    /**
     * Get the binary value from a Hex digit
     *
     * @param ch The Hex digit
     * @return The binary value of the Hex digit
     */
    private byte getHexValue(byte ch) {
        // Converts one ASCII hex digit: '7' is 55 - 48 = 7, while 'B' is 66 - 48 = 18, which
        // exceeds 9, so 7 is subtracted to give 11.
        byte nValue = (byte) (ch - '0');

        if (nValue > 9)
            nValue -= 7;

        return nValue;
    }
}
