/*
 * Builds a SET_PLAY_MODE player message that sets shuffle and repeat together, so both must be
 * given even when only one changes.
 */
package be.jalrovan.heosclient.message;

import be.jalrovan.heosclient.protocol.HeosParameter;
import be.jalrovan.heosclient.protocol.HeosValue;
import be.jalrovan.heosclient.protocol.PlayerCommand;

public class SetShuffleAndRepeatMessage extends PlayerMessage implements be.jalrovan.audiointerface.message.SetShuffleAndRepeatMessage {

	public SetShuffleAndRepeatMessage(int playerID, boolean shuffle, boolean repeat) {
		super(PlayerCommand.SET_PLAY_MODE, playerID);
		set(HeosParameter.SHUFFLE, shuffle ? HeosValue.ON : HeosValue.OFF);
		set(HeosParameter.REPEAT, repeat ? HeosValue.REPEAT_DEFAULT : HeosValue.OFF);
	}

}
