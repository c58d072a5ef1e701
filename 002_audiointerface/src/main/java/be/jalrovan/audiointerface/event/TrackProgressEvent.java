/*
 * Reports how far playback of the current track has progressed on an AudioPlayer, as an int
 * position and an int track length. Unlike the other events, every field has a setter, so one
 * handler can change what later handlers of the same instance see.
 */
package be.jalrovan.audiointerface.event;

import be.jalrovan.audiointerface.domain.AudioPlayer;

public class TrackProgressEvent implements AudioEvent {

    private AudioPlayer audioPlayer;
    private int currentPosition;
    private int trackLength;


    /**
     * Position and length are stored unchecked, so nothing here keeps currentPosition within 0 and
     * trackLength.
     */
    public TrackProgressEvent(AudioPlayer audioPlayer, int currentPosition, int trackLength) {
        this.audioPlayer = audioPlayer;
        this.currentPosition = currentPosition;
        this.trackLength = trackLength;
    }

    public AudioPlayer getAudioPlayer() {
        return audioPlayer;
    }

    public void setAudioPlayer(AudioPlayer audioPlayer) {
        this.audioPlayer = audioPlayer;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    public int getTrackLength() {
        return trackLength;
    }

    public void setTrackLength(int trackLength) {
        this.trackLength = trackLength;
    }

}
