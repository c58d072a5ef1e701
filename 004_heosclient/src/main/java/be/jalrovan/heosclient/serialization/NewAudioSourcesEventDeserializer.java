/*
 * Answers any message it receives with a fresh NewAudioSourcesEvent. The command, parameters and
 * payload are ignored, so the event carries no source data of its own.
 */
package be.jalrovan.heosclient.serialization;

import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.NewAudioSourcesEvent;
import be.jalrovan.audiointerface.exception.MessageDeserializationException;
import be.jalrovan.heosclient.domain.HeosPlayer;
import be.jalrovan.heosclient.protocol.CommandType;
import be.jalrovan.javahelperclasses.serialization.json.JsonElement;

public class NewAudioSourcesEventDeserializer extends HeosEventDeserializer {

    @Override
    protected AudioEvent deserialize(CommandType commandType, String command, HeosParameters heosParameters, JsonElement payload) throws MessageDeserializationException {
        return new NewAudioSourcesEvent();
    }

    @Override
    protected AudioEvent deserializePlayerEvent(HeosPlayer heosPlayer, CommandType commandType, String command, HeosParameters heosParameters, JsonElement payload) throws MessageDeserializationException {
        // A message with a pid gets the same result; the base class resolves the player, but the
        // player is not used.
        return deserialize(commandType, command, heosParameters, payload);
    }

    @Override
    public Class getDeserializedClass() {
        return NewAudioSourcesEvent.class;
    }
}
