/*
 * Maps player state changes onto the power state of every zone the cache ties to that player.
 * GroupListener also calls the static updatePlayerState, passing a group leader's state. A player
 * counts as playing when play is requested or confirmed. A stop that directly follows a play
 * request still counts as playing if any of its zones is powered, and the result is applied to all
 * of the zones.
 */
package be.jalrovan.doip.audioip.openaudio.audioeventlisteners;

import be.jalrovan.TDSMain;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.PlayerState;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.AudioEventListener;
import be.jalrovan.audiointerface.event.PlayerStateEvent;
import be.jalrovan.doip.audioip.openaudio.AudioPlayerCache;
import be.jalrovan.doip.devices.audio.AudioZone;

public class PlayerStateListener extends AudioEventListener {
    private AudioPlayerCache audioPlayerCache;

    public PlayerStateListener(AudioPlayerCache audioPlayerCache) {
        super(PlayerStateEvent.class);
        this.audioPlayerCache = audioPlayerCache;
    }

    @Override
    public void onAudioEvent(AudioEvent audioEvent) {
        PlayerStateListener.updatePlayerState(audioPlayerCache,
                ((PlayerStateEvent) audioEvent).getAudioPlayer(),
                ((PlayerStateEvent) audioEvent).getCurrentState(),
                ((PlayerStateEvent) audioEvent).getPreviousState());
    }

    static void updatePlayerState(AudioPlayerCache audioPlayerCache, AudioPlayer audioPlayer, PlayerState currentPlayerState, PlayerState previousState) {
        AudioZone[] audioZones = audioPlayerCache.findAudioZones(audioPlayer);

        // Players without a configured zone are logged and skipped.
        if (audioZones.length == 0) {
            TDSMain.cu.log.warn("Cannot update player state info, audio zone not found for audio player " + audioPlayer + ". Player not configured in PROSOFT");
            return;
        }

        boolean playerIsPlaying = currentPlayerState == PlayerState.PLAYING_CONFIRMED ||
                currentPlayerState == PlayerState.PLAY_REQUESTED;

        // Special case: when switching between two sources or two presets on an aux-like source (which are controlled
        // by the same method, a stop request followed by a play request), we get a STOPPED message when it should be
        // PLAYING

        for (AudioZone audioZone : audioZones) {
            // One powered zone is enough to keep all of them on; for example, PLAY_REQUESTED
            // followed by STOPPED_OR_OFF_CONFIRMED, with zone A on and zone B off, leaves both set
            // to on.
            if (audioZone.getPowerState() && currentPlayerState == PlayerState.STOPPED_OR_OFF_CONFIRMED &&
                    previousState == PlayerState.PLAY_REQUESTED) {
                TDSMain.cu.log.info("Ignoring audio STOPPED event while switching between presets or sources");
                playerIsPlaying = true;
            }
        }

        for (AudioZone audioZone : audioZones) {
            // Every zone gets the same value.
            audioZone.SetPowerState(playerIsPlaying);
        }
    }
}
