/*
 * Builds a PLAY_STREAM browse message that plays one media item, given by MID, from a source SID
 * on a player PID.
 */
package be.jalrovan.heosclient.message;

import be.jalrovan.heosclient.protocol.BrowseCommand;
import be.jalrovan.heosclient.protocol.HeosParameter;

public class PlayTrackMessage extends BrowseMessage implements be.jalrovan.audiointerface.message.PlayTrackMessage {

	public PlayTrackMessage(int playerID, int sourceID, String mediaID) {
		super(BrowseCommand.PLAY_STREAM);
		set(HeosParameter.PID, playerID);
		set(HeosParameter.SID, sourceID);
		set(HeosParameter.MID, mediaID);
	}

}
