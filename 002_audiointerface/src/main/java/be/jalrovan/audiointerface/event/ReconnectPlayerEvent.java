/*
 * Holds a rejoining AudioPlayer behind the AudioPlayerDiscoveredEvent interface, alongside
 * NewAudioPlayerEvent. Unlike that class, this one is not final.
 */
package be.jalrovan.audiointerface.event;

import be.jalrovan.audiointerface.domain.AudioPlayer;

/**
 * Fired when an AudioPlayer rejoins the Network.
 */
public class ReconnectPlayerEvent implements AudioPlayerDiscoveredEvent {

    private final AudioPlayer audioPlayer;

    public ReconnectPlayerEvent(AudioPlayer audioPlayer) {
        this.audioPlayer = audioPlayer;
    }

    @Override
    public AudioPlayer getAudioPlayer() {
        return audioPlayer;
    }
}
