/*
 * Base for sources whose content is played by collection. Collection activation sends a
 * PlayAudioCollectionCommand for the requested player, this source and the requested collection.
 * Track activation throws UnsupportedOperationException, and each subclass must supply favorite
 * activation.
 */
package be.jalrovan.heosclient.domain.source;

import be.jalrovan.audiointerface.AudioInterface;
import be.jalrovan.audiointerface.command.PlayAudioCollectionCommand;
import be.jalrovan.audiointerface.domain.activator.CollectionActivationDetails;
import be.jalrovan.audiointerface.domain.activator.FavoriteActivationDetails;
import be.jalrovan.audiointerface.domain.activator.TrackActivationDetails;

public abstract class CollectionBasedSource extends HeosSource
{
    private static final String NOT_SUPPORTED = "This feature is not yet supported for Collections";

    /**
     * Leaves the source ID null, which HeosSource.equals treats as matching any ID.
     */
    public CollectionBasedSource(String name)
    {
        super(name);
    }

    public CollectionBasedSource(String name, Integer sourceID)
    {
        super(name, sourceID);
    }

    @Override
    public void activate(AudioInterface audioInterface, CollectionActivationDetails collectionActivationDetails)
    {
        audioInterface.execute(new PlayAudioCollectionCommand(collectionActivationDetails.getAudioPlayerToActivate(), this, collectionActivationDetails.getAudioCollectionToActivate()));
    }

    @Override
    public void activate(AudioInterface audioInterface, TrackActivationDetails trackActivationDetails)
    {
        throw new UnsupportedOperationException(NOT_SUPPORTED);
    }

    /**
     * Declared abstract so that every concrete subclass has to provide its own favorite
     * activation.
     */
    public abstract void activate(AudioInterface audioInterface, FavoriteActivationDetails favoriteActivationDetails);

}
