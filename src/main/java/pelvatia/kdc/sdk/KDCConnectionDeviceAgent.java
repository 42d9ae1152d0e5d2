/*
 * Drives one connected scanner or POS device: commands are written through the weakly held
 * connection, and the calling thread blocks on cmdCond until incoming bytes complete a response or
 * the wait runs out. Bytes delivered to onHandleReceivedData go to one of two parsers, chosen by
 * deviceInfo.IsPOS(): a per-byte state machine for scanner packets and ACK bytes, or a
 * length-framed parser for POS messages with a CRC16 check. Both parsers share rxBuffer,
 * agentState and commandResponse with the command methods, and they hand response bytes over
 * through resultBuffer under resultBufferLock. Unsolicited packets become KDCData or KPOSData and
 * are passed to the listener. setConnection, setAgentListener and initialize must all run before
 * data arrives, because parsing reads the listener, deviceInfo and syncOptions.
 */
package pelvatia.kdc.sdk;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The class serves as the caller-facing agent. setConnection also registers it as the connection's
 * HandleDataListener, so the bytes the connection reads come back through onHandleReceivedData.
 */
class KDCConnectionDeviceAgent implements KDCConnectionAgent, KDCConnectionObserver.HandleDataListener {
	/**
	 * In IDLE_STATE the agent waits for a packet indicator byte. WEDGE_STATE collects an
	 * unsolicited scanner packet. COMMAND_STATE means a caller may be waiting for an ACK or a
	 * response frame. isBusy reports any state other than IDLE_STATE.
	 */
	private enum States {
		IDLE_STATE,
		WEDGE_STATE,
		COMMAND_STATE
	}

	/**
	 * Reset to NONE on every transition into COMMAND_STATE. The receive paths set it to SUCCESS or
	 * FAIL, and writeCommandToDevice forces FAIL on a failed write or a timeout. The exec methods
	 * report status true only for SUCCESS.
	 */
	private enum CommandResponse {
		NONE,
		SUCCESS,
		FAIL
	}

	/**
	 * Describes the scanner packet currently being collected. The flags come from its first byte
	 * and the length comes from its 3-byte length field.
	 */
	private static class PacketInfo {
		private boolean isPacket = false;
		private boolean isNFCPacket = false;
		private boolean isUHFListPacket = false;
		private int length = 0;

		boolean isPacket() {
			return isPacket;
		}

		boolean isNFCPacket() {
			return isNFCPacket;
		}

		boolean isUHFListPacket() {
			return isUHFListPacket;
		}

		int getLength() {
			return length;
		}

		void setLength(int length) {
			this.length = length;
		}

		/**
		 * Every call resets length to 0. A byte that is not one of the three indicators leaves the
		 * flags as they were, but the shown callers only pass indicator bytes.
		 */
		void initPacketInfo(byte indicator) {
			switch (indicator) {
				case NFC_PACKET_DATA_INDICATOR:
					isPacket = true;
					isNFCPacket = true;
					isUHFListPacket = false;
					break;
				case PACKET_DATA_INDICATOR:
					isPacket = true;
					isNFCPacket = false;
					isUHFListPacket = false;
					break;
				case UHF_PACKET_LIST_INDICATOR:
					isPacket = true;
					isNFCPacket = false;
					isUHFListPacket = true;
					break;
				default:
					break;
			}
			length = 0;
		}
	}

	private static final String TAG = "KDCDeviceAgent";
	/**
	 * Ends a command response as a success in COMMAND_STATE.
	 */
	private static final byte ACK_SUCCESSFUL_BYTE = 0x40;
	private static final byte PACKET_DATA_INDICATOR = 0x03;
	private static final byte NFC_PACKET_DATA_INDICATOR = (byte)0xAA;
	private static final byte UHF_PACKET_LIST_INDICATOR = 0x07;
	/**
	 * Ends a command response as a failure. In IDLE_STATE it also triggers
	 * onNoBarcodeDataReceived.
	 */
	private static final byte ACK_FAILED_BYTE = 0x21;


	private WeakReference<KDCConnection> wrConnection;
	private WeakReference<Context> wrContext;
	private WeakReference<KDCConnectionAgentListener> wrListener;

	private KDCDeviceInfo deviceInfo;
	private KDCSyncOptions syncOptions;
	private States agentState = States.IDLE_STATE;
	private CommandResponse commandResponse = CommandResponse.NONE;

	/**
	 * Scanner packet layout: indicator byte, 3-byte length, barcode-length field of 1 or 2 bytes,
	 * type byte, data, 4-byte timestamp, optional 2-byte app data, then a checksum byte. The
	 * length covers everything before the checksum.
	 */
	private static final int PACKET_HEADER_SIZE = 1;
	private static final int PACKET_LENGTH_SIZE = 3;
	private static final int PACKET_BARCODE_TYPE_SIZE = 1;
	private static final int PACKET_TIMESTAMP_SIZE = 4;
	private static final int PACKET_APP_DATA_SIZE = 2;

	private static final int PACKET_CHECKSUM_SIZE = 1;
	private static final int RECEIVING_BUFFER_SIZE = 4195328;
	/**
	 * The number of zero bytes written ahead of the 'W' wakeup bytes in wakeupKDC.
	 */
	private static final int NULL_CHARACTERS_LENGTH = 5;

	/**
	 * 1+3+1 = 5: the type byte follows a 1-byte barcode-length field.
	 */
	private static final int TYPE_BYTE_INDEX_1D = PACKET_HEADER_SIZE+PACKET_LENGTH_SIZE+PACKET_BARCODE_TYPE_SIZE;
	/**
	 * 1+3+2 = 6: the type byte follows a 2-byte barcode-length field.
	 */
	private static final int TYPE_BYTE_INDEX_2D = PACKET_HEADER_SIZE+PACKET_LENGTH_SIZE+2;

