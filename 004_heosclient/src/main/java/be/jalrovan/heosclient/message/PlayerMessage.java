/*
 * Base for PLAYER command messages; each one gets a PID entry.
 */
package be.jalrovan.heosclient.message;

import be.jalrovan.heosclient.protocol.CommandType;
import be.jalrovan.heosclient.protocol.HeosParameter;
import be.jalrovan.heosclient.protocol.PlayerCommand;

public abstract class PlayerMessage extends HeosMessage {

	/**
	 * Takes an Integer rather than an int so that callers such as FindPlayersMessage can pass null
	 * when there is no target player.
	 */
	public PlayerMessage(PlayerCommand command, Integer playerID) {
		super(CommandType.PLAYER, command.toString());
        set(HeosParameter.PID, playerID);
	}

}
