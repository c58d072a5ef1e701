/*
 * Builds the player message that goes back to the previous item on the player given by PID.
 */
package be.jalrovan.heosclient.message;

import be.jalrovan.heosclient.protocol.PlayerCommand;

public class PreviousMessage extends PlayerMessage implements be.jalrovan.audiointerface.message.PreviousMessage {

	public PreviousMessage(int playerID) {
		super(PlayerCommand.PLAY_PREVIOUS, playerID);
	}

}
