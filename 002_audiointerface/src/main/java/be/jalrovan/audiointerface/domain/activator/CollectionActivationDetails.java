/*
 * Holds the AudioPlayer and AudioCollection to activate, with the player checked by the parent
 * constructor and then the collection. Both checks are Java assert statements, so a null is
 * refused only when assertions are enabled.
 */
package be.jalrovan.audiointerface.domain.activator;

import be.jalrovan.audiointerface.domain.AudioCollection;
import be.jalrovan.audiointerface.domain.AudioPlayer;

public class CollectionActivationDetails extends PlayerActivationDetails {

    private AudioCollection audioCollectionToActivate;

    public CollectionActivationDetails(AudioPlayer audioPlayerToActivate, AudioCollection audioCollectionToActivate) {
        super(audioPlayerToActivate);

        // The parent constructor has already stored and asserted the player, so a null player
        // fails before the collection is looked at.
        setAudioCollectionToActivate(audioCollectionToActivate);
    }

    public AudioCollection getAudioCollectionToActivate() {
        return audioCollectionToActivate;
    }

    /**
     * Package-private, so only classes in the activator package can swap the collection after
     * construction.
     */
    void setAudioCollectionToActivate(AudioCollection audioCollectionToActivate) {
        assert audioCollectionToActivate != null : "AudioCollection should never be null";

        this.audioCollectionToActivate = audioCollectionToActivate;
    }
}
