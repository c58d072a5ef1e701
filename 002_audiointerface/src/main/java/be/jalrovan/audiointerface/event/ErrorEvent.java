package be.jalrovan.audiointerface.event;

import be.jalrovan.audiointerface.domain.AudioPlayer;

/**
 * Pairs an AudioPlayer with a text message describing an error. Both values are stored as given
 * and no method changes them afterwards.
 */
public class ErrorEvent implements AudioEvent {

    private AudioPlayer audioPlayer;
    private String message;

    public ErrorEvent(AudioPlayer audioPlayer, String message) {
        this.audioPlayer = audioPlayer;
        this.message = message;
    }

    public AudioPlayer getAudioPlayer() {
        return audioPlayer;
    }

    public String getMessage() {
        return message;
    }
}
