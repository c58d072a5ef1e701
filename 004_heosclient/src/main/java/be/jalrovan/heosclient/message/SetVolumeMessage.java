/*
 * Builds a SET_VOLUME player message for one player with LEVEL passed through as given; no range
 * check is done here.
 */
package be.jalrovan.heosclient.message;

import be.jalrovan.heosclient.protocol.HeosParameter;
import be.jalrovan.heosclient.protocol.PlayerCommand;

public class SetVolumeMessage extends PlayerMessage implements be.jalrovan.audiointerface.message.SetVolumeMessage {

	public SetVolumeMessage(int playerID, int level) {
		super(PlayerCommand.SET_VOLUME, playerID);
		set(HeosParameter.LEVEL, level);
	}

}