	/**
	 * Filled byte by byte from the read path and cleared by both the parsers and the command
	 * methods, so whatever it holds always belongs to one frame in progress.
	 */
	private final KDCBuffer rxBuffer = new KDCBuffer(RECEIVING_BUFFER_SIZE);
	private final Object resultBufferLock = new Object();
	/**
	 * Response bytes handed from the receive thread to the waiting command thread. Null means no
	 * response payload.
	 */
	private byte[] resultBuffer;
	/**
	 * The command and wakeup methods hold cmdLock from before their write until they await on
	 * cmdCond. sendSignal must take the same lock, so a reply that arrives very fast cannot signal
	 * before anyone is waiting.
	 */
	private final ReentrantLock cmdLock = new ReentrantLock();
	private final Condition cmdCond = cmdLock.newCondition();
	/**
	 * The last parsed scanner packet. In WEDGE_STATE it is built when the checksum arrives and
	 * delivered one byte later.
	 */
	private KDCData kdcData;
	/**
	 * Total length of the POS frame being assembled, read from bytes 2 and 3. It is 0 between
	 * frames.
	 */
	private int lengthOfMessage;
	/**
	 * Minimum number of buffered bytes before an ACK byte is accepted as the end of an
	 * execCommand(KDCCommand) response. It is 0 at all other times.
	 */
	private int responseLength;
	private final PacketInfo packetInfo = new PacketInfo();

	/**
	 * wrConnection starts empty, so every connection lookup yields null and checkConnected is
	 * false until setConnection runs.
	 */
	KDCConnectionDeviceAgent(Context context) {
		this.wrContext = new WeakReference<>(context);
		this.wrConnection = new WeakReference<>((KDCConnection)null);
	}

