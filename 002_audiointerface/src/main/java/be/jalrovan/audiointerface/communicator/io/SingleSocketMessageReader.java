/*
 * Reads serialized message envelopes from one socket input stream by passing each read request to
 * a BufferedInputStreamReader.
 */
package be.jalrovan.audiointerface.communicator.io;

import java.io.IOException;
import java.io.InputStream;

public class SingleSocketMessageReader implements MessageReader {

    private BufferedInputStreamReader bufferedInputStreamReader;

    protected InputStream inputStream;

    private String host;


    public SingleSocketMessageReader(BufferedInputStreamReader bufferedInputStreamReader, InputStream inputStream, String host) {
        this.bufferedInputStreamReader = bufferedInputStreamReader;
        this.inputStream = inputStream;
        this.host = host;
    }

    @Override
    public SerializedMessageEnvelope readMessage() throws IOException {
        // Always reads with Address.ANY, so the envelope's address comes from the reader rather
        // than from this socket's host.
        return bufferedInputStreamReader.readMessage(Address.ANY, inputStream);
    }

    @Override
    public void close() {
        // Delegates to the buffered reader.
        bufferedInputStreamReader.close();
    }

}
