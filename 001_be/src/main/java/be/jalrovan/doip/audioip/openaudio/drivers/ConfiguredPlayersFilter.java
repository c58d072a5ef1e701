package be.jalrovan.doip.audioip.openaudio.drivers;

import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.AudioEventFilter;
import be.jalrovan.audiointerface.event.AudioPlayersEvent;
import be.jalrovan.audiointerface.event.DiscardResult;
import be.jalrovan.doip.audioip.openaudio.AudioPlayerCache;

public class ConfiguredPlayersFilter extends AudioEventFilter {

    private final AudioPlayerCache audioPlayerCache;

    public ConfiguredPlayersFilter(AudioPlayerCache audioPlayerCache) {
        super(AudioPlayersEvent.class);
        this.audioPlayerCache = audioPlayerCache;
    }

    @Override
    public DiscardResult filterAudioEvent(AudioEvent audioEvent) {
        AudioPlayersEvent audioPlayersEvent = (AudioPlayersEvent) audioEvent;
        // Only the first player in the event is checked; an empty array is discarded as not
        // configured.
        if (audioPlayersEvent.getAudioPlayers().length > 0
                && audioPlayerCache.getAudioInterfaceIP(audioPlayersEvent.getAudioPlayers()[0].getName()) != null) {
            return DiscardResult.NO_DISCARD;
        } else {
            return DiscardResult.AUDIO_PLAYER_NOT_CONFIGURED;
        }
    }

}
