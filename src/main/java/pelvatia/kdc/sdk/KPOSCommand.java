/*
 * Builds a request frame: 2-byte header, 2-byte total length at offset 2, 4 reserved bytes, the
 * command code, any parameters and a CRC16 over everything before it. The 12-byte fixed size has
 * to cover every part except the parameters.
 */
package pelvatia.kdc.sdk;

class KPOSCommand extends KDCCommand {
	private byte[] _bcommand;
	private byte[] _bparam;

	KPOSCommand(byte[] command) {
		_bcommand = command;
		_bparam = null;
	}

	KPOSCommand(byte[] command, byte[] param) {
		_bcommand = command;
		_bparam = param;
	}

	byte[] getCommandBytes() {
		int index = 0;
		// Example: a 5-byte parameter gives length 17, which is written into bytes 2 and 3.
		short length = 12;
		if (_bparam != null)
			length += (short) _bparam.length;

		byte[] msg = new byte[length];

		// Header
		System.arraycopy(KPOSConstantsPrivate.KPOS.HEADER_REQ_BYTES, 0, msg, index, 2);
		index += 2;

		// Packet Length
		byte[] lenBytes = KDCConverter.To2ByteArray(length);
		System.arraycopy(lenBytes, 0, msg, 2, 2);
		index += 2;

		// Reserved
		System.arraycopy(KPOSConstantsPrivate.KPOS.RESERVED_4BYTES, 0, msg, index, 4);
		index += 4;

		// Command
		System.arraycopy(_bcommand, 0, msg, index, KPOSConstantsPrivate.KPOS.COMMAND_CODE_LENGTH);
		index += KPOSConstantsPrivate.KPOS.COMMAND_CODE_LENGTH;

		// _bparam
		if (_bparam != null) {
			System.arraycopy(_bparam, 0, msg, index, _bparam.length);
			index += _bparam.length;
		}

		// CRC
		short crc = KDCUtils.CalculateCRC16(msg, index);
		byte[] crcBytes = KDCConverter.To2ByteArray(crc);
		System.arraycopy(crcBytes, 0, msg, index, crcBytes.length);
		index += KPOSConstantsPrivate.KPOS.CRC_LENGTH;

		return msg;
	}
}
