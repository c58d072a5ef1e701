/*
 * Adds an audio source to the player details held by PlayerActivationDetails. The constructor
 * passes the player to the superclass and routes the source through the setter, so the setter's
 * null check also covers construction.
 */
package be.jalrovan.audiointerface.domain.activator;

import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.AudioSource;

public class SourceActivationDetails extends PlayerActivationDetails implements ActivationDetails {

    private AudioSource audioSourceToActivate;

    public SourceActivationDetails(AudioPlayer audioPlayerToActivate, AudioSource audioSourceToActivate) {
        super(audioPlayerToActivate);
        setAudioSourceToActivate(audioSourceToActivate);
    }

    public AudioSource getAudioSourceToActivate() {
        return audioSourceToActivate;
    }

    public void setAudioSourceToActivate(AudioSource audioSourceToActivate) {
        // This check runs only when the JVM has assertions enabled (-ea); without it a null source
        // is stored unchecked.
        assert audioSourceToActivate != null : "AudioSource should never be null";
        this.audioSourceToActivate = audioSourceToActivate;
    }
}
