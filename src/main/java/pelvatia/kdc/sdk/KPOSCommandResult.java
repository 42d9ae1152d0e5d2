/*
 * Reads fields out of a raw response of at least 14 bytes: declared length at bytes 2 and 3,
 * result code at bytes 10 and 11, and data from offset 12.
 */
package pelvatia.kdc.sdk;

class KPOSCommandResult extends KDCCommandResult {
	private static final int RESP_MSG_MIN_LENGTH = 14;

	KPOSCommandResult(KPOSCommand command) {
		super(command);
	}

	/**
	 * A null response gives RCODE_NO_RESPONSE and one shorter than 14 bytes gives
	 * RCODE_INVALID_RESPONSE.
	 */
	int getResultCode() {
		if (_rawResult != null) {
			if (_rawResult.length >= RESP_MSG_MIN_LENGTH) {
				byte[] resultCodeBytes = new byte[KPOSConstantsPrivate.KPOS.RESULT_CODE_LENGTH];
				resultCodeBytes[0] = _rawResult[10];
				resultCodeBytes[1] = _rawResult[11];
				return KDCConverter.ToInt(resultCodeBytes);
			} else {
				return KPOSConstants.RCODE_INVALID_RESPONSE;
			}
		} else {
			return KPOSConstants.RCODE_NO_RESPONSE;
		}
	}

	int getResponseDataLength() {
		int dataLength = 0;
		if (_rawResult != null && _rawResult.length >= RESP_MSG_MIN_LENGTH) {
			byte[] lengthBytes = new byte[2];
			lengthBytes[0] = _rawResult[2];
			lengthBytes[1] = _rawResult[3];
			dataLength = KDCConverter.ToInt(lengthBytes);

			// Example: a declared length of 20 gives 6 data bytes; 14 or less gives 0.
			dataLength = dataLength - RESP_MSG_MIN_LENGTH;	// Resp header length (included)
			dataLength = Math.max(0, dataLength);
		}
		return dataLength;
	}

	byte[] getResponseData() {
		byte[] responseData = null;
		int position = 12;

		int dataLength = getResponseDataLength();
		// A zero data length returns null rather than an empty array.
		if (_rawResult != null && dataLength > 0) {
			responseData = new byte[dataLength];
			System.arraycopy(_rawResult, position, responseData, 0, dataLength);
		}
		return responseData;
	}
}
