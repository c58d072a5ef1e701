/*
 * Lists the change-event names a device can send, each tied to its lowercase wire string. toString
 * returns that string, and CommandTypeMap uses it as the key that links each event to the event
 * class built from it.
 */
package be.jalrovan.heosclient.protocol;

public enum EventType
{
    PLAYER_NOW_PLAYING_CHANGED("player_now_playing_changed"),
    PLAYER_STATE_CHANGED("player_state_changed"),
    PLAYER_PLAYBACK_ERROR("player_playback_error"),
    PLAYER_QUEUE_CHANGED("player_queue_changed"),
    USER_CHANGED("user_changed"),
    PLAYER_VOLUME_CHANGED("player_volume_changed"),
    REPEAT_MODE_CHANGED("repeat_mode_changed"),
    PLAYER_NOW_PLAYING_PROGRESS("player_now_playing_progress"),
    GROUPS_CHANGED("groups_changed"),
    GROUP_CHANGED("group_changed"),
    GROUP_VOLUME_CHANGED("group_volume_changed"),
    GROUP_MUTE_CHANGED("group_mute_changed"),
    SOURCES_CHANGED("sources_changed"),
    PLAYERS_CHANGED("players_changed"),
    SHUFFLE_MODE_CHANGED("shuffle_mode_changed");

    /**
     * Set once in the constructor and never reassigned, so each constant's wire string is fixed.
     */
    private String name;

    EventType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
