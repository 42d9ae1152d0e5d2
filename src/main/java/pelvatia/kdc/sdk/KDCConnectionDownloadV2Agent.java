/*
 * Drives request and reply exchanges with a KDC device over a KDCConnection. A calling thread
 * writes command bytes and blocks on cmdCond until the receiving side parses a complete reply or
 * the wait times out. Incoming chunks arrive through onHandleReceivedData and are routed by
 * agentState. In command state, bytes collect until a '@' or '!' ends a chunk; otherwise they are
 * parsed as framed download replies with a length and a CRC. The parsers publish the reply in
 * resultBuffer and commandResponse, then signal cmdCond, and the caller reads both after waking.
 * Commands that need it are preceded by a wakeup handshake of repeated 'W' writes.
 */
package pelvatia.kdc.sdk;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Serves both as the agent callers use and as the listener the connection feeds with received
 * bytes, so the two sides run on different threads and meet through cmdLock and resultBufferLock.
 */
class KDCConnectionDownloadV2Agent implements KDCConnectionAgent, KDCConnectionObserver.HandleDataListener {
    //<editor-fold desc="Constants">
    private static final String TAG = "KDCDownloadV2Agent";
    //</editor-fold>

    //<editor-fold desc="Fields">
    private static final int RECEIVING_BUFFER_SIZE = 10240;
    /**
     * Holds the bytes of the reply being parsed. It is cleared before each non-POS write, after
     * each completed reply and on framing errors.
     */
    private final KDCBuffer rxBuffer = new KDCBuffer(RECEIVING_BUFFER_SIZE);

    /**
     * Guards resultBuffer, which the receiving thread fills and the calling thread reads and
     * nulls.
     */
    private final Object resultBufferLock = new Object();

    /**
     * Selects which parser handles incoming bytes; both the caller and the receive path write it.
     */
    private States agentState;
    /**
     * Held weakly so the agent does not keep the connection alive; every use reads get() and may
     * see null.
     */
    private WeakReference<KDCConnection> wrConnection;
    private KDCDeviceInfo deviceInfo;
    private KDCSyncOptions syncOptions;
    private WeakReference<Context> wrContext;
    private WeakReference<KDCConnectionAgentListener> wrListener;
    /**
     * Reply payload handed from a parser to the waiting caller; null means no reply, or a reply
     * that held only its terminator.
     */
    private byte[] resultBuffer;

    /**
     * The caller holds cmdLock from before its write until await releases it, so a reply signalled
     * at once by the receive thread cannot be lost between the write and the wait.
     */
    private final ReentrantLock cmdLock = new ReentrantLock();
    private final Condition cmdCond = cmdLock.newCondition();
    /**
     * Total expected frame size: STX, two length bytes, payload and two CRC bytes. It is set when
     * the third frame byte arrives and reset to 0 after each frame.
     */
    private int lengthOfMessage;
    /**
     * NONE while an exchange is pending; SUCCESS or FAIL once a terminator, a valid frame or a
     * timeout decides it.
     */
    private CommandResponse commandResponse;

    private enum CommandResponse {
        NONE,
        SUCCESS,
        FAIL
    }

    private enum States {
        IDLE_STATE,
        COMMAND_STATE,
        DOWNLOAD_STATE
    }

    private static final byte ACK_SUCCESSFUL_BYTE = (byte) 0x40;    //'@'
    private static final byte ACK_FAILED_BYTE = (byte) 0x21;    //'!'

    //</editor-fold>

    //<editor-fold desc="Constructors">
    KDCConnectionDownloadV2Agent(Context context) {
        this.agentState = States.IDLE_STATE;
        this.commandResponse = CommandResponse.NONE;
        this.wrContext = new WeakReference<>(context);
        // Starts with an empty reference so wrConnection.get() returns null instead of throwing
        // before setConnection is called.
        this.wrConnection = new WeakReference<>(null);
    }
    //</editor-fold>

    @Override
    public void setContext(Context activityContext) {
        this.wrContext = new WeakReference<Context>(activityContext);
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
    public void handleDisconnection() {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, TAG, "cmdLock cnt:" + cmdLock.getHoldCount());
        cmdLock.lock();
        try {
            // Wakes every thread waiting in writeCommandToDevice or wakeupKDC; the parsers also
            // call this after publishing a reply. A waiter woken with no reply still sees
            // commandResponse NONE, which execCommand reports as failure.
            cmdCond.signalAll();
        } finally {
            cmdLock.unlock();
        }
    }

