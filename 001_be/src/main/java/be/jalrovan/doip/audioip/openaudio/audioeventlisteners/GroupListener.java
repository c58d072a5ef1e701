/*
 * Reacts to group-change events by keeping one OpenAudioGroup per group leader and pushing the
 * group's play state to the leader's zones. For each reported group it looks up the zones the
 * cache maps to the leader. With fewer than two zones the cached group's zones are cleared; with
 * two or more the group is created if needed and the zones are merged in. The state is then
 * applied through PlayerStateListener.updatePlayerState.
 */
package be.jalrovan.doip.audioip.openaudio.audioeventlisteners;

import be.jalrovan.TDSMain;
import be.jalrovan.audiointerface.domain.AudioGroup;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.PlayerState;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.AudioEventListener;
import be.jalrovan.audiointerface.event.GroupEvent;
import be.jalrovan.doip.audioip.openaudio.AudioPlayerCache;
import be.jalrovan.doip.devices.audio.AudioZone;
import be.jalrovan.doip.devices.audio.OpenAudioGroup;

import java.util.HashMap;

public class GroupListener extends AudioEventListener
{
    private AudioPlayerCache audioPlayerCache;
    /**
     * Keyed by leader, and entries are never removed, so a cleared group is reused when its leader
     * gets several zones again.
     */
    private HashMap<AudioPlayer, OpenAudioGroup> playerGroupMap = new HashMap<>();

    public GroupListener(AudioPlayerCache audioPlayerCache)
    {
        super(GroupEvent.class);
        this.audioPlayerCache = audioPlayerCache;
    }

    @Override
    public void onAudioEvent(AudioEvent audioEvent)
    {
        for (AudioGroup audioGroup : ((GroupEvent) audioEvent).getGroups())
        {
            syncPlayerStateWithGroupLeader(audioGroup);
        }
    }

    private void syncPlayerStateWithGroupLeader(AudioGroup audioGroup)
    {
        AudioPlayer leader = audioGroup.getLeader();
        // The state is read from the group object itself, cast to a player, not from the leader.
        PlayerState playerState = ((AudioPlayer) audioGroup).getCurrentPlayerState();
        TDSMain.cu.log.debug("Syncing audio group state with leader: " + playerState);
        if (leader != null)
        {
            AudioZone[] audioZones = audioPlayerCache.findAudioZones(leader);

            if (audioZones.length < 2)
            {
                removeGroupFromZone(leader);
            }
            else
            {
                addGroupToZone(leader, audioZones);
            }

            // Because the same state is passed as current and previous, the stop-while-switching
            // exception in updatePlayerState can never apply here.
            PlayerStateListener.updatePlayerState(audioPlayerCache, leader, playerState, playerState);
        }
    }

    private void removeGroupFromZone(AudioPlayer player)
    {
        // A leader that was never grouped has nothing to clear.
        if (!playerGroupMap.containsKey(player))
        {
            return;
        }

        OpenAudioGroup openGroup = playerGroupMap.get(player);
        openGroup.clearZones();
    }

    private void addGroupToZone(AudioPlayer player, AudioZone[] zones)
    {
        if (!playerGroupMap.containsKey(player))
        {
            // The first zone seeds the new group, and the whole array is merged in just after.
            playerGroupMap.put(player, new OpenAudioGroup(zones[0]));
        }

        OpenAudioGroup openAudioGroup =  playerGroupMap.get(player);
        openAudioGroup.mergeAudioZones(zones);
    }
}
