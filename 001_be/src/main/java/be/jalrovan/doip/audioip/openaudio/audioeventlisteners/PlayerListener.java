/*
 * Handles a player-discovery event as a check on every cached player. It marks the driver active,
 * refreshes the cached player properties, clears the error on each discovered player's interface
 * and tells the driver each one was seen. Cached players missing from the event are reported to
 * the driver as not discovered. Once the driver says one has been missing too long, its interface
 * is set to error -2.
 */
package be.jalrovan.doip.audioip.openaudio.audioeventlisteners;

import be.jalrovan.TDSMain;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.AudioEventListener;
import be.jalrovan.audiointerface.event.AudioPlayersEvent;
import be.jalrovan.doip.audioip.AudioInterfaceIP;
import be.jalrovan.doip.audioip.openaudio.AudioPlayerCache;
import be.jalrovan.doip.audioip.openaudio.OpenAudioDriver;
import be.jalrovan.doip.constants.Errors;

import java.util.List;

public class PlayerListener extends AudioEventListener
{
    private AudioPlayerCache audioPlayerCache;
    private OpenAudioDriver openAudioDriver;

    public PlayerListener(AudioPlayerCache audioPlayerCache, OpenAudioDriver openAudioDriver)
    {
        super(AudioPlayersEvent.class);
        this.audioPlayerCache = audioPlayerCache;
        this.openAudioDriver = openAudioDriver;
    }

    @Override
    public void onAudioEvent(AudioEvent audioEvent)
    {
        openAudioDriver.setActivated();
        AudioPlayer[] discoveredPlayers = ((AudioPlayersEvent) audioEvent).getAudioPlayers();
        audioPlayerCache.updateAudioPlayerProperties(discoveredPlayers);

        for (AudioPlayer audioPlayer : discoveredPlayers)
        {
            AudioInterfaceIP playerAudioInterfaceIP = audioPlayerCache.getAudioInterfaceIP(audioPlayer);
            // Players the cache has no interface for are skipped.
            if (playerAudioInterfaceIP == null) continue;
            if (playerAudioInterfaceIP.getError() != Errors.ERROR_NO) {
                TDSMain.cu.log.debug("Found audio player -> setting error to 0 for player " + audioPlayer.getName());
                playerAudioInterfaceIP.setError(Errors.ERROR_NO);
            }
        }

        for (AudioPlayer audioPlayer : discoveredPlayers) {
            openAudioDriver.playerDiscovered(audioPlayer);
        }

        // What is left after removing each discovered player, matched by equals, is the set of
        // players that did not answer in this event.
        List undiscoveredPlayers = audioPlayerCache.allPlayers();
        for (AudioPlayer discoveredPlayer : discoveredPlayers) {
            undiscoveredPlayers.remove(discoveredPlayer);
        }

        for (Object audioPlayer : undiscoveredPlayers) {
            openAudioDriver.playerNotDiscovered((AudioPlayer)audioPlayer);

            if (openAudioDriver.undiscoveredForTooLong((AudioPlayer)audioPlayer)) {
                AudioInterfaceIP playerAudioInterfaceIP = audioPlayerCache.getAudioInterfaceIP((AudioPlayer)audioPlayer);
                // Only an error-free interface is switched, so the -2 and its log line are written
                // once per outage, not on every event.
                if (playerAudioInterfaceIP.getError() == Errors.ERROR_NO) {
                    TDSMain.cu.log.debug("Audio player hasn't responded for too long - setting error to -2" +
                            " for player " + ((AudioPlayer)audioPlayer).getName());
                    playerAudioInterfaceIP.setError((byte)-2);
                }
            }
        }
    }
}
