/*
 * A two-level lookup table from a reply's command type and command name to the event class that
 * should represent it. The outer TreeMap is keyed by each CommandType's wire string and holds one
 * inner TreeMap per type. Each inner map is keyed by the command or event wire string and holds
 * either a single Class or, for get_players, a Class array. The constructor builds everything, so
 * the table is complete once construction returns. Keys are plain strings, so lookups must use the
 * same lowercase wire names the enums produce.
 */
package be.jalrovan.heosclient.serialization;

import be.jalrovan.audiointerface.event.AudioCollectionsEvent;
import be.jalrovan.audiointerface.event.AudioPlayersEvent;
import be.jalrovan.audiointerface.event.AudioSourcesEvent;
import be.jalrovan.audiointerface.event.CurrentTrackDetailsEvent;
import be.jalrovan.audiointerface.event.ErrorEvent;
import be.jalrovan.audiointerface.event.GroupEvent;
import be.jalrovan.audiointerface.event.IgnoredEvent;
import be.jalrovan.audiointerface.event.NewAudioSourcesEvent;
import be.jalrovan.audiointerface.event.PlayerStateEvent;
import be.jalrovan.audiointerface.event.SignedInEvent;
import be.jalrovan.audiointerface.event.TrackChangedEvent;
import be.jalrovan.audiointerface.event.TrackProgressEvent;
import be.jalrovan.audiointerface.event.VolumeEvent;
import be.jalrovan.heosclient.protocol.BrowseCommand;
import be.jalrovan.heosclient.protocol.CommandType;
import be.jalrovan.heosclient.protocol.EventType;
import be.jalrovan.heosclient.protocol.GroupCommand;
import be.jalrovan.heosclient.protocol.PlayerCommand;
import be.jalrovan.heosclient.protocol.SystemCommand;

import java.util.Map;
import java.util.TreeMap;

class CommandTypeMap extends TreeMap
{
    CommandTypeMap() {
        setupCommandTypeMap();
    }

    private void setupCommandTypeMap() {
        // Raw maps are used, so value types are not checked; readers must cast and tell Class from
        // Class[] apart themselves.
        Map playerCommandMap = new TreeMap();
        Map browseCommandMap = new TreeMap();
        Map systemCommandMap = new TreeMap();
        Map eventCommandMap = new TreeMap();
        Map groupCommandMap = new TreeMap();

        //noinspection unchecked
        put(CommandType.PLAYER.toString(), playerCommandMap);
        //noinspection unchecked
        put(CommandType.BROWSE.toString(), browseCommandMap);
        //noinspection unchecked
        put(CommandType.SYSTEM.toString(), systemCommandMap);
        //noinspection unchecked
        put(CommandType.EVENT.toString(), eventCommandMap);
        //noinspection unchecked
        put(CommandType.GROUP.toString(), groupCommandMap);

        // Filling after the put calls still works because the outer map holds these same inner map
        // objects.
        fillPlayerCommandMap(playerCommandMap);
        fillBrowseCommandMap(browseCommandMap);
        fillSystemCommandMap(systemCommandMap);
        fillEventCommandMap(eventCommandMap);
        fillGroupCommandMap(groupCommandMap);
    }

    @SuppressWarnings({"unchecked"})
    private void fillPlayerCommandMap(Map playerCommandMap) {
        // get_players maps to two classes, so one reply can yield both a players event and a group
        // event; this is the only array-valued entry.
        playerCommandMap.put(PlayerCommand.GET_PLAYERS.toString(), new Class[] {AudioPlayersEvent.class, GroupEvent.class});
        playerCommandMap.put(PlayerCommand.GET_VOLUME.toString(), VolumeEvent.class);
        playerCommandMap.put(PlayerCommand.SET_VOLUME.toString(), VolumeEvent.class);
        playerCommandMap.put(PlayerCommand.SET_PLAY_STATE.toString(), PlayerStateEvent.class);
        playerCommandMap.put(PlayerCommand.GET_PLAY_STATE.toString(), PlayerStateEvent.class);
        playerCommandMap.put(PlayerCommand.GET_NOW_PLAYING_MEDIA.toString(), CurrentTrackDetailsEvent.class);

        // These replies map to IgnoredEvent, so they still have an entry and a lookup finds them
        // instead of returning null.
        playerCommandMap.put(PlayerCommand.PLAY_PREVIOUS.toString(), IgnoredEvent.class);
        playerCommandMap.put(PlayerCommand.PLAY_NEXT.toString(), IgnoredEvent.class);
        playerCommandMap.put(PlayerCommand.SET_PLAY_MODE.toString(), IgnoredEvent.class);
        playerCommandMap.put(PlayerCommand.SET_MUTE.toString(), IgnoredEvent.class);
    }

