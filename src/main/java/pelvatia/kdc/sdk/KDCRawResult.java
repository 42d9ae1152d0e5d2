/*
 * Immutable pair of reply bytes and an acknowledgement flag. The array is stored and returned
 * without a copy, so changes to it show through.
 */
package pelvatia.kdc.sdk;

/**
 * Reply to KDCReader.SendKDCCommand.
 */
public class KDCRawResult {

	private final byte[] rawResult;
	private final boolean status;

	KDCRawResult(byte[] rawResult, boolean status) {
		this.rawResult = rawResult;
		this.status = status;
	}

	/**
	 * @return the reply bytes without the trailing ACK/NAK; may be null
	 */
	public byte[] GetRawResult() {
		return rawResult;
	}

	/**
	 * @return true if the reader acknowledged the command
	 */
	public boolean GetStatus() {
		return status;
	}
}