    @Override
    public void setConnection(KDCConnection connection) {
        this.wrConnection = new WeakReference<KDCConnection>(connection);

        if (connection != null) {
            // Registers this agent to receive incoming bytes through onHandleReceivedData; a null
            // connection registers nothing.
            connection.setHandleDataListener(this);
        }
    }

    @Override
    public void setAgentListener(KDCConnectionAgentListener agentListener) {
        this.wrListener = new WeakReference<KDCConnectionAgentListener>(agentListener);
    }

    @Override
    public boolean isBusy() {
        // True from entering COMMAND_STATE or DOWNLOAD_STATE until a parser or the caller returns
        // the agent to idle.
        return (this.agentState != States.IDLE_STATE);
    }

    @Override
    public void clearBuffer() {
        this.rxBuffer.clear();
    }

    private boolean checkConnected() {
        KDCConnection connection = this.wrConnection.get();
        return (connection != null && connection.isConnected());
    }

    @Override
    public KDCCommandResult execCommand(KDCCommand command) {
        KDCCommandResult result;

        long waitTime;

        // Reply timeout defaults to a POS constant on POS devices and to 3000 ms otherwise. A
        // nonzero per-command wait overrides both, so getWaitTime() of 5000 gives 5000 ms even on
        // POS.
        if (deviceInfo != null && deviceInfo.IsPOS())
            waitTime = KPOSConstantsPrivate.KPOS.MAX_WAIT_TIME_A_COMMAND_POS;
        else
            waitTime = 3000L;

        if (command.getWaitTime() != 0)
            waitTime = command.getWaitTime();

        int delayTime = command.getDelayTime();
        boolean isOK = true;
        // A failed wakeup skips the write below, but the state change still runs, so the result
        // reports failure with no raw data.
        if (command.isWakeupNeeded())
            isOK = wakeupKDC();
        synchronized (this.resultBufferLock) {
            // Drops any reply left from earlier so this result cannot carry stale data.
            this.resultBuffer = null;
        }


        // Entering COMMAND_STATE from idle resets commandResponse to NONE and routes incoming
        // bytes to the terminator parser.
        this.changeAgentState(States.COMMAND_STATE);

        if (isOK) {
            try {
                writeCommandToDevice(command.getCommandBytes(), waitTime, delayTime);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        } else {
            Log.w(TAG,
                    "========== Wakeup kdc failed ============");
        }

        result = new KDCCommandResult(command);
        // Only a '@' terminator sets SUCCESS. A '!' terminator, a timeout, a skipped write or a
        // wake without a reply all yield false.
        result.setStatus(this.commandResponse == CommandResponse.SUCCESS);
        synchronized (this.resultBufferLock) {
            result.setRawResult(this.resultBuffer);
            this.resultBuffer = null;
        }

        // The parser already set IDLE when a terminator arrived, so still being in COMMAND_STATE
        // means no reply came; partial bytes are discarded before going idle.
        if (this.agentState == States.COMMAND_STATE) {
            this.rxBuffer.clear();
            this.changeAgentState(States.IDLE_STATE);
        }
        return result;
    }

    @Override
    public void execCommandNoWait(KDCCommand command) {
        // Unlike execCommand, this neither changes agentState nor waits, so any reply is parsed
        // under whatever state is current.
        KDCConnection connection = this.wrConnection.get();

        byte[] commandBytes = command.getCommandBytes();

        if (command.isWakeupNeeded()) {
            this.wakeupKDC();
            // Discards bytes left from the wakeup exchange before the command goes out.
            this.rxBuffer.clear();

        }
        if (LogUtils.isDebugCategoryEnabled(KDCConstants.DebugCategory.KDC_READER_WRITE)) {
            for (int i = 0; i < commandBytes.length; i++) {
                Log.d(TAG, String.format(Locale.US, "execCommandNoWait : [%d][%d:%x]", i, commandBytes[i], commandBytes[i]));
            }
        }


        try {
            // When disconnected, the command is dropped without a log.
            if (checkConnected()) {

                connection.writeCommand(commandBytes, command.getDelayTime());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }

    }

    @Override
    public KDCCommandResult execCommandWoTerminator(KDCCommand command) {
        return new KDCCommandResult(command);
    }

    @Override
    public KDCDownloadCommandResult execDownloadCommand(KDCDownloadCommand command) {
        KDCDownloadCommandResult result = new KDCDownloadCommandResult(command);

        // Entering DOWNLOAD_STATE resets commandResponse to NONE; in this state incoming bytes go
        // to the frame parser.
        this.changeAgentState(States.DOWNLOAD_STATE);

        try {
            writeCommandToDevice(command.getCommandBytes(), KDCDownloadConstantsPrivate.KDCDN.MAX_WAIT_TIME_A_COMMAND_DOWNLOAD, command.getDelayTime());
        } catch (IOException e) {
            e.printStackTrace();
            // On any exception the reply is dropped, so the result carries no raw data.
            synchronized (this.resultBufferLock) {
                this.resultBuffer = null;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            synchronized (this.resultBufferLock) {
                this.resultBuffer = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            synchronized (this.resultBufferLock) {
                this.resultBuffer = null;
            }
        }

        synchronized (this.resultBufferLock) {
            result.setRawResult(this.resultBuffer);
            this.resultBuffer = null;
        }

        // SUCCESS here comes only from a complete frame whose CRC checked out.
        result.setStatus(this.commandResponse == CommandResponse.SUCCESS);

        // Still being in DOWNLOAD_STATE means no complete frame arrived, so partial bytes are
        // discarded.
        if (this.agentState == States.DOWNLOAD_STATE) {
            this.rxBuffer.clear();
            this.changeAgentState(States.IDLE_STATE);
        }
        return result;
    }

    @Override
    public KPOSCommandResult execCommand(KPOSCommand command) {
        return new KPOSCommandResult(command);
    }

    @Override
    public KPOSCommandResult execDownloadCommand(KPOSCommand command) {
        return new KPOSCommandResult(command);
    }

    //region Private Methods
    private void changeAgentState(States newState) {
        // Resets the response to NONE only when entering a busy state from a different one. Going
        // idle keeps the response so the caller can still read it after a parser finishes.
        if (newState != this.agentState) {
            this.agentState = newState;
            if (newState != States.IDLE_STATE)
                this.changeCommandResponse(CommandResponse.NONE);
        }
    }

    private void changeCommandResponse(CommandResponse response) {
        this.commandResponse = response;
    }

    private void writeCommandToDevice(byte[] commandBytes, long milliSecondTimeout, long delayTime) throws IOException, InterruptedException, RemoteException {
        KDCConnection connection = this.wrConnection.get();
        boolean isSignaled = false;
        // With null bytes or no connection, nothing is written and the response keeps its prior
        // value, which is NONE after the caller's state change.
        if ((commandBytes != null)
                && checkConnected()) {
            // POS devices keep earlier received bytes, while other devices start each exchange
            // with an empty buffer.
            if (deviceInfo == null || !deviceInfo.IsPOS())
                this.rxBuffer.clear();

            if (LogUtils.isDebugCategoryEnabled(KDCConstants.DebugCategory.KDC_READER_WRITE)) {
                for (int i = 0; i < commandBytes.length; i++) {
                    Log.d(TAG, String.format(Locale.US, "WriteCommandToDevice : [%d][%d:%x]", i, commandBytes[i], commandBytes[i]));
                }
            }
            cmdLock.lock();
            try {
                // The write happens under cmdLock, so a reply that comes back immediately blocks
                // in handleDisconnection until the await below releases the lock.
                boolean isWrOK = connection.writeCommand(commandBytes, delayTime);
                if (isWrOK) {
                    // A timeout of -1 waits until signalled, with no limit.
                    if (milliSecondTimeout == -1L) {
                        cmdCond.await();//no timeout
                        isSignaled = true;
                    } else {
                        long startTime = System.currentTimeMillis();
                        isSignaled = cmdCond.await(milliSecondTimeout, TimeUnit.MILLISECONDS);
                        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, TAG, "cmdCond ret:" + isSignaled + " " + (System.currentTimeMillis() - startTime) + "ms");
                    }
                }
            } finally {
                // A failed write or a timed-out wait marks the exchange FAIL; a signal leaves
                // whatever the parser set.
                if (!isSignaled)
                    this.changeCommandResponse(CommandResponse.FAIL);

                cmdLock.unlock();
            }

            if (this.commandResponse != CommandResponse.SUCCESS) {
                Log.w(TAG,
                        "========== Command failed ============");

            }
        }

    }

    private boolean wakeupKDC() {
        KDCConnection connection = this.wrConnection.get();
        if (connection == null)
            return false;

        if (!connection.isWakeupNeeded())
            return true;

        boolean ret = false;

        int numWriteCommand = 0;

        // With 500 ms waits, retryNum starts at 6, so at most six 'W' writes are sent.
        final int waitTimeOut = 500;
        // retry for about 3 seconds in total
        int retryNum = 3000 / waitTimeOut;

        //reset buffer
        this.rxBuffer.clear();
        // Routes wakeup replies through the terminator parser, which returns the agent to idle on
        // each reply.
        this.changeAgentState(States.COMMAND_STATE);

        cmdLock.lock();
        try {
            // Each pass writes one 'W' and waits up to 500 ms. The loop stops on the first
            // SUCCESS, after six passes, or on disconnection.
            do {
                if (checkConnected()) {
                    LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, TAG, "WakeupKDC");

                    // numWriteCommand counts the writes that went out, each of which may draw its
                    // own reply.
                    boolean isWrOK = connection.writeCommand(("W").getBytes(), 10L);
                    if (isWrOK) {
                        ++numWriteCommand;
                    }

                    long startTime = System.currentTimeMillis();

                    boolean isSignaled = cmdCond.await(waitTimeOut, TimeUnit.MILLISECONDS);
                    LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, TAG, "cmdCond ret:" + isSignaled + " " + (System.currentTimeMillis() - startTime) + "ms");
                }

                if (this.commandResponse == CommandResponse.SUCCESS) {
                    ret = true;

                    // drain the responses to the remaining wakeup writes
                    do {
                        // Waits once for each extra write: after 3 writes and a SUCCESS, up to two
                        // more waits follow. It ends early when a wait brings no reply and the
                        // response stays NONE.
                        if (numWriteCommand > 1 && checkConnected()) {
                            --numWriteCommand;
                            // The previous reply left the agent idle, so re-entering COMMAND_STATE
                            // resets the response to NONE and routes the next reply to the
                            // terminator parser.
                            this.changeAgentState(States.COMMAND_STATE);

                            long startTime = System.currentTimeMillis();

                            boolean isSignaled = cmdCond.await(waitTimeOut, TimeUnit.MILLISECONDS);

                            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, TAG, "cmdCond ret:" + isSignaled + " " + (System.currentTimeMillis() - startTime) + "ms");
                        }
                        else {
                            break;
                        }
                    }
                    while (this.commandResponse != CommandResponse.NONE);
                } else if (this.commandResponse == CommandResponse.FAIL) {
                    // A '!' reply left the agent idle; returning to COMMAND_STATE lets the next
                    // attempt's reply reach the terminator parser.
                    this.changeAgentState(States.COMMAND_STATE);
                }
                retryNum--;
            } while (checkConnected() && retryNum > 0 && !ret);
        }
        catch (IOException e) {
            e.printStackTrace();
            ret = false;
        } catch (RemoteException e) {
            e.printStackTrace();
            ret = false;
        } catch (InterruptedException e) {
            e.printStackTrace();
            ret = false;
            Thread.currentThread().interrupt();
        } catch (NullPointerException e) {
            // the connection may be dropped concurrently
            ret = false;
            e.printStackTrace();
        }
        finally {
            cmdLock.unlock();
        }

        // Always ends idle, so the caller's next state change resets the response.
        this.changeAgentState(States.IDLE_STATE);
        return ret;
    }

