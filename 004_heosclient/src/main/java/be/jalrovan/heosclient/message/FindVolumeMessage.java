/*
 * Builds the player message that asks for the volume of the player given by its PID.
 */
package be.jalrovan.heosclient.message;

import be.jalrovan.heosclient.protocol.PlayerCommand;

public class FindVolumeMessage extends PlayerMessage implements be.jalrovan.audiointerface.message.FindVolumeMessage {

	public FindVolumeMessage(int playerID) {
		super(PlayerCommand.GET_VOLUME, playerID);
	}

}
