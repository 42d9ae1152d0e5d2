/*
 * Interprets the device's reply to a download command, which counts as valid only when it is
 * exactly RESPONSE_MESSAGE_LENGTH (12) bytes long. The result code is read from bytes 4 and 5 and
 * translated to an SDK code. The payload length comes from the frame's length field.
 */
package pelvatia.kdc.sdk;

import android.util.SparseIntArray;

class KDCDownloadCommandResult extends KDCCommandResult {
	
    /**
     * Follows STX (1 byte), length (2) and command (1).
     */
    private static final int RESULT_CODE_INDEX = 4;
    
    private static final int ERROR_SUCCESS = 0x0000; 
	private static final int ERROR_RESEND = 0x2001; 
	private static final int ERROR_CRC = 0x2002; 
	private static final int INVALID_PACKET_SIZE = 0x2003;
	private static final int FLASH_WRITE_FAILED = 0x2004; 
	private static final int INVALID_TARGET = 0x2005;
	private static final int ERROR_WAIT_DOWNLOAD_DATA = 0x2006; 
	private static final int ERROR_NOT_SUPPORTED = 0x2007; 

    // Device result codes mapped to SDK error codes
    private static final SparseIntArray mappingTable = new SparseIntArray();
    
    static
    {
    	mappingTable.put(ERROR_SUCCESS, KDCConstants.RCODE_NONE);
    	mappingTable.put(ERROR_RESEND, KDCConstants.RCODE_DOWNLOAD_ERROR_RESEND);
    	mappingTable.put(ERROR_CRC, KDCConstants.RCODE_DOWNLOAD_ERROR_CRC);
    	mappingTable.put(INVALID_PACKET_SIZE, KDCConstants.RCODE_DOWNLOAD_INVALID_PACKET_SIZE);
    	mappingTable.put(FLASH_WRITE_FAILED, KDCConstants.RCODE_DOWNLOAD_FLASH_WRITE_FAILED);
    	mappingTable.put(INVALID_TARGET, KDCConstants.RCODE_DOWNLOAD_INVALID_TARGET);
    	mappingTable.put(ERROR_WAIT_DOWNLOAD_DATA, KDCConstants.RCODE_DOWNLOAD_WAIT_DOWNLOAD_DATA);
    	mappingTable.put(ERROR_NOT_SUPPORTED, KDCConstants.RCODE_DOWNLOAD_NOT_SUPPORTED);
    }
    
    KDCDownloadCommandResult(KDCDownloadCommand command) {
		super(command);
	}

    /**
     * Returns RCODE_DOWNLOAD_NO_RESPONSE when there is no reply and
     * RCODE_DOWNLOAD_INVALID_RESPONSE for any other length; a device code missing from the table
     * maps to RCODE_DOWNLOAD_ERROR.
     */
    int getResultCode() {
        if (_rawResult != null) {
        	if (_rawResult.length == KDCDownloadConstantsPrivate.KDCDN.RESPONSE_MESSAGE_LENGTH) {
            	byte[] resultCodeByte = new byte[KDCDownloadConstantsPrivate.KDCDN.RESULT_LENGTH];
        		resultCodeByte[0] = _rawResult[RESULT_CODE_INDEX];
        		resultCodeByte[1] = _rawResult[RESULT_CODE_INDEX+1];
        		return mappingTable.get(KDCConverter.ToInt(resultCodeByte), KDCConstants.RCODE_DOWNLOAD_ERROR);
            } else {
        	    return KDCConstants.RCODE_DOWNLOAD_INVALID_RESPONSE;	
            }
        } else {
        	return KDCConstants.RCODE_DOWNLOAD_NO_RESPONSE;
        }
    }
    
	/**
	 * Zero unless the reply has the expected length; a negative result is clamped to zero.
	 */
	private int getResponseDataLength()
	{
		int result = 0;
		
    	if (_rawResult != null && _rawResult.length == KDCDownloadConstantsPrivate.KDCDN.RESPONSE_MESSAGE_LENGTH)
    	{
    		byte[] dataLength = new byte[KDCDownloadConstantsPrivate.KDCDN.LEN_LENGTH];
    		dataLength[0] = _rawResult[1];
    		dataLength[1] = _rawResult[2];
    		// The length counts the command byte, which the data leaves out.
    		result = KDCConverter.ToInt(dataLength) - KDCDownloadConstantsPrivate.KDCDN.COMMAND_LENGTH;
    		result = Math.max(0, result);
    	}
    	return result;
	}
	
	/**
	 * Copies from the result-code position, so the payload begins with the result code bytes. For
	 * example, a length field of 7 yields 6 bytes, index 4 through 9. Returns null when the length
	 * works out to zero.
	 */
	byte[] getResponseData()
	{
		byte[] data = null;

		int dataLength = getResponseDataLength();
		if (_rawResult != null && dataLength > 0)
		{
			data = new byte[dataLength];
			System.arraycopy(_rawResult, RESULT_CODE_INDEX, data, 0, dataLength);
		}
		return data;
	}
}
