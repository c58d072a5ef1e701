/*
 * Holds the JSON keys and message parameter names used in requests and replies, and toString gives
 * the exact lowercase key. Deserializers look up fields such as name, cid, sid, mid, type and
 * container through these strings, so changing a value breaks parsing of those fields.
 */
package be.jalrovan.heosclient.protocol;

public enum HeosParameter
{
    HEOS("heos"),
    PAYLOAD("payload"),
    MESSAGE("message"),
    COMMAND("command"),

    UN("un"),
    PW("pw"),
    NAME("name"),
    PID("pid"),
    SID("sid"),
    CID("cid"),
    MID("mid"),
    AID("aid"),
    GID("gid"),
    IP("ip"),
    ENABLE("enable"),
    STATE("state"),
    LEVEL("level"),
    REPEAT("repeat"),
    SHUFFLE("shuffle"),
    CONTAINER("container"),
    YES("yes"),
    NO("no"),
    TYPE("type"),
    STATION("station"),
    SONG("song"),
    ARTIST("artist"),
    ALBUM("album"),
    ERROR("error"),
    RESULT("result"),
    RETURNED("returned"),
    COUNT("count"),
    CUR_POS("cur_pos"),
    DURATION("duration"),
    MUTE("mute");

    private String name;

    HeosParameter(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
