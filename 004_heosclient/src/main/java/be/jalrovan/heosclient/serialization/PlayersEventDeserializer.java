/*
 * Turns a payload holding a JSON array of player objects into one AudioPlayersEvent, reading each
 * object's name, pid and ip fields into a HeosPlayer. The player-scoped entry point ignores the
 * player it is given and delegates to the same array parsing, so both paths yield the same event.
 * Any exception raised along the way is rethrown as MessageDeserializationException.
 */
package be.jalrovan.heosclient.serialization;

import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.AudioPlayersEvent;
import be.jalrovan.audiointerface.exception.MessageDeserializationException;
import be.jalrovan.heosclient.domain.HeosPlayer;
import be.jalrovan.heosclient.protocol.CommandType;
import be.jalrovan.heosclient.protocol.HeosParameter;
import be.jalrovan.javahelperclasses.serialization.json.JsonArray;
import be.jalrovan.javahelperclasses.serialization.json.JsonElement;
import be.jalrovan.javahelperclasses.serialization.json.JsonObject;

import java.util.ListIterator;

public class PlayersEventDeserializer extends HeosEventDeserializer {
    @Override
    protected AudioEvent deserialize(CommandType commandType, String command, HeosParameters heosParameters, JsonElement payload) throws MessageDeserializationException {
        try {
            JsonArray jsonPlayers = payload.getAsJsonArray();

            // The array is sized from the JSON array up front, and i advances in step with the
            // iterator, so slots fill in order; an empty array gives an event with zero players.
            HeosPlayer[] players = new HeosPlayer[jsonPlayers.size()];
            int i = 0;
            for (ListIterator<JsonElement> jsonPlayersIterator = jsonPlayers.listIterator(); jsonPlayersIterator.hasNext(); ) {
                JsonObject jsonPlayer = jsonPlayersIterator.next().getAsJsonObject();
                // Keys are the string forms of HeosParameter constants; an exception on any one
                // entry jumps to the catch, so a partial list is never returned.
                players[i] = new HeosPlayer(jsonPlayer.getAsJsonPrimitive(HeosParameter.NAME.toString()).getValueAsString(),
                        jsonPlayer.getAsJsonPrimitive(HeosParameter.PID.toString()).getValueAsInt(),
                        jsonPlayer.getAsJsonPrimitive(HeosParameter.IP.toString()).getValueAsString());
                i += 1;
            }

            return new AudioPlayersEvent(players);

        } catch (Exception e) {
            // Every exception is caught, including a payload that is not an array, and only its
            // message text is kept.
            throw new MessageDeserializationException("HEOS deserialize error " + e.getMessage());
        }

    }

    @Override
    protected AudioEvent deserializePlayerEvent(HeosPlayer heosPlayer, CommandType commandType, String command, HeosParameters heosParameters, JsonElement payload) throws MessageDeserializationException {
        // heosPlayer is ignored because the player list does not depend on which player the
        // message names.
        return deserialize(commandType, command, heosParameters, payload);
    }

    @Override
    public Class getDeserializedClass() {
        return AudioPlayersEvent.class;
    }
}
