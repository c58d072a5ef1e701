/*
 * Fills a JSonReadWritable supplied by the caller from the JSON body of a reply with status 200.
 * The caller keeps its own reference to that object and reads it once the lock is released and
 * getResult returns true. A null body, a non-200 status or a caught parse error leaves mResult
 * false.
 */
package be.jalrovan.doip.ethernet.cloud.connection.listeners;

import be.jalrovan.doip.ethernet.cloud.connection.LockObject;
import be.jalrovan.doip.json.JSonReadWritable;
import be.jalrovan.doip.json.exceptions.UnexpectedTokenException;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import be.jalrovan.securedoipclient.data.received.HttpReply;
import be.jalrovan.securedoipclient.event.HttpMessageEvent;
import be.jalrovan.securedoipclient.event.listeners.HttpMessageReceivedListener;

import java.io.IOException;

/**
 * Indicates that a response was received from cloud that contains
 * a complex json object. Turns this object into a JSonReadWritable
 */
public class HttpJsonReplyMessageReceivedListener extends HttpReplyMessageReceivedListener implements HttpMessageReceivedListener {
    private static JsonFactory jsonFactory = new JsonFactory();

    /**
     * This object is filled in place; no new instance is created or returned.
     */
    private JSonReadWritable mReadable;

    public HttpJsonReplyMessageReceivedListener(String goal, JSonReadWritable readable, LockObject lockObject) {
        super(goal, lockObject);
        mReadable = readable;
    }

    @Override
    public void httpMessageReceived(HttpMessageEvent e) {
        HttpReply reply = e.getData();

        if (verifyReplyOK(reply)) {
            try {
                String data = reply.getData();
                // A 200 reply with a null body releases the lock with mResult still false.
                if (data != null) {
                    mReadable.readFromJsonParser(jsonFactory.createParser(data));
                    mResult = true;
                }
            } catch (JsonParseException ignored) {
            } catch (IOException | UnexpectedTokenException ignored) {
            }
        }
        // This runs after the success and failure paths above, so a thread waiting on the lock is
        // not left blocked until its timeout.
        mLockObject.releaseLock();
    }
}
