/*
 * Carries the AudioPlayer whose queue was cleared. It is stored as given and never changed
 * afterwards.
 */
package be.jalrovan.audiointerface.event;

import be.jalrovan.audiointerface.domain.AudioPlayer;

public class QueueClearedEvent implements AudioEvent {

    private AudioPlayer audioPlayer;

    public QueueClearedEvent(AudioPlayer audioPlayer) {
        this.audioPlayer = audioPlayer;
    }

    public AudioPlayer getAudioPlayer() {
        return audioPlayer;
    }
}
