/*
 * Builds the player message that asks which media is now playing on the player given by PID.
 */
package be.jalrovan.heosclient.message;

import be.jalrovan.heosclient.protocol.PlayerCommand;

public class FindCurrentTrackDetailsMessage extends PlayerMessage implements be.jalrovan.audiointerface.message.FindCurrentTrackDetailsMessage {

	public FindCurrentTrackDetailsMessage(int playerID) {
		super(PlayerCommand.GET_NOW_PLAYING_MEDIA, playerID);
	}

}
