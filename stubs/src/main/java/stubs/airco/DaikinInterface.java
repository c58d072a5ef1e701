/*
 * Stand-in for a Daikin airco interface as the program's DaikinDriver (001_be doip/airco, airco
 * interface style 0x2D) reaches it: HTTP POST /cmd/ on 127.0.0.1:<port>, binary bodies. Every
 * message starts with its whole length and a command word, both 4 bytes little-endian:
 *   0x11174 status request (80 bytes): from byte 16 one bit per unit (zone z: byte 16 + z/8, bit z%8)
 *   0x11175 status report: after the header, body byte 20 holds the unit count and the units follow
 *           from body byte 24, 32 bytes each: zone, 3 spare, then error status (1 = ok) at +4,
 *           power at +8 (0 = off), mode at +10 (short LE: 1 fan, 2 heat, 4 cool, 0x20 vent, 0x40 dry,
 *           0x100 auto heating, 0x200 auto cooling), room temperature at +20 and set point at +24
 *           (float LE, degrees C), fan speed at +28 (0 low, 1 mid, 2 high, 100 auto), direction at +29
 *           (7 = swing)
 *   0x11176 set request: 32-byte header, then 24 bytes a unit: zone at 0, power at 8, mode at 10,
 *           set point at 16, fan speed at 20, direction at 21 (same encodings)
 *   0x11177 set report: from body byte 13 one bit per zone whose settings were refused (an unknown
 *           zone, or a set point outside 16..32 C)
 * It keeps the state of its units (zones given on the command line, default 1 and 2), answers the
 * status requests from it and applies the set requests.
 * Standalone: java stubs.airco.DaikinInterface <port> [zone...]
 */
package stubs.airco;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.TreeMap;

public class DaikinInterface implements AutoCloseable {
    static final int GET_STAT = 0x11174, REP_STAT = 0x11175, SET_STAT = 0x11176, REP_SETT = 0x11177;

    /** One indoor unit. */
    public static class Unit {
        public volatile boolean power = true;
        public volatile int mode = 2; // heat
        public volatile float room = 20.0f, target = 21.0f;
        public volatile int speed = 0, direction = 0;
    }

    public final Map<Integer, Unit> units = new TreeMap<>();
    /** Prints every request with the state after it (standalone). */
    public volatile boolean print;
    private final HttpServer server;

    public DaikinInterface(int port, int... zones) throws IOException {
        for (int z : zones) units.put(z, new Unit());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/cmd/", this::handle);
        server.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(ex.getRequestBody().readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
        byte[] reply;
        synchronized (units) {
            int cmd = in.limit() >= 8 ? in.getInt(4) : 0;
            if (cmd == GET_STAT) {
                reply = status(in);
            } else if (cmd == SET_STAT) {
                reply = set(in);
            } else {
                ex.sendResponseHeaders(400, -1);
                ex.close();
                return;
            }
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    private byte[] status(ByteBuffer req) {
        Map<Integer, Unit> asked = new TreeMap<>();
        units.forEach((z, u) -> {
            if (16 + z / 8 < req.limit() && (req.get(16 + z / 8) & (1 << z % 8)) != 0) asked.put(z, u);
        });
        ByteBuffer b = message(REP_STAT, 24 + 32 * asked.size());
        b.put(8 + 20, (byte) asked.size());
        int p = 8 + 24;
        for (Map.Entry<Integer, Unit> e : asked.entrySet()) {
            Unit u = e.getValue();
            b.put(p, (byte) (int) e.getKey());
            b.put(p + 4, (byte) 1);
            b.put(p + 8, (byte) (u.power ? 1 : 0));
            b.putShort(p + 10, (short) u.mode);
            b.putFloat(p + 20, u.room);
            b.putFloat(p + 24, u.target);
            b.put(p + 28, (byte) u.speed);
            b.put(p + 29, (byte) u.direction);
            p += 32;
        }
        if (print) System.out.println("status " + describe());
        return b.array();
    }

    private byte[] set(ByteBuffer req) {
        ByteBuffer b = message(REP_SETT, 13 + 16);
        for (int p = 32; p + 24 <= req.limit(); p += 24) {
            int z = req.get(p) & 0xFF;
            Unit u = units.get(z);
            float target = req.getFloat(p + 16);
            if (u == null || target < 16 || target > 32) {
                if (z / 8 < 16) b.put(8 + 13 + z / 8, (byte) (b.get(8 + 13 + z / 8) | 1 << z % 8));
                if (u == null) continue;
            } else {
                u.target = target;
            }
            u.power = req.get(p + 8) != 0;
            u.mode = req.getShort(p + 10) & 0xFFFF;
            u.speed = req.get(p + 20);
            u.direction = req.get(p + 21);
        }
        if (print) System.out.println("set    " + describe());
        return b.array();
    }

    private static ByteBuffer message(int cmd, int bodyLength) {
        ByteBuffer b = ByteBuffer.allocate(8 + bodyLength).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0, 8 + bodyLength);
        b.putInt(4, cmd);
        return b;
    }

    private String describe() {
        StringBuilder s = new StringBuilder();
        units.forEach((z, u) -> s.append(String.format(" [zone %d %s mode 0x%x room %.1f set %.1f fan %d dir %d]",
                z, u.power ? "on" : "off", u.mode, u.room, u.target, u.speed, u.direction)));
        return s.toString();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int[] zones = new int[Math.max(args.length - 1, 0)];
        for (int i = 0; i < zones.length; i++) zones[i] = Integer.parseInt(args[i + 1]);
        new DaikinInterface(Integer.parseInt(args[0]), zones.length > 0 ? zones : new int[]{1, 2}).print = true;
        System.out.println("Daikin interface on 127.0.0.1:" + args[0]);
    }
}
