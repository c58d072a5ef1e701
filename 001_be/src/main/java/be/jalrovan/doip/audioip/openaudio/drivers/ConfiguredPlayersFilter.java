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
        // Only the first player in the event is checked, so the array must hold at least one
        // player; an empty array throws ArrayIndexOutOfBoundsException.
        if (audioPlayerCache.getAudioInterfaceIP(audioPlayersEvent.getAudioPlayers()[0].getName()) != null) {
            return DiscardResult.NO_DISCARD;
        } else {
            return DiscardResult.AUDIO_PLAYER_NOT_CONFIGURED;
        }
    }

}
