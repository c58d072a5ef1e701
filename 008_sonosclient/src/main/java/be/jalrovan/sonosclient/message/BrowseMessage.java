/*
 * Builds a content directory browse request that asks for the direct children of the given object
 * id.
 */
package be.jalrovan.sonosclient.message;

import be.jalrovan.audiointerface.message.FindCollectionsMessage;
import be.jalrovan.sonosclient.protocol.SonosParameter;
import be.jalrovan.sonosclient.protocol.SonosValue;

public class BrowseMessage extends ContentDirectoryControlMessage implements FindCollectionsMessage {

    public BrowseMessage(String objectID) {
        super(SonosValue.BROWSE.toString());
        set(SonosParameter.OBJECTID, objectID);
        set(SonosParameter.BROWSE_FLAG, SonosValue.BROWSE_DIRECT_CHILDREN.toString());
        set(SonosParameter.FILTER, "");
        set(SonosParameter.STARTING_INDEX, SonosValue.DEFAULT_STARTING_INDEX);
        set(SonosParameter.REQUESTED_COUNT, SonosValue.DEFAULT_REQUESTED_COUNT);
        set(SonosParameter.SORT_CRITERIA, "");
    }

}
