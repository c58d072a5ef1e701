/*
 * Stand-in for a HEOS speaker (one player) as the HEOS client (004, HeosConfigurer) reaches it.
 * SSDP: answers an M-SEARCH for urn:schemas-denon-com:device:ACT-Denon:1 (or ssdp:all) that comes
 * from this machine to 239.255.255.250:1900 (group joined on lo only); the reply goes from and to
 * 127.0.0.1 (its LOCATION names a description URL as a real speaker's does; the client never fetches
 * it and nothing serves it). HEOS CLI on 127.0.0.1:1255: one line "heos://group/command?args" in,
 * one JSON response out, for the commands the client sends: change-event registration, heart beat, sign in, players,
 * music sources, browsing them (Favorites: stations; Playlists: playlists and their songs; AUX Input:
 * this player's inputs), play_stream of a station or input, add_to_queue of a playlist, play state,
 * volume, mute, play mode, now playing, next/previous in the queue. It keeps the player state (the
 * queue and its position or the station or input playing, play state, volume, mute), applies the
 * commands and sends the change events (player_state_changed, player_volume_changed,
 * player_now_playing_changed) to every connection registered for them.
 * The player is reported with the configured room name and with the address the client reached.
 * Standalone: java stubs.heos.HeosSpeaker [room name]
 */
package stubs.heos;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;

import stubs.ssdp.SsdpResponder;

public class HeosSpeaker implements Closeable {
    public static final int CLI_PORT = 1255;
    static final String ST = "urn:schemas-denon-com:device:ACT-Denon:1";
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    /** The music sources' ids, and that of this player's inputs under AUX Input. */
    private static final int PLAYLISTS = 1025, AUX_INPUT = 1027, FAVORITES = 1028, INPUTS = 1100;
    private static final String[][] SOURCES = {{"Playlists", "" + PLAYLISTS}, {"AUX Input", "" + AUX_INPUT}, {"Favorites", "" + FAVORITES}};
    /** Saved playlists by container id: name, then songs as title, artist, album, media id. */
    private static final Map<String, String[][]> PLAYLIST = new LinkedHashMap<>();
    /** Favourite stations and this player's inputs: name, song, artist, media id. */
    private static final String[][] STATIONS = {
            {"Radio One", "Morning Show", "The Breakfast Crew", "s1001"},
            {"Jazz Radio", "Night Train", "Oscar Peterson", "s1002"},
            {"Classic FM", "The Four Seasons", "Vivaldi", "s1003"}};
    private static final String[][] INPUT = {{"AUX In 1", "", "", "inputs/aux_in_1"}, {"Optical In 1", "", "", "inputs/optical_in_1"}};

    static {
        PLAYLIST.put("pl1", new String[][]{{"Jazz Classics"},
                {"Blue Train", "John Coltrane", "Blue Train", "q1"},
                {"So What", "Miles Davis", "Kind of Blue", "q2"},
                {"Take Five", "Dave Brubeck", "Time Out", "q3"}});
        PLAYLIST.put("pl2", new String[][]{{"Party"},
                {"Dance", "DJ", "Mix", "q4"},
                {"Groove", "DJ", "Mix", "q5"}});
    }

    public final String room;
    public final int pid = 1;
    /** Commands in arrival order, without "heos://", e.g. "player/set_volume?pid=1&level=33". */
    public final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
    public volatile String state = "stop";
    /** track: position in the queue, which holds the first playlist at start. */
    public volatile int volume = 20, track;
    public volatile boolean mute;
    private final List<String[]> queue = new ArrayList<>(Arrays.asList(PLAYLIST.get("pl1")).subList(1, 4));
    /** The station or input playing (name, song, artist, media id) and its source id; null while the queue plays. */
    private String[] stream;
    private int streamSid;

    private final SsdpResponder ssdp;
    private final ServerSocket cli;
    private final Set<Writer> registered = ConcurrentHashMap.newKeySet();

    public HeosSpeaker(String room) throws IOException {
        this.room = room;
        ssdp = new SsdpResponder(search -> search.contains(ST) || search.contains("ssdp:all"), "CACHE-CONTROL: max-age=180", "EXT:",
                "LOCATION: http://127.0.0.1:60006/upnp/desc/aios_device/aios_device.xml", "ST: " + ST,
                "USN: uuid:" + UUID.nameUUIDFromBytes(room.getBytes()) + "::" + ST);
        cli = new ServerSocket(CLI_PORT, 50, LOOPBACK);
        spawn(this::accept);
    }

