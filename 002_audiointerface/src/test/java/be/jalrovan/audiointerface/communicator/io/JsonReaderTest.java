/*
 * Checks that JsonReader cuts a byte stream into whole JSON objects. Each readMessage returns the
 * text of one object, without the CR LF around it, together with the address it was given. The
 * result does not depend on how the bytes are split across reads, and the reader throws
 * IOException once the stream has ended.
 */
package be.jalrovan.audiointerface.communicator.io;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.*;

public class JsonReaderTest {

    @Test(timeout = 5000)
    public void framesEachObjectWhateverTheReadBoundariesAndFailsAtEndOfStream() throws IOException {
        String first = "{\"heos\":{\"command\":\"player/get_volume\",\"message\":\"pid=1&level=20\"},\"payload\":{\"a\":[{\"b\":1}]}}";
        String second = "{\"heos\":{\"command\":\"event/player_now_playing_changed\",\"message\":\"pid=1\"}}";
        // Each read returns at most 5 bytes, so object ends and separators fall in the middle of
        // reads.
        InputStream fiveBytesAtATime = new ByteArrayInputStream(("\r\n" + first + "\r\n" + second + "\r\n").getBytes(StandardCharsets.UTF_8)) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 5));
            }
        };
        JsonReader reader = new JsonReader();
        Address from = new Address("127.0.0.1");
        SerializedMessageEnvelope envelope = reader.readMessage(from, fiveBytesAtATime);
        assertEquals(first, envelope.getMessageDataAsString());
        assertEquals(from, envelope.getAddress());
        assertEquals(second, reader.readMessage(from, fiveBytesAtATime).getMessageDataAsString());
        // Only end of stream is left, which must surface as IOException rather than an empty or
        // partial message.
        try {
            reader.readMessage(from, fiveBytesAtATime);
            fail("the closed connection must end the reader");
        } catch (IOException expected) {
        }
    }

    @Test(timeout = 5000)
    public void aCharacterSplitOverTwoReadsAndABraceInsideAStringStayInTheirMessage() throws IOException {
        String prefix = "{\"heos\":{\"command\":\"player/get_players\"},\"payload\":[{\"name\":\"";
        // Padding makes the prefix 127 one-byte characters, so the two UTF-8 bytes of é sit at
        // positions 127 and 128, across a 128-byte boundary. The brace and escaped quote inside
        // the string must not end the object.
        String first = prefix + "a".repeat(127 - prefix.length()) + "\u00e9 :-} \\\"\"}]}";
        String second = "{\"heos\":{\"command\":\"system/heart_beat\"}}";
        // The first object has no CR LF before it.
        InputStream in = new ByteArrayInputStream((first + "\r\n" + second + "\r\n").getBytes(StandardCharsets.UTF_8));
        JsonReader reader = new JsonReader();
        Address from = new Address("127.0.0.1");
        assertEquals(first, reader.readMessage(from, in).getMessageDataAsString());
        assertEquals(second, reader.readMessage(from, in).getMessageDataAsString());
    }
}
