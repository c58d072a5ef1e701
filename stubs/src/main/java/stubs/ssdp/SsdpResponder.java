/*
 * The SSDP side of the speaker stand-ins (stubs.heos, stubs.sonos, stubs.bose, stubs.nuvo): joins
 * 239.255.255.250:1900 on the loopback interface only and answers each M-SEARCH that comes from
 * this machine and that its stand-in wants, from and to 127.0.0.1, with that stand-in's headers.
 */
package stubs.ssdp;

import java.io.Closeable;
import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

public class SsdpResponder implements Closeable {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private final MulticastSocket group;
    private final DatagramSocket reply;

    /** wanted: whether a search (its whole text) is answered; headers: the reply's header lines, in order. */
    public SsdpResponder(Predicate<String> wanted, String... headers) throws IOException {
        InetSocketAddress address = new InetSocketAddress("239.255.255.250", 1900);
        group = new MulticastSocket(address);
        group.joinGroup(address, NetworkInterface.getByInetAddress(LOOPBACK));
        reply = new DatagramSocket(0, LOOPBACK);
        byte[] answer = ("HTTP/1.1 200 OK\r\n" + String.join("\r\n", headers) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
        Thread t = new Thread(() -> answer(wanted, answer), "SSDP");
        t.setDaemon(true);
        t.start();
    }

    private void answer(Predicate<String> wanted, byte[] answer) {
        byte[] buf = new byte[2048];
        while (!group.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                group.receive(p);
                String search = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII);
                // a search sent out on lo carries 127.0.0.1 or, with no source address chosen, 0.0.0.0
                if ((p.getAddress().isLoopbackAddress() || p.getAddress().isAnyLocalAddress()) && search.startsWith("M-SEARCH")
                        && wanted.test(search)) reply.send(new DatagramPacket(answer, answer.length, LOOPBACK, p.getPort()));
            } catch (IOException e) {
                // closed, or one bad datagram
            }
        }
    }

    @Override
    public void close() {
        group.close();
        reply.close();
    }
}
