/*
 * Carries the AudioTracks given to the constructor. The varargs array is kept and returned without
 * copying.
 */
package be.jalrovan.audiointerface.event;

import be.jalrovan.audiointerface.domain.AudioTrack;

public class AudioTracksEvent implements AudioEvent {

    private AudioTrack[] audioTracks;

    public AudioTracksEvent(AudioTrack... audioTracks) {
        this.audioTracks = audioTracks;
    }

    public AudioTrack[] getAudioTracks() {
        return audioTracks;
    }
}
