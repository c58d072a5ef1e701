/*
 * Stand-in for a Mitsubishi airco controller as the program's MitsubishiDriver (001_be doip/airco,
 * airco interface style 0x31) reaches it: HTTP POST /servlet/MIMEReceiveServlet on
 * 127.0.0.1:<port>, XML in and out (ASCII, with a Content-Length):
 *   <Packet><Command>getRequest</Command><DatabaseManager><Mnet Group="1" Drive="*" .../>...
 *     is answered with getResponse and, for each known group, the asked attributes ("*") filled in;
 *   <Packet><Command>setRequest</Command><DatabaseManager><Mnet Group="1" Drive="ON" .../>...
 *     sets the given attributes and is answered with setResponse and the groups as they are now.
 * Attributes: Drive ON|OFF, Mode HEAT|COOL|FAN|DRY|AUTO, SetTemp (whole degrees C; refused outside
 * 17..28 in HEAT and 19..30 in COOL), InletTemp (room temperature, read only), AirDirection
 * HORIZONTAL|MID1|MID2|VERTICAL|SWING, FanSpeed LOW|MID2|HIGH|AUTO, ErrorSign (OFF = no error,
 * read only). It keeps the state of its groups (given on the command line, default 1 and 2).
 * Standalone: java stubs.airco.MitsubishiController <port> [group...]
 */
package stubs.airco;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class MitsubishiController implements AutoCloseable {
    static final List<String> SETTABLE = Arrays.asList("Drive", "Mode", "SetTemp", "AirDirection", "FanSpeed");

    /** Each group's attributes by name. */
    public final Map<Integer, Map<String, String>> groups = new TreeMap<>();
    /** Prints every request with the state after it (standalone). */
    public volatile boolean print;
    private final HttpServer server;

    public MitsubishiController(int port, int... groupNumbers) throws IOException {
        for (int g : groupNumbers) {
            Map<String, String> a = Collections.synchronizedMap(new LinkedHashMap<>());
            a.put("Drive", "ON");
            a.put("Mode", "HEAT");
            a.put("SetTemp", "21");
            a.put("InletTemp", "20.0");
            a.put("AirDirection", "HORIZONTAL");
            a.put("FanSpeed", "LOW");
            a.put("ErrorSign", "OFF");
            groups.put(g, a);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/servlet/MIMEReceiveServlet", this::handle);
        server.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] reply;
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()));
            String command = doc.getElementsByTagName("Command").item(0).getTextContent();
            boolean set = command.equals("setRequest");
            if (!set && !command.equals("getRequest")) throw new IllegalArgumentException(command);
            StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Packet><Command>")
                    .append(set ? "setResponse" : "getResponse").append("</Command><DatabaseManager>");
            NodeList mnets = doc.getElementsByTagName("Mnet");
            synchronized (groups) {
                for (int i = 0; i < mnets.getLength(); i++) {
                    NamedNodeMap asked = mnets.item(i).getAttributes();
                    Map<String, String> g = groups.get(Integer.valueOf(((Element) mnets.item(i)).getAttribute("Group")));
                    if (g == null) continue;
                    if (set) apply(g, (Element) mnets.item(i));
                    s.append("<Mnet");
                    for (int j = 0; j < asked.getLength(); j++) {
                        String name = asked.item(j).getNodeName();
                        String value = name.equals("Group") || !g.containsKey(name) ? asked.item(j).getNodeValue() : g.get(name);
                        s.append(' ').append(name).append("=\"").append(value).append('"');
                    }
                    s.append("/>");
                }
                if (print) System.out.println(command + " " + groups);
            }
            reply = s.append("</DatabaseManager></Packet>").toString().getBytes(StandardCharsets.US_ASCII);
        } catch (Exception e) {
            ex.sendResponseHeaders(500, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "text/xml");
        ex.sendResponseHeaders(200, reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    private static void apply(Map<String, String> g, Element mnet) {
        String before = g.get("SetTemp");
        for (String name : SETTABLE) {
            if (mnet.hasAttribute(name)) g.put(name, mnet.getAttribute(name));
        }
        String mode = g.get("Mode");
        float t = Float.parseFloat(g.get("SetTemp"));
        if (mode.equals("HEAT") && (t < 17 || t > 28) || mode.equals("COOL") && (t < 19 || t > 30)) {
            g.put("SetTemp", before);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int[] groups = new int[Math.max(args.length - 1, 0)];
        for (int i = 0; i < groups.length; i++) groups[i] = Integer.parseInt(args[i + 1]);
        new MitsubishiController(Integer.parseInt(args[0]), groups.length > 0 ? groups : new int[]{1, 2}).print = true;
        System.out.println("Mitsubishi controller on 127.0.0.1:" + args[0]);
    }
}
