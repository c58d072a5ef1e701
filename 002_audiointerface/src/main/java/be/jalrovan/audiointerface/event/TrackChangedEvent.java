/*
 * Carries the AudioPlayer whose track changed. It is stored as given and never changed afterwards.
 */
package be.jalrovan.audiointerface.event;

import be.jalrovan.audiointerface.domain.AudioPlayer;

public class TrackChangedEvent implements AudioEvent {

    private AudioPlayer audioPlayer;

    public TrackChangedEvent(AudioPlayer audioPlayer) {
        this.audioPlayer = audioPlayer;
    }

    public AudioPlayer getAudioPlayer() {
        return audioPlayer;
    }
}