	@Override
	public KDCCommandResult execCommand(KDCCommand command) {
		// POS devices default to the POS command wait and others to 3000 ms. A nonzero wait time
		// on the command overrides this, and -1 makes writeCommandToDevice wait with no limit.
		long timeout = (null != deviceInfo && deviceInfo.IsPOS()) ? KPOSConstantsPrivate.KPOS.MAX_WAIT_TIME_A_COMMAND_POS : 3000;
		if (command.getWaitTime() != 0) {
			timeout = command.getWaitTime();
		}
		int delayTime = command.getDelayTime();

		// Commands that need no wakeup are written directly. If the wakeup fails, the command is
		// not written and the status comes only from whatever commandResponse holds after the
		// state change below.
		boolean isWake = true;
		if (command.isWakeupNeeded()) {
			isWake = wakeupKDC();
		}

		// Drops any earlier response so that a stale payload cannot be returned for this command.
		synchronized (resultBufferLock) {
			resultBuffer = null;
		}

		// Entering COMMAND_STATE before the write makes the receive path treat the ACK bytes that
		// follow as this command's response.
		changeAgentState(States.COMMAND_STATE);
		if (isWake) {
			responseLength = command.getResponseLength();
			try {
				writeCommandToDevice(command.getCommandBytes(), timeout, delayTime);
			} catch (IOException | RemoteException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
		} else {
			Log.w(TAG,"========== Wakeup kdc failed ============");
		}

		final KDCCommandResult result = new KDCCommandResult(command);
		result.setStatus(this.commandResponse == CommandResponse.SUCCESS);

		// Takes the payload and clears it under the lock, so the receive thread cannot overwrite
		// it halfway through.
		synchronized (resultBufferLock) {
			result.setRawResult(this.resultBuffer);
			resultBuffer = null;
		}


		// If no response completed, the agent is still in COMMAND_STATE. Clearing the partial
		// bytes and returning to IDLE lets unsolicited packets be parsed again. On success the
		// receive path has already set IDLE.
		responseLength = 0;
		if (agentState == States.COMMAND_STATE) {
			rxBuffer.clear();
			changeAgentState(States.IDLE_STATE);
		}

		return result;
	}

	@Override
	public void execCommandNoWait(KDCCommand command) {
		KDCConnection connection = wrConnection.get();
		byte[] cmd = command.getCommandBytes();

		if (command.isWakeupNeeded()) {
			wakeupKDC();
			// Drops the acknowledgement bytes of the wakeup so they are not parsed as data.
			rxBuffer.clear();
		}

		if (LogUtils.isDebugCategoryEnabled(KDCConstants.DebugCategory.KDC_READER_WRITE)) {
			for (int i = 0; i < cmd.length; i++) {
				Log.d(TAG, String.format(Locale.US, "execCommandNoWait : [%d][%d:%x]", i, cmd[i], cmd[i]));
			}
		}

		try {
			if (checkConnected()) {
				connection.writeCommand(cmd, command.getDelayTime());
			}
		} catch (IOException | RemoteException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public KDCCommandResult execCommandWoTerminator(KDCCommand command) {
		wakeupKDC();
		synchronized (resultBufferLock) {
			resultBuffer = null;
		}
		rxBuffer.clear();

		changeAgentState(States.COMMAND_STATE);

		try {
			writeCommandToDevice(command.getCommandWoTerminator(), command.getWaitTime() != 0 ? command.getWaitTime() : 3000, command.getDelayTime());
		} catch (IOException | RemoteException e) {
			rxBuffer.clear();
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
			rxBuffer.clear();
		}

		final KDCCommandResult result = new KDCCommandResult(command);
		result.setStatus(this.commandResponse == CommandResponse.SUCCESS);

		synchronized (resultBufferLock) {
			result.setRawResult(this.resultBuffer);
			resultBuffer = null;
		}

		if (agentState == States.COMMAND_STATE) {
			rxBuffer.clear();
			changeAgentState(States.IDLE_STATE);
		}

		return result;
	}

	@Override
	public KDCDownloadCommandResult execDownloadCommand(KDCDownloadCommand command) {
		return new KDCDownloadCommandResult(command);
	}

	@Override
	public KPOSCommandResult execCommand(KPOSCommand command) {
		final KPOSCommandResult result = new KPOSCommandResult(command);

		wakeupKPOS();
		changeAgentState(States.COMMAND_STATE);
		try {
			writeCommandToDevice(command.getCommandBytes(), KPOSConstantsPrivate.KPOS.MAX_WAIT_TIME_A_COMMAND_POS, command.getDelayTime());

		} catch (IOException | RemoteException e) {
			e.printStackTrace();
			synchronized (resultBufferLock) {
				resultBuffer = null;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
			synchronized (resultBufferLock) {
				resultBuffer = null;
			}
		}

		synchronized (resultBufferLock) {
			result.setRawResult(this.resultBuffer);
			resultBuffer = null;
		}
		result.setStatus(this.commandResponse == CommandResponse.SUCCESS);
		if (agentState == States.COMMAND_STATE) {
			rxBuffer.clear();
			changeAgentState(States.IDLE_STATE);
		}

		return result;
	}

	@Override
	public KPOSCommandResult execDownloadCommand(KPOSCommand command) {
		final KPOSCommandResult result = new KPOSCommandResult(command);
		try {
			writeCommandToDevice(command.getCommandBytes(), KPOSConstantsPrivate.KPOS.MAX_WAIT_TIME_A_COMMAND_POS, command.getDelayTime());

		} catch (IOException | RemoteException e) {
			e.printStackTrace();
			synchronized (resultBufferLock) {
				resultBuffer = null;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
			synchronized (resultBufferLock) {
				resultBuffer = null;
			}
		}

		synchronized (resultBufferLock) {
			result.setRawResult(this.resultBuffer);
			resultBuffer = null;
		}

		result.setStatus(this.commandResponse == CommandResponse.SUCCESS);

		if (agentState == States.COMMAND_STATE) {
			rxBuffer.clear();
			changeAgentState(States.IDLE_STATE);
		}

		return result;
	}

	/**
	 * Repeating the current state does nothing, so commandResponse is reset only on a real
	 * transition into COMMAND_STATE. Both wakeup loops rely on this: the receive path has returned
	 * to IDLE, and switching back resets the response to NONE.
	 */
	private void changeAgentState(States newState) {
		if (newState == agentState) return;

		agentState = newState;
		if (agentState == States.COMMAND_STATE) {
			changeCommandResponse(CommandResponse.NONE);
		}
	}

	private void changeCommandResponse(CommandResponse resp) {
		commandResponse = resp;
	}

	/**
	 * Returns without sending anything, and without touching commandResponse, when the bytes are
	 * null or the device is disconnected. For non-POS devices it first clears rxBuffer so a reply
	 * starts at index 0. POS devices keep partial frames in the buffer.
	 */
	private void writeCommandToDevice(byte[] commandBytes, long timeout, long delayTime)
			throws IOException, InterruptedException, RemoteException {
		boolean isWaitSignaled = false;
		KDCConnection connection = wrConnection.get();

		if ((null == commandBytes) || !checkConnected()) return;

		if (deviceInfo == null || !deviceInfo.IsPOS()) {
			rxBuffer.clear();
		}

		if (LogUtils.isDebugCategoryEnabled(KDCConstants.DebugCategory.KDC_READER_WRITE)) {
			for (int i = 0; i < commandBytes.length; i++) {
				Log.d(TAG, String.format(Locale.US, "WriteCommandToDevice : [%d][%d:%x]", i, commandBytes[i], commandBytes[i]));
			}
		}

		cmdLock.lock();
		try {
			changeAgentState(States.COMMAND_STATE);
			// Restarts POS frame assembly for the reply.
			lengthOfMessage = 0;
			final boolean isWriteSuccess = connection.writeCommand(commandBytes, delayTime);

			if (isWriteSuccess) {
				// An unlimited wait ends only when a signal comes, either from a completed
				// response or from handleDisconnection.
				if (timeout == -1L) {
					cmdCond.await();
					isWaitSignaled = true;
				} else {
					long start = System.currentTimeMillis();
					isWaitSignaled = cmdCond.await(timeout, TimeUnit.MILLISECONDS);
					LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, TAG, "cmdCond ret:" + isWaitSignaled + " " + (System.currentTimeMillis() - start) + "ms");
				}
			}

		} finally {
			// A failed write or a timed-out await marks the command FAIL. A wait ended by a
			// disconnection signal leaves the response as it is.
			if (!isWaitSignaled) changeCommandResponse(CommandResponse.FAIL);
			cmdLock.unlock();
		}

		if (commandResponse != CommandResponse.SUCCESS) {
			Log.w(TAG,"========== Command failed ============");
		}
	}

	/**
	 * Returns false without a connection and true at once when the connection reports that no
	 * wakeup is needed. Otherwise it sends zero bytes, then writes 'W' and waits for an ACK,
	 * repeating until an ACK arrives, the device disconnects or the tries run out. The agent
	 * always ends in IDLE_STATE.
	 */
	private boolean wakeupKDC() {
		KDCConnection connection = wrConnection.get();
		if (connection == null) return false;

		if (!connection.isWakeupNeeded()) return true;

		// Issue a character 'W' to device for at most (waitSec*1000) milliseconds
		boolean isWakeup = false;
		int waitInterval = 500; // 0.5 sec
		int waitSec = 3; // repeat for 3 sec
		// 3000 / 500 = 6 attempts, each waiting up to 500 ms.
		int repeatCnt = (waitSec * 1000) / waitInterval; // repeat
		int cmdWriteCount = 0;
		boolean isCmdWriteSuccess = false;

		rxBuffer.clear();
		// COMMAND_STATE makes incoming ACK bytes set commandResponse and signal cmdCond.
		changeAgentState(States.COMMAND_STATE);

		cmdLock.lock();
		try {

			// Wakeup device (5 nulls)
			if (checkConnected()) {
				byte[] nullBytes = new byte[NULL_CHARACTERS_LENGTH];
				Arrays.fill(nullBytes, (byte) 0);
				connection.writeCommand(nullBytes, 10);
			}

			do {
				// Wake up device (W )
				// repeat for Every interval and 'repeatCnt' counts
				if (checkConnected()) {
					LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, TAG, "WakeupKDC");
					isCmdWriteSuccess = connection.writeCommand("W".getBytes(), 10);
					if (isCmdWriteSuccess) cmdWriteCount++;

					long start = System.currentTimeMillis();
					boolean isWaitSignaled = cmdCond.await(waitInterval, TimeUnit.MILLISECONDS);
					LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, TAG, "cmdCond ret:" + isWaitSignaled + " " + (System.currentTimeMillis() - start) + "ms");
				}

				// The receive path sets SUCCESS and returns the agent to IDLE before signalling.
				if (commandResponse == CommandResponse.SUCCESS) {
					isWakeup = true;

					// Each 'W' written may still be acknowledged later. For example, if three were
					// written before the first ACK, the loop waits up to 500 ms each for two more
					// ACKs, stopping early when none arrives. Those late ACKs are absorbed here
					// instead of reaching a later command.
					while (cmdWriteCount > 1 && checkConnected()) {
						cmdWriteCount--;
						changeAgentState(States.COMMAND_STATE);
						long start = System.currentTimeMillis();
						boolean isWaitSignaled = cmdCond.await(waitInterval, TimeUnit.MILLISECONDS);
						LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, TAG, "cmdCond ret:" + isWaitSignaled + " " + (System.currentTimeMillis() - start) + "ms");
						if (commandResponse == CommandResponse.NONE) break;
					}
				} else if (commandResponse == CommandResponse.FAIL) {
					changeAgentState(States.COMMAND_STATE);
				}

				repeatCnt--; // timeout 3000 ms
			} while (checkConnected() && repeatCnt > 0 && !isWakeup);


		} catch (IOException | RemoteException | NullPointerException e) {
			e.printStackTrace();
			isWakeup = false;
		} catch (InterruptedException e) {
			e.printStackTrace();
			isWakeup = false;
			Thread.currentThread().interrupt();
		} finally {
			cmdLock.unlock();
		}


		changeAgentState(States.IDLE_STATE);

		return isWakeup;
	}

	/**
	 * Writes 'W' twice, 10 ms apart, without waiting for any acknowledgement. It returns true even
	 * when disconnected, because the writes are then simply skipped.
	 */
	private boolean wakeupKPOS() {
		KDCConnection connection = wrConnection.get();
		if (connection == null) return false;

		try {
			for (int i = 0; i < 2; i++) {
				if (checkConnected()) {
					connection.writeCommand("W".getBytes(), 10);
					Thread.sleep(10);
				}
			}

			return true;
		} catch (IOException | RemoteException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}

		return false;
	}

	/**
	 * Each byte is appended to rxBuffer before it is interpreted, so in every state index 0 holds
	 * the first byte of the current frame.
	 */
	private void handleReceivedKDCData(byte[] readBuffer, int lengthOfRead) {
		for (int i = 0; i < lengthOfRead; i++) {
			byte inData = readBuffer[i];

			rxBuffer.put(inData);

			if (LogUtils.isDebugCategoryEnabled(KDCConstants.DebugCategory.KDC_READER_READ)) {
				Log.d(TAG, String.format("Received: [" + agentState + "][%d][%d:0x%x]", rxBuffer.size(), inData, inData));
			}

			switch (agentState) {
				// An indicator byte starts a packet in WEDGE_STATE. Any other byte is discarded,
				// and a failure ACK byte arriving while idle is also reported to the listener as
				// "no barcode".
				case IDLE_STATE:
					switch (inData) {
					case NFC_PACKET_DATA_INDICATOR:
					case PACKET_DATA_INDICATOR:
					case UHF_PACKET_LIST_INDICATOR:
						changeAgentState(States.WEDGE_STATE);
						packetInfo.initPacketInfo(inData);
						break;
					default:
						rxBuffer.clear();
						if (inData == ACK_FAILED_BYTE) {
							final KDCConnectionAgentListener listener = wrListener.get();
							if (listener != null) {
								listener.onNoBarcodeDataReceived();
							}
							Log.w(TAG, "===== Invalid input =====");
						}
						break;
					}
					break;

				case WEDGE_STATE:
					if (!packetInfo.isPacket()) break;

					// Once the indicator and three length bytes are in, the big-endian 24-bit
					// length is decoded. For example, bytes 00 00 1A give 26.
					if (rxBuffer.size() == PACKET_HEADER_SIZE+PACKET_LENGTH_SIZE) {

						int length = ((rxBuffer.get(1) & 0xff) << 16) | ((rxBuffer.get(2) & 0xff) << 8) | (rxBuffer.get(3)&0xff);

							packetInfo.setLength(length);
					}

					// Bytes keep collecting until a positive length is known.
					if (packetInfo.getLength()<= 0) break;

					// For a length of 26, the packet and its checksum are complete at 27 bytes and
					// are parsed then. Delivery waits for the trailing SYNC byte at 28. The
					// checksum byte is not verified here.
					if (rxBuffer.size() == packetInfo.getLength() + PACKET_CHECKSUM_SIZE) { // 1-byte checksum
						kdcData = createKDCData();
					} else if (rxBuffer.size() >= packetInfo.getLength() + PACKET_CHECKSUM_SIZE + PACKET_HEADER_SIZE) { // 1-byte SYNC(ACK) + 1-byte checksum
						if (LogUtils.isDebugCategoryEnabled(KDCConstants.DebugCategory.KDC_READER_READ) && rxBuffer.size() > (packetInfo.getLength() + PACKET_CHECKSUM_SIZE + PACKET_HEADER_SIZE)) {
							Log.w(TAG, "===== drop extra data: " + (rxBuffer.size() - (packetInfo.getLength() + PACKET_CHECKSUM_SIZE + PACKET_HEADER_SIZE)));
						}
						rxBuffer.clear();

						final KDCConnectionAgentListener listener = wrListener.get();
						if (listener != null) {
							listener.onDeviceDataReceived(kdcData);
						}

						changeAgentState(States.IDLE_STATE);
					}
					break;
					// Only ACK-valued bytes act here. Every other byte stays buffered as response
					// payload.
					case COMMAND_STATE:
						switch (inData) {
							case ACK_SUCCESSFUL_BYTE:
							case ACK_FAILED_BYTE:
								// A scan packet may arrive while a command is waiting. For length
								// 26 it is complete at 28 bytes (checksum plus SYNC), so it is
								// delivered and cleared, and continue moves to the next byte
								// without ending the command.
								if (rxBuffer.size() > (PACKET_HEADER_SIZE+PACKET_LENGTH_SIZE)) {
									switch(rxBuffer.get(0)) {
										// a complete data packet received while waiting for a command response
										case PACKET_DATA_INDICATOR:
										case NFC_PACKET_DATA_INDICATOR:
										case UHF_PACKET_LIST_INDICATOR:
											int length = ((rxBuffer.get(1) & 0xff) << 16) | ((rxBuffer.get(2) & 0xff) << 8) | (rxBuffer.get(3)&0xff);
											if (rxBuffer.size() >= (length + 2 /* SYNC header and checksum */)) {
												Log.w(TAG,"data in command state " + rxBuffer.size() + " " + length);
												KDCConnectionAgentListener listener = wrListener.get();
												if (listener != null) {
													// createKDCData reads packetInfo flags and length, so
													// they must match this packet first.
													packetInfo.initPacketInfo(rxBuffer.get(0));
													packetInfo.setLength(length);
													kdcData = createKDCData();
													listener.onDeviceDataReceived(kdcData);
												}
												rxBuffer.clear();
												continue;
											}
										// A packet that is still incomplete falls through to here,
										// and the ACK-valued byte is then judged as a possible end
										// of the command response.
										default:
											break;
									}
								}

								// The ACK counts only as the last byte of this read chunk and only
								// once responseLength bytes are buffered. For example, with
								// responseLength 10, an ACK at buffer size 6 is kept as payload.
								if (lengthOfRead != (i+1)) break;
								if (responseLength > rxBuffer.size()) break;

								// IDLE_STATE and the response are set before signalling, so the
								// woken thread sees them. The payload excludes the trailing ACK,
								// and a lone ACK yields null.
								changeAgentState(States.IDLE_STATE);

								changeCommandResponse((inData == ACK_SUCCESSFUL_BYTE) ? CommandResponse.SUCCESS : CommandResponse.FAIL);

								synchronized (resultBufferLock) {
									resultBuffer = (rxBuffer.size() > 1) ? rxBuffer.get(0, rxBuffer.size()-1) : null;
								}

								rxBuffer.clear();

								// Send Signal
								sendSignal();
								break;
						}
					break;
			}
		}
	}

	/**
	 * POS frames begin with HEADER_STX, then HEADER_RES or HEADER_EVT, then two length bytes.
	 * lengthOfMessage counts the whole frame, including these four bytes. rxBuffer.size() selects
	 * the parsing step, and one chunk may complete several frames.
	 */
	private void handleReceivedPOSData(byte[] readBuffer, int lengthOfRead) {
		KPOSData kposData;

		if (LogUtils.isDebugCategoryEnabled(KDCConstants.DebugCategory.KDC_READER_READ)) {
			for (int i = 0; i < lengthOfRead; i++) {
				Log.d(TAG, "Received: " + String.format("[%d][%d:%x]", i, readBuffer[i], readBuffer[i]));
			}
			Log.d(TAG, String.format("[State: " + agentState + "][Length: %d]", lengthOfRead));
		}


		for (int i = 0; i < lengthOfRead; ) {
			switch (rxBuffer.size()) {
				case 0:
					// Bytes before a STX are consumed one at a time and discarded.
					if (readBuffer[i] != KPOSConstantsPrivate.KPOS.HEADER_STX) {
						LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, TAG, String.format(Locale.US, "Invalid Data Received(0) [%d:0x%x]", readBuffer[i], readBuffer[i]));
						rxBuffer.clear();
					} else {
						rxBuffer.put(readBuffer[i]);
					}
					i++;
					break;

				case 1:
					// An invalid second byte drops the STX. The invalid byte itself is consumed
					// and is not re-checked as a new STX.
					if ((readBuffer[i] != KPOSConstantsPrivate.KPOS.HEADER_RES) && (readBuffer[i] != KPOSConstantsPrivate.KPOS.HEADER_EVT)) {
						Log.w(TAG, String.format(Locale.US,"Invalid Data Received(1) [%d:0x%x]", readBuffer[i], readBuffer[i]));
						rxBuffer.clear();
					} else {
						rxBuffer.put(readBuffer[i]);
					}
					i++;
					break;

				case 2:
					rxBuffer.put(readBuffer[i]);
					i++;
					break;

				case 3:
					byte[] lengthBytes = new byte[2];
					rxBuffer.put(readBuffer[i]);
					i++;
					lengthBytes[0] = rxBuffer.get(2);
					lengthBytes[1] = rxBuffer.get(3);

					lengthOfMessage = KDCConverter.ToInt(lengthBytes);

					break;

				default:
					// Copies as many bytes in one block as both the chunk and the frame allow. For
					// example, with a frame length of 20, a buffer size of 4 and 30 bytes left in
					// the chunk, it copies 16, and the rest begins the next frame. If the length
					// is not above the buffered size, the byte is skipped and the size checks
					// below reset the frame.
					int num = Math.min(lengthOfRead - i, lengthOfMessage - rxBuffer.size());
					LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, TAG,
							"Index: " + i + " lenOfMessage: " + lengthOfMessage + " rxBuffer.size(): " + rxBuffer.size() + " num: " + num);

					if (num > 0) {
						rxBuffer.put(readBuffer, i, rxBuffer.size(), num);
						i += num;
					} else {
						i++;
					}

					if (rxBuffer.size() == lengthOfMessage) {
						// A frame that fails CRC16 is dropped without any notification.
						if (!rxBuffer.isCRC16Valid()) {
							rxBuffer.clear();
							lengthOfMessage = 0;
							continue;
						}

						// While a command waits, a response frame completes it. Event frames still
						// go to the listener as KPOSData.
						if (agentState == States.COMMAND_STATE) {
							if (rxBuffer.get(1) == KPOSConstantsPrivate.KPOS.HEADER_RES) {

								changeAgentState(States.IDLE_STATE);
								changeCommandResponse(CommandResponse.SUCCESS);

								synchronized (resultBufferLock) {
									resultBuffer = rxBuffer.get(0, lengthOfMessage);
								}

								rxBuffer.clear();
								lengthOfMessage = 0;

								sendSignal();
							} else {
								byte[] buffer = rxBuffer.get(0, rxBuffer.size());
								rxBuffer.clear();
								lengthOfMessage = 0;

								final KDCConnectionAgentListener listener = wrListener.get();
								if (listener != null) {
									kposData = new KPOSData(buffer, buffer.length);
									listener.onDeviceDataReceived(kposData);
								}
							}
						} else if (agentState == States.IDLE_STATE) {

							// An unexpected response frame is dropped while idle, and event frames
							// are delivered.
							if (rxBuffer.get(1) == KPOSConstantsPrivate.KPOS.HEADER_RES) {
								Log.w(TAG, "Response message is not acceptable in the idle state.");
								rxBuffer.clear();
								lengthOfMessage = 0;
							} else {
								byte[] buffer = rxBuffer.get(0, rxBuffer.size());
								rxBuffer.clear();
								lengthOfMessage = 0;

								final KDCConnectionAgentListener listener = wrListener.get();
								if (listener != null) {
									kposData = new KPOSData(buffer, buffer.length);
									listener.onDeviceDataReceived(kposData);
								}
							}
						} else {
							// Frames completed in WEDGE_STATE are dropped.
							rxBuffer.clear();
							lengthOfMessage = 0;
							Log.w(TAG, "This received data cannot be processed in [" + agentState + "].");
						}
					} else if (rxBuffer.size() > lengthOfMessage) {
						Log.e(TAG,"The size of rxBuffer can not be larger than length of message. reset.");
						rxBuffer.clear();
						lengthOfMessage = 0;
					}
					break;
			}
		}
	}

	/**
	 * Builds a KDCData from rxBuffer and packetInfo. Any exception marks it UNKNOWN and returns
	 * the partly filled object.
	 */
	private KDCData createKDCData() {
		KDCData kdcData = identifyKDCDataType();

		try {
			int dataLength = -1;
			int barcodeLengthSize = -1;

			if (kdcData.GetDataType() == KDCConstants.DataType.UHF_LIST) {
				// UHF list payload starts right after the 4-byte header and spans the packet
				// length minus 3 bytes.
				dataLength = packetInfo.length - 3;
			} else {
				// 1 - byte : Barcodelength for 1D barcode
				// 2 - byte : Barcodelength for 2D barcode
				// 2 - byte : Barcodelength for PACKET data

				// camera scanner model, NFC data or same packet format use a 2-byte length
				if (deviceInfo.IsModel2D() || packetInfo.isNFCPacket() || deviceInfo.IsSamePacketFormat()) {

					// A 2-byte barcode-length field sits at index 4. The 1-byte form below is read
					// from the same index, and its value is increased by 1.
					byte[] barcodeLength = rxBuffer.get(PACKET_HEADER_SIZE+PACKET_LENGTH_SIZE, 2);
					dataLength = KDCConverter.ToInt(barcodeLength);
					barcodeLengthSize = barcodeLength.length;
				} else {
					byte[] barcodeLength = rxBuffer.get(PACKET_HEADER_SIZE+PACKET_LENGTH_SIZE, 1);
					dataLength = KDCConverter.ToInt(barcodeLength) + 1;
					barcodeLengthSize = barcodeLength.length;
				}
			}

			if (kdcData.GetDataType() == KDCConstants.DataType.UHF_LIST) {
				int dataStart = PACKET_HEADER_SIZE + PACKET_LENGTH_SIZE;
				kdcData._dataLength = dataLength;
				kdcData._rawData = rxBuffer.get(dataStart, kdcData._dataLength);
				kdcData.parseUHFList(deviceInfo);
			} else {
				int dataStart = PACKET_HEADER_SIZE + PACKET_LENGTH_SIZE + barcodeLengthSize + PACKET_BARCODE_TYPE_SIZE;
				// The data length is the field value minus the length field, the type byte and the
				// timestamp. For example, a 2-byte field of 20 gives 20 - (2+1+4) = 13 data bytes
				// from index 7, with the timestamp at index 20. App data removes 2 more bytes.
				kdcData._dataLength = dataLength - (barcodeLengthSize + PACKET_BARCODE_TYPE_SIZE + PACKET_TIMESTAMP_SIZE);

				if (kdcData.GetAppDataType() != KDCConstants.AppDataType.UNKNOWN) {
					kdcData._dataLength = kdcData._dataLength - PACKET_APP_DATA_SIZE;
				}

				kdcData._rawData = rxBuffer.get(dataStart, kdcData._dataLength);

				if (null != kdcData._rawData) {
					// Decoded with the platform default charset.
					kdcData._data = new String(kdcData._rawData);
				}

				dataStart = dataStart + kdcData._dataLength;
				kdcData._timestamp = KDCConverter.FourBytesToDateTime(rxBuffer.get(dataStart, PACKET_TIMESTAMP_SIZE));

				final KDCConnectionAgentListener listener = wrListener.get();
				if (listener != null) {
					// MSR parsing uses the listener's decrypt flag and key, and it is skipped when
					// there is no listener.
					kdcData.parseMSRData(listener.isDecryptRequired(), listener.requestDecryptKey());
				}

				if (packetInfo.isNFCPacket()) {
					kdcData.parseNFCData(deviceInfo);
				}

				kdcData.parseGPSData();
				kdcData.parseKeyEvent();
			}

			// Every successfully parsed packet, UHF lists included, gets its formatted record.
			makeRecord(kdcData);
		} catch (Exception e) {
			e.printStackTrace();
			kdcData._dataType = KDCConstants.DataType.UNKNOWN;
		}

		return kdcData;
	}

	/**
	 * Builds the record from optional serial and type fields, each followed by the delimiter, then
	 * the data, then optional GPS, timestamp and quantity fields, each preceded by the delimiter,
	 * and finally the record delimiter. For example, with serial and type attached, barcode ABC
	 * becomes serial, delimiter, symbology, delimiter, ABC, record delimiter.
	 */
	private void makeRecord(KDCData kdcData) {
		StringBuilder sb = new StringBuilder();

		String delimiter = KDCReader.GetDataDelimiter(syncOptions.dataDelimiter);

		// 1. Prepare first field : Serial Number
		if (syncOptions.attachSerialNumber) {
			sb.append(deviceInfo.GetSerialNumber());
			sb.append(delimiter);
		}

		// 2. Prepare second field : Barcode Type
		if (syncOptions.attachType) {
			// Only BARCODE, NFC and UHF_LIST add a type field. UHF_LIST uses the RFID tag set in
			// identifyKDCDataType.
			switch (kdcData._dataType) {
				case BARCODE:
					sb.append(kdcData._barcodeSymbology);
					sb.append(delimiter);
					break;
				case UHF_LIST:
				case NFC:
					sb.append(kdcData._nfcTag);
					sb.append(delimiter);
					break;
			}
		}

		// 3. prepare third field : Barcode data
		switch (kdcData._dataType) {
			case MSR:
				sb.append(kdcData.GetMSRData());
				break;
			// The reversed UID and the NFC data are separated by the delimiter only when both are
			// present.
			case NFC:
				if (kdcData.GetNFCUIDReversed() != null) {
					sb.append(kdcData.GetNFCUIDReversed());
					if (kdcData.GetNFCData() != null) {
						sb.append(delimiter);
					}
				}
				if (kdcData.GetNFCData() != null) {
					sb.append(kdcData._nfcData);
				}
				break;
			case UHF_LIST:
				ArrayList<String> uhfDataList = kdcData.GetUHFList();
				// Each tag is prefixed with its RSSI as two uppercase hex digits, so an RSSI of 45
				// gives 2D followed by the EPC. Entries are separated by the delimiter, with none
				// after the last. The RSSI list is indexed in step with the data list.
				if (kdcData.GetUHFListDataType() == KDCConstants.UHFDataType.RSSI_EPC || kdcData.GetUHFListDataType() == KDCConstants.UHFDataType.RSSI_PC_EPC) {
					ArrayList<Integer> uhfRssiList = kdcData.GetUHFRssiList();
					for (int i = 0; i < uhfDataList.size(); i++) {
						sb.append(String.format(Locale.ENGLISH, "%02X", uhfRssiList.get(i)));
						sb.append(uhfDataList.get(i));
						if (uhfDataList.size() > (i + 1)) sb.append(delimiter);
					}
				} else {
					for (int i = 0; i < uhfDataList.size(); i++) {
						sb.append(uhfDataList.get(i));
						if (uhfDataList.size() > (i + 1)) sb.append(delimiter);
					}
				}
				break;
			default:
				sb.append(kdcData.GetData());
				break;
		}

		// 4. prepare fourth field : GPS data
		if (syncOptions.attachLocation && kdcData._gpsData != null) {
			sb.append(delimiter);
			sb.append(kdcData._gpsData);
		}

		// 5. prepare fifth field : timestamp
		if (syncOptions.attachTimestamp && kdcData._timestamp != null) {
			sb.append(delimiter);
			sb.append(kdcData._timestamp);
		}

		// 6. prepare sixth field : Application Quantity
		if (kdcData.GetAppDataType() != KDCConstants.AppDataType.UNKNOWN && syncOptions.attachAppQuantity) {
			sb.append(delimiter);
			sb.append(kdcData.GetAppQuantity());
		}

		sb.append(KDCReader.GetRecordDelimiter(syncOptions.recordDelimiter));
		kdcData._record = sb.toString();
	}

	/**
	 * Returns an unclassified KDCData when deviceInfo is null. Otherwise it reads the type byte at
	 * index 6 (2D model, NFC or same-packet-format devices) or at index 5, and it tests the
	 * categories in order, so the first match wins.
	 */
	private KDCData identifyKDCDataType() {
		KDCData kdcData = new KDCData();

		if (null == deviceInfo) return kdcData;

		if (packetInfo.isUHFListPacket()) {
			kdcData._dataType = KDCConstants.DataType.UHF_LIST;
			kdcData._nfcTag = KDCConstants.NFCTag.RFID;
			return kdcData;
		}

		// camera scanner model or NFC data carry the type byte after a 2-byte length
		int index = deviceInfo.IsModel2D() || packetInfo.isNFCPacket() ? TYPE_BYTE_INDEX_2D : TYPE_BYTE_INDEX_1D;

		byte type = rxBuffer.get(index);

		if (deviceInfo.IsSamePacketFormat()) {
			type = rxBuffer.get(TYPE_BYTE_INDEX_2D);
		}

		if (kdcData.IsBarcodeData(deviceInfo.IsModel2D(), type)) {
			kdcData._dataType = KDCConstants.DataType.BARCODE;

			try {
				if (deviceInfo.IsModel2D()) {
					// The byte indexes the symbology table directly. A value outside the table,
					// including a negative signed byte, is caught and becomes UNDEFINED.
					kdcData._barcodeSymbology = KDCData._cameraSymbologyMap[type];
				} else {
					kdcData._barcodeSymbology = KDCData._laserSymbologyMap[type];
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
				kdcData._barcodeSymbology = KDCConstants.Symbology.UNDEFINED;
			}
		} else if (kdcData.IsNFCData(type)) {
			kdcData._dataType = KDCConstants.DataType.NFC;
			// NFC tag type codes start at 0x70
			kdcData._nfcTag = KDCData._nfcTagType[type - 112];
		} else if (kdcData.IsMSRNonEncrypted(type)) {
			kdcData._dataType = KDCConstants.DataType.MSR;
		} else if (kdcData.IsMSREncrypted(type)) {
			kdcData._dataType = KDCConstants.DataType.MSR;
			kdcData._isEncrypted = true;
		} else if (kdcData.IsGPSData(deviceInfo.IsModel2D(), type)) {
			kdcData._dataType = KDCConstants.DataType.GPS;
		} else if (kdcData.isKeyEvent(type)) {
			kdcData._dataType = KDCConstants.DataType.KEY_EVENT;
		} else {
			kdcData._dataType = KDCConstants.DataType.UNKNOWN;

			// For devices reporting IsDisp, an unknown type may carry application data in the two
			// bytes just before the checksum. For a packet length of 30, these are indices 28 and
			// 29.
			if (deviceInfo.IsDisp()) {
				int packetLength = KDCConverter.ToInt(rxBuffer.get(PACKET_HEADER_SIZE, PACKET_LENGTH_SIZE));
				byte[] bufferedApplicationData = rxBuffer.get((packetLength + PACKET_HEADER_SIZE) - PACKET_LENGTH_SIZE, PACKET_APP_DATA_SIZE);
				kdcData.parseApplicationData(deviceInfo.IsModel2D(), type, bufferedApplicationData, PACKET_APP_DATA_SIZE);
			}
		}

		return kdcData;
	}

	/**
	 * Wakes every waiter on cmdCond. Taking cmdLock first makes the signal wait until the command
	 * thread has released the lock by entering await.
	 */
	private void sendSignal() {
		LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, TAG, "cmdLock cnt:" + cmdLock.getHoldCount());
		cmdLock.lock();
		try {
			cmdCond.signalAll();
		} finally {
			cmdLock.unlock();
		}
	}

	@Override
	public void setContext(Context context) {
		this.wrContext = new WeakReference<>(context);
	}

	@Override
	public void handleDisconnection() {
		sendSignal();
	}

	@Override
	public void setAgentListener(KDCConnectionAgentListener listener) {
		this.wrListener = new WeakReference<>(listener);
	}

	@Override
	public void setConnection(KDCConnection connection) {
		this.wrConnection = new WeakReference<>(connection);

		if (connection != null) connection.setHandleDataListener(this);
	}

	@Override
	public void initialize(KDCDeviceInfo deviceInfo, KDCSyncOptions syncOptions) {
		this.deviceInfo = deviceInfo;
		this.syncOptions = syncOptions;
	}

	@Override
	public void dispose() {

	}

	@Override
	public boolean isBusy() {
		return (agentState != States.IDLE_STATE);
	}

	@Override
	public void clearBuffer() {
		rxBuffer.clear();
	}

	/**
	 * Runs the same wakeup loop as wakeupKDC, but with a configurable number of zero bytes (none
	 * when 0), wait interval and try count. It records a timestamp for each successful 'W' write
	 * and for each ACK. A repeat count of 0 or less still makes one try, and the result is
	 * returned whether or not the device woke.
	 */
	WakeResult doWakeupTest(int nullCount, int wait, int repeatCnt) {
		KDCConnection connection = wrConnection.get();
		boolean isWakeup = false;
		int cmdWriteCount = 0;
		boolean isCmdWriteSuccess = false;

		WakeResult result = new WakeResult();

		rxBuffer.clear();
		changeAgentState(States.COMMAND_STATE);

		cmdLock.lock();

		result.start();
		try {
			// Wakeup device (nullCount nulls)
			if (checkConnected()) {
				if (nullCount > 0) {
					byte[] nullBytes = new byte[nullCount];
					Arrays.fill(nullBytes, (byte) 0);
					connection.writeCommand(nullBytes, 10);
				}
			}

			do {
				// Wake up device (W )
				// repeat for Every interval and 'repeatCnt' counts
				if (checkConnected()) {
					LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, TAG, "WakeupKDC");

					isCmdWriteSuccess = connection.writeCommand("W".getBytes(), 10);
					if (isCmdWriteSuccess) {
						cmdWriteCount++;
						result.addTryTimestamp();
					}

					long start = System.currentTimeMillis();

					boolean isWaitSignaled = cmdCond.await(wait, TimeUnit.MILLISECONDS);
					LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, TAG, "cmdCond ret:" + isWaitSignaled + " " + (System.currentTimeMillis() - start) + "ms");

				}

				if (commandResponse == CommandResponse.SUCCESS) {
					result.addAckTimestamp();

					isWakeup = true;

					while (cmdWriteCount > 1 && checkConnected()) {
						cmdWriteCount--;
						changeAgentState(States.COMMAND_STATE);

						long start = System.currentTimeMillis();
						boolean isWaitSignaled = cmdCond.await(wait, TimeUnit.MILLISECONDS);
						LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, TAG, "cmdCond ret:" + isWaitSignaled + " " + (System.currentTimeMillis() - start) + "ms");

						if (commandResponse == CommandResponse.NONE) break;
						if (commandResponse == CommandResponse.SUCCESS) result.addAckTimestamp();
					}
				} else if (commandResponse == CommandResponse.FAIL) {
					changeAgentState(States.COMMAND_STATE);
				}

				repeatCnt--;
			} while (checkConnected() && repeatCnt > 0 && !isWakeup);


		} catch (IOException | RemoteException | NullPointerException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		} finally {
			cmdLock.unlock();
		}

		changeAgentState(States.IDLE_STATE);

		return result;
	}

	private boolean checkConnected() {
		// Connected only while the weak reference still holds a connection and that connection
		// reports itself connected.
		KDCConnection connection = wrConnection.get();
		return (connection != null && connection.isConnected());
	} // checkConnected

	@Override
	public void onHandleReceivedData(byte[] readBuffer, int lengthOfRead) {
		if (null != deviceInfo && deviceInfo.IsPOS()) {
			handleReceivedPOSData(readBuffer, lengthOfRead);
		} else {
			handleReceivedKDCData(readBuffer, lengthOfRead);
		}
	}
}
