/*
 * Parses a CCG firmware hex text file into rows, each stored as its row number followed by its
 * data bytes, and sends them to the device one 129-byte page per row through a weakly held
 * connection agent. downloadToDevice parses first, and only when the text yields data and a
 * positive row count does it call onPrepare, enter download mode, send the page count and stream
 * the pages in order. Progress, a single error or the finish are reported to the optional
 * listener. The page count comes from the parser's row count rather than from the byte length, so
 * parsing and paging both rely on each row being 129 bytes.
 */
package pelvatia.kdc.sdk;

import android.util.Pair;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * This is for the firmware downloading for the CCG device
 */
class CCGDownloader implements KDCDownloader {
    private static final String TAG = CCGDownloader.class.getSimpleName();

    private final static int PAGE_SIZE = 129; // 1 byte (for ROW #) + 128 bytes (for data to download)
    /**
     * Holds one text line without its CR LF; a row of 128 data bytes needs 11 + 256 = 267
     * characters, and a longer line throws during parsing.
     */
    private final static int LINE_BUFFER_SIZE = 300;
    private final static byte CARRIAGE_RETURN = 0x0D;
    /**
     * Row number that marks the last row; the parser stops after storing and counting that row.
     */
    private final static byte LAST_ROW_NUMBER = (byte) 0xFF;

    /**
     * Held weakly so the downloader does not keep the agent alive; a collected agent makes
     * downloadToDevice report an invalid state.
     */
    private WeakReference<KDCConnectionAgent> wrConnectionAgent = new WeakReference<>(null);
    /**
     * Optional; each callback site checks for null.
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
     * @param buffer The data array to download to the device
     */
    @Override
    public void downloadToDevice(byte[] buffer) {
        final KDCConnectionAgent connectionAgent = wrConnectionAgent.get();
        if (connectionAgent == null) {
            if (downloadListener != null)
                downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_INVALID_STATE);

            return;
        }

        if (buffer == null) {
            if (downloadListener != null)
                downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_INVALID_PARAMETER);

