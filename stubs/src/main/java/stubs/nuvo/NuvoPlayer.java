/*
 * Stand-in for a Nuvo player (one zone) as the central unit's Nuvo driver (audio-IP driver type 1,
 * 001_be doip/audioip/nuvo) reaches it. SSDP: answers an M-SEARCH for "uuid:<uuid>" (or ssdp:all)
 * that comes from this machine to 239.255.255.250:1900 (group joined on lo only), from and to
 * 127.0.0.1; its LOCATION names 127.0.0.1, where the driver then connects to the port of its
 * configuration. On 127.0.0.1:<port> it reads JSON requests ({"id","url","method","params"}, one
 * after the other) and writes JSON answers: "browse" of a container opens a channel and answers
 * its item and children (the player /stable/av/ with info, state, volume, shuffle, repeatMode and
 * the play, pause, stop, next, previous actions; /stable/grouping/; the sources /stable/tuneIn/,
 * /stable/library/, /stable/lineIn/ and /stable/bluetooth/ with their folders, stations, playlists
 * and tracks), "invoke" runs an action (plays a station, track or input, or a transport action),
 * "updateValue" sets the volume (a level, a step or the mute), shuffle or repeat mode,
 * "keepAlive" and "close" keep or close a channel. Every change of the player is sent as an event
 * (childValueChanged with the changed child) on each channel open on /stable/av/. It keeps the
 * state: what plays (list and position), play state, volume, mute, shuffle, repeat mode, channels.
 * Standalone: java stubs.nuvo.NuvoPlayer <uuid> <port> [zone name]; prints each request.
 */
package stubs.nuvo;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;

import stubs.ssdp.SsdpResponder;

public class NuvoPlayer implements Closeable {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private static final String AV = "/stable/av/", GROUPING = "/stable/grouping/";

    public final String uuid, zone;
    /** Requests in arrival order, as "method url", e.g. "updateValue /stable/av/volume". */
    public final BlockingQueue<String> requests = new LinkedBlockingQueue<>();

    private int volume = 20;
    private boolean mute, shuffle;
    private String avState = "noMedia", repeatMode = "normal";
    /** What plays: the list a played item belongs to (each a track item) and the position in it. */
    private List<Map<String, Object>> playing;
    private int position;

    /** Container items by url, their children by url, and the list and position each playable url plays. */
    private final Map<String, Map<String, Object>> containers = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> children = new HashMap<>();
    private final Map<String, Object[]> playables = new HashMap<>();
    /** Open channels: name to the url browsed and the connection it belongs to. */
    private final Map<String, Object[]> channels = new LinkedHashMap<>();
    private int channelCount;

    private final SsdpResponder ssdp;
    private final ServerSocket server;

    public NuvoPlayer(String uuid, int port, String zone) throws IOException {
        this.uuid = uuid;
        this.zone = zone;
        containers.put(AV, item("container", zone, null, AV, null));
        containers.get(AV).put("containerType", "av");
        containers.put(GROUPING, item("container", "Grouping", null, GROUPING, null));
        source("/stable/tuneIn/", "TuneIn", "tuneIn", "My Favorites", new String[][]{
                {"Radio One", "Morning Show"}, {"Jazz Radio", "Night Train"}, {"Classic FM", "The Four Seasons"}});
        source("/stable/library/", "Library", "nuvodatabase", "Imported Playlists", null);
        folder("/stable/library/importedplaylists/", "Jazz Classics", "nuvodatabase", new String[][]{
                {"Blue Train", "John Coltrane"}, {"So What", "Miles Davis"}, {"Take Five", "Dave Brubeck"}}, false);
        folder("/stable/library/importedplaylists/", "Party", "nuvodatabase", new String[][]{{"Dance", "DJ"}, {"Groove", "DJ"}}, false);
        source("/stable/lineIn/", "Line In", "lineIn", null, new String[][]{{"Line In", zone}});
        source("/stable/bluetooth/", "Bluetooth", "bluetooth", null, new String[][]{{"Bluetooth", zone}});

        server = new ServerSocket(port, 50, LOOPBACK);
        ssdp = new SsdpResponder(search -> search.contains("ST: uuid:" + uuid + "\r\n") || search.contains("ssdp:all"), "CACHE-CONTROL: max-age=1800",
                "EXT:", "LOCATION: http://127.0.0.1:" + server.getLocalPort() + "/description.xml", "ST: uuid:" + uuid, "USN: uuid:" + uuid);
        spawn(this::accept);
    }

