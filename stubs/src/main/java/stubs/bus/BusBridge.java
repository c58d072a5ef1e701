/*
 * Stand-in for the bus side of a real central unit (its autobus-to-ip bridge with the interfaces
 * on the bus behind it), which the program reaches in PC debug mode with "-mockbus <host>".
 * The program opens one TCP connection to port 55000 per configured bus and first sends the bus
 * name (no terminator). After that it writes raw bus frames, central to interface:
 *   short: ADDR FF (CMD|SEQ) LEN DATA[LEN] CK        (CMD <= 31, LEN <= 30)
 *   long:  ADDR FF (1F|SEQ) CMD LENh LENl DATA CK
 *   raw:   FF code (baud change), FF FF (bus stop)
 *   data block of a Servus screen transfer: FE SEQ LEN DATA[LEN] 00 CK
 * where CK is the low byte of the sum of all bytes before it (a data block's leaves out its FE).
 * Frames from the interfaces (FF ADDR CMD GRPLEN DATA..., e.g. key 1 pulse on address 3: FF 03 01 00 01) go the other way;
 * the program takes each read() as one frame, so frames are written one at a time and paced.
 * Listens on 127.0.0.1 only and keeps every connection open.
 */
package stubs.bus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class BusBridge implements AutoCloseable {
    /** Every well-formed frame received from the program, in order of arrival. */
    public final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    private final ServerSocket server;
    private final List<Socket> buses = new CopyOnWriteArrayList<>();
    private volatile boolean print;

    public BusBridge(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::accept, "bus bridge");
        t.setDaemon(true);
        t.start();
    }

    private void accept() {
        try {
            while (true) {
                Socket s = server.accept();
                buses.add(s);
                Thread t = new Thread(() -> read(s), "bus bridge reader");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException closed) {
        }
    }

    private void read(Socket s) {
        try (InputStream in = s.getInputStream()) {
            // The name comes in one write right after connecting, long before the first frame.
            byte[] b = new byte[256];
            int n = in.read(b);
            if (print) System.out.println("bus connected: " + new String(b, 0, Math.max(n, 0)));
            byte[] buf = new byte[4096];
            int len = 0;
            while ((n = in.read(buf, len, buf.length - len)) > 0) {
                len += n;
                int used;
                while ((used = frameLength(buf, len)) > 0) {
                    byte[] f = Arrays.copyOf(buf, used);
                    System.arraycopy(buf, used, buf, 0, len - used);
                    len -= used;
                    byte ck = (byte) (sum(f, used - 1) - (f[0] == (byte) 0xFE ? f[0] : 0));
                    if (f[0] != (byte) 0xFF && f[used - 1] != ck) {
                        if (print) System.out.println("bad checksum: " + hex(f));
                        continue;
                    }
                    frames.add(f);
                    if (print) System.out.println("<- " + hex(f));
                }
            }
        } catch (IOException closed) {
        }
        buses.remove(s); // a bus the program closed gets no more frames
    }

    /** Length of the complete frame at the start of buf, or 0 when more bytes are needed. */
    private static int frameLength(byte[] b, int len) {
        if (len < 2) return 0;
        if (b[0] == (byte) 0xFF) return 2;
        if (len < 4) return 0;
        if (b[0] == (byte) 0xFE) return 5 + (b[2] & 0xFF) <= len ? 5 + (b[2] & 0xFF) : 0;
        int n = (b[2] & 0x1F) == 0x1F
                ? (len < 6 ? Integer.MAX_VALUE : 7 + ((b[4] & 0xFF) << 8 | (b[5] & 0xFF)))
                : 5 + (b[3] & 0xFF);
        return n <= len ? n : 0;
    }

    static byte sum(byte[] b, int n) {
        int s = 0;
        for (int i = 0; i < n; i++) s += b[i];
        return (byte) s;
    }

    /** Sends one interface frame to every connected bus, then waits so the next one is read apart. */
    public synchronized void inject(byte... frame) throws IOException {
        for (Socket s : buses) {
            OutputStream out = s.getOutputStream();
            out.write(frame);
            out.flush();
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X ", x));
        return sb.toString().trim();
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket s : buses) s.close();
    }

    /**
     * Prints the frames the program sends; each stdin line of hex bytes (e.g. "FF 03 01 00 01") is
     * injected as a frame. Optional argument: the port (default 55000).
     */
    public static void main(String[] args) throws IOException {
        BusBridge bridge = new BusBridge(args.length > 0 ? Integer.parseInt(args[0]) : 55000);
        bridge.print = true;
        System.out.println("bus bridge on 127.0.0.1:" + bridge.server.getLocalPort());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] t = line.trim().split("\\s+");
            if (t[0].isEmpty()) continue;
            byte[] f = new byte[t.length];
            for (int i = 0; i < t.length; i++) f[i] = (byte) Integer.parseInt(t[i], 16);
            bridge.inject(f);
            System.out.println("-> " + hex(f));
        }
        try {
            Thread.sleep(Long.MAX_VALUE); // without stdin, keep serving until killed
        } catch (InterruptedException e) {
            bridge.close();
        }
    }
}
