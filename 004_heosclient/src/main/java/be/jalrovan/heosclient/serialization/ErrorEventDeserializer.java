/*
 * Builds an ErrorEvent from the ERROR parameter of the message text. The event is tied to the
 * resolved player when the text has a pid, and to no player otherwise.
 */
package be.jalrovan.heosclient.serialization;

import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.ErrorEvent;
import be.jalrovan.audiointerface.exception.MessageDeserializationException;
import be.jalrovan.heosclient.domain.HeosPlayer;
import be.jalrovan.heosclient.protocol.CommandType;
import be.jalrovan.heosclient.protocol.HeosParameter;
import be.jalrovan.javahelperclasses.serialization.json.JsonElement;

public class ErrorEventDeserializer extends HeosEventDeserializer {

    @Override
    protected AudioEvent deserialize(CommandType commandType, String command, HeosParameters heosParameters, JsonElement payload) throws MessageDeserializationException {
        // Without a pid there is no player, so the event is given null as its player.
        return deserializeErrorEvent(null, heosParameters);
    }

    @Override
    protected AudioEvent deserializePlayerEvent(HeosPlayer heosPlayer, CommandType commandType, String command, HeosParameters heosParameters, JsonElement payload) throws MessageDeserializationException {
        return deserializeErrorEvent(heosPlayer, heosParameters);
    }

    private static AudioEvent deserializeErrorEvent(AudioPlayer audioPlayer, HeosParameters heosParameters) {
        // The ERROR parameter must be present: get returns null for a missing key, and the
        // toString call then throws a NullPointerException, which the base deserialize wraps.
        String error = heosParameters.get(HeosParameter.ERROR).toString();
        return new ErrorEvent(audioPlayer, error);
    }

    @Override
    public Class getDeserializedClass() {
        return ErrorEvent.class;
    }
}
