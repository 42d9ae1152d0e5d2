/*
 * Frame sizes, timing and command codes for the firmware download protocol.
 */
package pelvatia.kdc.sdk;

class KDCDownloadConstantsPrivate {
	
	private KDCDownloadConstantsPrivate() {}
	
	static class KDCDN {
		
		/**
		 * 3000 milliseconds.
		 */
		static final int MAX_WAIT_TIME_A_COMMAND_DOWNLOAD = 3 * 1000; 
		
		static final byte HEADER_STX = 0x02;
		static final int STX_LENGTH = 1;
		static final int LEN_LENGTH = 2;
		static final int COMMAND_LENGTH = 1;
		static final int CRC_LENGTH = 2;
		
		static final int RESULT_LENGTH = 2;
		static final int PACKET_SIZE_LENGTH = 2;
		static final int SEQUENCE_NUMBER_LENGTH = 2;
		
		/**
		 * 6 bytes of framing; adding result, sequence number and packet size, 2 bytes each, gives
		 * a 12-byte response.
		 */
		private static final int RESPONSE_LENGTH = STX_LENGTH + LEN_LENGTH + COMMAND_LENGTH + CRC_LENGTH;
		static final int RESPONSE_MESSAGE_LENGTH = RESPONSE_LENGTH + RESULT_LENGTH + SEQUENCE_NUMBER_LENGTH + PACKET_SIZE_LENGTH;
		
		private static final short CMD_BASE_DOWNLOAD = 0x00;		
		/**
		 * Commands 1 to 3; KDCDownloadCommand accepts only this range.
		 */
		static final short CMD_START_DOWNLOAD = CMD_BASE_DOWNLOAD + 0x01;
		static final short CMD_SEND_DOWNLOAD = CMD_BASE_DOWNLOAD + 0x02;
		static final short CMD_END_DOWNLOAD = CMD_BASE_DOWNLOAD + 0x03;
	}
}
