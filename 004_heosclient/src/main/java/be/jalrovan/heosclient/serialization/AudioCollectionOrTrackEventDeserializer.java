/*
 * Turns a browse-style payload, a JSON array, into one of three events: collections, tracks or
 * auxiliary sources. deserialize inspects only the first array element to pick the kind, then
 * hands the whole array to one of three private builders. Each builder walks the array in order
 * and fills a fixed-size result array by index. Player-scoped messages take the same path, because
 * deserializePlayerEvent ignores the player and delegates to deserialize. A payload it cannot
 * classify ends in an IllegalArgumentException rather than a MessageDeserializationException.
 */
package be.jalrovan.heosclient.serialization;

import be.jalrovan.audiointerface.domain.AudioCollection;
import be.jalrovan.audiointerface.domain.AudioSource;
import be.jalrovan.audiointerface.domain.AudioTrack;
import be.jalrovan.audiointerface.event.AudioCollectionsEvent;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.AudioSourcesEvent;
import be.jalrovan.audiointerface.event.AudioTracksEvent;
import be.jalrovan.audiointerface.exception.MessageDeserializationException;
import be.jalrovan.heosclient.domain.HeosCollection;
import be.jalrovan.heosclient.domain.HeosPlayer;
import be.jalrovan.heosclient.domain.HeosTrack;
import be.jalrovan.heosclient.domain.source.AuxInputSource;
import be.jalrovan.heosclient.protocol.CommandType;
import be.jalrovan.heosclient.protocol.HeosParameter;
import be.jalrovan.heosclient.protocol.HeosValue;
import be.jalrovan.javahelperclasses.serialization.json.JsonArray;
import be.jalrovan.javahelperclasses.serialization.json.JsonElement;
import be.jalrovan.javahelperclasses.serialization.json.JsonObject;

import java.util.ListIterator;

public class AudioCollectionOrTrackEventDeserializer extends HeosEventDeserializer {

    @Override
    protected AudioEvent deserialize(CommandType commandType, String command, HeosParameters heosParameters, JsonElement payload) throws MessageDeserializationException {
        JsonArray payloadArray = payload.getAsJsonArray();
        // An empty array gives nothing to classify and goes straight to the final else, which
        // throws.
        if (payloadArray.size() > 0) {
            // Only the first element decides the result type. A mixed array, such as a container
            // followed by a station, is built entirely by the branch the first element picks, so
            // every later element must carry the fields that branch reads.
            JsonObject firstObject = payloadArray.first().getAsJsonObject();
            if (firstObject.has(HeosParameter.CONTAINER.toString())) {
                String isContainer = firstObject.getAsJsonPrimitive(HeosParameter.CONTAINER.toString()).getValueAsString();
                // The container value is compared with the strings "yes" and "no"; any other
                // value, e.g. "true", throws.
                if (HeosParameter.YES.toString().equals(isContainer)) {
                    return deserializeCollections(payloadArray);
                } else if (HeosParameter.NO.toString().equals(isContainer)) {
                    return deserializeTracks(payloadArray);
                } else {
                    throw new IllegalArgumentException("Unsupported '" + HeosParameter.CONTAINER + "' value: " + isContainer);
                }
            } else if (firstObject.has(HeosParameter.TYPE.toString()) &&
                    firstObject.getAsJsonPrimitive(HeosParameter.TYPE.toString()).getValueAsString().equals(HeosValue.HEOS_SERVICE.toString())) {
                // Elements without a container field count as auxiliary sources only when their
                // type is "heos_service"; any other shape throws below.
                return deserializeAuxSources(payloadArray);
            } else {
                throw new IllegalArgumentException("Unexpected data type for object: " + firstObject);
            }
        } else {
            throw new IllegalArgumentException("Cannot parse payload: " + payload);
        }

    }

