/*
 * Stand-in for the event socket of the board daemon on a G3 board: the unix socket
 * /var/run/jalrovan/daemon.sock, which be.jalrovan.daemon.TeletaskdDriver connects to and reads.
 * The daemon writes its events as UTF-8 text, one event a line ended by "\n" (for example
 * "E:SW1 short", a short press on the board's switch 1). This stand-in listens on a unix socket
 * path, keeps every reader that connects and writes each line typed on its standard input to
 * all of them.
 */
package stubs.daemon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BoardDaemon implements AutoCloseable {
    private final Path path;
    private final ServerSocketChannel server;
    private final List<SocketChannel> readers = new CopyOnWriteArrayList<>();
    private volatile boolean print;

    public BoardDaemon(Path path) throws IOException {
        this.path = path;
        Files.deleteIfExists(path);
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(path));
        Thread t = new Thread(this::accept, "daemon socket");
        t.setDaemon(true);
        t.start();
    }

    private void accept() {
        try {
            while (true) {
                readers.add(server.accept());
                if (print) System.out.println("reader connected");
            }
        } catch (IOException closed) {
        }
    }

    /** Readers connected and not gone. */
    public int readers() {
        return readers.size();
    }

    /** Writes the text as it is to every reader; a reader that has gone is dropped. */
    public synchronized void write(String text) {
        for (SocketChannel c : readers) {
            try {
                ByteBuffer b = ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
                while (b.hasRemaining()) c.write(b);
            } catch (IOException gone) {
                readers.remove(c);
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (SocketChannel c : readers) c.close();
        Files.deleteIfExists(path);
    }

    /**
     * Writes each stdin line (e.g. "E:SW1 short") as one event. Optional argument: the socket
     * path (default /var/run/jalrovan/daemon.sock).
     */
    public static void main(String[] args) throws IOException {
        Path path = Paths.get(args.length > 0 ? args[0] : "/var/run/jalrovan/daemon.sock");
        try (BoardDaemon daemon = new BoardDaemon(path)) {
            daemon.print = true;
            System.out.println("daemon socket on " + path);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null) {
                daemon.write(line + "\n");
                System.out.println("-> " + line);
            }
        }
    }
}