    private static Map<String, Object> item(String type, String title, String subtitle, String url, String creator) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("type", type);
        item.put("title", title);
        if (subtitle != null) item.put("subtitle", subtitle);
        if (url != null) item.put("url", url);
        if (creator != null) item.put("creator", creator);
        return item;
    }

    /** A source at url; with a folder name its items go in that folder, otherwise straight under the source. */
    private void source(String url, String title, String creator, String folder, String[][] items) {
        containers.put(url, item("container", title, null, url, creator));
        children.put(url, new ArrayList<>());
        if (folder != null) {
            String folderUrl = url + folder.replace(" ", "").toLowerCase() + "/";
            children.get(url).add(containers.computeIfAbsent(folderUrl, u -> item("container", folder, null, u, creator)));
            children.put(folderUrl, new ArrayList<>());
            if (items != null) folder(folderUrl, null, creator, items, true);
        } else {
            folder(url, null, creator, items, true);
        }
    }

    /**
     * Playable items under parent: each its own list (stations, inputs) or, with a name, one
     * container of that name whose items play as one list (a playlist).
     */
    private void folder(String parent, String name, String creator, String[][] items, boolean each) {
        String url = parent;
        if (name != null) {
            url = parent + children.get(parent).size() + "/";
            Map<String, Object> container = item("container", name, null, url, creator);
            container.put("containerType", "playlist");
            containers.put(url, container);
            children.get(parent).add(container);
            children.put(url, new ArrayList<>());
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (String[] it : items) {
            Map<String, Object> track = item("action", it[0], it[1], url + "play/" + children.get(url).size(), creator);
            children.get(url).add(track);
            List<Map<String, Object>> plays = each ? new ArrayList<>() : list;
            plays.add(track);
            playables.put((String) track.get("url"), new Object[]{plays, plays.size() - 1});
        }
    }

    public synchronized int getVolume() {
        return volume;
    }

    // ---------------------------------------------------------------- requests

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                spawn(() -> serve(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        Writer out = null;
        try (Socket socket = s) {
            Reader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            for (Object request; (request = Json.read(in)) != null; ) {
                try {
                    handle((Map<?, ?>) request, out);
                } catch (RuntimeException e) { // not an object, or a value of the wrong kind
                    Map<String, Object> answer = new LinkedHashMap<>();
                    answer.put("type", "error");
                    answer.put("id", request instanceof Map ? ((Map<?, ?>) request).get("id") : null);
                    answer.put("error", Collections.singletonMap("message", "bad request: " + e));
                    send(out, answer);
                }
            }
        } catch (IOException | RuntimeException e) {
            // client gone, or not JSON
        } finally {
            synchronized (this) {
                for (Iterator<Object[]> i = channels.values().iterator(); i.hasNext(); )
                    if (i.next()[1] == out) i.remove();
            }
        }
    }

    /** Applies one request, answers it, then sends the events it caused. */
    private synchronized void handle(Map<?, ?> request, Writer out) {
        String id = (String) request.get("id"), url = (String) request.get("url"), method = (String) request.get("method");
        Map<?, ?> params = request.get("params") instanceof Map ? (Map<?, ?>) request.get("params") : Collections.emptyMap();
        requests.add(method + (url == null ? "" : " " + url));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("type", "reply");
        answer.put("id", id);
        List<String> changed = new ArrayList<>();
        String error = null;
        if ("browse".equals(method) && containers.containsKey(url)) {
            String channel = "ch-" + ++channelCount;
            channels.put(channel, new Object[]{url, out});
            List<Map<String, Object>> list = url.equals(AV) ? avChildren() : url.equals(GROUPING) ? groups() : children.get(url);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("item", containers.get(url));
            result.put("count", list.size());
            result.put("from", 0);
            result.put("children", list);
            answer.put("channel", channel);
            answer.put("result", result);
        } else if ("invoke".equals(method) && playables.containsKey(url)) {
            @SuppressWarnings("unchecked") List<Map<String, Object>> list = (List<Map<String, Object>>) playables.get(url)[0];
            playing = list;
            position = (Integer) playables.get(url)[1];
            avState = "playing";
            changed.addAll(Arrays.asList("info", "state"));
        } else if ("invoke".equals(method) && url != null && url.startsWith(AV) && playing != null) {
            String action = url.substring(AV.length());
            if (action.equals("next") || action.equals("previous")) {
                position = (position + (action.equals("next") ? 1 : playing.size() - 1)) % playing.size();
                changed.add("info");
            } else if (Arrays.asList("play", "pause", "stop").contains(action)) {
                avState = action.equals("play") ? "playing" : action.equals("pause") ? "paused" : "stopped";
                changed.add("state");
            } else {
                error = "no such action: " + url;
            }
        } else if ("updateValue".equals(method) && (AV + "volume").equals(url)) {
            Map<?, ?> value = params.get("value") instanceof Map ? (Map<?, ?>) params.get("value") : Collections.emptyMap();
            if (value.containsKey("int")) volume = Math.max(0, Math.min(100, Integer.parseInt(String.valueOf(value.get("int")))));
            else if (value.containsKey("bool")) mute = Boolean.TRUE.equals(value.get("bool"));
            else if ("adjust".equals(params.get("operation"))) volume = Math.max(0, Math.min(100, volume + ((Number) params.get("steps")).intValue()));
            else if ("toggle".equals(params.get("operation"))) mute = !mute;
            else error = "no volume value";
            changed.add("volume");
        } else if ("updateValue".equals(method) && (AV + "shuffle").equals(url) && params.get("value") instanceof Map) {
            shuffle = Boolean.TRUE.equals(((Map<?, ?>) params.get("value")).get("bool"));
            changed.add("shuffle");
        } else if ("updateValue".equals(method) && (AV + "repeatMode").equals(url) && params.get("value") instanceof Map
                && Arrays.asList("normal", "one", "all").contains(((Map<?, ?>) params.get("value")).get("avRepeatMode"))) {
            repeatMode = (String) ((Map<?, ?>) params.get("value")).get("avRepeatMode");
            changed.add("repeatMode");
        } else if (("keepAlive".equals(method) || "close".equals(method)) && channels.containsKey(params.get("channel"))) {
            if (method.equals("close")) channels.remove(params.get("channel"));
        } else {
            error = url == null ? "unknown method " + method : "cannot " + method + " " + url;
            if (params.get("channel") != null) answer.put("channel", params.get("channel")); // a channel that is gone
        }
        if (error != null) {
            answer.put("type", "error");
            answer.put("error", Collections.singletonMap("message", error));
            changed.clear();
        }
        send(out, answer);
        if (changed.isEmpty()) return;
        List<Map<String, Object>> events = new ArrayList<>();
        List<Map<String, Object>> now = avChildren();
        for (int i = 0; i < now.size(); i++)
            if (changed.contains(now.get(i).get("id"))) {
                Map<String, Object> event = new LinkedHashMap<>();
                event.put("type", "childValueChanged");
                event.put("index", i);
                event.put("id", now.get(i).get("id"));
                event.put("item", now.get(i));
                events.add(event);
            }
        for (Map.Entry<String, Object[]> channel : channels.entrySet())
            if (channel.getValue()[0].equals(AV)) {
                Map<String, Object> message = new LinkedHashMap<>();
                message.put("type", "event");
                message.put("channel", channel.getKey());
                message.put("event", events);
                send((Writer) channel.getValue()[1], message);
            }
    }

    /** The children of /stable/av/, from the current state. */
    private List<Map<String, Object>> avChildren() {
        List<Map<String, Object>> list = new ArrayList<>();
        Map<String, Object> info = playing == null ? item("value", "", "", null, null) : new LinkedHashMap<>(playing.get(position));
        info.put("type", "value");
        info.remove("url");
        list.add(value(info, "info", null, null));
        list.add(value(item("value", "State", null, null, null), "state", "avState", avState));
        Map<String, Object> level = new LinkedHashMap<>();
        level.put("level", volume);
        level.put("mute", mute);
        list.add(value(item("value", "Volume", null, null, null), "volume", "volume", level));
        list.add(value(item("value", "Shuffle", null, null, null), "shuffle", "bool", shuffle));
        list.add(value(item("value", "Repeat", null, null, null), "repeatMode", "avRepeatMode", repeatMode));
        for (String action : new String[]{"play", "pause", "stop", "next", "previous"})
            list.add(value(item("action", action, null, AV + action, null), action, null, null));
        return list;
    }

    private static Map<String, Object> value(Map<String, Object> item, String id, String kind, Object value) {
        item.put("id", id);
        if (kind != null) item.put("value", Collections.singletonMap(kind, value));
        return item;
    }

    /** The grouping list: this player's zone under the header of zones in no group. */
    private List<Map<String, Object>> groups() {
        Map<String, Object> zoneItem = item("container", zone, null, AV, null);
        zoneItem.put("id", "av-" + uuid);
        zoneItem.put("containerType", "av");
        return Arrays.asList(item("header", "No group", null, null, null), zoneItem);
    }

    private void send(Writer w, Object message) {
        synchronized (w) {
            try {
                w.write(Json.write(message) + "\n");
                w.flush();
            } catch (IOException e) {
                // that client is gone; its reader ends the session
            }
        }
    }

    private static void spawn(Runnable r) {
        Thread t = new Thread(r, "nuvo-stand-in");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void close() throws IOException {
        ssdp.close();
        server.close();
    }

    public static void main(String[] args) throws Exception {
        NuvoPlayer player = new NuvoPlayer(args[0], Integer.parseInt(args[1]), args.length > 2 ? args[2] : "Nuvo zone");
        while (true) System.out.println(player.requests.take());
    }

    /** Just enough JSON: objects, arrays, strings, numbers, true, false, null. */
    static final class Json {
        /** The next value on the stream, or null at its end. */
        static Object read(Reader in) throws IOException {
            int c = skip(in);
            return c < 0 ? null : value(c, in);
        }

        private static int skip(Reader in) throws IOException {
            int c;
            do c = in.read(); while (c >= 0 && Character.isWhitespace(c));
            return c;
        }

        private static Object value(int c, Reader in) throws IOException {
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                for (c = skip(in); c != '}'; c = skip(in)) {
                    if (c == ',') c = skip(in);
                    String key = (String) value(c, in);
                    if (skip(in) != ':') throw new IOException("':' expected");
                    map.put(key, value(skip(in), in));
                }
                return map;
            } else if (c == '[') {
                List<Object> list = new ArrayList<>();
                for (c = skip(in); c != ']'; c = skip(in))
                    list.add(value(c == ',' ? skip(in) : c, in));
                return list;
            } else if (c == '"') {
                StringBuilder s = new StringBuilder();
                for (c = in.read(); c != '"'; c = in.read()) {
                    if (c < 0) throw new EOFException();
                    if (c == '\\') {
                        c = in.read();
                        if (c == 'u') {
                            char[] hex = new char[4];
                            if (in.read(hex) != 4) throw new EOFException();
                            c = Integer.parseInt(new String(hex), 16);
                        } else if (c == 'n') c = '\n';
                        else if (c == 't') c = '\t';
                        else if (c == 'r') c = '\r';
                        else if (c == 'b') c = '\b';
                        else if (c == 'f') c = '\f';
                    }
                    s.append((char) c);
                }
                return s.toString();
            }
            StringBuilder word = new StringBuilder().append((char) c);
            in.mark(1);
            for (c = in.read(); c >= 0 && "+-.eE0123456789truefalsn".indexOf(c) >= 0; in.mark(1), c = in.read())
                word.append((char) c);
            in.reset();
            switch (word.toString()) {
                case "true": return true;
                case "false": return false;
                case "null": return null;
                default: return word.indexOf(".") < 0 && word.indexOf("e") < 0 ? (Object) Long.parseLong(word.toString()) : Double.parseDouble(word.toString());
            }
        }

        static String write(Object value) {
            if (value instanceof Map) {
                StringJoiner j = new StringJoiner(",", "{", "}");
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                    j.add(write(e.getKey()) + ":" + write(e.getValue()));
                return j.toString();
            } else if (value instanceof List) {
                StringJoiner j = new StringJoiner(",", "[", "]");
                for (Object o : (List<?>) value) j.add(write(o));
                return j.toString();
            } else if (value instanceof String) {
                StringBuilder s = new StringBuilder("\"");
                for (char c : ((String) value).toCharArray())
                    s.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                return s.append('"').toString();
            }
            return String.valueOf(value);
        }
    }
}
