/*
 * Updates device firmware by cutting an image into fixed 1024-byte pages and sending them through
 * a weakly held connection agent. downloadToDevice runs its steps in a fixed order: enter download
 * mode with "IT", announce the page count with "HH", then send each page as a raw command. Along
 * the way it calls onPrepare, onStart, onStatus after every page and onFinish on the listener. The
 * first failing step reports RCODE_DOWNLOAD_ERROR and stops, and no later command is sent. The
 * agent must be set before a download; dispose only drops the listener.
 */
package pelvatia.kdc.sdk;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * This is for the firmware downloading for the KDC device through KDCConnectionDownloadAgent
 */
class KDCFirmwareDownloader implements KDCDownloader {
    private final static String TAG = KDCFirmwareDownloader.class.getSimpleName();
    private final static int PAGE_SIZE = 1024;

    /**
     * Weak, so this downloader does not keep the agent alive; the empty initial reference makes a
     * download report RCODE_DOWNLOAD_INVALID_STATE until setConnectionAgent runs.
     */
    private WeakReference<KDCConnectionAgent> wrConnectionAgent = new WeakReference<>(null);
    private KDCDownloadListener downloadListener;

    /**
     * Only logged; neither version changes how the image is sent.
     */
    private final String firmwareVersion;
    private final String bootloaderVersion;

    /**
     * @param firmwareVersion   The firmware version of the connected device
     * @param bootloaderVersion The bootloader version of the connected device
     */
    KDCFirmwareDownloader(String firmwareVersion, String bootloaderVersion) {
        this.firmwareVersion = firmwareVersion;
        this.bootloaderVersion = bootloaderVersion;
    }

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
     * @param buf The binary firmware image
     */
    @Override
    public void downloadToDevice(byte[] buf) {
        // Checked once here; each command re-reads the reference in execCommand, so an agent
        // cleared mid-download affects only the commands after that point.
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

        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, TAG, "Firmware: " + firmwareVersion + " Bootloader: " + bootloaderVersion);

        int firmwareSize = buf.length;

        if (downloadListener != null)
            downloadListener.onPrepare();

        // 1. Enter download mode
        if (!EnterDownloadMode()) {
            if (downloadListener != null)
                downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_ERROR);

            return;
        }

        // Ceiling division: 2500 bytes give (2500 + 1023) / 1024 = 3 pages and exactly 2048 give
        // 2. An empty image gives 0, so "HH" announces 0 and onFinish follows with no page sent.
        int nTotalPage = (firmwareSize + PAGE_SIZE - 1) / PAGE_SIZE;

        // 2. Start download
        if (!StartDownload(nTotalPage)) {
            if (downloadListener != null)
                downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_ERROR);

            return;
        }

        if (downloadListener != null)
            downloadListener.onStart();

        // One buffer is reused for every page, and SendDownloadData always passes the whole
        // 1024-byte array.
        byte[] page = new byte[PAGE_SIZE];

        // 3. Send download data
        for (int i = 0; i < nTotalPage; i++) {
            // Full pages copy 1024 bytes; the last page copies the remainder, 2500 - 2048 = 452 in
            // the three-page example.
            int cpySize = Math.min(firmwareSize - (i * PAGE_SIZE), PAGE_SIZE);

            // Zeroing first pads a short last page with zeros instead of bytes left over from the
            // previous page.
            Arrays.fill(page, (byte) 0);
            System.arraycopy(buf, i * PAGE_SIZE, page, 0, cpySize);

            if (!SendDownloadData(page)) {
                if (downloadListener != null)
                    downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_ERROR);

                return;
            }

            // Progress counts image bytes, not padded page bytes: the pages report 1024, 2048 and
            // finally 2500 of 2500.
            if (downloadListener != null)
                downloadListener.onStatus(i * PAGE_SIZE + cpySize, firmwareSize);
        }

        if (downloadListener != null)
            downloadListener.onFinish();
    }

    @Override
    public void dispose() {
        // The agent reference is kept, so setting a new listener makes the downloader usable
        // again.
        downloadListener = null;
    }

    /**
     * Send the download command to the device
     *
     * @param command The command to send
     * @return The result of the command
     */
    private KDCCommandResult execCommand(final KDCCommand command) {
        // Without an agent the command is not sent; the result is built from the command alone,
        // and its status decides the caller's outcome.
        final KDCConnectionAgent connectionAgent = wrConnectionAgent.get();
        if (connectionAgent == null)
            return new KDCCommandResult(command);

        return connectionAgent.execCommand(command);
    }

    /**
     * Enter KDC download mode ("IT", KDCCommands.ENTER_KDC_DOWNLOAD_MODE)
     *
     * @return TRUE: Success   FALSE: Failed to enter download mode
     */
    private boolean EnterDownloadMode() {
        KDCCommand kdcCommand = new KDCCommand("IT");
        KDCCommandResult cmdResult = execCommand(kdcCommand);
        return cmdResult.getStatus();
    }

    /**
     * Start the KDC download ("HH", KDCCommands.START_KDC_DOWNLOAD) with the total number of the
     * download pages
     *
     * @param nTotalPage The total number of download pages
     * @return TRUE: Success   FALSE: Failed to start the download
     */
    private boolean StartDownload(int nTotalPage) {
        KDCCommand kdcCommand = new KDCCommand("HH", nTotalPage).setDelayTime(0).setWakeupNeeded(false);   // No wake up, no delay to send a command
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
}
