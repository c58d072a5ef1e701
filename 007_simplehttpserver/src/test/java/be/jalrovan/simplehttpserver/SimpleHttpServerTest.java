/*
 * Checks SimpleHttpServer with raw socket clients. Each request is written in two parts with a
 * pause between. The server must answer 200 and hand the listener the remote host, method, path,
 * headers and body. The cases are a body arriving after the head, a header without a space after
 * its colon, headers split across the two parts, and a body without Content-Length on a server
 * that picked a free port.
 */
package be.jalrovan.simplehttpserver;

import org.junit.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

public class SimpleHttpServerTest {

    /**
     * Room for four requests; add would throw if the listener were called more often without
     * polling.
     */
    private final BlockingQueue<Object[]> received = new ArrayBlockingQueue<>(4);

    /**
     * Packs the five callback arguments in order, which the tests read back by index 0 to 4.
     */
    private final ServerListener listener = (remoteHost, method, path, headers, body) ->
            received.add(new Object[]{remoteHost, method, path, headers, body});

    private Object[] send(int port, String head, String body) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            OutputStream out = socket.getOutputStream();
            out.write(head.getBytes(StandardCharsets.US_ASCII));
            out.flush();
            // The pause makes the second part arrive separately, so the server must keep reading
            // after the first.
            Thread.sleep(100);
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.flush();
            InputStream in = socket.getInputStream();
            // Reads until the server closes the connection.
            String reply = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
            assertEquals("HTTP/1.1 200 OK", reply.split("\r\n")[0]);
        }
        // Null when no request reached the listener within five seconds.
        return received.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void aRequestReachesTheListenerWithItsBodyArrivingLater() throws Exception {
        SimpleHttpServer server = new SimpleHttpServer(0, listener);
        try {
            Object[] request = send(server.getPort(),
                    "NOTIFY /events/1 HTTP/1.1\r\nHOST: 127.0.0.1\r\nSID: uuid:42\r\nContent-Length: 11\r\n\r\n", "<e>body</e>");
            assertEquals("127.0.0.1", request[0]);
            assertEquals("NOTIFY", request[1]);
            assertEquals("/events/1", request[2]);
            // Header names come back lower-cased: SID is read as sid.
            assertEquals("uuid:42", ((Properties) request[3]).getProperty("sid"));
            assertEquals("<e>body</e>", new String((byte[]) request[4], StandardCharsets.UTF_8));
        } finally {
            server.stop();
        }
    }

    @Test(timeout = 10000)
    public void aHeaderWithoutASpaceAfterTheColonKeepsItsWholeValue() throws Exception {
        SimpleHttpServer server = new SimpleHttpServer(0, listener);
        try {
            // The value itself holds a colon, so only the first colon may split name from value.
            Object[] request = send(server.getPort(), "NOTIFY /e HTTP/1.1\r\nSID:uuid:42\r\nContent-Length:3\r\n\r\n", "abc");
            assertEquals("uuid:42", ((Properties) request[3]).getProperty("sid"));
            assertEquals("abc", new String((byte[]) request[4], StandardCharsets.UTF_8));
        } finally {
            server.stop();
        }
    }

    @Test(timeout = 10000)
    public void headersArrivingInTwoPartsAreAllRead() throws Exception {
        SimpleHttpServer server = new SimpleHttpServer(0, listener);
        try {
            // The first part ends in the middle of the headers; Content-Length and the blank line
            // come with the body.
            Object[] request = send(server.getPort(), "NOTIFY /e HTTP/1.1\r\nSID: uuid:7\r\n", "Content-Length: 2\r\n\r\nab");
            assertEquals("uuid:7", ((Properties) request[3]).getProperty("sid"));
            assertEquals("ab", new String((byte[]) request[4], StandardCharsets.UTF_8));
        } finally {
            server.stop();
        }
    }

    @Test
    public void theServerWithoutAPortListensOnAFreeOneAndReadsABodyWithoutLength() throws Exception {
        SimpleHttpServer server = new SimpleHttpServer(listener);
        try {
            Object[] request = send(server.getPort(), "POST /x HTTP/1.1\r\n\r\n", "abc");
            assertEquals("POST", request[1]);
            assertEquals("abc", new String((byte[]) request[4], StandardCharsets.UTF_8));
        } finally {
            server.stop();
        }
    }
}
