/*
 * Builds a SET_MUTE player message for one player, mapping muted true to the ON value and false to
 * OFF under STATE.
 */
package be.jalrovan.heosclient.message;

import be.jalrovan.heosclient.protocol.HeosParameter;
import be.jalrovan.heosclient.protocol.HeosValue;
import be.jalrovan.heosclient.protocol.PlayerCommand;

public class MuteMessage extends PlayerMessage implements be.jalrovan.audiointerface.message.MuteMessage {

	public MuteMessage(int playerID, boolean muted) {
		super(PlayerCommand.SET_MUTE, playerID);
		set(HeosParameter.STATE, muted ? HeosValue.ON : HeosValue.OFF);
	}

}
