/*
 * Runs a write-then-wait exchange with a device over a KDCConnection. A command method writes
 * bytes while holding cmdLock, then blocks on cmdCond. It wakes when onHandleReceivedData sees a
 * status byte, when handleDisconnection signals, or when the wait times out. execCommand may first
 * wake the device by sending "W" repeatedly. After the exchange it reads the status and raw reply
 * that the receive path left behind. agentState, commandResponse and resultBuffer link the command
 * side to the receive side, and resultBufferLock guards the reply bytes. Only the non-POS receive
 * path parses replies; the download and KPOS methods return unfilled results.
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

class KDCConnectionDownloadAgent implements KDCConnectionAgent, KDCConnectionObserver.HandleDataListener {
    private static final String TAG = "KDCDownloadAgent";

    private enum States {IDLE_STATE, COMMAND_STATE}

    private States agentState = States.IDLE_STATE;

    private enum CommandResponse {NONE, SUCCESS, FAIL}

    private CommandResponse commandResponse = CommandResponse.NONE;

    /**
     * Holds reply bytes as they arrive. It is cleared before each non-POS write and again once a
     * status byte completes a reply.
     */
    private static final int RECEIVING_BUFFER_SIZE = 10240;
    private final KDCBuffer rxBuffer = new KDCBuffer(RECEIVING_BUFFER_SIZE);

    /**
     * Holds the bytes of the last completed reply, up to and including its status byte, or null.
     * The receive path sets it and execCommand takes it and clears it.
     */
    private byte[] resultBuffer;
    private final Object resultBufferLock = new Object();

    private WeakReference<KDCConnectionAgentListener> wrListener;
    private WeakReference<KDCConnection> wrConnection;
    private WeakReference<Context> wrContext;

    private KDCDeviceInfo deviceInfo;
    private KDCSyncOptions syncOptions;

    private final ReentrantLock cmdLock = new ReentrantLock();
    private final Condition cmdCond = cmdLock.newCondition();

    /**
     * 0x40 and 0x58 count as success and 0x21, 0x43 and 0x4F as failure. Each of them can end a
     * reply in handleReceivedKDCData.
     */
    private static final byte ACK_SUCCESSFUL_BYTE = (byte) 0x40;
    private static final byte ACK_FAILED_BYTE = (byte) 0x21;
    private static final byte COMMAND_SUCCESS = (byte) 0x58;
    private static final byte COMMAND_FAIL = (byte) 0x43;
    private static final byte COMMAND_ERROR = (byte) 0x4F;

    KDCConnectionDownloadAgent(Context context) {
        wrContext = new WeakReference<>(context);
        wrConnection = new WeakReference<>(null);
    }

    @Override
    public KDCCommandResult execCommand(KDCCommand cmd) {
        final long DEFAULT_KDC_CMD_ACK_TIME = 3000;

        // Precedence runs from the 3000 ms default, to the POS constant, to the command's own
        // non-zero wait. A non-POS command with wait 0 waits 3000 ms, and one with wait 5000 waits
        // 5000 ms. A wait of -1 means no limit in writeCommandToDevice.
        long waitTime = DEFAULT_KDC_CMD_ACK_TIME;
        if (deviceInfo != null && deviceInfo.IsPOS())
            waitTime = KPOSConstantsPrivate.KPOS.MAX_WAIT_TIME_A_COMMAND_POS;
        if (cmd.getWaitTime() != 0)
            waitTime = cmd.getWaitTime();
        final int delayTime = cmd.getDelayTime();

        boolean isWakeUp = true;
        if (cmd.isWakeupNeeded()) {
            isWakeUp = wakeupKDC();
        }

        // Dropped here so that a reply stored by an earlier exchange is not returned with this
        // command.
        synchronized (resultBufferLock) {
            resultBuffer = null;
        }

        // Moving from IDLE_STATE resets commandResponse to NONE, so the status reflects only this
        // command.
        changeAgentState(States.COMMAND_STATE);
        if (isWakeUp) {
            try {
                writeCommandToDevice(cmd.getCommandBytes(), waitTime, delayTime);
            } catch (java.io.IOException | android.os.RemoteException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        } else {
            Log.w(TAG, "========== Wakeup kdc failed ============");
        }

        KDCCommandResult ret = new KDCCommandResult(cmd);
        // Success requires that the receive path saw a success byte. Timeouts and failed writes
        // were forced to FAIL in writeCommandToDevice.
        ret.setStatus(commandResponse == CommandResponse.SUCCESS);
        synchronized (resultBufferLock) {
            ret.setRawResult(resultBuffer);
            resultBuffer = null;
        }

        // Just in case
        if (agentState == States.COMMAND_STATE) {
            // If no status byte arrived, the state is still COMMAND_STATE. Partial bytes are
            // discarded and the agent is returned to idle, so isBusy reports false again.
            rxBuffer.clear();
            changeAgentState(States.IDLE_STATE);
        }

        return ret;
    }

    @Override
    public void execCommandNoWait(KDCCommand cmd) {
        KDCConnection connection = wrConnection.get();

        byte[] command = cmd.getCommandBytes();

        if (cmd.isWakeupNeeded()) {
            wakeupKDC();
            rxBuffer.clear();
        }

        if (LogUtils.isDebugCategoryEnabled(KDCConstants.DebugCategory.KDC_READER_WRITE)) {
            for (int i = 0; i < command.length; i++) {
                Log.d(TAG,
                        String.format(Locale.US,
                                "execCommandNoWait : [%d][%d:%x]",
                                i, command[i], command[i]));
            }
        }

        try {
            if (checkConnected())
                connection.writeCommand(command, cmd.getDelayTime());
        } catch (java.io.IOException | android.os.RemoteException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public KDCCommandResult execCommandWoTerminator(KDCCommand cmd) {
        return new KDCCommandResult(cmd);
    }

    @Override
    public KDCDownloadCommandResult execDownloadCommand(KDCDownloadCommand cmd) {
        return new KDCDownloadCommandResult(cmd);
    }

    @Override
    public KPOSCommandResult execCommand(KPOSCommand cmd) {
        return new KPOSCommandResult(cmd);
    }

    @Override
    public KPOSCommandResult execDownloadCommand(KPOSCommand cmd) {
        return new KPOSCommandResult(cmd);
    }

    private void changeAgentState(States state) {
        if (state != agentState) {
            agentState = state;

            if (agentState == States.COMMAND_STATE)
                changeCommandResponse(CommandResponse.NONE);
        }
    }

    private void changeCommandResponse(CommandResponse state) {
        commandResponse = state;
    }

    /**
     * The state change, the write and the await all happen under cmdLock. sendSignal needs the
     * same lock, so a reply that arrives right after the write cannot signal before await has
     * released the lock. A signal is therefore not lost.
     */
    private void writeCommandToDevice(byte[] commandBytes, long waitTime, long delayTime) throws IOException, InterruptedException, RemoteException {
        KDCConnection connection = wrConnection.get();

        if (commandBytes == null || !checkConnected())
            return;

        // POS devices keep whatever is already buffered.
        if (deviceInfo == null || !deviceInfo.IsPOS())
            rxBuffer.clear();

        if (LogUtils.isDebugCategoryEnabled(KDCConstants.DebugCategory.KDC_READER_WRITE)) {
            for (int i = 0; i < commandBytes.length; i++) {
                Log.d(TAG,
                        String.format(Locale.US,
                                "WriteCommandToDevice : [%d][%d:%x]",
                                i, commandBytes[i], commandBytes[i]));
            }
        }

        boolean isSignaled = false;
        cmdLock.lock();
        try {
            changeAgentState(States.COMMAND_STATE);

            boolean isWritten = connection.writeCommand(commandBytes, delayTime);

            if (isWritten) {
                if (waitTime == -1) {
                    // A wait of -1 blocks until the receive path or handleDisconnection signals.
                    cmdCond.await();
                    isSignaled = true;
                } else {
                    long signalTime = System.currentTimeMillis();
                    isSignaled = cmdCond.await(waitTime, TimeUnit.MILLISECONDS);
                    LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, TAG, "cmdCond ret:" + isSignaled + " " + (System.currentTimeMillis() - signalTime) + "ms");
                }
            }
        } finally {
            // A write that was refused, or a wait that timed out, becomes FAIL. A wakeup from
            // handleDisconnection counts as signaled and leaves the response as it was, which is
            // normally NONE.
            if (!isSignaled)
                changeCommandResponse(CommandResponse.FAIL);
            cmdLock.unlock();
        }

        if (commandResponse != CommandResponse.SUCCESS) {
            Log.w(TAG, "========== Command failed ============");
        }
    }

    /**
     * Returns false when there is no connection, and true at once when the connection needs no
     * wakeup. Otherwise it sends "W" and waits up to 500 ms for a success byte, repeating until
     * woken, disconnected or out of rounds.
     */
    private boolean wakeupKDC() {
        KDCConnection connection = wrConnection.get();

        boolean isWakeUp = false;

        if (connection == null)
            return false;
        if (!connection.isWakeupNeeded())
            return true;

        int waitTime = 500;
        int waitMaxTime = 3000;
        // 3000 / 500 gives 6 rounds, so the device is tried for about 3 seconds at most.
        int nRetry = waitMaxTime / waitTime;
        boolean isSignaled;
        // Counts the "W" commands actually written. Each may draw its own reply, and those extra
        // replies are drained after success.
        int numWriteCommand = 0;

        rxBuffer.clear();
        changeAgentState(States.COMMAND_STATE);
        cmdLock.lock();
        try {
            do {
                if (checkConnected()) {
                    LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, TAG, "WakeupKDC");
                    if (connection.writeCommand("W".getBytes(), 10L))
                        numWriteCommand++;

                    long signalTime = System.currentTimeMillis();
                    isSignaled = cmdCond.await(waitTime, TimeUnit.MILLISECONDS);
                    LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, TAG, "cmdCond ret:" + isSignaled + " " + (System.currentTimeMillis() - signalTime) + "ms");
                }

                if (commandResponse == CommandResponse.SUCCESS) {
                    isWakeUp = true;

                    // consume the responses to the extra wakeup commands already written
                    if (numWriteCommand > 1) {
                        // Each pass re-enters COMMAND_STATE, which resets the response to NONE,
                        // and waits 500 ms. The loop stops when a pass gets no reply or the count
                        // reaches 1. With 3 writes, the first pass drops the count to 2; if a
                        // reply comes, the second pass drops it to 1 and the loop ends. So up to
                        // two extra replies are drained.
                        do {
                            if (!checkConnected())
                                break;

                            numWriteCommand--;

                            // The previous status byte put the state back to IDLE_STATE.
                            // Re-entering COMMAND_STATE lets the next reply be parsed, and leaves
                            // the response at NONE if none comes.
                            changeAgentState(States.COMMAND_STATE);
                            long signalTime = System.currentTimeMillis();
                            isSignaled = cmdCond.await(waitTime, TimeUnit.MILLISECONDS);
                            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, TAG, "cmdCond ret:" + isSignaled + " " + (System.currentTimeMillis() - signalTime) + "ms");
                        } while (commandResponse != CommandResponse.NONE && numWriteCommand > 1);
                    }
                } else if (commandResponse == CommandResponse.FAIL) {
                    // A failure byte returned the state to idle. Re-entering COMMAND_STATE lets
                    // the reply to the next "W" be recognised.
                    changeAgentState(States.COMMAND_STATE);
                }

                nRetry--;

            } while (checkConnected() && nRetry > 0 && !isWakeUp);
        } catch (IOException | android.os.RemoteException | NullPointerException e) {
            e.printStackTrace();
            isWakeUp = false;
        } catch (InterruptedException e) {
            e.printStackTrace();
            isWakeUp = false;
            Thread.currentThread().interrupt();
        } finally {
            cmdLock.unlock();
        }

        // Back to idle so isBusy reports false and stray bytes are no longer treated as status.
        changeAgentState(States.IDLE_STATE);
        return isWakeUp;
    }

    /**
     * Every byte is appended to rxBuffer. Only in COMMAND_STATE can a status byte end a reply, and
     * only if it is the last byte of this chunk. For a chunk of a data byte then 0x40 (read 2),
     * the reply completes at i = 1 and holds both bytes. If 0x40 comes first, it is kept as data
     * and nothing completes.
     */
    private void handleReceivedKDCData(byte[] buf, int read) {

        for (int i = 0; read > i; i++) {
            byte rxByte = buf[i];
            rxBuffer.put(rxByte);

            if (LogUtils.isDebugCategoryEnabled(KDCConstants.DebugCategory.KDC_READER_READ)) {
                Log.d(TAG, String.format("Received: [" + agentState + "][%d][%d:0x%x]", rxBuffer.size(), rxByte, rxByte));
            }

            switch (agentState) {
                case COMMAND_STATE:
                    switch (rxByte) {
                        case ACK_FAILED_BYTE:
                        case COMMAND_ERROR:
                        case COMMAND_FAIL:
                        case ACK_SUCCESSFUL_BYTE:
                        case COMMAND_SUCCESS:
                            // send signal only when the response byte is the last one received
                            if (read == i + 1) {
                                // State, response and resultBuffer are all set before sendSignal,
                                // so the woken command thread reads final values.
                                changeAgentState(States.IDLE_STATE);
                                changeCommandResponse((rxByte == ACK_SUCCESSFUL_BYTE || rxByte == COMMAND_SUCCESS) ? CommandResponse.SUCCESS : CommandResponse.FAIL);

                                synchronized (resultBufferLock) {
                                    resultBuffer = rxBuffer.size() > 0 ? rxBuffer.get(0, rxBuffer.size()) : null;
                                }
                                rxBuffer.clear();

                                sendSignal();
                            }
                            break;
                    }

                    break;
            }
        }
    }

    private void handleReceivedPOSData(byte[] buf, int read) {

    }

    /**
     * Taking cmdLock makes this wait until the waiter is inside await or has left the locked
     * section. signalAll then wakes every waiter.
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
    public void setContext(final Context context) {
        this.wrContext = new WeakReference<>(context);
    }

    /**
     * Wakes a blocked command without a status. writeCommandToDevice then leaves the response
     * unchanged, so execCommand reports failure unless success had already been recorded.
     */
    @Override
    public void handleDisconnection() {
        sendSignal();
    }

    @Override
    public void setAgentListener(KDCConnectionAgentListener agentListener) {
        this.wrListener = new WeakReference<>(agentListener);
    }

    @Override
    public void setConnection(KDCConnection connection) {
        this.wrConnection = new WeakReference<>(connection);

        if (connection != null)
            connection.setHandleDataListener(this);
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
        // True from the moment a command or wakeup enters COMMAND_STATE until a status byte or the
        // cleanup returns it to idle.
        return agentState != States.IDLE_STATE;
    }

    @Override
    public void clearBuffer() {
        rxBuffer.clear();
    }

    /**
     * Re-reads the weak reference on each call, so a connection that has been collected counts as
     * not connected.
     */
    private boolean checkConnected() {
        KDCConnection connection = wrConnection.get();
        return connection != null && connection.isConnected();
    }

    @Override
    public void onHandleReceivedData(byte[] buf, int read) {
        // Until initialize supplies a deviceInfo that reports POS, all data goes through the KDC
        // parser.
        if (deviceInfo != null && deviceInfo.IsPOS()) {
            handleReceivedPOSData(buf, read);
        } else {
            handleReceivedKDCData(buf, read);
        }
    }
}