    @SuppressWarnings({"unchecked"})
    private void fillBrowseCommandMap(Map browseCommandMap) {
        // These keys match the getDeserializedClass values of the sources deserializer and the
        // collection-or-track deserializer respectively.
        browseCommandMap.put(BrowseCommand.GET_MUSIC_SOURCES.toString(), AudioSourcesEvent.class);
        browseCommandMap.put(BrowseCommand.BROWSE.toString(), AudioCollectionsEvent.class);

        browseCommandMap.put(BrowseCommand.ADD_TO_QUEUE.toString(), IgnoredEvent.class);
        browseCommandMap.put(BrowseCommand.PLAY_STREAM.toString(), IgnoredEvent.class);
    }

    @SuppressWarnings({"unchecked"})
    private void fillSystemCommandMap(Map systemCommandMap) {
        // Every system command maps to IgnoredEvent, so no system reply produces a domain event.
        systemCommandMap.put(SystemCommand.REGISTER_FOR_CHANGE_EVENTS.toString(), IgnoredEvent.class);
        systemCommandMap.put(SystemCommand.SIGN_IN.toString(), IgnoredEvent.class);
        systemCommandMap.put(SystemCommand.CHECK_ACCOUNT.toString(), IgnoredEvent.class);
        systemCommandMap.put(SystemCommand.HEART_BEAT.toString(), IgnoredEvent.class);
    }

    @SuppressWarnings({"unchecked"})
    private void fillEventCommandMap(Map eventCommandMap) {
        // sources_changed maps to NewAudioSourcesEvent, not AudioSourcesEvent, so the change
        // notice uses a different class from the get_music_sources reply.
        eventCommandMap.put(EventType.USER_CHANGED.toString(), SignedInEvent.class);
        eventCommandMap.put(EventType.PLAYER_NOW_PLAYING_CHANGED.toString(), TrackChangedEvent.class);
        eventCommandMap.put(EventType.PLAYER_NOW_PLAYING_PROGRESS.toString(), TrackProgressEvent.class);
        eventCommandMap.put(EventType.PLAYER_STATE_CHANGED.toString(), PlayerStateEvent.class);
        eventCommandMap.put(EventType.PLAYER_PLAYBACK_ERROR.toString(), ErrorEvent.class);
        eventCommandMap.put(EventType.PLAYER_VOLUME_CHANGED.toString(), VolumeEvent.class);
        eventCommandMap.put(EventType.SOURCES_CHANGED.toString(), NewAudioSourcesEvent.class);
        eventCommandMap.put(EventType.GROUPS_CHANGED.toString(), GroupEvent.class);

        // Changes to a single group are ignored, while groups_changed above maps to GroupEvent.
        eventCommandMap.put(EventType.GROUP_CHANGED.toString(), IgnoredEvent.class);
        eventCommandMap.put(EventType.GROUP_VOLUME_CHANGED.toString(), IgnoredEvent.class);
        eventCommandMap.put(EventType.GROUP_MUTE_CHANGED.toString(), IgnoredEvent.class);

        // Every EventType constant has an entry, 8 mapped to real events and 7 to IgnoredEvent. A
        // new constant needs a line here, or its lookup returns null.
        eventCommandMap.put(EventType.PLAYER_QUEUE_CHANGED.toString(), IgnoredEvent.class);
        eventCommandMap.put(EventType.REPEAT_MODE_CHANGED.toString(), IgnoredEvent.class);
        eventCommandMap.put(EventType.PLAYERS_CHANGED.toString(), IgnoredEvent.class);
        eventCommandMap.put(EventType.SHUFFLE_MODE_CHANGED.toString(), IgnoredEvent.class);
    }

    @SuppressWarnings({"unchecked"})
    private void fillGroupCommandMap(Map groupCommandMap) {
        // set_group is the only GroupCommand, and its reply is ignored.
        groupCommandMap.put(GroupCommand.SET_GROUP.toString(), IgnoredEvent.class);
    }
}
