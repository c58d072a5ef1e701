/*
 * Stand-in for an amplifier driven over TCP by the central unit's generic audio-IP driver
 * (001_be doip/audioip/AudioDriver, for a custom.irdb device whose SETUP line names no dedicated
 * driver). It listens on 127.0.0.1:<port>, keeps each connection open, prints every line the
 * program sends (its send and QUERY codes; a line ends at CR or LF, other bytes below 32 are
 * shown as <hex>), and sends each line typed on its standard input, ended with CR, to every
 * connection: the amplifier's status lines, which the program reads with the receive codes of
 * custom.irdb.
 * Standalone: java stubs.amplifier.Amplifier <port>
 */
package stubs.amplifier;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Amplifier {
    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        List<OutputStream> connections = new CopyOnWriteArrayList<>();
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    System.out.println("connected: " + socket.getRemoteSocketAddress());
                    OutputStream out = socket.getOutputStream();
                    connections.add(out);
                    Thread read = new Thread(() -> print(socket, out, connections));
                    read.setDaemon(true);
                    read.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        BufferedReader typed = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.ISO_8859_1));
        for (String line; (line = typed.readLine()) != null; ) {
            byte[] status = (line + "\r").getBytes(StandardCharsets.ISO_8859_1);
            for (OutputStream out : connections) {
                try {
                    out.write(status);
                    out.flush();
                } catch (IOException e) {
                    connections.remove(out);
                }
            }
        }
    }

    private static void print(Socket socket, OutputStream out, List<OutputStream> connections) {
        StringBuilder line = new StringBuilder();
        try (InputStream in = socket.getInputStream()) {
            for (int b; (b = in.read()) >= 0; ) {
                if (b == '\r' || b == '\n') {
                    if (line.length() > 0) System.out.println("<- " + line);
                    line.setLength(0);
                } else if (b < 32) {
                    line.append(String.format("<%02X>", b));
                } else {
                    line.append((char) b);
                }
            }
        } catch (IOException e) {
            // connection gone
        } finally {
            if (line.length() > 0) System.out.println("<- " + line);
            System.out.println("closed: " + socket.getRemoteSocketAddress());
            connections.remove(out);
        }
    }
}
