/*
 * Narrows the source-scoped BROWSE message of its parent chain to one collection by adding the
 * CID, so it carries both SID and CID.
 */
package be.jalrovan.heosclient.message;

import be.jalrovan.heosclient.protocol.HeosParameter;

public class FindSubCollectionsMessage extends FindCollectionMessage implements be.jalrovan.audiointerface.message.FindSubCollectionsMessage {

	public FindSubCollectionsMessage(int sourceID, String collectionID) {
		super(sourceID);
		set(HeosParameter.CID, collectionID);
	}

}
