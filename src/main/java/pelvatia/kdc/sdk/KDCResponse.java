/*
 * Pairs a byte array result with a success flag, both set once at construction.
 */
package pelvatia.kdc.sdk;

public class KDCResponse {
    private byte[] result;
    private boolean status;

    /**
     * Package-private, so only code in this package can create a response.
     */
    KDCResponse(byte[] res, boolean ok) {
        result = res; status = ok;
    }

    public boolean GetStatus() {
        return status;
    }

    public byte[] GetResult() {
        return result;
    }
}
