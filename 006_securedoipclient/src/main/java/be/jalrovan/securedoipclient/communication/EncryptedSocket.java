/*
 * Carries the DoIPSec exchange with the gateway over a plain TCP socket, with encryption done by
 * SecureConnectionInfo. initialize opens the socket, sends the login token as a text line and runs
 * a status/version exchange. Every message is read as a 16-byte encrypted header followed by an
 * encrypted payload of the length the header announces. Outgoing packets go through
 * DataCryptoHandler. Replies are read synchronously during setup; after start, an
 * EncryptedSocketListener thread reads incoming packets and hands them to the GateWayChannel.
 */
package be.jalrovan.securedoipclient.communication;

import be.jalrovan.securedoipclient.Logger;
import be.jalrovan.securedoipclient.data.SecureData;
import be.jalrovan.securedoipclient.data.SecureHeaderFactory;
import be.jalrovan.securedoipclient.data.SecureVersionData;
import be.jalrovan.securedoipclient.exceptions.CryptoException;
import be.jalrovan.securedoipclient.exceptions.DoipSecProtocolException;
import be.jalrovan.securedoipclient.exceptions.HandShakeFailedException;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

class EncryptedSocket {

    private GateWayChannel channel;
    private SecureConnectionInfo info;
    private Socket socket;
    private EncryptedSocketListener socketListener;

    EncryptedSocket(GateWayChannel channel) {
        this.channel = channel;
    }

    void initialize(SecureConnectionInfo info, int timeout) throws IOException,
            HandShakeFailedException, CryptoException, DoipSecProtocolException {
        Logger.debug("DoIPSec: init secure socket");

        this.info = info;
        // The connection is unencrypted at the TCP level; all protection comes from
        // info.encryptData and info.decryptData.
        socket = new Socket(this.info.getUrl(), this.info.getPort());
        // A read that blocks longer than the timeout throws SocketTimeoutException, an
        // IOException, which ends setup or the listener loop.
        socket.setSoTimeout(timeout);
        // The listener is created but not started, so the handshake and AMQP setup replies are
        // read here without the listener thread competing for the same stream.
        socketListener = new EncryptedSocketListener(this);

        doHandShake();
    }

    private void doHandShake() throws HandShakeFailedException, CryptoException,
            IOException, DoipSecProtocolException {
        // The token goes out as a plain text line before any encrypted traffic.
        PrintWriter out = new PrintWriter(socket.getOutputStream());
        out.println(info.getToken());
        out.flush();

        // Required sequence: a status for type 0, then the client sends version data (1, 0), then
        // a status for type 1. Any mismatch aborts the connection.
        verifyStatusHeader((byte) 0);
        send(new SecureVersionData((byte) 1, (byte) 0));
        verifyStatusHeader((byte) 1);
    }

    void sendAndVerify(SecureData packet, byte expectedType) throws IOException,
            DoipSecProtocolException, CryptoException, HandShakeFailedException {
        send(packet);
        verifyStatusHeader(expectedType);
    }

    private void verifyStatusHeader(byte expectedType) throws IOException,
            DoipSecProtocolException, CryptoException, HandShakeFailedException {
        SecureData statusHeader = readHeader();
        // The status header must match type 1 with the body {1, expectedType}; otherwise
        // HandShakeFailedException is thrown. The same check guards AMQP setup replies through
        // sendAndVerify.
        boolean result = statusHeader.VerifyHeader((byte) 1, new byte[] {1, expectedType });

        if (!result) {
            throw new HandShakeFailedException("Unable to verify status for type: " + expectedType);
        }
    }

    SecureData readHeader() throws IOException, DoipSecProtocolException, CryptoException {
        // Headers always occupy 16 encrypted bytes on the wire; the payload length is known only
        // after decrypting and parsing them.
        byte[] encryptedHeader = new byte[16];
        readBytes(encryptedHeader);
        byte[] header = info.decryptData(encryptedHeader);
        return SecureHeaderFactory.CreateSecureHeader(header);
    }

    synchronized byte[] readData(int dataLength) throws IOException, CryptoException {
        byte[] encrData = new byte[dataLength];
        readBytes(encrData);
        return info.decryptData(encrData);
    }

    /**
     * Loops until the buffer is full, because one read may return fewer bytes than requested. For
     * example, a 16-byte header arriving as 10 then 6 bytes: the first pass copies at offset 0 and
     * sets bytesRead to 10, and the second pass reads 6 into a new 6-byte tmp and copies it at
     * offset 10. Copying all of tmp stays in bounds because tmp.length equals the space left, and
     * bytes not yet filled are overwritten by the next pass.
     */
    private synchronized void readBytes(byte[] data) throws IOException {
        int bytesRead = 0;
        while (bytesRead < data.length) {
            byte[] tmp = new byte[data.length - bytesRead];

            int dataRead = socket.getInputStream().read(tmp, 0, tmp.length);
            // A negative count means end of stream; without this check the loop would spin
            // forever.
            if (dataRead < 0) {
                throw new IOException("No data read from socket (" + dataRead + ")");
            }

            System.arraycopy(tmp, 0, data, bytesRead, tmp.length);
            bytesRead += dataRead;
        }

        // Counted once per readBytes call, so a packet with a payload adds 2 (header and payload)
        // and a header-only packet adds 1.
        channel.increasePacketsFromServerCounter();
    }

    private void sendEncrypted(byte[] data) throws IOException {
        try {
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
        }
        catch (IOException e) {
            // Logged and rethrown so the caller still ends its send loop.
            Logger.debug("Couldn't write data to Cloud server", e);
            throw e;
        }

    }

    void send(SecureData packet) throws IOException, CryptoException {
        byte[] data = DataCryptoHandler.encryptData(packet, info);
        sendEncrypted(data);
    }

    void start() {
        socketListener.start();
    }

    /**
     * prepareStop is set before the socket is closed. The listener's blocked read then fails with
     * the stop flag already up, and the listener exits quietly instead of reporting an error.
     * Returns false only when no Socket was ever created, which
     * GateWayChannel.handleUnexpectedRuntimeException uses to decide whether to stop the channel
     * itself.
     */
    boolean stop() {
        Logger.debug("Stopping " + this.getClass().getSimpleName());
        if (socketListener != null) {
            socketListener.prepareStop();
            try {
                if (socket != null) {
                    socket.close();
                }
            }
            catch (Exception e) {
                Logger.error("Error while stopping encrypted socket and listener", e);
            }
            socketListener.stop();
        }
        else {
            try {
                if (socket != null) {
                    socket.close();
                }
            }
            catch (Exception e) {
                Logger.error("Error while stopping encrypted socket", e);
            }
        }

        if (socket == null) {
            return false;
        }
        return true;
    }

    /**
     * Called by the listener after a read failure; it only flags the channel to stop and wakes its
     * send loop.
     */
    public void closeGracefully() {
        channel.closeSocketGracefully();
    }

    /**
     * Each received packet dispatches itself with the channel as context.
     */
    void sendReceivedEvent(SecureData packet) {
        packet.fireEventListener(channel);
    }

}
