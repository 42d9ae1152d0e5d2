/*
 * Answers a small set of device commands locally instead of writing them to a connection. It also
 * turns each received data callback into a KDCData for the listener. execCommand replies to "M"
 * with a fixed serial number, to "V" with a firmware version read from KDCDecoderConfiguration,
 * and to "W" with bare success; the other exec methods return empty results or null. setConnection
 * registers the agent as the connection's data listener. initialize supplies the deviceInfo that
 * onHandleReceivedData uses to choose between the POS and KDC paths.
 */
package pelvatia.kdc.sdk;

import android.content.Context;

import java.lang.ref.WeakReference;

class KDCConnectionDecoderAgent implements KDCConnectionAgent, KDCConnectionObserver.HandleDataListener {
    /**
     * Returned as the raw result of the "M" command.
     */
    private static final String SOFTWARE_DECODER_SERIAL_NUMBER = "11z1000000";

    private enum States {IDLE_STATE, WEDGE_STATE, COMMAND_STATE}

    private States agentState = States.IDLE_STATE;

    private enum CommandResponse {NONE, SUCCESS, FAIL}

    private CommandResponse commandResponse = CommandResponse.NONE;

    private static final int RECEIVING_BUFFER_SIZE = 4195328;
    private final KDCBuffer rxBuffer = new KDCBuffer(RECEIVING_BUFFER_SIZE);

    private KDCData kdcData;

    private WeakReference<KDCConnectionAgentListener> wrListener;
    private WeakReference<KDCConnection> wrConnection;
    private WeakReference<Context> wrContext;

    private KDCDeviceInfo deviceInfo;
    private KDCSyncOptions syncOptions;
    private KDCDecoderConfiguration decoderConfiguration;

    KDCConnectionDecoderAgent(Context context) {
        wrContext = new WeakReference<Context>(context);
        wrConnection = new WeakReference<KDCConnection>(null);
        decoderConfiguration = new KDCDecoderConfiguration();
    }

    @Override
    public KDCCommandResult execCommand(KDCCommand cmd) {
        Context context = wrContext.get();
        KDCCommandResult ret = new KDCCommandResult(cmd);

        // For any command string other than the three cases, the result is returned exactly as
        // constructed, with no status or raw bytes set here.
        switch (cmd.getCommandString()) {
            case "M":
                ret.setRawResult(SOFTWARE_DECODER_SERIAL_NUMBER.getBytes());
                ret.setStatus(true);
                break;
            case "V":
                // The version comes from the configuration through the context held weakly since
                // construction or since the last setContext.
                String firmwareVersion = decoderConfiguration.getString(context, "firmware_version");
                ret.setRawResult(firmwareVersion.getBytes());
                ret.setStatus(true);
                break;
            case "W":
                ret.setStatus(true);
                break;
        }

        return ret;
    }

    @Override
    public void execCommandNoWait(KDCCommand cmd) {

    }

    /**
     * Returns null, whereas every other exec method here returns a result object.
     */
    @Override
    public KDCCommandResult execCommandWoTerminator(KDCCommand cmd) {
        return null;
    }

    @Override
    public KDCDownloadCommandResult execDownloadCommand(KDCDownloadCommand cmd) {
        return new KDCDownloadCommandResult(cmd);
    }

    /**
     * buf and read are not parsed here. Each callback delivers a newly constructed KDCData, which
     * is also kept in the kdcData field.
     */
    private void handleReceivedKDCData(byte[] buf, int read) {
        kdcData = createKDCData();

        KDCConnectionAgentListener agentListener = wrListener.get();
        if (agentListener != null)
            agentListener.onDeviceDataReceived(kdcData);
    }

    @Override
    public KPOSCommandResult execCommand(KPOSCommand cmd) {
        return new KPOSCommandResult(cmd);
    }

    @Override
    public KPOSCommandResult execDownloadCommand(KPOSCommand cmd) {
        return new KPOSCommandResult(cmd);
    }

    private void handleReceivedPOSData(byte[] buf, int read) {
    }

    @Override
    public void setContext(final Context context) {
        this.wrContext = new WeakReference<>(context);
    }

    @Override
    public void setAgentListener(KDCConnectionAgentListener agentListener) {
        this.wrListener = new WeakReference<>(agentListener);
    }

    @Override
    public void setConnection(KDCConnection connection) {
        this.wrConnection = new WeakReference<>(connection);

        if (connection != null)
            connection.setHandleDataListener(this);
    }

    @Override
    public void initialize(KDCDeviceInfo deviceInfo, KDCSyncOptions syncOptions) {
        this.deviceInfo = deviceInfo;
        this.syncOptions = syncOptions;
    }

    @Override
    public void dispose() {
    }

    @Override
    public void handleDisconnection() {

    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public void clearBuffer() {

    }

    /**
     * Entering COMMAND_STATE from another state resets commandResponse to NONE. Setting the state
     * it already has changes nothing.
     */
    private void changeAgentState(States state) {
        if (state != agentState) {
            agentState = state;

            if (agentState == States.COMMAND_STATE)
                changeCommandResponse(CommandResponse.NONE);
        }
    }

    private void changeCommandResponse(CommandResponse state) {
        commandResponse = state;
    }

    private KDCData createKDCData() {
        return new KDCData();
    }

    /**
     * Until initialize supplies a deviceInfo that reports POS, every callback takes the KDC path.
     */
    @Override
    public void onHandleReceivedData(byte[] buf, int read) {
        if (deviceInfo != null && deviceInfo.IsPOS()) {
            handleReceivedPOSData(buf, read);
        } else {
            handleReceivedKDCData(buf, read);
        }
    }
}
