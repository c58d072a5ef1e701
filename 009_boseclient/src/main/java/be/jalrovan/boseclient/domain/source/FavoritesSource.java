/*
 * A singleton AudioSource for the speaker's presets that can be started only by preset index.
 * Collection and track activation throw UnsupportedOperationException. Favorite activation sends a
 * SetAndPlayStreamCommand that carries a BoseTrack numbered from one.
 */
package be.jalrovan.boseclient.domain.source;

import be.jalrovan.audiointerface.AudioInterface;
import be.jalrovan.audiointerface.command.ExecutableCommand;
import be.jalrovan.audiointerface.command.SetAndPlayStreamCommand;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.AudioSource;
import be.jalrovan.audiointerface.domain.activator.CollectionActivationDetails;
import be.jalrovan.audiointerface.domain.activator.FavoriteActivationDetails;
import be.jalrovan.audiointerface.domain.activator.TrackActivationDetails;
import be.jalrovan.boseclient.domain.BoseTrack;

/**
 * The speaker's presets. Every streamed source a speaker reports is shown as this source.
 */
public class FavoritesSource extends AudioSource {

    private static final String NOT_SUPPORTED = "Bose favorites can only be played by preset";

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static FavoritesSource ourInstance = new FavoritesSource();

    public static FavoritesSource getInstance() {
        return ourInstance;
    }

    private FavoritesSource() {
        super(FAVORITES);
    }

    public void activate(AudioInterface audioInterface, CollectionActivationDetails collectionActivationDetails) {
        throw new UnsupportedOperationException(NOT_SUPPORTED);
    }

    public void activate(AudioInterface audioInterface, TrackActivationDetails trackActivationDetails) {
        throw new UnsupportedOperationException(NOT_SUPPORTED);
    }

    /**
     * Favorite index 0 is preset 1.
     */
    public void activate(AudioInterface audioInterface, FavoriteActivationDetails favoriteActivationDetails) {
        // For example, favorite index 2 becomes BoseTrack 3, which is preset 3, and the command's
        // source is this singleton.
        audioInterface.execute(new SetAndPlayStreamCommand(
                favoriteActivationDetails.getAudioPlayerToActivate(),
                this,
                new BoseTrack(favoriteActivationDetails.getFavoriteToActivateIndex() + 1)
        ));
    }

    public ExecutableCommand getBrowseCommand(AudioPlayer audioPlayer) {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        // Equality rests on the type alone, so any FavoritesSource equals the singleton; the
        // client test compares an event's source with getInstance this way.
        return o instanceof FavoritesSource;
    }

    @Override
    public int hashCode() {
        // The private constructor always passes FAVORITES, so every instance has the same hash, as
        // equals requires.
        return getName().hashCode();
    }
}
