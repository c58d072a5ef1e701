/*
 * Turns the STATE parameter of a player's message text into a PlayerStateEvent. The event holds
 * the confirmed new state and the player's state as it stood before this message. A pid is
 * required, because the class extends the player-only base.
 */
package be.jalrovan.heosclient.serialization;

import be.jalrovan.audiointerface.domain.PlayerState;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.PlayerStateEvent;
import be.jalrovan.audiointerface.exception.MessageDeserializationException;
import be.jalrovan.heosclient.domain.HeosPlayer;
import be.jalrovan.heosclient.protocol.CommandType;
import be.jalrovan.heosclient.protocol.HeosParameter;
import be.jalrovan.heosclient.protocol.HeosValue;
import be.jalrovan.javahelperclasses.serialization.json.JsonElement;

public class PlayerStateEventDeserializer extends HeosPlayerEventDeserializer {

    @Override
    protected AudioEvent deserializePlayerEvent(HeosPlayer heosPlayer, CommandType commandType, String command, HeosParameters heosParameters, JsonElement payload) throws MessageDeserializationException {
        // A missing STATE parameter makes toString throw a NullPointerException, which the base
        // deserialize wraps.
        String playerStateText = heosParameters.get(HeosParameter.STATE).toString();
        PlayerState playerState;
        if (HeosValue.PLAY.toString().equals(playerStateText)) {
            playerState = PlayerState.PLAYING_CONFIRMED;
        } else if (HeosValue.PAUSE.toString().equals(playerStateText)) {
            playerState = PlayerState.PAUSED_CONFIRMED;
        } else if (HeosValue.STOP.toString().equals(playerStateText)) {
            playerState = PlayerState.STOPPED_OR_OFF_CONFIRMED;
        } else if (HeosValue.UNKNOWN.toString().equals(playerStateText)) {
            playerState = PlayerState.STOPPED_OR_OFF_CONFIRMED;
        } else {
            throw new IllegalArgumentException("Unknown player state: " + playerStateText );
        }
        // The player's current state is read here, before any handler sees this event, and is
        // passed alongside the new state.
        return new PlayerStateEvent(heosPlayer, playerState, heosPlayer.getCurrentPlayerState());
    }

    @Override
    public Class getDeserializedClass() {
        return PlayerStateEvent.class;
    }
}
