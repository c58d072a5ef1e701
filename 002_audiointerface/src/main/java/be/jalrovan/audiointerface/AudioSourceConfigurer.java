/*
 * Collects configured audio sources keyed by name in a TreeMap, so a later source with the same
 * name replaces an earlier one and get returns the sources ordered by name.
 */
package be.jalrovan.audiointerface;

import be.jalrovan.audiointerface.domain.AudioSource;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class AudioSourceConfigurer {

    private Map audioSources = new TreeMap();


    AudioSourceConfigurer() {

    }

    public AudioSourceConfigurer addSource(AudioSource audioSource) {
        audioSources.put(audioSource.getName(), audioSource);
        return this;
    }

    Collection get() {
        return audioSources.values();
    }
}
