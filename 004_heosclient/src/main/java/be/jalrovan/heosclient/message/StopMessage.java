/*
 * Sets the given player's play state to STOP; OffMessage reuses this unchanged.
 */
package be.jalrovan.heosclient.message;

import be.jalrovan.heosclient.protocol.HeosValue;

public class StopMessage extends PlayStateMessage implements be.jalrovan.audiointerface.message.StopMessage {

	public StopMessage(int playerID) {
		super(playerID, HeosValue.STOP);
	}

}
