/*
 * A single shared source for playlists. Only activation by favorite index is supported: it plays
 * through the player's queue. Collection and track activation are refused. Browsing lists
 * collections, not tracks, through the AudioInterface commands.
 */
package be.jalrovan.sonosclient.domain.source;

import be.jalrovan.audiointerface.AudioInterface;
import be.jalrovan.audiointerface.command.ExecutableCommand;
import be.jalrovan.audiointerface.command.FindAudioCollectionsCommand;
import be.jalrovan.audiointerface.command.SetAndPlayQueueCommand;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.activator.CollectionActivationDetails;
import be.jalrovan.audiointerface.domain.activator.FavoriteActivationDetails;
import be.jalrovan.audiointerface.domain.activator.TrackActivationDetails;
import be.jalrovan.sonosclient.domain.SonosPlayer;
import be.jalrovan.sonosclient.domain.SonosTrack;

public class PlaylistsSource extends SonosSource {

    /**
     * Eager singleton, reached through getInstance.
     */
    private static PlaylistsSource ourInstance = new PlaylistsSource();

    public static PlaylistsSource getInstance() {
        return ourInstance;
    }

    private PlaylistsSource() {
        // "SQ:" is the ID used for equality and hashing.
        super("Playlists", "SQ:");
    }

    public void activate(AudioInterface audioInterface, CollectionActivationDetails collectionActivationDetails) {
        throw new UnsupportedOperationException(NOT_SUPPORTED);
    }

    public void activate(AudioInterface audioInterface, TrackActivationDetails trackActivationDetails) {
        throw new UnsupportedOperationException(NOT_SUPPORTED);
    }

    public void activate(AudioInterface audioInterface, FavoriteActivationDetails favoriteActivationDetails) {
        // Passes the index together with a track whose only content is the player's queue URI, for
        // example "x-rincon-queue:R1#0". The player must be a SonosPlayer, or the cast fails.
        audioInterface.execute(new SetAndPlayQueueCommand(
                favoriteActivationDetails.getAudioPlayerToActivate(),
                this,
                favoriteActivationDetails.getFavoriteToActivateIndex(),
                new SonosTrack(
                        "",
                        "",
                        "",
                        ((SonosPlayer) favoriteActivationDetails.getAudioPlayerToActivate()).getQueueUri(),
                        ""
                )
        ));
    }

    public ExecutableCommand getBrowseCommand(AudioPlayer audioPlayer) {
        // Browsing returns playlist collections, unlike favorites, which browse tracks.
        return new FindAudioCollectionsCommand(audioPlayer, this);
    }

}
