/*
 * Builds a VolumeEvent for one player from the LEVEL parameter and an optional MUTE parameter.
 * When MUTE is present it decides the mute flag; otherwise the player's current mute state carries
 * over.
 */
package be.jalrovan.heosclient.serialization;

import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.VolumeEvent;
import be.jalrovan.audiointerface.exception.MessageDeserializationException;
import be.jalrovan.heosclient.domain.HeosPlayer;
import be.jalrovan.heosclient.protocol.CommandType;
import be.jalrovan.heosclient.protocol.HeosParameter;
import be.jalrovan.heosclient.protocol.HeosValue;
import be.jalrovan.javahelperclasses.serialization.json.JsonElement;

public class VolumeEventDeserializer extends HeosPlayerEventDeserializer {
    @Override
    protected AudioEvent deserializePlayerEvent(HeosPlayer heosPlayer, CommandType commandType, String command,
                                                HeosParameters heosParameters, JsonElement payload) throws MessageDeserializationException {
        // LEVEL is parsed the same way, so non-integer text throws NumberFormatException. Without
        // a mute parameter (a get_volume reply) the player's mute stays as it is.
        Object mute = heosParameters.get(HeosParameter.MUTE);
        // mute counts as true only when its text exactly equals the string form of HeosValue.ON;
        // any other text gives false.
        return new VolumeEvent(heosPlayer, Integer.parseInt(heosParameters.get(HeosParameter.LEVEL).toString()),
                mute == null ? heosPlayer.isMuted() : HeosValue.ON.toString().equals(mute.toString()));
    }

    @Override
    public Class getDeserializedClass() {
        return VolumeEvent.class;
    }
}
