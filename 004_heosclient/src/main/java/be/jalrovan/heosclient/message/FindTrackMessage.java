/*
 * Singular variant that builds the same BROWSE message, with SID and CID, as FindTracksMessage.
 */
package be.jalrovan.heosclient.message;

public class FindTrackMessage extends FindTracksMessage implements be.jalrovan.audiointerface.message.FindTrackMessage {

	public FindTrackMessage(int sourceID, String collectionID) {
		super(sourceID, collectionID);
	}

}
