/*
 * Carries the AudioCollections passed to the constructor. The varargs array is stored and returned
 * as is, so a call with no arguments yields an empty array.
 */
package be.jalrovan.audiointerface.event;

import be.jalrovan.audiointerface.domain.AudioCollection;

public class AudioCollectionsEvent implements AudioEvent {

    private AudioCollection[] audioCollections;

    public AudioCollectionsEvent(AudioCollection... audioCollections) {
        this.audioCollections = audioCollections;
    }

    public AudioCollection[] getAudioCollections() {
        return audioCollections;
    }
}
