/*
 * Maps a signed-in message to an empty SignedInEvent without reading the command, parameters or
 * payload. The player-scoped path delegates to the same method, so both produce an identical
 * event.
 */
package be.jalrovan.heosclient.serialization;

import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.SignedInEvent;
import be.jalrovan.audiointerface.exception.MessageDeserializationException;
import be.jalrovan.heosclient.domain.HeosPlayer;
import be.jalrovan.heosclient.protocol.CommandType;
import be.jalrovan.javahelperclasses.serialization.json.JsonElement;

public class SignedInEventDeserializer extends HeosEventDeserializer {
    @Override
    protected AudioEvent deserialize(CommandType commandType, String command, HeosParameters heosParameters, JsonElement payload) throws MessageDeserializationException {
        return new SignedInEvent();
    }

    @Override
    protected AudioEvent deserializePlayerEvent(HeosPlayer heosPlayer, CommandType commandType, String command, HeosParameters heosParameters, JsonElement payload) throws MessageDeserializationException {
        // heosPlayer is dropped here, so the resulting event names no player.
        return deserialize(commandType, command, heosParameters, payload);
    }

    @Override
    public Class getDeserializedClass() {
        return SignedInEvent.class;
    }
}