            return;
        }

        int nTotalPage = 0;
        byte[] dataBinary = null;

        try {
            // Pair.first is the flattened rows and Pair.second the number of rows parsed, which
            // becomes the number of pages sent.
            Pair<ArrayList<Byte>, Integer> dataInfo = ConvertHexToBinary(buffer);   // Parse Intel Hex format

            if (dataInfo.first != null && dataInfo.second != null) {
                ArrayList<Byte> dataArray = dataInfo.first;
                nTotalPage = dataInfo.second;

                if (!dataArray.isEmpty()) {
                    dataBinary = new byte[dataArray.size()];

                    int i = 0;
                    for (Byte n : dataArray)
                        dataBinary[i++] = n;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // A missing header line break, a missing last-row marker or an over-long line all end
            // up here as an invalid parameter.
            e.printStackTrace();

            if (downloadListener != null)
                downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_INVALID_PARAMETER);

            return;
        }

        // Both an empty byte list and a zero row count are rejected before the device is touched.
        if (dataBinary == null || nTotalPage <= 0) {
            if (downloadListener != null)
                downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_INVALID_PARAMETER);
            return;
        }

        int firmwareSize = dataBinary.length;

        // Reached only with a parsed image, so onPrepare never fires for bad input.
        if (downloadListener != null)
            downloadListener.onPrepare();

        // 1. Enter download mode
        if (!EnterDownloadMode()) {
            if (downloadListener != null)
                downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_ERROR);

            return;
        }

        // 2. Start download
        if (!StartDownload(nTotalPage)) {
            if (downloadListener != null)
                downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_ERROR);

            return;
        }

        if (downloadListener != null)
            downloadListener.onStart();

        // Reused for every page; each page is one row: its number byte followed by 128 data bytes.
        byte[] page = new byte[PAGE_SIZE];

        // 3. Send download page
        for (int i = 0; i < nTotalPage; i++) {
            // With 128-byte rows, page i copies bytes i*129 to i*129+128 and begins on that row's
            // number byte; for 3 rows the image is 387 bytes and each page copies the full 129.
            int cpySize = Math.min(firmwareSize - (i * PAGE_SIZE), PAGE_SIZE);

            // Zero-fills first so a short final copy does not carry bytes from the previous page.
            Arrays.fill(page, (byte) 0);

            System.arraycopy(dataBinary, i * PAGE_SIZE, page, 0, cpySize);

            // The first rejected page aborts the download; no page is retried.
            if (!SendDownloadData(page)) {
                if (downloadListener != null)
                    downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_ERROR);

                return;
            }

            // Reports bytes sent against the total, e.g. 129, 258, 387 for a three-row image.
            if (downloadListener != null)
                downloadListener.onStatus(i * PAGE_SIZE + cpySize, firmwareSize);
        }

        // 4. End download
        EndDownload();

        if (downloadListener != null)
            downloadListener.onFinish();
    }

    @Override
    public void dispose() {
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
        // Fixed text command that switches the device into download mode, sent with the command's
        // default delay and wake-up settings.
        KDCCommand kdcCommand = new KDCCommand("Ic");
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
        // The row count is sent as one byte, so only its low 8 bits reach the device.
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
        // Each page is sent as a raw command with no delay and no wake-up, one command per row.
        KDCCommand kdcCommand = new KDCCommand(page).setDelayTime(0).setWakeupNeeded(false);   // No wake up, no delay to send a command
        KDCCommandResult cmdResult = execCommand(kdcCommand);
        return cmdResult.getStatus();
    }

    /**
     * Get the maximum size of CCG device's download page size
     *
     * @return The download page size
     */
    private int GetPageSize() {
        return PAGE_SIZE;
    }

    /**
     * End the download process
     */
    private void EndDownload() {
        // Do nothing, just return
    }

    /**
     * Convert the Text/Hex file to the binary file.
     * For CCG, the file format of the firmware is Intel Hex.
     *
     * @param srcData Text/Hex encoded data array
     * @return Pair of the data ArrayList and the total page count
     */
    private Pair<ArrayList<Byte>, Integer> ConvertHexToBinary(byte[] srcData) {
        // nSrcIdx walks the whole text, nIdx the current line, and nTotalPage counts the rows
        // stored.
        int nSrcIdx = 0;
        int nIdx = 0;
        int nTotalPage = 0;

        byte[] buffer = new byte[LINE_BUFFER_SIZE];

        ArrayList<Byte> destData = new ArrayList<>();

        // 1. Skip the first line
        for (; ; ) {
            // The header line is skipped entirely: the index advances to its CR, then past CR LF
            // to the first row line.
            if (srcData[nSrcIdx] == CARRIAGE_RETURN) {
                nSrcIdx += 2; // Skip "\r\n" characters
                break;
            }

            nSrcIdx++;
        }

        // 2. Get the binary data
        int nBinDataLen; // from 1 byte (2-digit Hex)
        byte nRowNum; // 1 byte

        for (; ; ) {
            // Copies one character and looks ahead; when the next one is CR, buffer holds the
            // whole line and it is parsed.
            buffer[nIdx++] = srcData[nSrcIdx++];

            if (srcData[nSrcIdx] == CARRIAGE_RETURN) {
                nSrcIdx += 2; // Skip "\r\n" characters

                // 1-byte (2-digit Hex data) row number
                nRowNum = (byte) (getHexValue(buffer[5]) * 16 + getHexValue(buffer[6]));

                // 1-byte (2-digit Hex data) binary data length :
                //  - Intel Hex format for CCG, the data length is always 128-byte
                nBinDataLen = getHexValue(buffer[9]) * 16 + getHexValue(buffer[10]);

                // Each row's number is stored ahead of its data, which is what makes one row fill
                // exactly one 129-byte page.
                destData.add(nRowNum);

                // Get the binary data
                for (int i = 0; i < nBinDataLen * 2; i += 2)
                    destData.add((byte) (getHexValue(buffer[11 + i]) * 16 + getHexValue(buffer[12 + i])));

                // Prepare for the next line
                nIdx = 0;
                // Counted before the last-row check, so the 0xFF row is itself stored and sent as
                // a page.
                nTotalPage++;

                // Reached at the last line of the CCG Intel Hex file
                if (nRowNum == LAST_ROW_NUMBER) {
                    break;
                }
            }
        }

        return new Pair<ArrayList<Byte>, Integer>(destData, nTotalPage);
    }

    /**
     * Get the binary value from a Hex digit
     *
     * @param ch The Hex digit
     * @return The binary value of the Hex digit
     */
    private byte getHexValue(byte ch) {
        // Converts one ASCII hex digit: '4' gives 52 - 48 = 4, while 'F' gives 70 - 48 = 22, which
        // exceeds 9, so 7 is subtracted to give 15.
        byte nValue = (byte) (ch - '0');

        if (nValue > 9)
            nValue -= 7;

        return nValue;
    }
}
