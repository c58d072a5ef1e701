/*
 * Builds the player message that asks for the play state of one player, identified by its PID.
 */
package be.jalrovan.heosclient.message;

import be.jalrovan.heosclient.protocol.PlayerCommand;

public class FindCurrentPlayerStateMessage extends PlayerMessage implements be.jalrovan.audiointerface.message.FindCurrentPlayerStateMessage {

	public FindCurrentPlayerStateMessage(int playerID) {
		super(PlayerCommand.GET_PLAY_STATE, playerID);
	}

}
