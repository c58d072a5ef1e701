/*
 * Splits a byte stream into complete JSON objects. Bytes are decoded as UTF-8 into a text buffer
 * and braces are counted outside string literals; once the outermost object closes, its text is
 * parsed and returned in an envelope. Decoding state, brace depth and the string and escape flags
 * persist between calls, so an object may span many reads. Text left after one object is used by
 * the next call before any new read, and close clears all of this for reuse on another stream.
 */
package be.jalrovan.audiointerface.communicator.io;

import be.jalrovan.audiointerface.message.Message;
import be.jalrovan.javahelperclasses.serialization.json.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * JSON reader that can read data from a buffered input stream. Using this the reader is able to
 * read from any kind of stream or channel, as long as it is buffered, for example to read from a
 * serial connection or a socket.
 */
public class JsonReader implements BufferedInputStreamReader {

    /**
     * Size of the byte buffer and of each decoded CharBuffer; 128 bytes of UTF-8 never decode to
     * more than 128 chars, so one CharBuffer holds a whole read.
     */
    static final int BUFFER_SIZE = 128;
    /**
     * Decoded text not yet returned; may hold part of an object, or further objects after the
     * current one.
     */
    private StringBuilder stringBuilder;
    private byte[] buffer;
    /**
     * Brace depth of the object being scanned, kept between calls.
     */
    private int bracketsToClose;
    private final CharsetDecoder decoder;
    /**
     * Bytes at the start of buffer left over from a read that ended partway through a multi-byte
     * UTF-8 character; the next read appends after them.
     */
    private int pending;
    private boolean inString;
    private boolean escaped;
    /**
     * Index in stringBuilder up to which characters have already been counted, so a later pass
     * scans only new text.
     */
    private int parsed;

    public JsonReader() {
        stringBuilder = new StringBuilder();
        buffer = new byte[BUFFER_SIZE];
        bracketsToClose = 0;
        parsed = 0;
        // Malformed bytes become replacement characters instead of raising an error.
        decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        pending = 0;
    }

    @Override
    public SerializedMessageEnvelope readMessage(Address address, InputStream is) throws IOException {
        IOException ioException = null;
        // Leftover text is scanned first without blocking on the stream; e.g. a read bringing
        // {"a":1}{"b":2} returns the first object, and the next call returns the second without
        // reading.
        boolean requiresMoreBytes = stringBuilder.length() == 0;
        while (ioException == null) {
            if (requiresMoreBytes) {
                try {
                    int len = is.read(buffer, pending, buffer.length - pending);
                    if (len > 0) {
                        ByteBuffer bytes = ByteBuffer.wrap(buffer, 0, pending + len);
                        CharBuffer chars = CharBuffer.allocate(BUFFER_SIZE);
                        decoder.decode(bytes, chars, false);
                        chars.flip();
                        stringBuilder.append(chars);
                        // Bytes the decoder could not use yet, a split character, are moved to the
                        // front of buffer for the next read.
                        pending = bytes.remaining();
                        System.arraycopy(buffer, bytes.position(), buffer, 0, pending);
                    } else if (len < 0) {
                        ioException = new java.io.EOFException("end of stream");
                    }
                } catch (IOException e) {
                    ioException = e;
                }
            }
            // Drops text before the first '{'; if no '{' is present nothing is dropped, the scan
            // finds no object and the loop reads again.
            skipAndDeleteLeadingGarbage(stringBuilder);
            int bracketPosition = -1;
            for (int i = parsed; i < stringBuilder.length(); i++) {
                char c = stringBuilder.charAt(i);
                if (inString) {
                    if (escaped) {
                        escaped = false;
                    } else if (c == '\\') {
                        escaped = true;
                    } else if (c == '"') {
                        inString = false;
                    }
                } else if (c == '"' && bracketsToClose > 0) {
                    // Quotes open a string only inside an object, so braces within string values
                    // are not counted.
                    inString = true;
                } else if (c == '{') {
                    bracketsToClose++;
                } else if (c == '}') {
                    bracketsToClose--;
                    if (bracketsToClose == 0) {
                        bracketPosition = i;
                        break;
                    }
                }
            }
            parsed = stringBuilder.length();
            // Depth back at zero: the object ends at bracketPosition. If no brace was seen yet,
            // bracketPosition is -1, the message is empty and nothing is removed.
            if (bracketsToClose == 0) {
                String message = stringBuilder.substring(0, bracketPosition + 1).trim();
                stringBuilder.delete(0, bracketPosition + 1);
                parsed = 0;
                if (!"".equals(message)) {
                    return new SerializedMessageEnvelope(address, Parser.parse(message), Message.class, null, message);
                }
            }
            requiresMoreBytes = true;
        }
        // The loop ends on a failed read or at the end of the stream, which counts as an
        // EOFException. The cause goes into the message text and is not chained.
        throw new IOException("Exception while reading from stream (" + ioException + ")");
    }

    @Override
    public void close() {
        // Clears all carried-over text and scanner state so the reader can start fresh on another
        // stream.
        stringBuilder.delete(0, stringBuilder.length());
        bracketsToClose = 0;
        parsed = 0;
        pending = 0;
        decoder.reset();
        inString = false;
        escaped = false;
    }

    /**
     * Finds the first '{' and deletes what comes before it; skip stays 0 both when the text starts
     * with '{' and when it has none.
     */
    private static void skipAndDeleteLeadingGarbage(StringBuilder stringBuilder) {
        int skip = 0;
        for (int i = 0; i < stringBuilder.length(); i++) {
            if (stringBuilder.charAt(i) == '{') {
                skip = i;
                break;
            }
        }
        if (skip > 0) {
            stringBuilder.delete(0, skip);
        }
    }
}
