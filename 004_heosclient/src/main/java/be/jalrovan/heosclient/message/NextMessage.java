/*
 * Builds the player message that skips to the next item on the player given by PID.
 */
package be.jalrovan.heosclient.message;

import be.jalrovan.heosclient.protocol.PlayerCommand;

public class NextMessage extends PlayerMessage implements be.jalrovan.audiointerface.message.NextMessage {

	public NextMessage(int playerID) {
		super(PlayerCommand.PLAY_NEXT, playerID);
	}

}
