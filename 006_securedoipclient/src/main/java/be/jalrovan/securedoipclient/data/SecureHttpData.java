/*
 * Represents protocol 3 frames that carry an HTTP request to the gateway and its reply back.
 * Creating an outgoing request takes a one-byte counter from a shared sequence and registers the
 * caller's listener in the channel's map under that counter. The counter travels in header byte 5,
 * and the reply built from its received header looks up and removes the listener under the counter
 * in its own byte 5. The request payload is the URL, Base64 of "user:password", then either
 * content type, length and raw body, or empty fields. The reply payload is read as UTF-8 text.
 */
package be.jalrovan.securedoipclient.data;

import be.jalrovan.javahelperclasses.Base64;
import be.jalrovan.javahelperclasses.UByte;
import be.jalrovan.securedoipclient.Logger;
import be.jalrovan.securedoipclient.communication.GateWayChannel;
import be.jalrovan.securedoipclient.data.http.HttpBodyData;
import be.jalrovan.securedoipclient.data.received.HttpReply;
import be.jalrovan.securedoipclient.event.HttpMessageEvent;
import be.jalrovan.securedoipclient.event.listeners.HttpMessageReceivedListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class SecureHttpData extends SecureData {

    private static byte mCurrentCounter = 0;
    private String mUrl;
    private byte mMethod;
    private String mUser;
    private String mPassword;
    private HttpBodyData mData;
    private short mStatusCode;
    private String mReply;
    /**
     * Boxed so it can serve as a map key; Byte equality is by value, so the key read from a reply
     * header finds the entry stored when sending.
     */
    Byte mCounter;

    public SecureHttpData(String urlExt, byte httpMethod, String usr, String pwrd, HttpBodyData data, HttpMessageReceivedListener listener, GateWayChannel channel)
    {
        this(urlExt, httpMethod, usr, pwrd, listener, channel);
        mData = data;
    }

    public SecureHttpData(String urlExt, byte httpMethod, String usr, String pwrd, HttpMessageReceivedListener listener, GateWayChannel channel) {
        // Counter assignment and listener registration happen in the constructor, so the listener
        // is in the map before the request can be sent. The counter is a byte and goes from 127 to
        // -128.
        mCounter = new Byte(getNextCounter());
        mUrl = urlExt;
        mMethod = httpMethod;
        mUser = usr;
        mPassword = pwrd;

        channel.mHttpSecureResponseListeners.put(mCounter, listener);
    }

    private static synchronized byte getNextCounter()
    {
        mCurrentCounter++;
        return  mCurrentCounter;
    }

    public SecureHttpData(byte[] data)
    {
        super(data);
        mCounter = new Byte(data[5]);
        mMethod = data[6];
        // Bytes 7 and 8 of the reply header hold the HTTP status code, combined by
        // UByte.BytesToShort.
        mStatusCode = UByte.BytesToShort(data[7], data[8]);
    }

    @Override
    public byte getProtocol() {
        return 3;
    }

    @Override
    public boolean VerifyHeader(byte protocol, byte[] header) {
        return false;
    }

    @Override
    public byte[] getHeader(int payloadLength) {
        byte[] bytes = getStandardHeader(payloadLength);
        bytes[5] = mCounter;
        bytes[6] = mMethod;
        return bytes;
    }

    @Override
    public byte[] getPayLoad() {

        StringBuilder builder = new StringBuilder();
        builder.append(mUrl);
        builder.append(';');
        // Username and password are joined with a colon before encoding, then written as the
        // second field.
        builder.append(Base64.encodeString(mUser + ":" + mPassword, false));
        builder.append(";");
        // With a body, the text part is "url;cred;type;length;" and the body bytes are appended
        // raw after it, so binary content is not converted to text.
        if(mData != null)
        {
            builder.append(mData.getContentType());
            builder.append(';');
            builder.append(mData.getContentLength());
            builder.append(';');

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try
            {
                output.write(builder.toString().getBytes());
                output.write(mData.getData());
                return output.toByteArray();
            }
            catch (IOException e)
            {
                // Logs the failure and returns null instead of a partial payload.
                Logger.error("failed to create http data payload");
            }
            return null;
        }
        else
        {
            // Without a body, three more separators follow, giving "url;cred;;;;".
            builder.append(';');
            builder.append(';');
            builder.append(';');
        }
        return builder.toString().getBytes();
    }

    @Override
    public void setPayLoad(byte[] payLoad) {
        try {
            // UTF-8 is one of the charsets every Java platform must support, so the
            // default-charset fallback is not expected to run.
            mReply = new String(payLoad, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            mReply = new String(payLoad);
        }
    }

    @Override
    public void fireEventListener(GateWayChannel channel) {
        // remove rather than get, so a listener fires at most once for its counter; a counter with
        // no entry does nothing.
        HttpMessageReceivedListener listener = (HttpMessageReceivedListener) channel.mHttpSecureResponseListeners.remove(mCounter);
        if(listener != null)
        {
            listener.httpMessageReceived(new HttpMessageEvent(this));
        }
    }

    public HttpReply getReply()
    {
        // Combines the status from the header with the text from the payload; mReply stays null if
        // setPayLoad was never called.
        return new HttpReply(mStatusCode, mReply);
    }
}
