/*
 * Base of the activation-details hierarchy: it holds the AudioPlayer that every kind of activation
 * targets. Subclasses add the collection, track or favorite index on top of it.
 */
package be.jalrovan.audiointerface.domain.activator;

import be.jalrovan.audiointerface.domain.AudioPlayer;

abstract class PlayerActivationDetails {

    private AudioPlayer audioPlayerToActivate;

    /**
     * The constructor goes through the setter so the non-null assertion also covers construction.
     */
    PlayerActivationDetails(AudioPlayer audioPlayerToActivate) {
        setAudioPlayerToActivate(audioPlayerToActivate);
    }

    public AudioPlayer getAudioPlayerToActivate() {
        return audioPlayerToActivate;
    }

    /**
     * Unlike the subclass setters, this one is public, so code outside the package can retarget
     * the player.
     */
    public void setAudioPlayerToActivate(AudioPlayer audioPlayerToActivate) {
        assert audioPlayerToActivate != null : "AudioPlayer should never be null";

        this.audioPlayerToActivate = audioPlayerToActivate;
    }
}
