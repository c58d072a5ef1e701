/*
 * The single source used for TuneIn playback, registered under the name "Favorites" with no source
 * ID. Track activation plays the requested track from the requested collection. Favorite
 * activation plays from the root collection by favorite index, and collection activation throws
 * UnsupportedOperationException. Equality looks only at the other object's name.
 */
package be.jalrovan.heosclient.domain.source;

import be.jalrovan.audiointerface.AudioInterface;
import be.jalrovan.audiointerface.command.PlayAudioTrackCommand;
import be.jalrovan.audiointerface.domain.AudioCollection;
import be.jalrovan.audiointerface.domain.AudioSource;
import be.jalrovan.audiointerface.domain.activator.CollectionActivationDetails;
import be.jalrovan.audiointerface.domain.activator.FavoriteActivationDetails;
import be.jalrovan.audiointerface.domain.activator.TrackActivationDetails;

public class TuneInSource extends HeosSource
{

    private static final String NOT_SUPPORTED = "This feature is not yet supported for TuneIn";

    private static TuneInSource instance = new TuneInSource();

    private TuneInSource()
    {
        super("Favorites");
    }

    @Override
    public void activate(AudioInterface audioInterface, CollectionActivationDetails collectionActivationDetails)
    {
        throw new UnsupportedOperationException(NOT_SUPPORTED);
    }

    @Override
    public void activate(AudioInterface audioInterface, TrackActivationDetails trackActivationDetails)
    {
        audioInterface.execute(new PlayAudioTrackCommand(trackActivationDetails.getAudioPlayerToActivate(), this, trackActivationDetails.getAudioCollectionToActivate(), trackActivationDetails.getAudioTrackToActivate()));
    }

    @Override
    public void activate(AudioInterface audioInterface, FavoriteActivationDetails favoriteActivationDetails)
    {
        // Uses the PlayAudioTrackCommand form that takes the favorite index in place of a track
        // object.
        audioInterface.execute(new PlayAudioTrackCommand(favoriteActivationDetails.getAudioPlayerToActivate(), this, AudioCollection.ROOT_COLLECTION, favoriteActivationDetails.getFavoriteToActivateIndex()));
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;

        // Any HeosSource named "Favorites" equals this one, whatever its class or ID; the name
        // held by this instance is never read.
        if (!(o instanceof HeosSource)) return false;

        AudioSource that = (AudioSource) o;

        return "Favorites".equals(that.getName());
    }

    @Override
    public int hashCode()
    {
        // Hashes the same literal that equals compares against, so every source equal to this one
        // hashes alike.
        return "Favorites".hashCode();
    }

    public static TuneInSource getInstance()
    {
        return instance;
    }
}
