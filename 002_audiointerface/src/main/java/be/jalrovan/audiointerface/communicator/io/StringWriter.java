/*
 * Writes each message as its toString() text followed by a CRLF line ending, then flushes, so
 * every message arrives as one complete line.
 */
package be.jalrovan.audiointerface.communicator.io;

import be.jalrovan.audiointerface.exception.MessageWritingException;

import java.io.IOException;
import java.io.OutputStreamWriter;

public class StringWriter implements BufferedOutputStreamWriter {

    private static final String NEWLINE = "\r\n";

    @Override
    public void writeMessage(Object serializedMessage, Object address, OutputStreamWriter outputStreamWriter) throws MessageWritingException {
        String message = serializedMessage.toString();
        // Adds CRLF only when it is missing, so "PLAY" becomes "PLAY\r\n" while "PLAY\r\n" is left
        // as it is.
        if (!message.endsWith(NEWLINE)) {
            message = message + NEWLINE;
        }

        try
        {
            outputStreamWriter.write(message, 0, message.length());
            // Flushes after every message so that it is sent at once rather than waiting in the
            // buffer.
            outputStreamWriter.flush();
        } catch (IOException e) {
            // The host is passed as an empty string here; SingleSocketMessageWriter wraps this
            // exception with the real host.
            throw new MessageWritingException("Exception while writing String message", "", e);
        }
    }

    @Override
    public void close() {

    }
}
