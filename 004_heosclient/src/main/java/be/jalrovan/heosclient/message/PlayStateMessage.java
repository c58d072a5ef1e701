/*
 * Base for changes of play state: a SET_PLAY_STATE player message whose STATE is the given value,
 * such as PLAY, PAUSE or STOP.
 */
package be.jalrovan.heosclient.message;

import be.jalrovan.heosclient.protocol.HeosParameter;
import be.jalrovan.heosclient.protocol.HeosValue;
import be.jalrovan.heosclient.protocol.PlayerCommand;

abstract class PlayStateMessage extends PlayerMessage {

    PlayStateMessage(int playerID, HeosValue state) {
        super(PlayerCommand.SET_PLAY_STATE, playerID);
        set(HeosParameter.STATE, state);
    }

}
