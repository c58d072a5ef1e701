/*
 * Carries the AudioSources given to the constructor. The varargs array is kept and returned
 * without copying.
 */
package be.jalrovan.audiointerface.event;

import be.jalrovan.audiointerface.domain.AudioSource;

public class AudioSourcesEvent implements AudioEvent {

    private AudioSource[] audioSources;

    public AudioSourcesEvent(AudioSource... audioSources) {
        this.audioSources = audioSources;
    }

    public AudioSource[] getAudioSources() {
        return audioSources;
    }
}
