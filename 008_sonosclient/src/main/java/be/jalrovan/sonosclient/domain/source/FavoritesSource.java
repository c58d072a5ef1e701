/*
 * A single shared source for favorites. Tracks and favorite indices are played as streams on the
 * chosen player, while collection activation is refused. Browsing starts at the root collection.
 * The work is done by the commands run through the AudioInterface.
 */
package be.jalrovan.sonosclient.domain.source;

import be.jalrovan.audiointerface.AudioInterface;
import be.jalrovan.audiointerface.command.ExecutableCommand;
import be.jalrovan.audiointerface.command.FindAudioTracksCommand;
import be.jalrovan.audiointerface.command.SetAndPlayStreamCommand;
import be.jalrovan.audiointerface.domain.AudioCollection;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.activator.CollectionActivationDetails;
import be.jalrovan.audiointerface.domain.activator.FavoriteActivationDetails;
import be.jalrovan.audiointerface.domain.activator.TrackActivationDetails;

public class FavoritesSource extends SonosSource {

    /**
     * Eager singleton, reached through getInstance.
     */
    private static FavoritesSource ourInstance = new FavoritesSource();

    public static FavoritesSource getInstance() {
        return ourInstance;
    }

    private FavoritesSource() {
        // "FV:2" is the ID used for equality and hashing.
        super("Favorites", "FV:2");
    }

    public void activate(AudioInterface audioInterface, CollectionActivationDetails collectionActivationDetails) {
        // Favorites cannot be activated as a collection.
        throw new UnsupportedOperationException(NOT_SUPPORTED);
    }

    public void activate(AudioInterface audioInterface, TrackActivationDetails trackActivationDetails) {
        // The chosen track is passed on as is.
        audioInterface.execute(new SetAndPlayStreamCommand(
                trackActivationDetails.getAudioPlayerToActivate(),
                this,
                trackActivationDetails.getAudioTrackToActivate()
        ));
    }

    public void activate(AudioInterface audioInterface, FavoriteActivationDetails favoriteActivationDetails) {
        // Passes the favorite's index rather than a track, so the command must resolve which
        // stream to play.
        audioInterface.execute(new SetAndPlayStreamCommand(
                favoriteActivationDetails.getAudioPlayerToActivate(),
                this,
                favoriteActivationDetails.getFavoriteToActivateIndex()
        ));
    }

    public ExecutableCommand getBrowseCommand(AudioPlayer audioPlayer) {
        // Browsing lists tracks from the root collection rather than collections.
        return new FindAudioTracksCommand(audioPlayer, this, AudioCollection.ROOT_COLLECTION);
    }

}
