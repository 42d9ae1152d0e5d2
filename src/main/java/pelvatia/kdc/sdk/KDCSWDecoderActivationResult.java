/*
 * Carries the outcome of an activation attempt as a code, a message and a device id, set only from
 * within the package and read through public getters. Null strings are stored as empty, so the
 * getters never return null; the code is 0 until set.
 */
package pelvatia.kdc.sdk;

public class KDCSWDecoderActivationResult {
    private static final String STR_EMPTY = "";

    private int resultCode;
    private String resultMessage = STR_EMPTY;
    private String deviceId = STR_EMPTY;

    KDCSWDecoderActivationResult() {
    }

    void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }
    public int GetResultCode() {
        return resultCode;
    }

    void setResultMessage(String resultMessage) {
        this.resultMessage = (resultMessage != null ? resultMessage : STR_EMPTY);
    }
    public String GetResultMessage() {
        return resultMessage;
    }

    void setDeviceId(String deviceId) {
        this.deviceId = (deviceId != null ? deviceId : STR_EMPTY);
    }
    public String GetDeviceId() {
        return deviceId;
    }
}
