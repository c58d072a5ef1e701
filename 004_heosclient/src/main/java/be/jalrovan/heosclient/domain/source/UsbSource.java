/*
 * The single USB source, named "USB", which plays through collections. Favorite activation plays
 * the favorite index within the root collection, and collection and track handling come from
 * CollectionBasedSource.
 */
package be.jalrovan.heosclient.domain.source;

import be.jalrovan.audiointerface.AudioInterface;
import be.jalrovan.audiointerface.command.PlayAudioCollectionCommand;
import be.jalrovan.audiointerface.domain.AudioCollection;
import be.jalrovan.audiointerface.domain.AudioSource;
import be.jalrovan.audiointerface.domain.activator.FavoriteActivationDetails;

public class UsbSource extends CollectionBasedSource
{

    private static UsbSource instance = new UsbSource();

    private UsbSource()
    {
        super("USB");
    }

    @Override
    public void activate(AudioInterface audioInterface, FavoriteActivationDetails favoriteActivationDetails)
    {
        audioInterface.execute(new PlayAudioCollectionCommand(favoriteActivationDetails.getAudioPlayerToActivate(), this, AudioCollection.ROOT_COLLECTION, favoriteActivationDetails.getFavoriteToActivateIndex()));
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;

        // Apart from identity, equality holds only for a HeosSource named "Playlists", whatever
        // its ID. The name "USB" given to this instance is not what gets compared.
        if (!(o instanceof HeosSource)) return false;

        AudioSource that = (AudioSource) o;

        return "Playlists".equals(that.getName());
    }

    @Override
    public int hashCode()
    {
        // Matches equals by hashing the same "Playlists" literal rather than this source's own
        // name.
        return "Playlists".hashCode();
    }

    public static UsbSource getInstance()
    {
        return instance;
    }

}
