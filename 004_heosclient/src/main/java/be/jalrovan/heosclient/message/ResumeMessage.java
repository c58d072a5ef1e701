/*
 * Sets the given player's play state to PLAY through the shared SET_PLAY_STATE message.
 */
package be.jalrovan.heosclient.message;

import be.jalrovan.heosclient.protocol.HeosValue;

public class ResumeMessage extends PlayStateMessage implements be.jalrovan.audiointerface.message.ResumeMessage {

	public ResumeMessage(int playerID) {
		super(playerID, HeosValue.PLAY);
	}

}
