/*
 * Stand-in for one Sonos ZonePlayer (a speaker in one room), for the Sonos client of the audio
 * stack. It answers SSDP M-SEARCH for urn:schemas-upnp-org:device:ZonePlayer:1 on
 * 239.255.255.250:1900 (joined on the loopback interface only), serves the UPnP device description
 * and the SOAP control actions the client calls (RenderingControl, AVTransport, ContentDirectory,
 * MusicServices) on HTTP 127.0.0.1:1400, accepts GENA SUBSCRIBE and renewals, and NOTIFYs the
 * subscriber's callback URL with the initial state and every state change. The callback must name
 * this machine: a loopback address, 0.0.0.0 (as a central unit with no other address gives it) or
 * an address of one of its interfaces.
 * It keeps the player state: volume, mute, transport state, play mode, transport URI, queue and
 * queue position, favourites and saved playlists. The friendlyName starts with the address the
 * client reached, and roomName is the configured room, as a real player reports them.
 * Run: java stubs.sonos.SonosZonePlayer [roomName [displayName]]
 */
package stubs.sonos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import stubs.ssdp.SsdpResponder;

public class SonosZonePlayer {

    private static final String RC = "/MediaRenderer/RenderingControl", AVT = "/MediaRenderer/AVTransport",
            CD = "/MediaServer/ContentDirectory", MS = "/MusicServices", ZGT = "/ZoneGroupTopology";
    private static final String DIDL = "<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:r=\"urn:schemas-rinconnetworks-com:metadata-1-0/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">";

    private final String room, displayName, uuid;
    private int volume = 20;
    private boolean muted;
    private String transportState = "STOPPED", playMode = "NORMAL", avUri, avUriMetaData = "";
    /** Tracks as {title, artist, album, uri}. */
    private final List<String[]> queue = new ArrayList<>();
    private int track;
    /** Favourites as {title, uri}; saved playlists as title to tracks. */
    private final List<String[]> favorites = new ArrayList<>();
    private final Map<String, List<String[]>> playlists = new LinkedHashMap<>();
    private final List<String> services = Arrays.asList("TuneIn", "Deezer");
    private final Map<String, Subscription> subscriptions = new HashMap<>();
    private int subscriptionCount;

    private HttpServer http;
    private SsdpResponder ssdp;
    private final ExecutorService notifier = Executors.newSingleThreadExecutor();

    private static class Subscription {
        String service, callback, location;
        long expires;
        int seq;
    }

    public SonosZonePlayer(String room, String displayName) {
        this.room = room;
        this.displayName = displayName;
        // The id here comes from the hash of the room name, so two players with the same room name
        // get the same id; a real player's id embeds its hardware address instead.
        this.uuid = String.format("RINCON_%012X01400", room.hashCode() & 0xffffffffL);
        avUri = "x-rincon-queue:" + uuid + "#0";
        for (int i = 1; i <= 3; i++)
            queue.add(new String[]{"Track " + i, "Artist", "Album", "x-file-cifs://127.0.0.1/music/" + i + ".mp3"});
        favorites.add(new String[]{"Radio One", "x-sonosapi-stream:s1001?sid=254"});
        favorites.add(new String[]{"Jazz Radio", "x-sonosapi-stream:s1002?sid=254"});
        playlists.put("Party", Arrays.asList(new String[]{"Dance", "DJ", "Mix", "x-file-cifs://127.0.0.1/music/d.mp3"},
                new String[]{"Groove", "DJ", "Mix", "x-file-cifs://127.0.0.1/music/g.mp3"}));
    }

