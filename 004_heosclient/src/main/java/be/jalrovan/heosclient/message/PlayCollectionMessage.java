/*
 * Builds an ADD_TO_QUEUE browse message that puts a source's collection on a player, with the
 * action set to replace the queue and play.
 */
package be.jalrovan.heosclient.message;

import be.jalrovan.heosclient.protocol.BrowseCommand;
import be.jalrovan.heosclient.protocol.HeosParameter;
import be.jalrovan.heosclient.protocol.HeosValue;

public class PlayCollectionMessage extends BrowseMessage implements be.jalrovan.audiointerface.message.PlayCollectionMessage {

	public PlayCollectionMessage(int playerID, int sourceID, String collectionID) {
		super(BrowseCommand.ADD_TO_QUEUE);
		set(HeosParameter.PID, playerID);
		set(HeosParameter.SID, sourceID);
		set(HeosParameter.CID, collectionID);
		set(HeosParameter.AID, HeosValue.QUEUE_REPLACE_AND_PLAY.toString());
	}
}
