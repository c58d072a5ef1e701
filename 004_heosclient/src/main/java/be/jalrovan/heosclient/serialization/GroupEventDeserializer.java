/*
 * Handles two group commands. A groups-changed notification yields a bare NoSuchPlayerEvent. A
 * get-players response is walked entry by entry, and its players are sorted into HeosGroups by
 * group ID. Players are found through the base class lookup, so a group only gains players already
 * present in the shared player collection.
 */
package be.jalrovan.heosclient.serialization;

import be.jalrovan.audiointerface.domain.AudioGroup;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.GroupEvent;
import be.jalrovan.audiointerface.event.NoSuchPlayerEvent;
import be.jalrovan.audiointerface.exception.MessageDeserializationException;
import be.jalrovan.audiointerface.exception.NoSuchPlayerException;
import be.jalrovan.heosclient.domain.HeosGroup;
import be.jalrovan.heosclient.domain.HeosPlayer;
import be.jalrovan.heosclient.protocol.CommandType;
import be.jalrovan.heosclient.protocol.EventType;
import be.jalrovan.heosclient.protocol.HeosParameter;
import be.jalrovan.heosclient.protocol.PlayerCommand;
import be.jalrovan.javahelperclasses.serialization.json.JsonArray;
import be.jalrovan.javahelperclasses.serialization.json.JsonElement;
import be.jalrovan.javahelperclasses.serialization.json.JsonObject;

import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;

public class GroupEventDeserializer extends HeosEventDeserializer {

    @Override
    protected AudioEvent deserialize(CommandType commandType, String command, HeosParameters heosParameters, JsonElement payload) throws MessageDeserializationException {
        // No payload is read for the groups-changed notification; only the event type is returned.
        if (command.equals(EventType.GROUPS_CHANGED.toString())) {
            return new NoSuchPlayerEvent();

        } else if (command.equals(PlayerCommand.GET_PLAYERS.toString())) {
            return deserializeGroups((JsonArray) payload);

        } else {
            throw new IllegalArgumentException("Unsupported command " + command + " in GroupEvent deserializer");
        }
    }

    @Override
    protected AudioEvent deserializePlayerEvent(HeosPlayer heosPlayer, CommandType commandType, String command, HeosParameters heosParameters, JsonElement payload) throws MessageDeserializationException {
        // A pid in the message text makes no difference here; the resolved player is dropped and
        // the same command dispatch runs.
        return deserialize(commandType, command, heosParameters, payload);
    }

    private AudioEvent deserializeGroups(JsonArray serializedPlayers) {
        // The TreeMap is keyed by Integer group ID, so every entry sharing an ID lands in one
        // HeosGroup, and the array built below lists groups in ascending ID order.
        Map groupMap = new TreeMap();
        // Example: entries {gid 7, pid 1}, {pid 2} and {gid 3, pid 4} give two groups, 3 holding
        // player 4 and 7 holding player 1; the entry without a gid is skipped.
        for (ListIterator serializedPlayerIterator = serializedPlayers.listIterator(); serializedPlayerIterator.hasNext(); ) {
            JsonObject serializedPlayer = (JsonObject) serializedPlayerIterator.next();
            JsonElement gidElement = serializedPlayer.get(HeosParameter.GID.toString());
            if (gidElement != null) {
                Integer gid = gidElement.getAsJsonPrimitive().getValueAsInt();
                HeosGroup heosGroup = (HeosGroup) groupMap.get(gid);
                if (heosGroup == null) {
                    heosGroup = new HeosGroup(gid);
                    groupMap.put(gid, heosGroup);
                }

                int heosPlayerId = serializedPlayer.getAsJsonPrimitive(HeosParameter.PID.toString()).getValueAsInt();
                // An unknown pid only drops that one player; its group has already been created,
                // so a group can end up with no members.
                try {
                    HeosPlayer player = findHeosPlayer(heosPlayerId);
                    heosGroup.addMember(player);
                } catch (NoSuchPlayerException noSuchPlayerException) {
                    // Player not known yet; it is left out of the group
                }
            }
        }

        AudioGroup[] groups = new AudioGroup[groupMap.size()];
        int counter = 0;
        for (Iterator i = groupMap.entrySet().iterator(); i.hasNext();) {
            groups[counter++] = (HeosGroup) ((Map.Entry) i.next()).getValue();
        }
        return new GroupEvent(groups);
    }

    @Override
    public Class getDeserializedClass() {
        return GroupEvent.class;
    }
}
