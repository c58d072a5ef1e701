/*
 * Holds an AudioPlayer through the AudioPlayerDiscoveredEvent interface, so handlers can treat new
 * and reconnected players alike. The class is final and its player reference cannot change.
 */
package be.jalrovan.audiointerface.event;

import be.jalrovan.audiointerface.domain.AudioPlayer;

/**
 * Fired when an AudioPlayer joins the Network.
 */
public final class NewAudioPlayerEvent implements AudioPlayerDiscoveredEvent {

    private final AudioPlayer audioPlayer;

    public NewAudioPlayerEvent(AudioPlayer audioPlayer) {
        this.audioPlayer = audioPlayer;
    }

    @Override
    public AudioPlayer getAudioPlayer() {
        return audioPlayer;
    }
}
