/*
 * Maps player commands to their wire names. CommandTypeMap ties each one to the event class built
 * from its reply, and ignores the replies to previous, next, play mode and mute.
 */
package be.jalrovan.heosclient.protocol;

public enum PlayerCommand
{
    GET_PLAYERS("get_players"),
    SET_PLAY_STATE("set_play_state"),
    PLAY_PREVIOUS("play_previous"),
    PLAY_NEXT("play_next"),
    GET_VOLUME("get_volume"),
    SET_VOLUME("set_volume"),
    SET_MUTE("set_mute"),
    GET_NOW_PLAYING_MEDIA("get_now_playing_media"),
    SET_PLAY_MODE("set_play_mode"),
    GET_PLAY_STATE("get_play_state");

    private String name;

    PlayerCommand(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
