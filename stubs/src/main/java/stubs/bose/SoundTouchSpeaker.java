/*
 * Stand-in for a Bose SoundTouch speaker, as the audio client (009_boseclient) drives it on the
 * network. It answers SSDP M-SEARCH for MediaRenderer from 127.0.0.1 (UPnP UUID BO5EBO5E-...),
 * serves the SoundTouch Web API on 127.0.0.1:8090 (/info, /now_playing, /volume, /key, /select,
 * /sources, /getZone) and pushes <updates> over a WebSocket on 127.0.0.1:8080 with the "gabbo"
 * sub-protocol. It keeps the speaker's state (standby, source, preset and track, volume, mute),
 * applies the keys and selections it is sent, and pushes every change.
 */
package stubs.bose;

import com.sun.net.httpserver.HttpServer;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import stubs.ssdp.SsdpResponder;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SoundTouchSpeaker implements Closeable {

    private static final String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final String WEB_SOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final int PRESETS = 6;

    private final String name;
    private final String deviceID;
    /** AUX sourceAccount to whether something is plugged in (READY). */
    private final Map<String, Boolean> auxInputs;

    private String source = "STANDBY";
    private String sourceAccount = "";
    private String lastSource = "AUX";
    private String lastSourceAccount = "AUX";
    private int preset;
    private int track;
    private String playStatus = "STOP_STATE";
    private int volume = 20;
    private boolean muted;

    private final InetAddress loopback = InetAddress.getByName("127.0.0.1");
    private final HttpServer httpServer;
    private final ServerSocket webSocketServer;
    private final SsdpResponder ssdp;
    private final List<OutputStream> webSockets = new CopyOnWriteArrayList<>();

    public SoundTouchSpeaker(String name, String deviceID, Map<String, Boolean> auxInputs) throws IOException {
        this.name = name;
        this.deviceID = deviceID;
        this.auxInputs = new TreeMap<>(auxInputs);
        httpServer = HttpServer.create(new InetSocketAddress(loopback, 8090), 0);
        httpServer.createContext("/", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer = answer(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(), request);
            byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            exchange.sendResponseHeaders(answer.startsWith("<errors") ? 400 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        httpServer.start();
        webSocketServer = new ServerSocket(8080, 10, loopback);
        daemon(this::acceptWebSockets);
        String uuid = "BO5EBO5E-F00D-F00D-FEED-" + deviceID;
        ssdp = new SsdpResponder(search -> search.contains(MEDIA_RENDERER) || search.contains("ssdp:all"), "CACHE-CONTROL: max-age=1800",
                "EXT:", "LOCATION: http://127.0.0.1:8091/XD/" + uuid + ".xml", "ST: " + MEDIA_RENDERER, "USN: uuid:" + uuid + "::" + MEDIA_RENDERER);
    }

    public static void main(String[] args) throws IOException {
        new SoundTouchSpeaker(args.length > 0 ? args[0] : "Living", "A81B6A536A98", Map.of("AUX", true));
    }

    public synchronized int getVolume() {
        return volume;
    }

    public synchronized String getSource() {
        return source + (sourceAccount.isEmpty() ? "" : "/" + sourceAccount);
    }

    // ---------------------------------------------------------------- HTTP API

    private synchronized String answer(String request, String body) {
        switch (request) {
            case "GET /info":
                // The model type is fixed here, whatever the device, whereas a real speaker
                // reports its own model in /info.
                return "<info deviceID=\"" + deviceID + "\"><name>" + name + "</name><type>SoundTouch 10</type>"
                        + "<networkInfo type=\"SCM\"><macAddress>" + deviceID + "</macAddress><ipAddress>127.0.0.1</ipAddress></networkInfo></info>";
            case "GET /now_playing":
                return nowPlaying();
            case "GET /volume":
                return volume();
            case "GET /sources":
                StringBuilder sources = new StringBuilder("<sources deviceID=\"" + deviceID + "\">");
                auxInputs.forEach((account, ready) -> sources.append("<sourceItem source=\"AUX\" sourceAccount=\"").append(account)
                        .append("\" status=\"").append(ready ? "READY" : "UNAVAILABLE").append("\" isLocal=\"true\">AUX IN</sourceItem>"));
                return sources.append("<sourceItem source=\"INTERNET_RADIO\" status=\"READY\" isLocal=\"false\" /></sources>").toString();
            case "GET /getZone":
                return "<zone />";
            case "POST /volume":
                volume = Integer.parseInt(xml(body).getTextContent().trim());
                muted = false;
                push(volume());
                return "<status>/volume</status>";
            case "POST /key":
                Element key = xml(body);
                return "release".equals(key.getAttribute("state")) ? pressKey(key.getTextContent().trim()) : "<status>/key</status>";
            case "POST /select":
                Element contentItem = xml(body);
                // Only an AUX input marked ready can be selected here, while a real speaker also
                // accepts selections of its other sources such as internet radio.
                if (!"AUX".equals(contentItem.getAttribute("source")) || !auxInputs.getOrDefault(contentItem.getAttribute("sourceAccount"), false)) {
                    return error(1005, "UNKNOWN_SOURCE_ERROR");
                }
                play("AUX", contentItem.getAttribute("sourceAccount"), 0);
                return "<status>/select</status>";
            default:
                return error(404, "HTTP_STATUS_NOT_FOUND");
        }
    }

    private String pressKey(String key) {
        boolean standby = source.equals("STANDBY");
        // Every preset 1..6 plays internet radio here, while a real speaker's presets can hold any
        // source that was stored on them.
        if (key.startsWith("PRESET_") && Integer.parseInt(key.substring(7)) <= PRESETS) {
            play("INTERNET_RADIO", "", Integer.parseInt(key.substring(7)));
        } else if (key.equals("POWER") && standby) {
            play(lastSource, lastSourceAccount, preset);
        } else if (key.equals("POWER")) {
            lastSource = source;
            lastSourceAccount = sourceAccount;
            source = "STANDBY";
            sourceAccount = "";
            push(nowPlaying());
        } else if (key.equals("MUTE")) {
            muted = !muted;
            push(volume());
        } else if (standby) {
            // Transport keys do nothing in standby
        } else if (key.equals("PLAY") || key.equals("PAUSE") || key.equals("STOP")) {
            playStatus = key + "_STATE";
            push(nowPlaying());
        } else if ((key.equals("NEXT_TRACK") || key.equals("PREV_TRACK")) && preset > 0 && source.equals("INTERNET_RADIO")) {
            track = Math.max(1, track + (key.equals("NEXT_TRACK") ? 1 : -1));
            push(nowPlaying());
        } else if (!key.endsWith("_TRACK")) {
            return error(1005, "UNSUPPORTED_KEY");
        }
        return "<status>/key</status>";
    }

    private void play(String newSource, String newSourceAccount, int newPreset) {
        source = newSource;
        sourceAccount = newSourceAccount;
        preset = newPreset;
        track = 1;
        playStatus = "PLAY_STATE";
        push(nowPlaying());
    }

    private String nowPlaying() {
        String head = "<nowPlaying deviceID=\"" + deviceID + "\" source=\"" + source + "\""
                + (sourceAccount.isEmpty() ? "" : " sourceAccount=\"" + sourceAccount + "\"") + ">";
        if (source.equals("STANDBY")) {
            return head + "<ContentItem source=\"STANDBY\" isPresetable=\"false\" /></nowPlaying>";
        } else if (source.equals("AUX")) {
            return head + "<ContentItem source=\"AUX\" sourceAccount=\"" + sourceAccount + "\" isPresetable=\"false\"><itemName>AUX IN</itemName></ContentItem>"
                    + "<playStatus>" + playStatus + "</playStatus></nowPlaying>";
        }
        // Station, track, artist and album names are built from the preset and track numbers here,
        // while a real speaker reports those of the stream it is playing.
        return head + "<ContentItem source=\"INTERNET_RADIO\" location=\"" + preset + "\" isPresetable=\"true\"><itemName>Station " + preset + "</itemName></ContentItem>"
                + "<track>Song " + track + "</track><artist>Artist " + preset + "</artist><album>Album " + preset + "</album>"
                + "<stationName>Station " + preset + "</stationName><playStatus>" + playStatus + "</playStatus></nowPlaying>";
    }

    private String volume() {
        return "<volume deviceID=\"" + deviceID + "\"><targetvolume>" + volume + "</targetvolume><actualvolume>" + volume
                + "</actualvolume><muteenabled>" + muted + "</muteenabled></volume>";
    }

    private String error(int value, String errorName) {
        return "<errors deviceID=\"" + deviceID + "\"><error value=\"" + value + "\" name=\"" + errorName + "\" severity=\"Unknown\">"
                + errorName + "</error></errors>";
    }

    private static Element xml(String body) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(body))).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalArgumentException("Not XML: " + body, e);
        }
    }

    // ---------------------------------------------------------------- WebSocket (RFC 6455, server side)

    private void push(String change) {
        String update = "<updates deviceID=\"" + deviceID + "\"><" + change.substring(1, change.indexOf(' ')) + "Updated>" + change
                + "</" + change.substring(1, change.indexOf(' ')) + "Updated></updates>";
        for (OutputStream webSocket : webSockets) {
            sendText(webSocket, update);
        }
    }

    private void acceptWebSockets() {
        while (!webSocketServer.isClosed()) {
            try {
                Socket socket = webSocketServer.accept();
                daemon(() -> serveWebSocket(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serveWebSocket(Socket socket) {
        OutputStream out = null;
        try (socket) {
            InputStream in = socket.getInputStream();
            out = socket.getOutputStream();
            StringBuilder handshake = new StringBuilder();
            while (!handshake.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) return;
                handshake.append((char) b);
            }
            Matcher key = Pattern.compile("(?im)^Sec-WebSocket-Key:\\s*(\\S+)").matcher(handshake);
            if (!key.find() || !Pattern.compile("(?im)^Sec-WebSocket-Protocol:.*\\bgabbo\\b").matcher(handshake).find()) {
                out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key.group(1) + WEB_SOCKET_GUID).getBytes(StandardCharsets.US_ASCII)));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                    + accept + "\r\nSec-WebSocket-Protocol: gabbo\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            sendText(out, "<SoundTouchSdkInfo serverVersion=\"4\" serverBuild=\"stand-in\" />");
            webSockets.add(out);
            // Client frames are masked; only close and ping need an answer.
            while (true) {
                int first = in.read();
                int second = in.read();
                if (first < 0 || second < 0) return;
                long length = second & 0x7f;
                if (length == 126) length = (in.read() << 8) | in.read();
                else if (length == 127) length = new java.io.DataInputStream(in).readLong();
                byte[] mask = in.readNBytes(4);
                byte[] payload = in.readNBytes((int) length);
                for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];
                int opcode = first & 0x0f;
                if (opcode == 8) {
                    sendFrame(out, 0x88, payload);
                    return;
                } else if (opcode == 9) {
                    sendFrame(out, 0x8a, payload);
                }
            }
        } catch (Exception e) {
            // Connection gone
        } finally {
            webSockets.remove(out);
        }
    }

    private static void sendText(OutputStream out, String text) {
        try {
            sendFrame(out, 0x81, text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // The reader side notices the closed connection
        }
    }

    private static void sendFrame(OutputStream out, int firstByte, byte[] payload) throws IOException {
        synchronized (out) {
            out.write(firstByte);
            if (payload.length < 126) {
                out.write(payload.length);
            } else {
                out.write(126);
                out.write(payload.length >> 8);
                out.write(payload.length & 0xff);
            }
            out.write(payload);
            out.flush();
        }
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "SoundTouch stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() throws IOException {
        httpServer.stop(0);
        webSocketServer.close();
        ssdp.close();
        for (OutputStream webSocket : webSockets) {
            webSocket.close();
        }
    }
}
