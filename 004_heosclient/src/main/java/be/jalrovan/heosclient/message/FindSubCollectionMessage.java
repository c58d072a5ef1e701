/*
 * Singular variant that builds the same BROWSE message as FindSubCollectionsMessage, with SID and
 * CID.
 */
package be.jalrovan.heosclient.message;

public class FindSubCollectionMessage extends FindSubCollectionsMessage implements be.jalrovan.audiointerface.message.FindSubCollectionMessage {

	public FindSubCollectionMessage(int sourceID, String collectionID) {
		super(sourceID, collectionID);
	}

}
