package be.jalrovan.heosclient.serialization;

import be.jalrovan.audiointerface.communicator.io.SerializedMessageEnvelope;
import be.jalrovan.audiointerface.exception.MessageDeserializationException;
import be.jalrovan.audiointerface.message.Message;
import be.jalrovan.audiointerface.serialization.Deserializer;
import be.jalrovan.audiointerface.serialization.Serializer;
import be.jalrovan.heosclient.message.HeosMessage;
import be.jalrovan.heosclient.protocol.HeosParameter;
import be.jalrovan.javahelperclasses.serialization.json.JsonElement;

import java.util.Map;

public class HeosSerializer extends Serializer {

    /**
     * A nested lookup from command type text to a map, which in turn maps command text to either
     * one Class or a Class array.
     */
    private Map commandTypeMap = new CommandTypeMap();

    public String serialize(Message message) {
        HeosParameters heosParameters = ((HeosMessage) message).getHeosParameters();
        return "heos://" + ((HeosMessage) message).getCommandType() + "/" + ((HeosMessage) message).getCommand() + (heosParameters.isEmpty() ? "" : "?" + heosParameters.toString());
    }

    public Object parse(SerializedMessageEnvelope serializedMessageEnvelope) throws MessageDeserializationException {
        return serializedMessageEnvelope.getMessageData();
    }

    public Class[] getDeserializedClasses(Object eventData) {
        JsonElement jsonElement = (JsonElement)eventData;
        // The text before the first slash and the text after it are used unchanged, with no change
        // of case, as the two lookup keys.
        String[] commandField = jsonElement.getAsJsonObject().getAsJsonObject(HeosParameter.HEOS.toString()).getAsJsonPrimitive(HeosParameter.COMMAND.toString()).getValueAsString().split("/");
        return getDeserializedClasses(commandField[0], commandField[1]);
    }

    private Class[] getDeserializedClasses(String commandType, String command) {
        Map commandMap = (Map) commandTypeMap.get(commandType);
        if (commandMap == null)
            throw new IllegalArgumentException("Missing HEOS command type: " + commandType);

        Object mappedEventClass = commandMap.get(command);
        if (mappedEventClass == null)
            throw new IllegalArgumentException("Missing HEOS " + commandType + " command: " + command);

        // A single mapped class is wrapped in a one-element array, so callers always get an array;
        // a missing type, a missing command or any other value type throws.
        if (mappedEventClass instanceof Class) {
            return new Class[]{(Class) mappedEventClass};
        } else if (mappedEventClass instanceof Class[]) {
            return (Class[]) mappedEventClass;
        } else {
            throw new IllegalStateException("Command type map contains illegal value for (" + commandType + ", " + command + ")");
        }
    }

    public Deserializer[] deserializers() {
        // Creates new deserializer instances on every call.
        return new Deserializer[] {
                new PlayersEventDeserializer(),
                new AudioSourcesEventDeserializer(),
                new VolumeEventDeserializer(),
                new PlayerStateEventDeserializer(),
                new TrackChangedEventDeserializer(),
                new AudioCollectionOrTrackEventDeserializer(),
                new CurrentTrackDetailsEventDeserializer(),
                new ErrorEventDeserializer(),
                new SignedInEventDeserializer(),
                new NewAudioSourcesEventDeserializer(),
                new TrackProgressEventDeserializer(),
                new GroupEventDeserializer(),
        };
    }

}
