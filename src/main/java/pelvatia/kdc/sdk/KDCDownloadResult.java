/*
 * Mutable holder for one download step's result code, packet size and sequence number; the code
 * reads RCODE_DOWNLOAD_NO_RESPONSE until set.
 */
package pelvatia.kdc.sdk;

class KDCDownloadResult {
	private int retCode;
	private int packetSize;
	private int sequenceNumber;
	
	KDCDownloadResult()
	{
		retCode = KDCConstants.RCODE_DOWNLOAD_NO_RESPONSE;
	}
	
	int getResultCode() {
		return retCode;
	}
	
	void setResultCode(int code) {
		this.retCode = code;
	}
	
	int getPacketSize() {
		return packetSize;
	}
	
	void setPacketSize(int size) {
		this.packetSize = size;
	}
	
	int getSequenceNumber() {
		return sequenceNumber;
	}
	
	void setSequenceNumber(int number) {
		this.sequenceNumber = number;
	}
}
