/*
 * Base for the HEOS event deserializers; it takes one incoming JSON message. Failed requests and
 * command fields without a slash are ignored, and a "command under process" reply becomes an
 * under-load event. Otherwise the message text is parsed into HeosParameters and passed, with the
 * payload, to a subclass hook. A pid in that text picks deserializePlayerEvent, with the player
 * looked up in the shared player collection; without a pid, deserialize is called. Exceptions
 * thrown along this path leave as a MessageDeserializationException.
 */
package be.jalrovan.heosclient.serialization;

import be.jalrovan.audiointerface.communicator.io.SerializedMessageEnvelope;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.AudioSystemUnderLoadEvent;
import be.jalrovan.audiointerface.event.IgnoredEvent;
import be.jalrovan.audiointerface.exception.MessageDeserializationException;
import be.jalrovan.audiointerface.exception.NoSuchPlayerException;
import be.jalrovan.audiointerface.serialization.Deserializer;
import be.jalrovan.audiointerface.util.Logger;
import be.jalrovan.heosclient.domain.HeosPlayer;
import be.jalrovan.heosclient.message.HeosMessage;
import be.jalrovan.heosclient.protocol.CommandType;
import be.jalrovan.heosclient.protocol.HeosParameter;
import be.jalrovan.heosclient.protocol.HeosValue;
import be.jalrovan.heosclient.util.HeosUtil;
import be.jalrovan.javahelperclasses.serialization.json.JsonElement;
import be.jalrovan.javahelperclasses.serialization.json.JsonObject;

public abstract class HeosEventDeserializer extends Deserializer {

    public AudioEvent deserialize(SerializedMessageEnvelope message) throws MessageDeserializationException {
        try {
            JsonObject messageJsonObject = ((JsonElement) message.getMessageData()).getAsJsonObject();
            JsonObject heos = messageJsonObject.getAsJsonObject(HeosParameter.HEOS.toString());
            // A message without a result field skips this check and is handled like a successful
            // one.
            if (heos.has(HeosParameter.RESULT.toString())) {
                String result = heos.getAsJsonPrimitive(HeosParameter.RESULT.toString()).getValueAsString();
                // A failed request is logged with its command and message text and answered with
                // the shared IgnoredEvent.DUMMY_EVENT, not an exception.
                if (!HeosValue.SUCCESS.toString().equals(result)) {
                    Logger.warn("HEOS couldn't process request: " + heos.getAsJsonPrimitive(HeosParameter.COMMAND.toString()).getValueAsString() + " -> " + heos.getAsJsonPrimitive(HeosParameter.MESSAGE.toString()).getValueAsString() + " (" + result + ")");
                    return IgnoredEvent.DUMMY_EVENT;
                }
            }

            HeosCommand heosCommand = getHeosCommand(heos.getAsJsonPrimitive(HeosParameter.COMMAND.toString()).getValueAsString());
            if (heosCommand == null) {
                return IgnoredEvent.DUMMY_EVENT;
            }

            String messageText = heos.has(HeosParameter.MESSAGE.toString()) ? heos.getAsJsonPrimitive(HeosParameter.MESSAGE.toString()).getValueAsString() : "";
            // This text marks a request the device has not finished; the event wraps a new
            // HeosMessage built only from the command type and command.
            if (messageText.contains("command under process")) {
                return new AudioSystemUnderLoadEvent(new HeosMessage(heosCommand.commandType, heosCommand.command));
            } else {
                HeosParameters messageParameters = HeosUtil.parseHeosParameters(messageText);
                JsonElement payload = messageJsonObject.get(HeosParameter.PAYLOAD.toString());
                return deserializeHeosPayloadAndMessage(messageParameters, payload, heosCommand.commandType, heosCommand.command);
            }
        } catch (Exception e) {
            throw new MessageDeserializationException("HEOS Event deserialize error " + e.getMessage());
        }
    }

    /**
     * Splits the command field at slashes. For "a/b", the type is CommandType.valueOf("A") and the
     * command is "b". Text without a slash is logged and returns null, so the message is ignored.
     * A type with no matching constant makes valueOf throw.
     */
    private HeosCommand getHeosCommand(String commandFieldString) {
        String[] commandField = commandFieldString.split("/");
        if (commandField.length < 2) {
            Logger.warn("HEOS message could not be interpreted (command-type or command missing): " + commandFieldString);
            return null;
        } else {
            return new HeosCommand(CommandType.valueOf(commandField[0].toUpperCase()), commandField[1]);
        }
    }

    private AudioEvent deserializeHeosPayloadAndMessage(HeosParameters messageParameters, JsonElement payload, CommandType commandType, String command) throws MessageDeserializationException {
        // When the text has a pid, the player hook is used; an unknown pid fails the whole message
        // rather than falling back to the player-less hook.
        if (messageParameters.contains(HeosParameter.PID)) {
            int playerID = Integer.parseInt(messageParameters.get(HeosParameter.PID).toString());
            try {
                return deserializePlayerEvent(findHeosPlayer(playerID), commandType, command, messageParameters, payload);
            } catch (NoSuchPlayerException e) {
                throw new MessageDeserializationException("HEOS Player not found " + e.getMessage(), e);
            }
        }
        return deserialize(commandType, command, messageParameters, payload);
    }

    /**
     * Scans the player collection for a matching non-null player ID. Along the way it records each
     * player as name-id, giving text such as "name-3 name-null ", which goes into the warning
     * logged when nothing matches.
     */
    protected HeosPlayer findHeosPlayer(int playerID) throws NoSuchPlayerException {
        StringBuilder playerIDs = new StringBuilder();
        for (Object audioPlayer : getAudioPlayerCollection().getAudioPlayers()) {
            Integer candidatePlayerID = ((HeosPlayer) audioPlayer).getPlayerID();
            if (candidatePlayerID != null && candidatePlayerID.intValue() == playerID)
                return (HeosPlayer) audioPlayer;
            playerIDs.append(((HeosPlayer) audioPlayer).getName()).append("-").append(candidatePlayerID).append(" ");
        }
        Logger.warn("HEOS ID " + playerID + " not  found in " + playerIDs.toString());
        throw new NoSuchPlayerException("Player with ID " + playerID + " not (yet) found");
    }

    protected abstract AudioEvent deserialize(CommandType commandType, String command, HeosParameters heosParameters, JsonElement payload) throws MessageDeserializationException;

    protected abstract AudioEvent deserializePlayerEvent(HeosPlayer heosPlayer, CommandType commandType, String command, HeosParameters heosParameters, JsonElement payload) throws MessageDeserializationException;

    /**
     * Keeps the command type and command together on their way from getHeosCommand to the
     * dispatch.
     */
    private class HeosCommand {
        private final CommandType commandType;
        private final String command;

        HeosCommand(CommandType commandType, String command) {
            this.commandType = commandType;
            this.command = command;
        }
    }


}
