/*
 * Turns a player-scoped message into a TrackChangedEvent that carries only the given player. The
 * command, parameters and payload are not read, so no track details travel with the event.
 */
package be.jalrovan.heosclient.serialization;

import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.TrackChangedEvent;
import be.jalrovan.audiointerface.exception.MessageDeserializationException;
import be.jalrovan.heosclient.domain.HeosPlayer;
import be.jalrovan.heosclient.protocol.CommandType;
import be.jalrovan.javahelperclasses.serialization.json.JsonElement;

public class TrackChangedEventDeserializer extends HeosPlayerEventDeserializer {
    @Override
    protected AudioEvent deserializePlayerEvent(HeosPlayer heosPlayer, CommandType commandType, String command,
                                                HeosParameters heosParameters, JsonElement payload) throws MessageDeserializationException {
        return new TrackChangedEvent(heosPlayer);
    }

    @Override
    public Class getDeserializedClass() {
        // Reports the event class this deserializer yields, as a raw Class.
        return TrackChangedEvent.class;
    }
}
