/*
 * Updates firmware with framed download commands through a weakly held connection agent. After
 * download mode is entered with "IX", a start frame carries the target and the image size, and the
 * device's reply sets the packet size used to cut the image. Each data frame then carries a 2-byte
 * sequence number and one chunk, and an end frame closes the transfer. The listener sees
 * onPrepare, onStart, onStatus per frame and onFinish. On a failure it gets a single onError
 * carrying the device's result code, and nothing more is sent.
 */
package pelvatia.kdc.sdk;

import java.lang.ref.WeakReference;

/**
 * This is for the firmware downloading with the download V2 frames (KDCDownloadCommand) through
 * KDCConnectionDownloadV2Agent
 */
class KDCFirmwareDownloaderV2 implements KDCDownloader {
    private final static String TAG = KDCFirmwareDownloaderV2.class.getSimpleName();
    private final static int PACKET_SIZE_INDEX = 2;     // in the response data, right after the 2-byte result code

    /**
     * Weak, so the downloader does not keep the agent alive; until setConnectionAgent runs, a
     * download reports RCODE_DOWNLOAD_INVALID_STATE.
     */
    private WeakReference<KDCConnectionAgent> wrConnectionAgent = new WeakReference<>(null);
    private KDCDownloadListener downloadListener;

    /**
     * Sent as the first byte of the start frame; the cast keeps the low 8 bits, so 128 goes out as
     * 0x80.
     */
    private final int target;

    /**
     * @param target The download target: 0 KDC, 1 BLE, 2 UHF, 128 bootloader
     */
    KDCFirmwareDownloaderV2(int target) {
        this.target = target;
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

        int firmwareSize = buf.length;

        if (downloadListener != null)
            downloadListener.onPrepare();

        // 1. Enter download mode
        if (!EnterDownloadMode()) {
            if (downloadListener != null)
                downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_ERROR);

            return;
        }

        // 2. Start download: the target and the firmware size; the device answers the packet size
        byte[] startParams = new byte[5];
        // Start frame layout: byte 0 is the target and bytes 1 to 4 hold the image size in
        // KDCConverter's 4-byte form.
        startParams[0] = (byte) target;
        System.arraycopy(KDCConverter.To4ByteArray(firmwareSize), 0, startParams, 1, 4);

        KDCDownloadResult result = execDownloadCommand(KDCDownloadConstantsPrivate.KDCDN.CMD_START_DOWNLOAD, startParams);
        // A packet size of zero or less is refused even when the result code is success, since
        // zero-byte chunks would never advance the loop; that case reports
        // RCODE_DOWNLOAD_INVALID_RESPONSE.
        if (result.getResultCode() != KDCConstants.RCODE_NONE || result.getPacketSize() <= 0) {
            if (downloadListener != null)
                downloadListener.onError(result.getResultCode() != KDCConstants.RCODE_NONE ? result.getResultCode() : KDCConstants.RCODE_DOWNLOAD_INVALID_RESPONSE);

            return;
        }

        int packetSize = result.getPacketSize();

        if (downloadListener != null)
            downloadListener.onStart();

        // 3. Send download data: 2-byte sequence number followed by up to packetSize bytes
        for (int sent = 0, sequenceNumber = 0; sent < firmwareSize; sequenceNumber++) {
            // Example: a 1000-byte image with packet size 256 goes out as sequence numbers 0 to 3,
            // carrying 256, 256, 256 and 232 bytes.
            int cpySize = Math.min(firmwareSize - sent, packetSize);

            // Each frame is sized to its chunk, so the last one is short and carries no padding.
            byte[] packet = new byte[KDCDownloadConstantsPrivate.KDCDN.SEQUENCE_NUMBER_LENGTH + cpySize];
            System.arraycopy(KDCConverter.To2ByteArray((short) sequenceNumber), 0, packet, 0, KDCDownloadConstantsPrivate.KDCDN.SEQUENCE_NUMBER_LENGTH);
            System.arraycopy(buf, sent, packet, KDCDownloadConstantsPrivate.KDCDN.SEQUENCE_NUMBER_LENGTH, cpySize);

            result = execDownloadCommand(KDCDownloadConstantsPrivate.KDCDN.CMD_SEND_DOWNLOAD, packet);
            if (result.getResultCode() != KDCConstants.RCODE_NONE) {
                if (downloadListener != null)
                    downloadListener.onError(result.getResultCode());

                return;
            }

            // sent grows only after the device accepts a frame, so onStatus reports acknowledged
            // bytes and ends at firmwareSize.
            sent += cpySize;

            if (downloadListener != null)
                downloadListener.onStatus(sent, firmwareSize);
        }

        // 4. End download
        result = execDownloadCommand(KDCDownloadConstantsPrivate.KDCDN.CMD_END_DOWNLOAD, new byte[0]);
        // The end frame has no parameters; for an empty image it follows the start frame directly,
        // because the loop never runs.
        if (result.getResultCode() != KDCConstants.RCODE_NONE) {
            if (downloadListener != null)
                downloadListener.onError(result.getResultCode());

            return;
        }

        if (downloadListener != null)
            downloadListener.onFinish();
    }

    @Override
    public void dispose() {
        // Only the listener is dropped; the target and the agent reference stay.
        downloadListener = null;
    }

    /**
     * Enter download mode ("IX", KDCCommands.ENTER_DOWNLOAD_MODE)
     *
     * @return TRUE: Success   FALSE: Failed to enter download mode
     */
    private boolean EnterDownloadMode() {
        // A missing agent fails this step, which the caller reports as RCODE_DOWNLOAD_ERROR rather
        // than the invalid-state code.
        final KDCConnectionAgent connectionAgent = wrConnectionAgent.get();
        if (connectionAgent == null)
            return false;

        KDCCommandResult cmdResult = connectionAgent.execCommand(new KDCCommand("IX"));
        return cmdResult.getStatus();
    }

    /**
     * Send one download frame to the device and read the reply
     *
     * @param command CMD_START_DOWNLOAD, CMD_SEND_DOWNLOAD or CMD_END_DOWNLOAD
     * @param params  The frame parameters
     * @return The result code (0 on success) and packet size of the reply
     */
    private KDCDownloadResult execDownloadCommand(int command, byte[] params) {
        // Starts from the result's defaults; when no agent is present it is returned unchanged and
        // nothing is sent.
        KDCDownloadResult downloadResult = new KDCDownloadResult();

        final KDCConnectionAgent connectionAgent = wrConnectionAgent.get();
        if (connectionAgent == null)
            return downloadResult;

        KDCDownloadCommand downloadCommand = new KDCDownloadCommand(command, params);
        downloadCommand.setDelayTime(0).setWakeupNeeded(false);   // No wake up, no delay to send a command

        KDCDownloadCommandResult cmdResult = connectionAgent.execDownloadCommand(downloadCommand);
        downloadResult.setResultCode(cmdResult.getResultCode());

        byte[] data = cmdResult.getResponseData();
        // The packet size is read from response bytes 2 and 3 only when the reply is long enough;
        // a shorter reply leaves the default, which downloadToDevice rejects unless it is
        // positive.
        if (data != null && data.length >= PACKET_SIZE_INDEX + KDCDownloadConstantsPrivate.KDCDN.PACKET_SIZE_LENGTH)
            downloadResult.setPacketSize(KDCConverter.ToInt(new byte[] {data[PACKET_SIZE_INDEX], data[PACKET_SIZE_INDEX + 1]}));

        return downloadResult;
    }
}
