/*
 * Maps a nowPlaying element to a PlayerStateEvent for the speaker at the sending host. It first
 * records standby on the player, then chooses the state from that flag and from playStatus.
 */
package be.jalrovan.boseclient.serialization;

import be.jalrovan.audiointerface.domain.PlayerState;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.IgnoredEvent;
import be.jalrovan.audiointerface.event.PlayerStateEvent;
import be.jalrovan.boseclient.domain.BosePlayer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A speaker in standby counts as off. Buffering, or a source without a play status, changes
 * nothing.
 */
public class PlayerStateEventDeserializer extends BoseEventDeserializer {

    @Override
    protected AudioEvent deserialize(String host, Node nowPlaying) throws Exception {
        BosePlayer bosePlayer = findPlayer(host);
        // Standby is stored on every nowPlaying, so as soon as any other source is reported the
        // flag is cleared.
        bosePlayer.setStandby("STANDBY".equals(((Element) nowPlaying).getAttribute("source")));
        PlayerState playerState;
        String playStatus = text(nowPlaying, "playStatus");
        // Standby takes precedence over playStatus: a standby node with no playStatus still gives
        // STOPPED_OR_OFF_CONFIRMED instead of being ignored.
        if (bosePlayer.isStandby() || "STOP_STATE".equals(playStatus))
            playerState = PlayerState.STOPPED_OR_OFF_CONFIRMED;
        else if ("PLAY_STATE".equals(playStatus))
            playerState = PlayerState.PLAYING_CONFIRMED;
        else if ("PAUSE_STATE".equals(playStatus))
            playerState = PlayerState.PAUSED_CONFIRMED;
        else
            return IgnoredEvent.DUMMY_EVENT;
        return new PlayerStateEvent(bosePlayer, playerState, bosePlayer.getCurrentPlayerState());
    }

    @Override
    public Class getDeserializedClass() {
        return PlayerStateEvent.class;
    }
}
