/*
 * A value object that the agents build for each request. The constructors fix the command bytes
 * once, the chained setters add timing and reply rules, and getCommandBytes adds the terminator
 * each time the command is sent. The getters expose the parts back to the agents.
 */
package pelvatia.kdc.sdk;

import java.util.Date;
import java.util.Locale;

/**
 * One command for the reader: the code, then the parameter, then the terminator (none by
 * default). A boolean parameter is sent as "1" or "0", an int as uppercase hex text ("w", 1 gives
 * "w1"), a date as the 12 digits yyMMddHHmmss and a string as is. The length forms send the code,
 * the length as 2 bytes high byte first, then that many data bytes.
 */
class KDCCommand {
	/**
	 * Milliseconds between written bytes on USB, or units of 10 ms between BLE chunks. The
	 * downloaders set 0 to send with no delay.
	 */
	private static final int DEFAULT_DELAY_TIME = 10;

	private String _command = "";
	private String _param;
	private byte[] _bparam;
	private byte[] _bytes;
	private String _terminator = KDCCommands.CMD_EMPTY_TERMINATOR;
	private int _waitTime = 0;
	private int _delayTime = DEFAULT_DELAY_TIME;
	private boolean _wakeupNeeded = true;
	private int _responseLength = 0;

	KDCCommand() {
	}

	KDCCommand(String command) {
		_command = command;
		// Uses the platform default charset, as do the other string constructors.
		_bytes = command.getBytes();
	}

	/**
	 * The bytes are sent unchanged. The command string stays empty.
	 */
	KDCCommand(byte[] command) {
		_bytes = command;
	}

	KDCCommand(String command, boolean param) {
		this(command, param ? KDCCommands.CMD_ON : KDCCommands.CMD_OFF);
	}

	KDCCommand(String command, int param) {
		// For example, 255 gives "FF". A negative value is written as eight hex digits of its
		// two's complement, so -1 gives "FFFFFFFF".
		this(command, Integer.toHexString(param).toUpperCase(Locale.US));
	}

	KDCCommand(String command, String param) {
		_command = command;
		_param = param;
		_bytes = (command + param).getBytes();
	}

	KDCCommand(String command, Date param) {
		this(command, KDCConverter.ToDateString(param));
	}

	KDCCommand(String command, int length, String param) {
		this(command, length, param.getBytes());
		// The text form of the data is kept for getParam, while the bytes come from the byte-array
		// constructor.
		_param = param;
	}

	/**
	 * Only the first length bytes of param are sent, so length must not exceed param.length.
	 */
	KDCCommand(String command, int length, byte[] param) {
		_command = command;
		_bparam = param;
		byte[] code = command.getBytes();
		_bytes = new byte[code.length + 2 + length];
		System.arraycopy(code, 0, _bytes, 0, code.length);
		// For example, the code "X" with length 3 gives X, 0x00, 0x03 and then the first three
		// data bytes.
		System.arraycopy(KDCConverter.To2ByteArray((short) length), 0, _bytes, code.length, 2);
		System.arraycopy(param, 0, _bytes, code.length + 2, length);
	}

	KDCCommand setTerminator(String terminator) {
		_terminator = terminator;
		return this;
	}

	/**
	 * 0 keeps the agent's default reply timeout, and -1 waits without limit.
	 */
	KDCCommand setWaitTime(int waitTime) {
		_waitTime = waitTime;
		return this;
	}

	KDCCommand setDelayTime(int delayTime) {
		_delayTime = delayTime;
		return this;
	}

	KDCCommand setWakeupNeeded(boolean wakeupNeeded) {
		_wakeupNeeded = wakeupNeeded;
		return this;
	}

	/**
	 * While fewer bytes than this (the ACK included) are held, an ACK byte does not end the reply.
	 */
	KDCCommand setResponseLength(int responseLength) {
		_responseLength = responseLength;
		return this;
	}

	int getWaitTime() {
		return _waitTime;
	}

	int getDelayTime() {
		return _delayTime;
	}

	boolean isWakeupNeeded() {
		return _wakeupNeeded;
	}

	int getResponseLength() {
		return _responseLength;
	}

	String getCommandString() {
		return _command;
	}

	String getParam() {
		return _param;
	}

	byte[] getByteParam() {
		return _bparam;
	}

	byte[] getCommandBytes() {
		// Builds a new array on every call. With the default empty terminator it holds the same
		// bytes as getCommandWoTerminator.
		byte[] terminator = _terminator.getBytes();
		byte[] bytes = new byte[_bytes.length + terminator.length];
		System.arraycopy(_bytes, 0, bytes, 0, _bytes.length);
		System.arraycopy(terminator, 0, bytes, _bytes.length, terminator.length);
		return bytes;
	}

	/**
	 * Returns the internal array itself, so callers must not change it.
	 */
	byte[] getCommandWoTerminator() {
		return _bytes;
	}
}