    private void accept() {
        while (!cli.isClosed()) {
            try {
                Socket s = cli.accept();
                spawn(() -> serve(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        Writer out = null;
        try (Socket socket = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            String ip = socket.getLocalAddress().getHostAddress();
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (!line.startsWith("heos://")) continue;
                String command = line.substring(7);
                commands.add(command);
                int q = command.indexOf('?');
                handle(q < 0 ? command : command.substring(0, q), q < 0 ? "" : command.substring(q + 1), out, ip);
            }
        } catch (IOException e) {
            // client gone
        } finally {
            registered.remove(out);
        }
    }

    /** Applies one command, answers it on out, then sends the change events it caused. */
    private synchronized void handle(String command, String query, Writer out, String ip) throws IOException {
        Map<String, String> a = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) a.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        String message = query, payload = null, event = null, eventMessage = "pid=" + pid;
        if (a.containsKey("pid") && !a.get("pid").equals(String.valueOf(pid))) {
            send(out, response(command, "fail", "eid=2&text=ID not valid&" + query, null));
            return;
        }
        switch (command) {
            case "system/register_for_change_events":
                if ("on".equals(a.get("enable"))) registered.add(out); else registered.remove(out);
                break;
            case "system/heart_beat":
            case "player/set_play_mode":
                break;
            case "system/sign_in":
                message = "signed_in&un=" + a.get("un");
                break;
            case "player/get_players":
                payload = "[{\"name\":" + quote(room) + ",\"pid\":" + pid + ",\"model\":\"HEOS 1\",\"version\":\"1.0\",\"ip\":"
                        + quote(ip) + ",\"network\":\"wired\",\"lineout\":0}]";
                break;
            case "browse/get_music_sources":
                StringJoiner sources = new StringJoiner(",", "[", "]");
                for (String[] src : SOURCES)
                    sources.add("{\"name\":" + quote(src[0]) + ",\"image_url\":\"\",\"type\":\"heos_service\",\"sid\":" + src[1] + ",\"available\":\"true\"}");
                payload = sources.toString();
                break;
            case "player/get_play_state":
                message = "pid=" + pid + "&state=" + state;
                break;
            case "player/set_play_state":
                if (!Arrays.asList("play", "pause", "stop").contains(a.get("state"))) {
                    send(out, response(command, "fail", "eid=9&text=Out of range&" + query, null));
                    return;
                }
                state = a.get("state");
                event = "player_state_changed";
                eventMessage += "&state=" + state;
                break;
            case "player/get_volume":
                message = "pid=" + pid + "&level=" + volume;
                break;
            case "player/set_volume":
                int level;
                try {
                    level = Integer.parseInt(a.get("level"));
                } catch (NumberFormatException e) {
                    level = -1;
                }
                if (level < 0 || level > 100) {
                    send(out, response(command, "fail", "eid=9&text=Out of range&" + query, null));
                    return;
                }
                volume = level;
                event = "player_volume_changed";
                eventMessage += "&level=" + volume + "&mute=" + (mute ? "on" : "off");
                break;
            case "player/set_mute":
                mute = "on".equals(a.get("state"));
                event = "player_volume_changed";
                eventMessage += "&level=" + volume + "&mute=" + (mute ? "on" : "off");
                break;
            case "player/get_now_playing_media":
                if (stream != null)
                    payload = "{\"type\":\"station\",\"song\":" + quote(stream[1]) + ",\"album\":\"\",\"artist\":" + quote(stream[2])
                            + ",\"image_url\":\"\",\"mid\":" + quote(stream[3]) + ",\"qid\":1,\"sid\":" + streamSid
                            + ",\"album_id\":\"\",\"station\":" + quote(stream[0]) + "}";
                else {
                    String[] t = queue.get(track);
                    payload = "{\"type\":\"song\",\"song\":" + quote(t[0]) + ",\"album\":" + quote(t[2]) + ",\"artist\":" + quote(t[1])
                            + ",\"image_url\":\"\",\"mid\":" + quote(t[3]) + ",\"qid\":" + (track + 1) + ",\"sid\":" + PLAYLISTS + ",\"album_id\":\"\"}";
                }
                message = "pid=" + pid;
                break;
            case "player/play_next":
            case "player/play_previous":
                if (stream != null) { // a station or input has no next
                    send(out, response(command, "fail", "eid=7&text=Command could not be executed&" + query, null));
                    return;
                }
                track = (track + (command.endsWith("next") ? 1 : queue.size() - 1)) % queue.size();
                event = "player_now_playing_changed";
                break;
            case "browse/browse":
                List<String> items = browse(a.get("sid"), a.get("cid"));
                if (items == null) {
                    send(out, response(command, "fail", "eid=2&text=ID Not Valid&" + query, null));
                    return;
                }
                payload = "[" + String.join(",", items) + "]";
                message = query + "&returned=" + items.size() + "&count=" + items.size();
                break;
            case "browse/play_stream":
                String[][] streams = String.valueOf(FAVORITES).equals(a.get("sid")) ? STATIONS
                        : String.valueOf(INPUTS).equals(a.get("sid")) ? INPUT : new String[0][];
                String[] found = null;
                for (String[] st : streams)
                    if (st[3].equals(a.get("mid"))) found = st;
                if (found == null) {
                    send(out, response(command, "fail", "eid=2&text=ID Not Valid&" + query, null));
                    return;
                }
                stream = found;
                streamSid = streams == INPUT ? AUX_INPUT : FAVORITES; // an input plays as the AUX Input source
                play(out, command, query);
                return;
            case "browse/add_to_queue":
                String[][] playlist = String.valueOf(PLAYLISTS).equals(a.get("sid")) ? PLAYLIST.get(a.get("cid")) : null;
                int aid = Arrays.asList("1", "2", "3", "4").indexOf(a.get("aid")) + 1;
                if (playlist == null || aid == 0) {
                    send(out, response(command, "fail", "eid=2&text=ID Not Valid&" + query, null));
                    return;
                }
                List<String[]> songs = Arrays.asList(playlist).subList(1, playlist.length);
                if (aid == 4) queue.clear();
                // 1 play now and 2 play next insert after the current song, 3 adds to the end, 4 replaces the queue
                int at = aid == 3 || queue.isEmpty() ? queue.size() : track + 1;
                queue.addAll(at, songs);
                if (aid == 3 || aid == 2) {
                    send(out, response(command, "success", query, null));
                    return;
                }
                track = at;
                stream = null;
                play(out, command, query);
                return;
            default:
                send(out, response(command, "fail", "eid=1&text=Command not recognized.", null));
                return;
        }
        send(out, response(command, "success", message, payload));
        if (event != null)
            for (Writer w : registered) send(w, "{\"heos\":{\"command\":\"event/" + event + "\",\"message\":" + quote(eventMessage) + "}}");
    }

    /** Answers a command that started something playing, then sends the events it caused. */
    private void play(Writer out, String command, String query) {
        send(out, response(command, "success", query, null));
        boolean changed = !state.equals("play");
        state = "play";
        for (Writer w : registered) {
            if (changed) send(w, "{\"heos\":{\"command\":\"event/player_state_changed\",\"message\":\"pid=" + pid + "&state=play\"}}");
            send(w, "{\"heos\":{\"command\":\"event/player_now_playing_changed\",\"message\":\"pid=" + pid + "\"}}");
        }
    }

    /** The items under a source (and container), as JSON objects; null when there is no such source or container. */
    private List<String> browse(String sid, String cid) {
        List<String> items = new ArrayList<>();
        if (String.valueOf(FAVORITES).equals(sid) || String.valueOf(INPUTS).equals(sid)) {
            for (String[] st : String.valueOf(FAVORITES).equals(sid) ? STATIONS : INPUT)
                items.add("{\"container\":\"no\",\"type\":\"station\",\"playable\":\"yes\",\"name\":" + quote(st[0])
                        + ",\"image_url\":\"\",\"mid\":" + quote(st[3]) + "}");
        } else if (String.valueOf(AUX_INPUT).equals(sid)) {
            items.add("{\"name\":" + quote(room) + ",\"image_url\":\"\",\"type\":\"heos_service\",\"sid\":" + INPUTS + ",\"available\":\"true\"}");
        } else if (String.valueOf(PLAYLISTS).equals(sid) && cid == null) {
            for (Map.Entry<String, String[][]> p : PLAYLIST.entrySet())
                items.add("{\"container\":\"yes\",\"type\":\"playlist\",\"playable\":\"yes\",\"cid\":" + quote(p.getKey())
                        + ",\"name\":" + quote(p.getValue()[0][0]) + ",\"image_url\":\"\"}");
        } else if (String.valueOf(PLAYLISTS).equals(sid) && PLAYLIST.containsKey(cid)) {
            String[][] p = PLAYLIST.get(cid);
            for (int i = 1; i < p.length; i++)
                items.add("{\"container\":\"no\",\"type\":\"song\",\"playable\":\"yes\",\"name\":" + quote(p[i][0])
                        + ",\"artist\":" + quote(p[i][1]) + ",\"album\":" + quote(p[i][2]) + ",\"image_url\":\"\",\"mid\":" + quote(p[i][3]) + "}");
        } else {
            return null;
        }
        return items;
    }

    private static String response(String command, String result, String message, String payload) {
        return "{\"heos\":{\"command\":" + quote(command) + ",\"result\":\"" + result + "\",\"message\":" + quote(message) + "}"
                + (payload == null ? "" : ",\"payload\":" + payload) + "}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(Writer w, String json) {
        synchronized (w) {
            try {
                w.write(json + "\r\n");
                w.flush();
            } catch (IOException e) {
                // that client is gone; its reader ends the session
            }
        }
    }

    private static void spawn(Runnable r) {
        Thread t = new Thread(r, "heos-stand-in");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void close() throws IOException {
        ssdp.close();
        cli.close();
    }

    public static void main(String[] args) throws Exception {
        HeosSpeaker speaker = new HeosSpeaker(args.length > 0 ? args[0] : "Living");
        while (true) System.out.println(speaker.commands.take());
    }
}
