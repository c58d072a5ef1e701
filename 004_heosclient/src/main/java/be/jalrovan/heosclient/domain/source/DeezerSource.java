/*
 * The single Deezer source. Favorite activation plays the favorite index within a fixed collection
 * whose name and ID are both MY_PLAYLISTS. Collection activation and the refusal of tracks come
 * from CollectionBasedSource.
 */
package be.jalrovan.heosclient.domain.source;

import be.jalrovan.audiointerface.AudioInterface;
import be.jalrovan.audiointerface.command.PlayAudioCollectionCommand;
import be.jalrovan.audiointerface.domain.activator.FavoriteActivationDetails;
import be.jalrovan.heosclient.domain.HeosCollection;

public class DeezerSource extends CollectionBasedSource
{

    private static final String MY_PLAYLISTS = "My Playlists";

    private static DeezerSource instance = new DeezerSource();

    private DeezerSource()
    {
        super("Deezer");
    }

    @Override
    public void activate(AudioInterface audioInterface, FavoriteActivationDetails favoriteActivationDetails)
    {
        // A new HeosCollection is built on every call; because its equality uses only the ID, it
        // equals any other collection whose ID is MY_PLAYLISTS.
        audioInterface.execute(new PlayAudioCollectionCommand(favoriteActivationDetails.getAudioPlayerToActivate(), this, new HeosCollection(MY_PLAYLISTS, this, MY_PLAYLISTS), favoriteActivationDetails.getFavoriteToActivateIndex()));
    }

    public static DeezerSource getInstance()
    {
        return instance;
    }

}
