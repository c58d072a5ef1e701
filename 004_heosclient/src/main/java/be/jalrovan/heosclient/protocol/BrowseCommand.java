/*
 * Maps each browse command to the lowercase string sent on the wire, which toString returns.
 */
package be.jalrovan.heosclient.protocol;

public enum BrowseCommand
{
    BROWSE("browse"),
    GET_MUSIC_SOURCES("get_music_sources"),
    PLAY_STREAM("play_stream"),
    ADD_TO_QUEUE("add_to_queue");

    private String name;

    BrowseCommand(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
