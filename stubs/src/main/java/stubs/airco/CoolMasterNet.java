/*
 * Stand-in for a CoolMasterNet HVAC gateway as the program's CoolMasterNetDriver (001_be
 * doip/airco, airco interface type 256, TDS15200) reaches it: a TCP text protocol on
 * 127.0.0.1:<port>. The driver writes one command a line (ended by "\n\r") and waits for the ">"
 * prompt before the next; every answer here ends with that prompt:
 *   ls2                                  one line a unit: id power set-point room-temperature
 *                                        fan mode error filter demand, e.g.
 *                                        "L1.001 ON 21.0C 20.0C Low Heat OK - 0", then "OK"
 *   on|off <id>                          power
 *   cool|heat|fan|dry|auto <id>          mode
 *   temp <id> <degrees C>                set point
 *   fspeed <id> l|m|h|t|a                fan speed (Low, Med, High, Top, Auto)
 * Unit ids are "L<system>.<zone, 3 digits>". It keeps the state of its units (ids given on the
 * command line, default L1.001 and L1.002). close() closes the port and every connection, as a
 * gateway that goes away.
 * Standalone: java stubs.airco.CoolMasterNet <port> [unit id...]
 */
package stubs.airco;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CoolMasterNet implements AutoCloseable {
    /** One indoor unit. */
    public static class Unit {
        public volatile boolean power = true;
        public volatile String mode = "Heat", fan = "Low", error = "OK";
        public volatile float room = 20.0f, target = 21.0f;
    }

    public final Map<String, Unit> units = new TreeMap<>();
    /** Prints every command (standalone). */
    public volatile boolean print;
    private final ServerSocket server;
    private final List<Socket> connections = new CopyOnWriteArrayList<>();
    private final Thread acceptor;

    public CoolMasterNet(int port, String... ids) throws IOException {
        for (String id : ids) units.put(id, new Unit());
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        acceptor = new Thread(this::accept, "CoolMasterNet");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void accept() {
        try {
            while (true) {
                Socket s = server.accept();
                connections.add(s);
                Thread t = new Thread(() -> serve(s), "CoolMasterNet connection");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException closed) {
        }
    }

    private void serve(Socket s) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
             OutputStream out = s.getOutputStream()) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().isEmpty()) continue; // the "\r" after each "\n"
                if (print) System.out.println("-> " + line.trim());
                String answer;
                synchronized (units) {
                    answer = command(line.trim().split("\\s+"));
                }
                out.write((answer + "\r\n>").getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
        } catch (IOException closed) {
        } finally {
            connections.remove(s);
        }
    }

    private String command(String[] c) {
        if (c[0].equals("ls2")) {
            StringBuilder s = new StringBuilder();
            units.forEach((id, u) -> s.append(String.format(Locale.ROOT, "%s %s %04.1fC %04.1fC %s %s %s - %d\r\n",
                    id, u.power ? "ON" : "OFF", u.target, u.room, u.fan, u.mode, u.error, u.power ? 1 : 0)));
            return s + "OK";
        }
        Unit u = c.length > 1 ? units.get(c[1]) : null;
        if (u == null) return "Unknown unit";
        switch (c[0]) {
            case "on":
            case "off":
                u.power = c[0].equals("on");
                return "OK";
            case "cool":
            case "heat":
            case "fan":
            case "dry":
            case "auto":
                u.mode = Character.toUpperCase(c[0].charAt(0)) + c[0].substring(1);
                return "OK";
            case "temp":
                try {
                    u.target = Float.parseFloat(c[2]);
                    return "OK";
                } catch (RuntimeException e) {
                    return "Bad value";
                }
            case "fspeed":
                String fan = c.length < 3 ? null : Map.of("l", "Low", "m", "Med", "h", "High", "t", "Top", "a", "Auto").get(c[2]);
                if (fan == null) return "Bad fan speed";
                u.fan = fan;
                return "OK";
            default:
                return "Unknown command";
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket s : connections) s.close();
        try {
            acceptor.join(); // the port is free once accept() has returned
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws Exception {
        String[] ids = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[]{"L1.001", "L1.002"};
        new CoolMasterNet(Integer.parseInt(args[0]), ids).print = true;
        System.out.println("CoolMasterNet on 127.0.0.1:" + args[0]);
        Thread.sleep(Long.MAX_VALUE);
    }
}
