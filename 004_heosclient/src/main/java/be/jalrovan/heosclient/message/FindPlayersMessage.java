/*
 * Builds the player message that lists players; it targets no single player.
 */
package be.jalrovan.heosclient.message;

import be.jalrovan.heosclient.protocol.PlayerCommand;

public class FindPlayersMessage extends PlayerMessage implements be.jalrovan.audiointerface.message.FindPlayersMessage {

    public FindPlayersMessage() {
        // Passing null still sets a PID entry, with a null value.
        super(PlayerCommand.GET_PLAYERS, null);
    }

}