    @Override
    protected AudioEvent deserializePlayerEvent(HeosPlayer heosPlayer, CommandType commandType, String command, HeosParameters heosParameters, JsonElement payload) throws MessageDeserializationException {
        // The player argument is not used, so a player-scoped reply yields the same event as an
        // unscoped one.
        return deserialize(commandType, command, heosParameters, payload);
    }

    private AudioEvent deserializeCollections(JsonArray jsonCollections) {
        // Sized from the array up front, so index i stays in range as long as the iterator yields
        // exactly size() elements.
        AudioCollection[] collections = new HeosCollection[jsonCollections.size()];

        int i = 0;

        ListIterator jsonCollectionsIterator = jsonCollections.listIterator();
        while (jsonCollectionsIterator.hasNext()) {
            JsonObject jsonCollection = ((JsonElement)jsonCollectionsIterator.next()).getAsJsonObject();

            String collectionName = jsonCollection.getAsJsonPrimitive(HeosParameter.NAME.toString()).getValueAsString();
            String collectionID = jsonCollection.getAsJsonPrimitive(HeosParameter.CID.toString()).getValueAsString();

            // A null name or cid becomes an empty string, so every collection gets a non-null name
            // and ID; the middle argument is always null here.
            collections[i] = new HeosCollection(collectionName == null ? "" : collectionName, null, collectionID == null ? "" : collectionID);

            i++;
        }

        return new AudioCollectionsEvent(collections);
    }

    private AudioEvent deserializeTracks(JsonArray jsonTracks) {
        AudioTrack[] tracks = new AudioTrack[jsonTracks.size()];

        int i = 0;

        ListIterator jsonTracksIterator = jsonTracks.listIterator();
        while (jsonTracksIterator.hasNext()) {
            JsonObject jsonTrack = ((JsonElement)jsonTracksIterator.next()).getAsJsonObject();
            // Every track element must have a type, and only "station" is accepted. Its name
            // becomes the track title and its mid the ID, with the two middle arguments left null.
            if (!jsonTrack.has(HeosParameter.TYPE.toString())) {
                throw new IllegalArgumentException("Deserialization unimplemented: unknown object type");
            }
            String type = jsonTrack.getAsJsonPrimitive(HeosParameter.TYPE.toString()).getValueAsString();
            if (type.equals(HeosParameter.STATION.toString())) {
                String title = jsonTrack.getAsJsonPrimitive(HeosParameter.NAME.toString()).getValueAsString();
                String mid = jsonTrack.getAsJsonPrimitive(HeosParameter.MID.toString()).getValueAsString();

                tracks[i] = new HeosTrack(title, null, null, mid);
            } else {
                throw new IllegalArgumentException("Unknown type: " + type);
            }


            i++;
        }

        return new AudioTracksEvent(tracks);
    }

    private AudioEvent deserializeAuxSources(JsonArray jsonSources) {
        AudioSource[] sources = new AudioSource[jsonSources.size()];

        int i = 0;

        ListIterator jsonSourcesIterator = jsonSources.listIterator();
        while (jsonSourcesIterator.hasNext()) {
            JsonObject jsonSource = ((JsonElement)jsonSourcesIterator.next()).getAsJsonObject();

            String name = jsonSource.getAsJsonPrimitive(HeosParameter.NAME.toString()).getValueAsString();
            // The sid is read as an int, unlike the string cid and mid above, because ChildSource
            // takes a numeric ID.
            int sourceID = jsonSource.getAsJsonPrimitive(HeosParameter.SID.toString()).getValueAsInt();

            sources[i] = new AuxInputSource.ChildSource(name, sourceID);

            i++;
        }

        return new AudioSourcesEvent(sources);
    }

    /*
     * (non-Javadoc)
     * @see be.jalrovan.heosclient.serialization.HeosEventDeserializer#getDeserializedClass()
     */
    @Override
    public Class getDeserializedClass() {
        // Returns AudioCollectionsEvent.class whichever of the three event kinds deserialize
        // builds.
        return AudioCollectionsEvent.class;
    }
}
