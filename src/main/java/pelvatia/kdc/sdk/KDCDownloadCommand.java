/*
 * Builds one download-protocol frame laid out as STX, a two-byte length, the command byte, the
 * parameter bytes and a two-byte CRC.
 */
package pelvatia.kdc.sdk;

class KDCDownloadCommand extends KDCCommand {
	
	private int command;
	private byte[] param;
	
	/**
	 * Leaves param null, so getCommandBytes on such an instance returns null.
	 */
	KDCDownloadCommand(int command)
	{
		super();
		this.command = command;
		this.param = null;
	}
	
	KDCDownloadCommand(int command, byte[] param)
	{
		super();
		this.command = command;
		this.param = param;
	}
	
	/**
	 * Requires parameters and a command within CMD_START_DOWNLOAD..CMD_END_DOWNLOAD inclusive,
	 * that is 1 to 3.
	 */
	private boolean checkCondition() {
		if (param == null) {
			return false;
		} else if ( command < KDCDownloadConstantsPrivate.KDCDN.CMD_START_DOWNLOAD || 
					command > KDCDownloadConstantsPrivate.KDCDN.CMD_END_DOWNLOAD ) {
			return false;
		}
		return true;
	}
	
	@Override
	byte[] getCommandBytes() 
	{	
		if (!checkCondition()) return null;
		
		int index = 0;
		byte[] msg = new byte[KDCDownloadConstantsPrivate.KDCDN.STX_LENGTH + 
				   			  KDCDownloadConstantsPrivate.KDCDN.LEN_LENGTH +
				              KDCDownloadConstantsPrivate.KDCDN.COMMAND_LENGTH + 
				              param.length +
				              KDCDownloadConstantsPrivate.KDCDN.CRC_LENGTH];
		// The length field and the CRC both cover only the command byte plus parameters, not STX;
		// for example, 4 parameter bytes give a length of 5 and a 10-byte frame.
		byte[] data = new byte[param.length + KDCDownloadConstantsPrivate.KDCDN.COMMAND_LENGTH];
		short crc;
		
		data[0] = (byte)command;
		System.arraycopy(param, 0, data, 1, param.length);
		
		msg[index++] = KDCDownloadConstantsPrivate.KDCDN.HEADER_STX;
		
		byte[] len = KDCConverter.To2ByteArray((short)(param.length + KDCDownloadConstantsPrivate.KDCDN.COMMAND_LENGTH));
		System.arraycopy(len, 0, msg, index, len.length);
		index += len.length;
		
		msg[index++] = (byte)command;
		
		System.arraycopy(param, 0, msg, index, param.length);
		index += param.length;
		
		crc = KDCUtils.CalculateCRC16ForDownload(data, data.length);	
		
		byte[] crcByte = KDCConverter.To2ByteArray(crc);
		System.arraycopy(crcByte, 0, msg, index, crcByte.length);
		
		return msg;
	}
}
