/*
 * Builds a TrackProgressEvent for one player from the CUR_POS and DURATION message parameters,
 * each read as text and parsed to int.
 */
package be.jalrovan.heosclient.serialization;

import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.TrackProgressEvent;
import be.jalrovan.audiointerface.exception.MessageDeserializationException;
import be.jalrovan.heosclient.domain.HeosPlayer;
import be.jalrovan.heosclient.protocol.CommandType;
import be.jalrovan.heosclient.protocol.HeosParameter;
import be.jalrovan.javahelperclasses.serialization.json.JsonElement;

public class TrackProgressEventDeserializer extends HeosPlayerEventDeserializer {
    @Override
    protected AudioEvent deserializePlayerEvent(HeosPlayer heosPlayer, CommandType commandType, String command,
                                                HeosParameters heosParameters, JsonElement payload) throws MessageDeserializationException {
        // Each value is turned into text and parsed, so text that is not a plain integer throws
        // NumberFormatException, which is not caught here. For example, CUR_POS "15000" and
        // DURATION "240000" give currentPosition 15000 and trackLength 240000.
        int currentPosition = Integer.parseInt(heosParameters.get(HeosParameter.CUR_POS).toString());
        int trackLength = Integer.parseInt(heosParameters.get(HeosParameter.DURATION).toString());
        return new TrackProgressEvent(heosPlayer, currentPosition, trackLength);
    }

    @Override
    public Class getDeserializedClass() {
        return TrackProgressEvent.class;
    }
}