    /**
     * Every byte is kept. A '@' or '!' ends the reply only when it is the last byte of this chunk;
     * elsewhere it stays in the buffer as data. For example, the chunk "OK@" gives SUCCESS with
     * the result "OK", while a lone "@" gives SUCCESS with a null result.
     */
    private void onCommandDataReceived(byte[] buffer, int bufferLength) {
        for (int i = 0; bufferLength > i; ++i) {
            byte c = buffer[i];

            this.rxBuffer.put(c);

            switch (c) {
                case ACK_SUCCESSFUL_BYTE:
                case ACK_FAILED_BYTE:
                    if (bufferLength == i + 1) {
                        this.changeAgentState(States.IDLE_STATE);

                        this.changeCommandResponse((c == ACK_SUCCESSFUL_BYTE) ? CommandResponse.SUCCESS : CommandResponse.FAIL);

                        synchronized (this.resultBufferLock) {
                            this.resultBuffer = (this.rxBuffer.size() > 1) ? this.rxBuffer.get(0, this.rxBuffer.size() - 1) : null;// remove the Last char('@' or '!')
                        }
                        this.rxBuffer.clear();
                        // Wakes the waiting caller now that the response and result are published.
                        this.handleDisconnection();
                    }
                    break;
            }
        }
    }

    private void onDownloadDataReceived(byte[] buffer, int bufferLength) {
        int i = 0;
        byte[] lenBuff;
        // rxBuffer.size() tells which part of the STX, length, payload, CRC frame the next byte
        // belongs to.
        while (bufferLength > i) {
            int rxBufferSize = this.rxBuffer.size();
            switch (rxBufferSize) {
                case 0:
                    // Bytes before an STX are skipped one at a time until the next STX starts a
                    // frame.
                    if (buffer[i] != KDCDownloadConstantsPrivate.KDCDN.HEADER_STX) { // STX
                        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, TAG, String.format(Locale.US, "Invalid Data Received(0) [%d:0x%x]", buffer[i], buffer[i]));
                        this.rxBuffer.clear();
                        ++i;
                    } else {
                        this.rxBuffer.put(buffer[i++]);
                    }
                    break;
                case 1:
                    this.rxBuffer.put(buffer[i++]);
                    break;
                case 2:
                    lenBuff = new byte[KDCDownloadConstantsPrivate.KDCDN.LEN_LENGTH];

                    this.rxBuffer.put(buffer[i++]);
                    lenBuff[0] = this.rxBuffer.get(1);
                    lenBuff[1] = this.rxBuffer.get(2);

                    // Adds 5 for the STX, the two length bytes and the two CRC bytes, so a length
                    // field of 10 gives a 15-byte frame.
                    lengthOfMessage = KDCConverter.ToInt(lenBuff) + 5;//last 2 bytes are CRC

                    break;
                default:
                    // Takes only as much of this chunk as the frame still needs. For example, with
                    // a 15-byte frame, 3 bytes held and 20 bytes left in the chunk, 12 bytes are
                    // copied and the remaining 8 start the next frame.
                    int copyLength = Math.min(bufferLength - i, lengthOfMessage - this.rxBuffer.size());

                    LogUtils.LOGD(
                            KDCConstants.DebugCategory.KDC_READER, TAG,
                            "Index: " + i +
                                    " lenOfMessage: " + lengthOfMessage +
                                    " rxBuffer.size(): " + this.rxBuffer.size()
                                    + " num: " + copyLength);

                    if (copyLength > 0) {
                        this.rxBuffer.put(buffer, i, this.rxBuffer.size(), copyLength);
                        i += copyLength;
                    } else {
                        // copyLength is at most 0 only when the buffer already holds the full
                        // frame size or more; advancing one byte keeps the loop from spinning.
                        i++;
                    }

                    if (this.rxBuffer.size() == lengthOfMessage) {
                        // A bad CRC drops the whole frame, and parsing resumes with the next byte,
                        // which must be an STX.
                        if (!this.rxBuffer.isCRC16ForDownloadValid()) {
                            this.rxBuffer.clear();
                            this.lengthOfMessage = 0;
                            break;
                        }

                        this.changeAgentState(States.IDLE_STATE);

                        this.changeCommandResponse(CommandResponse.SUCCESS);

                        synchronized (this.resultBufferLock) {
                            // The result is the whole frame, including the STX, length and CRC
                            // bytes.
                            this.resultBuffer = this.rxBuffer.get(0, this.lengthOfMessage);//include STX
                        }

                        this.rxBuffer.clear();
                        this.lengthOfMessage = 0;
                        this.handleDisconnection();
                    } else {
                        if (this.rxBuffer.size() > this.lengthOfMessage) {
                            Log.e(TAG, "rxBuffer overflowed. clear.");
                            this.rxBuffer.clear();
                            this.lengthOfMessage = 0;
                        }
                    }
                    break;
            }
        }
    }

    private void handleReceivedKDCData(byte[] buffer, int bufferLength) {
        if (LogUtils.isDebugCategoryEnabled(KDCConstants.DebugCategory.KDC_READER_READ)) {

            for (int i = 0; i < bufferLength; i++) {
                Log.d(TAG, "Received: " + String.format("[%d][%d:0x%x]", i, buffer[i], buffer[i]));
            }

            Log.d(TAG, String.format("[State: " + this.agentState + "][Length: %d]", bufferLength));
        }

        // Only COMMAND_STATE uses the terminator parser; bytes arriving in DOWNLOAD_STATE or
        // IDLE_STATE go to the frame parser.
        if (this.agentState == States.COMMAND_STATE)
            this.onCommandDataReceived(buffer, bufferLength);
        else
            this.onDownloadDataReceived(buffer, bufferLength);
    }

    private void handleReceivedPOSData(byte[] buffer, int bufferLength) {

    }
    //endregion

    @Override
    public void onHandleReceivedData(byte[] buffer, int bufferLength) {
        // The connection calls this with each received chunk. POS devices are dispatched to the
        // POS handler and other devices to the KDC parsers.
        if (deviceInfo != null && deviceInfo.IsPOS()) {
            handleReceivedPOSData(buffer, bufferLength);
        } else {
            handleReceivedKDCData(buffer, bufferLength);
        }
    }
}
