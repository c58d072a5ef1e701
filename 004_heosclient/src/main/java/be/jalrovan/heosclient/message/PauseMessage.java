/*
 * Sets the given player's play state to PAUSE through the shared SET_PLAY_STATE message.
 */
package be.jalrovan.heosclient.message;

import be.jalrovan.heosclient.protocol.HeosValue;

public class PauseMessage extends PlayStateMessage implements be.jalrovan.audiointerface.message.PauseMessage {

	public PauseMessage(int playerID) {
		super(playerID, HeosValue.PAUSE);
	}

}
