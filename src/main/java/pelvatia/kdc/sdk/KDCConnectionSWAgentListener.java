/*
 * Extends the agent listener with a callback delivering a list of KDCSWData.
 */
package pelvatia.kdc.sdk;

import java.util.List;

interface KDCConnectionSWAgentListener extends KDCConnectionAgentListener{
    void onSWDecoderDataReceived(List<KDCSWData> dataList);
}
