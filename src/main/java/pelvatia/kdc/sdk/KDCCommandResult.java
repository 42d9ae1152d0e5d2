/*
 * Carries the status and reply bytes of one finished command back from an agent to the caller that
 * sent it.
 */
package pelvatia.kdc.sdk;

/**
 * Status and reply bytes of one command. The raw result excludes the trailing ACK/NAK byte and is
 * null when nothing came before it.
 */
class KDCCommandResult {
	private boolean _status = false;
	byte[] _rawResult;

	KDCCommandResult(KDCCommand command) {
	}

	boolean getStatus() {
		return _status;
	}

	void setStatus(boolean status) {
		_status = status;
	}

	byte[] getRawResult() {
		return _rawResult;
	}

	void setRawResult(byte[] rawResult) {
		_rawResult = rawResult;
	}

	/**
	 * The raw result as text, or null when there is none.
	 */
	String getResult() {
		// Decoded with the platform default charset.
		return (_rawResult != null) ? new String(_rawResult) : null;
	}
}
