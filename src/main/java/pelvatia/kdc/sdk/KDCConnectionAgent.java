/*
 * Declares the command layer that sits between callers and a KDCConnection. Callers run KDC or
 * KPOS commands through it and get result objects back. The agent reports unsolicited data through
 * a KDCConnectionAgentListener.
 */
package pelvatia.kdc.sdk;

import android.content.Context;

interface KDCConnectionAgent {

    KDCCommandResult execCommand(KDCCommand cmd);

    void execCommandNoWait(KDCCommand cmd);

    KDCCommandResult execCommandWoTerminator(KDCCommand cmd);

    KDCDownloadCommandResult execDownloadCommand(KDCDownloadCommand cmd);

    KPOSCommandResult execCommand(KPOSCommand cmd);

    KPOSCommandResult execDownloadCommand(KPOSCommand cmd);

    void setContext(final Context context);

    void setAgentListener(final KDCConnectionAgentListener agentListener);

    /**
     * Both agents shown here also register themselves as the connection's data listener at this
     * point.
     */
    void setConnection(final KDCConnection connection);

    void initialize(final KDCDeviceInfo deviceInfo, final KDCSyncOptions syncOptions);

    void handleDisconnection();

    boolean isBusy();

    void clearBuffer();

    void dispose();
}
