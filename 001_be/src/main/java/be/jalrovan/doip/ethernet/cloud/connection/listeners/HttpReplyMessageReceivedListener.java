package be.jalrovan.doip.ethernet.cloud.connection.listeners;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.ethernet.cloud.connection.LockObject;
import be.jalrovan.securedoipclient.communication.GateWayChannel;
import be.jalrovan.securedoipclient.data.received.HttpReply;
import be.jalrovan.securedoipclient.event.HttpMessageEvent;
import be.jalrovan.securedoipclient.event.listeners.HttpMessageReceivedListener;

/**
 * Parses a http reply, and releases the lock object when parsing is completed.
 * Call getResult afterwards to know whether the reply was handled successfully.
 */
public class HttpReplyMessageReceivedListener implements HttpMessageReceivedListener {
    String mGoal;
    protected LockObject mLockObject;
    protected boolean mResult = false;
    String mErrorMessage = null;

    public GateWayChannel mChannel = null;
    /**
     * getResult removes the entry stored under this counter from mChannel's response listeners.
     */
    public byte mHttpCounter = 0;

    /**
     * Initialize class
     *
     * @param goal       The query information that needs to be printed in case of an error
     * @param lockObject The lock object related to the message
     */
    public HttpReplyMessageReceivedListener(String goal, LockObject lockObject) {
        mGoal = goal;
        mLockObject = lockObject;
    }


    @Override
    public void httpMessageReceived(HttpMessageEvent e) {
        mResult = verifyReplyOK(e.getData());
        mLockObject.releaseLock();
    }

    protected boolean verifyReplyOK(HttpReply reply) {
        // A null reply fails without setting mErrorMessage, so getErrorMessage reports "timeout".
        if (reply != null) {
            short status = reply.getStatusCode();
            // Only exactly 200 counts as success; any other code, including other 2xx codes, is an
            // error.
            if (status == 200) {
                return true;
            } else {
                // The error body is kept so getErrorMessage can return it.
                mErrorMessage = reply.getData();
                TDSMain.cu.log.error("Error for http post, goal = " + mGoal + ", result: " + status);
            }
        }

        return false;
    }

    /**
     * Unregisters this listener from the channel before returning the result, so call it once the
     * wait on the lock is over.
     */
    public boolean getResult() {
        if (mChannel != null) {
            mChannel.mHttpSecureResponseListeners.remove(Byte.valueOf(mHttpCounter));
        }

        return mResult;
    }

    public String getErrorMessage() {
        // A missing or empty error body is reported as "timeout", the same as when no reply
        // arrived.
        if (mErrorMessage != null && !mErrorMessage.equals("")) {
            return mErrorMessage;
        } else {
            return "timeout";
        }
    }
}
