/*
 * Links a KDC reader to a serial connection through XPandManager. start gets the manager, calls
 * init, treats a result of 0 as connected and reports that state to the reader, then registers a
 * listener that passes every received byte to the reader one at a time. WriteCommand sends bytes
 * through the manager. stop clears the flag, closes the manager and unregisters the listener.
 */
package pelvatia.kdc.sdk;

import android.util.Log;

import com.sonimtech.sdkplugin.XPandManager;

class KDCXPConnectionService {
    public final String TAG = "KDCXPConnection";
    private final boolean D = false;

    public static final int XPAND_NOT_CONNECTED = 0;
    public static final int XPAND_UART = 2;

    private KDCReader _kdcReader = null;

    XPandManager mXPandManager=null;
    XPandManager.xpandListener listener = null;

    private int mState;

    KDCXPConnectionService(KDCReader kdcReader)
    {
        _kdcReader = kdcReader;
    }

    // Variables
    boolean _connected =false;

    synchronized void start() {
        Log.d(TAG, "start");

        mXPandManager = XPandManager.getXpandInstance();
        int ability = mXPandManager.init();
        // Any nonzero init result leaves _connected false and reports no state.
        if (ability == 0) {
            _connected =true;
            // report the connected state to the reader
            setState(KDCConstants.CONNECTION_STATE_CONNECTED_XP67);
        }else{
            _connected =false;
        }
        Log.d(TAG, "mXPandManager.Init " + ability);
        listener = new XPandManager.xpandListener() {
            @Override
            public void onReceivedata(byte[] Data, Object arg1){
                for (int i = 0; i < Data.length; i++) {
                    _kdcReader.HandleReceivedData(Data[i]);
                    Log.d(TAG, "onReceivedata "+Data[i]);
                }

            }
        };
        mXPandManager.setNotifier(listener, this);
    }
    private synchronized void setState(int state) {
        mState = state;

        // ConnectionChanged runs on a new thread, so the reader is called outside this
        // synchronized method's lock.
        Thread notifyThread = new Thread() {
            public void run() {
                _kdcReader.ConnectionChanged(state);
            }
        };
        notifyThread.start();
    }
    void WriteCommand(byte[] writeData)
    {
        Log.d(TAG, "WriteCommand--:  "+writeData);
        try {

            mXPandManager.writeData(writeData);
        } catch (XPandManager.XPandException e) {
            e.printStackTrace();
        }
    }

    boolean IsConnected()
    {
        return _connected;
    }

    void stop() {
        _connected = false;
        // Calling stop before start leaves mXPandManager null, so nothing is closed.
        if (mXPandManager != null) {
            mXPandManager.close();
            mXPandManager.unregisterXpandListener(listener);
        }
    }
}
