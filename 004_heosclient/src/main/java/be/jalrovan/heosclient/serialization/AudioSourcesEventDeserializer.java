/*
 * Builds an AudioSourcesEvent from a JSON array of source entries, each with a name and a numeric
 * sid. deserialize walks the array in order and passes each name and sid to createAndUpdateSource.
 * That method maps known names to the instance returned by the matching source class's
 * getInstance, and wraps any other name in a new OtherSource. Player-scoped messages take the same
 * path through deserializePlayerEvent.
 */
package be.jalrovan.heosclient.serialization;

import be.jalrovan.audiointerface.domain.AudioSource;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.AudioSourcesEvent;
import be.jalrovan.audiointerface.exception.MessageDeserializationException;
import be.jalrovan.audiointerface.util.Logger;
import be.jalrovan.heosclient.domain.HeosPlayer;
import be.jalrovan.heosclient.domain.source.AuxInputSource;
import be.jalrovan.heosclient.domain.source.DeezerSource;
import be.jalrovan.heosclient.domain.source.HeosSource;
import be.jalrovan.heosclient.domain.source.OtherSource;
import be.jalrovan.heosclient.domain.source.TuneInSource;
import be.jalrovan.heosclient.domain.source.UsbSource;
import be.jalrovan.heosclient.protocol.CommandType;
import be.jalrovan.heosclient.protocol.HeosParameter;
import be.jalrovan.javahelperclasses.serialization.json.JsonArray;
import be.jalrovan.javahelperclasses.serialization.json.JsonElement;
import be.jalrovan.javahelperclasses.serialization.json.JsonObject;

import java.util.ListIterator;

public class AudioSourcesEventDeserializer extends HeosEventDeserializer {

    @Override
    protected AudioEvent deserialize(CommandType commandType, String command, HeosParameters heosParameters, JsonElement payload) throws MessageDeserializationException {
        JsonArray jsonSources = payload.getAsJsonArray();
        // The array is a HeosSource[] behind an AudioSource[] reference. createAndUpdateSource
        // only ever returns HeosSource objects, so every store into it succeeds.
        AudioSource[] sources = new HeosSource[jsonSources.size()];

        int i = 0;

        ListIterator jsonSourcesIterator = jsonSources.listIterator();
        while (jsonSourcesIterator.hasNext()) {
            JsonObject jsonSource = ((JsonElement) jsonSourcesIterator.next()).getAsJsonObject();

            String sourceName = jsonSource.getAsJsonPrimitive(HeosParameter.NAME.toString()).getValueAsString();
            int sourceID = jsonSource.getAsJsonPrimitive(HeosParameter.SID.toString()).getValueAsInt();

            // Entries keep the order of the JSON array, and an empty array yields an event with no
            // sources.
            sources[i] = createAndUpdateSource(sourceName, sourceID);

            i++;
        }

        return new AudioSourcesEvent(sources);
    }

    @Override
    protected AudioEvent deserializePlayerEvent(HeosPlayer heosPlayer, CommandType commandType, String command, HeosParameters heosParameters, JsonElement payload) throws MessageDeserializationException {
        return deserialize(commandType, command, heosParameters, payload);
    }

    private AudioSource createAndUpdateSource(String sourceName, int sourceID) {

        HeosSource heosSource;

        // Names are matched exactly and case-sensitively: "Favorites" yields TuneInSource and
        // "Playlists" yields UsbSource. Any other spelling, e.g. "favorites", falls through to
        // OtherSource.
        if (sourceName.equals("Deezer")) {
            heosSource = DeezerSource.getInstance();
        } else if (sourceName.equals("Favorites")) {
            heosSource = TuneInSource.getInstance();
        } else if (sourceName.equals("Playlists")) {
            heosSource = UsbSource.getInstance();
        } else if (sourceName.equals("AUX Input")) {
            heosSource = AuxInputSource.getInstance();
        } else {
            // An unrecognised name is logged at debug level and still produces a source, so the
            // event keeps one entry per array element.
            Logger.debug("HEOS Unknown source " + sourceName);

            heosSource = new OtherSource(sourceName, sourceID);
        }

        // The sid is written only when the source has none yet, so an instance that already
        // carries an ID keeps it. For example, if getInstance returns the same Deezer object first
        // for sid 1 and later for sid 5, it stays 1.
        if (heosSource.getSourceID() == null) {
            heosSource.setSourceID(sourceID);
        }

        return heosSource;
    }

    /*
    * (non-Javadoc)
    * @see be.jalrovan.heosclient.serialization.HeosEventDeserializer#getDeserializedClass()
    */
    @Override
    public Class getDeserializedClass() {
        return AudioSourcesEvent.class;
    }
}
