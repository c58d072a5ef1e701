/*
 * Singular variant that builds the same BROWSE message as FindCollectionsMessage for a source ID.
 */
package be.jalrovan.heosclient.message;

public class FindCollectionMessage extends FindCollectionsMessage implements be.jalrovan.audiointerface.message.FindCollectionMessage {

	public FindCollectionMessage(int sourceID) {
		super(sourceID);
	}

}
