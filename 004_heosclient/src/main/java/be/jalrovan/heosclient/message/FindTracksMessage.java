/*
 * Builds the same BROWSE message with SID plus CID as FindSubCollectionsMessage, under the
 * track-lookup interface.
 */
package be.jalrovan.heosclient.message;

public class FindTracksMessage extends FindSubCollectionsMessage implements be.jalrovan.audiointerface.message.FindTracksMessage {

	public FindTracksMessage(int sourceID, String collectionID) {
		super(sourceID, collectionID);
	}

}
