/*
 * Base for deserializers that need a player: its player-less hook always throws, so their messages
 * must carry a pid that the base class can resolve to a HeosPlayer.
 */
package be.jalrovan.heosclient.serialization;

import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.exception.MessageDeserializationException;
import be.jalrovan.heosclient.protocol.CommandType;
import be.jalrovan.javahelperclasses.serialization.json.JsonElement;

public abstract class HeosPlayerEventDeserializer extends HeosEventDeserializer {

    protected AudioEvent deserialize(CommandType commandType, String command, HeosParameters heosParameters, JsonElement payload) throws MessageDeserializationException {
        throw new MessageDeserializationException("HEOS Player required to deserialize " + getDeserializedClass());
    }
}
