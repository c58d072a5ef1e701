/*
 * Holds the fixed literal strings exchanged with players: service and control names, action names,
 * transport states, default argument values, mute flags, play modes and device-type strings. Each
 * constant's toString yields its literal, so it can be placed in a request or compared with
 * response text.
 */
package be.jalrovan.sonosclient.protocol;

public enum SonosValue {

    MUSIC_SERVICES("MusicServices"),
    MEDIA_SERVER("MediaServer"),
    MEDIA_RENDERER("MediaRenderer"),
    AV_TRANSPORT("AVTransport"),
    CONTENT_DIRECTORY("ContentDirectory"),
    RENDERING_CONTROL("RenderingControl"),
    CONTROL("Control"),
    LIST_AVAILABLE_SERVICES("ListAvailableServices"),
    BROWSE("Browse"),
    GET_VOLUME("GetVolume"),
    GET_MEDIA_INFO("GetMediaInfo"),
    GET_TRANSPORT_INFO("GetTransportInfo"),
    NEXT("Next"),
    PREVIOUS("Previous"),
    PAUSE("Pause"),
    PLAY("Play"),
    STOP("Stop"),
    SET_AV_TRANSPORT_URI("SetAVTransportURI"),
    SET_MUTE("SetMute"),
    SET_PLAY_MODE("SetPlayMode"),
    SET_VOLUME("SetVolume"),
    REMOVE_ALL_TRACKS_FROM_QUEUE("RemoveAllTracksFromQueue"),
    ADD_URI_TO_QUEUE("AddURIToQueue"),
    BECOME_COORDINATOR_OF_STANDALONE_GROUP("BecomeCoordinatorOfStandaloneGroup"),
    STOPPED("STOPPED"),
    PLAYING("PLAYING"),
    TRANSITIONING("TRANSITIONING"),
    PAUSED_PLAYBACK("PAUSED_PLAYBACK"),
    NO_MEDIA_PRESENT("NO_MEDIA_PRESENT"),
    BROWSE_DIRECT_CHILDREN("BrowseDirectChildren"),
    /**
     * Numeric defaults are kept as text, so DEFAULT_REQUESTED_COUNT yields "10" and can be written
     * into a textual argument with no conversion.
     */
    DEFAULT_STARTING_INDEX("0"),
    DEFAULT_REQUESTED_COUNT("10"),
    DEFAULT_DESIRED_FIRST_TRACK_NUMBER_ENQUEUED("0"),
    DEFAULT_ENQUEUE_AS_NEXT("0"),

    DEFAULT_INSTANCEID("0"),
    MASTER("Master"),
    /**
     * Mute state is the text "1" or "0", not a boolean, to match the textual argument form.
     */
    MUTE("1"),
    UNMUTE("0"),


    SHUFFLE("SHUFFLE"),
    SHUFFLE_NOREPEAT("SHUFFLE_NOREPEAT"),
    REPEAT("REPEAT"),
    NORMAL("NORMAL"),
    DEFAULT_SPEED("1"),

    PLAY5("PLAY:5"),
    CONNECT("CONNECT"),


    CONNECT_AMP("CONNECT_AMP"),
    PLAYBAR("PLAYBAR"),
    PLAYBASE("PLAYBASE");

    SonosValue(String name) {
        this.name = name;
    }

    /**
     * Assigned once per constant by the constructor above; toString returns it, and name() still
     * returns the Java identifier.
     */
    private String name;

    @Override
    public String toString() {
        return name;
    }

}
