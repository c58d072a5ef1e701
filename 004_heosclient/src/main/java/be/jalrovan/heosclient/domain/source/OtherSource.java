/*
 * A catch-all source built from a name and an ID. Every activation request is only logged at debug
 * level and otherwise ignored, so callers get no exception and nothing plays.
 */
package be.jalrovan.heosclient.domain.source;

import be.jalrovan.audiointerface.AudioInterface;
import be.jalrovan.audiointerface.domain.activator.CollectionActivationDetails;
import be.jalrovan.audiointerface.domain.activator.FavoriteActivationDetails;
import be.jalrovan.audiointerface.domain.activator.TrackActivationDetails;
import be.jalrovan.audiointerface.util.Logger;

public class OtherSource extends HeosSource
{

    private static final String ERROR_MESSAGE = "HEOS Cannot activate 'Other' source";

    /**
     * The int is autoboxed, so an OtherSource always has a non-null source ID.
     */
    public OtherSource(String sourceName, int sourceID)
    {
        super(sourceName, sourceID);
    }

    @Override
    public void activate(AudioInterface audioInterface, CollectionActivationDetails collectionActivationDetails)
    {
        Logger.debug(ERROR_MESSAGE);
    }

    @Override
    public void activate(AudioInterface audioInterface, TrackActivationDetails trackActivationDetails)
    {
        Logger.debug(ERROR_MESSAGE);
    }

    @Override
    public void activate(AudioInterface audioInterface, FavoriteActivationDetails favoriteActivationDetails)
    {
        Logger.debug(ERROR_MESSAGE);
    }

}