    public static void main(String[] args) throws IOException {
        new SonosZonePlayer(args.length > 0 ? args[0] : "Living Room", args.length > 1 ? args[1] : "Play:1").start();
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 1400), 16);
        http.createContext("/", this::handle);
        http.start();
        String zp = "urn:schemas-upnp-org:device:ZonePlayer:1";
        ssdp = new SsdpResponder(search -> Arrays.asList("ssdp:all", zp).contains(header(search, "ST")),
                "CACHE-CONTROL: max-age = 1800", "EXT:", "LOCATION: http://127.0.0.1:1400/xml/device_description.xml",
                "SERVER: Linux UPnP/1.0 Sonos/57.3-77280 (ZPS1)", "ST: " + zp, "USN: uuid:" + uuid + "::" + zp);
    }

    public synchronized int getVolume() {
        return volume;
    }

    /** The transport state and the URI it plays, e.g. "PLAYING x-sonosapi-stream:s1001?sid=254". */
    public synchronized String getTransport() {
        return transportState + " " + avUri;
    }

    public void stop() {
        http.stop(0);
        ssdp.close();
        notifier.shutdownNow();
    }

    private static String header(String message, String name) {
        for (String line : message.split("\r\n"))
            if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1))
                return line.substring(name.length() + 1).trim();
        return null;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
        String here = exchange.getLocalAddress().getAddress().getHostAddress();
        try {
            if (method.equals("GET") && path.equals("/xml/device_description.xml"))
                respond(exchange, 200, description(here));
            else if (method.equals("POST") && path.endsWith("/Control"))
                control(exchange, path.substring(0, path.length() - "/Control".length()));
            else if (method.equals("SUBSCRIBE") && Arrays.asList(RC + "/Event", AVT + "/Event", ZGT + "/Event").contains(path))
                subscribe(exchange, path.substring(0, path.length() - "/Event".length()), here);
            else
                respond(exchange, 404, "");
        } catch (RuntimeException e) {
            e.printStackTrace();
            respond(exchange, 500, "");
        }
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String description(String here) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion><device>"
                + "<deviceType>urn:schemas-upnp-org:device:ZonePlayer:1</deviceType><friendlyName>" + here + " - Sonos " + esc(displayName) + "</friendlyName>"
                + "<manufacturer>Sonos, Inc.</manufacturer><modelName>Sonos " + esc(displayName) + "</modelName><displayName>" + esc(displayName) + "</displayName>"
                + "<roomName>" + esc(room) + "</roomName><UDN>uuid:" + uuid + "</UDN><serviceList>" + service("", "ZoneGroupTopology") + service("", "MusicServices") + "</serviceList>"
                + "<deviceList><device><deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType><UDN>uuid:" + uuid + "_MS</UDN><serviceList>" + service("/MediaServer", "ContentDirectory") + "</serviceList></device>"
                + "<device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><UDN>uuid:" + uuid + "_MR</UDN><serviceList>" + service("/MediaRenderer", "RenderingControl")
                + service("/MediaRenderer", "AVTransport") + "</serviceList></device></deviceList></device></root>";
    }

    private static String service(String prefix, String name) {
        return "<service><serviceType>urn:schemas-upnp-org:service:" + name + ":1</serviceType><serviceId>urn:upnp-org:serviceId:" + name + "</serviceId>"
                + "<controlURL>" + prefix + "/" + name + "/Control</controlURL><eventSubURL>" + prefix + "/" + name + "/Event</eventSubURL></service>";
    }

    // ---- GENA eventing

    private void subscribe(HttpExchange exchange, String service, String here) throws IOException {
        String sid = exchange.getRequestHeaders().getFirst("SID"), callback = exchange.getRequestHeaders().getFirst("CALLBACK");
        String timeout = exchange.getRequestHeaders().getFirst("TIMEOUT");
        int seconds = timeout != null && timeout.startsWith("Second-") ? Integer.parseInt(timeout.substring(7)) : 1800;
        Subscription s;
        if (sid != null) { // renewal
            s = subscriptions.get(sid);
            if (s == null || !s.service.equals(service) || s.expires < System.currentTimeMillis()) {
                respond(exchange, 412, "");
                return;
            }
        } else {
            InetAddress to = callback == null ? null : InetAddress.getByName(URI.create(callback.replaceAll("[<>]", "")).getHost());
            if (to == null || !"upnp:event".equals(exchange.getRequestHeaders().getFirst("NT"))
                    || !(to.isLoopbackAddress() || to.isAnyLocalAddress() || NetworkInterface.getByInetAddress(to) != null)) {
                respond(exchange, 412, "");
                return;
            }
            s = new Subscription();
            s.service = service;
            s.callback = callback.replaceAll("[<>]", "");
            s.location = "http://" + here + ":1400/xml/device_description.xml";
            sid = "uuid:" + uuid + "_sub" + String.format("%010d", ++subscriptionCount);
            subscriptions.put(sid, s);
        }
        s.expires = System.currentTimeMillis() + seconds * 1000L;
        exchange.getResponseHeaders().set("SID", sid);
        exchange.getResponseHeaders().set("TIMEOUT", "Second-" + seconds);
        respond(exchange, 200, "");
        if (s.seq == 0) // the initial event carries the whole state
            send(sid, s, eventBody(service, s));
    }

    /** Sends the current state of the service to every live subscriber of it. */
    private void notifyChange(String service) {
        for (Iterator<Map.Entry<String, Subscription>> i = subscriptions.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<String, Subscription> e = i.next();
            if (e.getValue().expires < System.currentTimeMillis())
                i.remove();
            else if (e.getValue().service.equals(service))
                send(e.getKey(), e.getValue(), eventBody(service, e.getValue()));
        }
    }

    private String eventBody(String service, Subscription s) {
        String property;
        if (service.equals(ZGT)) // one standalone group, this player its coordinator
            property = "<ZoneGroupState>" + esc("<ZoneGroupState><ZoneGroups><ZoneGroup Coordinator=\"" + uuid + "\" ID=\"" + uuid + ":1\"><ZoneGroupMember UUID=\""
                    + uuid + "\" Location=\"" + s.location + "\" ZoneName=\"" + esc(room) + "\"/></ZoneGroup></ZoneGroups><VanishedDevices></VanishedDevices></ZoneGroupState>")
                    + "</ZoneGroupState>";
        else if (service.equals(RC))
            property = "<LastChange>" + esc("<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/RCS/\"><InstanceID val=\"0\"><Volume channel=\"Master\" val=\"" + volume
                    + "\"/><Mute channel=\"Master\" val=\"" + (muted ? 1 : 0) + "\"/></InstanceID></Event>") + "</LastChange>";
        else
            property = "<LastChange>" + esc(transportEvent()) + "</LastChange>";
        return "<e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\"><e:property>" + property + "</e:property></e:propertyset>";
    }

    private String transportEvent() {
        boolean fromQueue = avUri.startsWith("x-rincon-queue:");
        String trackUri = "", trackMetaData = "";
        if (fromQueue && !queue.isEmpty()) {
            String[] t = queue.get(track);
            trackUri = t[3];
            trackMetaData = DIDL + "<item id=\"Q:0/" + (track + 1) + "\" parentID=\"Q:0\" restricted=\"true\"><res protocolInfo=\"x-file-cifs:*:audio/mpeg:*\" duration=\"0:03:00\">"
                    + esc(t[3]) + "</res><upnp:class>object.item.audioItem.musicTrack</upnp:class><dc:title>" + esc(t[0]) + "</dc:title><dc:creator>" + esc(t[1])
                    + "</dc:creator><upnp:album>" + esc(t[2]) + "</upnp:album></item></DIDL-Lite>";
        } else if (!fromQueue) { // a stream: no duration, the show and content come from the stream itself
            trackUri = avUri;
            trackMetaData = DIDL + "<item id=\"-1\" parentID=\"-1\" restricted=\"true\"><res protocolInfo=\"sonos.com-http:*:*:*\">" + esc(avUri)
                    + "</res><r:streamContent></r:streamContent><r:radioShowMd></r:radioShowMd><upnp:class>object.item</upnp:class></item></DIDL-Lite>";
        }
        return "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/AVT/\" xmlns:r=\"urn:schemas-rinconnetworks-com:metadata-1-0/\"><InstanceID val=\"0\">"
                + "<TransportState val=\"" + transportState + "\"/><CurrentPlayMode val=\"" + playMode + "\"/><NumberOfTracks val=\"" + (fromQueue ? queue.size() : 1)
                + "\"/><CurrentTrack val=\"" + (fromQueue ? (queue.isEmpty() ? 0 : track + 1) : 1) + "\"/><CurrentTrackURI val=\"" + esc(trackUri)
                + "\"/><CurrentTrackMetaData val=\"" + esc(trackMetaData) + "\"/><r:EnqueuedTransportURIMetaData val=\"" + esc(avUriMetaData)
                + "\"/><AVTransportURI val=\"" + esc(avUri) + "\"/></InstanceID></Event>";
    }

    private void send(String sid, Subscription s, String body) {
        int seq = s.seq++;
        notifier.execute(() -> {
            URI callback = URI.create(s.callback);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            try (Socket socket = new Socket(callback.getHost(), callback.getPort())) {
                OutputStream out = socket.getOutputStream();
                out.write(("NOTIFY " + callback.getRawPath() + " HTTP/1.1\r\nHOST: " + callback.getHost() + ":" + callback.getPort()
                        + "\r\nCONTENT-TYPE: text/xml; charset=\"utf-8\"\r\nNT: upnp:event\r\nNTS: upnp:propchange\r\nSID: " + sid
                        + "\r\nSEQ: " + seq + "\r\nCONTENT-LENGTH: " + bytes.length + "\r\nCONNECTION: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(bytes);
                out.flush();
                socket.getInputStream().read(new byte[256]);
            } catch (IOException e) {
                System.err.println("NOTIFY to " + callback + " failed: " + e);
            }
        });
    }

    // ---- SOAP control

    private static class Fault extends Exception {
        final int code;

        Fault(int code) {
            this.code = code;
        }
    }

    private void control(HttpExchange exchange, String service) throws IOException {
        // UPnP names the action in the SOAPACTION header; the arguments are the children of the action element
        String soapAction = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPACTION")).replace("\"", "");
        String action = soapAction.substring(soapAction.indexOf('#') + 1);
        Map<String, String> args = new HashMap<>();
        byte[] request = exchange.getRequestBody().readAllBytes();
        try {
            NodeList all = request.length == 0 ? null : DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(request)).getElementsByTagName("*");
            for (int i = 0; all != null && i < all.getLength(); i++)
                if (all.item(i).getNodeName().endsWith(":" + action))
                    for (Node n = all.item(i).getFirstChild(); n != null; n = n.getNextSibling())
                        if (n instanceof Element)
                            args.put(n.getNodeName(), n.getTextContent());
        } catch (Exception e) {
            respond(exchange, 500, fault(402));
            return;
        }
        try {
            String out = act(service, action, args);
            String name = service.substring(service.lastIndexOf('/') + 1);
            respond(exchange, 200, "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:"
                    + action + "Response xmlns:u=\"urn:schemas-upnp-org:service:" + name + ":1\">" + out + "</u:" + action + "Response></s:Body></s:Envelope>");
        } catch (Fault f) {
            respond(exchange, 500, fault(f.code));
        } catch (RuntimeException e) { // missing or malformed argument
            respond(exchange, 500, fault(402));
        }
    }

    private static String fault(int code) {
        return "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><s:Fault>"
                + "<faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>"
                + code + "</errorCode></UPnPError></detail></s:Fault></s:Body></s:Envelope>";
    }

    /** Applies one action to the player state and returns the response arguments. */
    private String act(String service, String action, Map<String, String> a) throws Fault {
        switch (service + "#" + action) {
            case RC + "#GetVolume":
                return "<CurrentVolume>" + volume + "</CurrentVolume>";
            case RC + "#SetVolume":
                volume = Math.max(0, Math.min(100, Integer.parseInt(a.get("DesiredVolume").trim())));
                notifyChange(RC);
                return "";
            case RC + "#SetMute":
                muted = a.get("DesiredMute").trim().equals("1");
                notifyChange(RC);
                return "";
            case AVT + "#GetTransportInfo":
                return "<CurrentTransportState>" + transportState + "</CurrentTransportState><CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>";
            case AVT + "#Play":
                if (avUri.startsWith("x-rincon-queue:") && queue.isEmpty())
                    throw new Fault(701);
                return transport("PLAYING");
            case AVT + "#Pause":
                if (!transportState.equals("PLAYING"))
                    throw new Fault(701);
                return transport("PAUSED_PLAYBACK");
            case AVT + "#Stop":
                return transport("STOPPED");
            case AVT + "#Next":
            case AVT + "#Previous":
                int to = track + (action.equals("Next") ? 1 : -1);
                // SHUFFLE here steps through the queue in order and wraps, like REPEAT_ALL, where
                // a real player follows a shuffled order; the other shuffle and repeat-one modes
                // step like NORMAL and fault at either end.
                if (playMode.equals("REPEAT_ALL") || playMode.equals("SHUFFLE"))
                    to = queue.isEmpty() ? 0 : (to + queue.size()) % queue.size();
                if (!avUri.startsWith("x-rincon-queue:") || to < 0 || to >= queue.size())
                    throw new Fault(711);
                track = to;
                notifyChange(AVT);
                return "";
            case AVT + "#SetAVTransportURI":
                avUri = a.get("CurrentURI");
                avUriMetaData = a.get("CurrentURIMetaData");
                track = 0;
                return transport("STOPPED");
            case AVT + "#AddURIToQueue":
                int first = queue.size() + 1;
                List<String[]> saved = playlists.get(savedPlaylistTitle(a.get("EnqueuedURI")));
                queue.addAll(saved != null ? saved : List.<String[]>of(new String[]{a.get("EnqueuedURI"), "", "", a.get("EnqueuedURI")}));
                notifyChange(AVT);
                return "<FirstTrackNumberEnqueued>" + first + "</FirstTrackNumberEnqueued><NumTracksAdded>" + (queue.size() - first + 1)
                        + "</NumTracksAdded><NewQueueLength>" + queue.size() + "</NewQueueLength>";
            case AVT + "#RemoveAllTracksFromQueue":
                queue.clear();
                track = 0;
                return transport(avUri.startsWith("x-rincon-queue:") ? "STOPPED" : transportState);
            case AVT + "#SetPlayMode":
                if (!Arrays.asList("NORMAL", "REPEAT_ALL", "REPEAT_ONE", "SHUFFLE_NOREPEAT", "SHUFFLE", "SHUFFLE_REPEAT_ONE").contains(a.get("NewPlayMode")))
                    throw new Fault(712);
                playMode = a.get("NewPlayMode");
                notifyChange(AVT);
                return "";
            case AVT + "#BecomeCoordinatorOfStandaloneGroup":
                if (avUri.startsWith("x-rincon:")) {
                    avUri = "x-rincon-queue:" + uuid + "#0";
                    avUriMetaData = "";
                    transport("STOPPED");
                }
                return "<DelegatedGroupCoordinatorID></DelegatedGroupCoordinatorID><NewGroupID>" + uuid + ":1</NewGroupID>";
            case CD + "#Browse":
                return browse(a.get("ObjectID"), Integer.parseInt(a.get("StartingIndex")), Integer.parseInt(a.get("RequestedCount")));
            case MS + "#ListAvailableServices":
                StringBuilder list = new StringBuilder("<Services SchemaVersion=\"1\">");
                for (int i = 0; i < services.size(); i++)
                    list.append("<Service Id=\"").append(i + 1).append("\" Name=\"").append(esc(services.get(i))).append("\" Version=\"1.1\"/>");
                return "<AvailableServiceDescriptorList>" + esc(list + "</Services>") + "</AvailableServiceDescriptorList><AvailableServiceTypeList></AvailableServiceTypeList>"
                        + "<AvailableServiceListVersion>RINCON_1</AvailableServiceListVersion>";
            default:
                // Any action not listed above, such as GetPositionInfo or Seek, faults with 401
                // here, though a real player implements them.
                throw new Fault(401);
        }
    }

    private String transport(String state) {
        transportState = state;
        notifyChange(AVT);
        return "";
    }

    private String savedPlaylistTitle(String uri) {
        int i = 0;
        for (String title : playlists.keySet())
            if (uri.equals("file:///jffs/settings/savedqueues.rsq#" + i++))
                return title;
        return null;
    }

    private String browse(String objectID, int start, int count) throws Fault {
        List<String> items = new ArrayList<>();
        if (objectID.equals("FV:2")) {
            for (int i = 0; i < favorites.size(); i++) {
                String[] f = favorites.get(i);
                String resMD = DIDL + "<item id=\"F00092020s" + (1001 + i) + "\" parentID=\"L\" restricted=\"true\"><dc:title>" + esc(f[0])
                        + "</dc:title><upnp:class>object.item.audioItem.audioBroadcast</upnp:class></item></DIDL-Lite>";
                items.add("<item id=\"FV:2/" + (i + 1) + "\" parentID=\"FV:2\" restricted=\"false\"><dc:title>" + esc(f[0]) + "</dc:title><upnp:class>object.itemobject.item.sonos-favorite</upnp:class>"
                        + "<res protocolInfo=\"sonos.com-http:*:*:*\">" + esc(f[1]) + "</res><r:resMD>" + esc(resMD) + "</r:resMD></item>");
            }
        } else if (objectID.equals("SQ:")) {
            int i = 0;
            for (String title : playlists.keySet())
                items.add("<container id=\"SQ:" + i + "\" parentID=\"SQ:\" restricted=\"true\"><dc:title>" + esc(title) + "</dc:title><upnp:class>object.container.playlistContainer</upnp:class>"
                        + "<res protocolInfo=\"file:*:audio/mpegurl:*\">file:///jffs/settings/savedqueues.rsq#" + i++ + "</res></container>");
        } else {
            // Only favourites and saved playlists can be browsed here; other containers that a
            // real player offers, such as its queue Q:0, fault with 701.
            throw new Fault(701);
        }
        List<String> page = items.subList(Math.min(start, items.size()), Math.min(items.size(), start + (count == 0 ? items.size() : count)));
        return "<Result>" + esc(DIDL + String.join("", page) + "</DIDL-Lite>") + "</Result><NumberReturned>" + page.size() + "</NumberReturned><TotalMatches>"
                + items.size() + "</TotalMatches><UpdateID>1</UpdateID>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
