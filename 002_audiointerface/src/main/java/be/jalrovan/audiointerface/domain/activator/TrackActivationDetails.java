/*
 * Extends collection activation down to one AudioTrack, so it carries a player, a collection and a
 * track. The chained constructors set and assert them in that order: player, collection, track.
 */
package be.jalrovan.audiointerface.domain.activator;

import be.jalrovan.audiointerface.domain.AudioCollection;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.AudioTrack;

public class TrackActivationDetails extends CollectionActivationDetails {

    private AudioTrack audioTrackToActivate;

    public TrackActivationDetails(
            AudioPlayer audioPlayerToActivate,
            AudioCollection audioCollectionToActivate,
            AudioTrack audioTrackToActivate
    ) {
        // Must run first because Java requires it. A null player or collection is therefore
        // reported before a null track.
        super(audioPlayerToActivate, audioCollectionToActivate);

        setAudioTrackToActivate(audioTrackToActivate);
    }

    public AudioTrack getAudioTrackToActivate() {
        return audioTrackToActivate;
    }

    /**
     * Package-private like the collection setter. The null check only takes effect when assertions
     * are enabled.
     */
    void setAudioTrackToActivate(AudioTrack audioTrackToActivate) {
        assert audioTrackToActivate != null : "AudioTrack should never be null";

        this.audioTrackToActivate = audioTrackToActivate;
    }
}
