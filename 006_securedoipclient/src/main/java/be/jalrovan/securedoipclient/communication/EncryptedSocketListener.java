/*
 * Background thread that reads packets from an EncryptedSocket until told to stop. For each packet
 * it reads the header, then the payload when the header announces one, and passes the packet to
 * the socket for dispatch. A read, protocol or crypto error closes the channel, unless stopping
 * was already requested, in which case the error is taken to come from the deliberate socket
 * close.
 */
package be.jalrovan.securedoipclient.communication;

import be.jalrovan.javahelperclasses.RunnableBase;
import be.jalrovan.securedoipclient.Logger;
import be.jalrovan.securedoipclient.data.SecureData;
import be.jalrovan.securedoipclient.exceptions.CryptoException;
import be.jalrovan.securedoipclient.exceptions.DoipSecProtocolException;

import java.io.IOException;

class EncryptedSocketListener extends RunnableBase {

    private EncryptedSocket encryptedSocket;

    EncryptedSocketListener(EncryptedSocket encryptedSocket) {
        this.encryptedSocket = encryptedSocket;
    }

    public void run() {
        try {
            while (!mNeedToStop) {
                SecureData secData = encryptedSocket.readHeader();
                // A header that arrives after a stop request is dropped instead of being
                // dispatched.
                if (mNeedToStop) {
                    Logger.debug("EncryptedSocketListener needs to stop");
                    return;
                }
                // Packets with length 0 are dispatched without a payload read.
                if (secData.getLength() > 0) {
                    byte[] data = encryptedSocket.readData(secData.getLength());
                    secData.setPayLoad(data);
                }
                encryptedSocket.sendReceivedEvent(secData);
            }
        }
        catch (IOException e) {
            handleListenerException("IO exception in DoIP listener", e);
        }
        catch (DoipSecProtocolException e) {
            handleListenerException("Protocol exception in DoIP listener", e);
        }
        catch (CryptoException e) {
            handleListenerException("Crypto exception in DoIP listener ", e);
        }
    }

    private void handleListenerException(String message, Exception e) {
        // During a stop the socket close makes the blocked read throw; this check keeps that
        // expected failure from being logged or from triggering another close.
        if (!mNeedToStop) {
            Logger.error(message, e);
            encryptedSocket.closeGracefully();
        }
    }

    protected String getName() {
        return "Encrypted Socket listener";
    }

    protected void logError(String message) {
        Logger.error(message);
    }

    protected long getJoinDelayInMillis() {
        return 30000;
    }

    /**
     * The thread is stopped by prepareStop plus closing the socket, which unblocks the read; an
     * interrupt would not end a blocking socket read.
     */
    @Override
    protected void interruptThread() {
        // nothing to do
    }

    public void prepareStop() {
        mNeedToStop = true;
    }
}
