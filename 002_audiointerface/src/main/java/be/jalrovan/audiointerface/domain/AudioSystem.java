/*
 * Pairs a map of audio sources, keyed by name, with the AudioInterface, and looks sources up by
 * name.
 */
package be.jalrovan.audiointerface.domain;

import be.jalrovan.audiointerface.AudioInterface;

import java.util.Map;

public class AudioSystem {

    private Map audioSources;
    private AudioInterface audioInterface;

    public AudioSystem(Map aAudioSources, AudioInterface aAudioInterface) {
        audioSources = aAudioSources;
        audioInterface = aAudioInterface;
    }

    /**
     * Throws IllegalArgumentException instead of returning null for an unknown name. A key mapped
     * to null is handled the same way. A value that is not an AudioSource fails the cast with
     * ClassCastException.
     */
    public AudioSource getAudioSource(String aAudioSourceName) {
        Object audioSource = audioSources.get(aAudioSourceName);
        if (audioSource != null) {
            return (AudioSource) audioSource;
        } else {
            throw new IllegalArgumentException("No audio source found for name " + aAudioSourceName);
        }
    }

    public AudioInterface getAudioInterface() {
        return audioInterface;
    }

}
