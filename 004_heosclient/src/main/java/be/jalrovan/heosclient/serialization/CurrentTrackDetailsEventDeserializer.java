/*
 * Turns a player's now-playing payload into a CurrentTrackDetailsEvent. The payload's type field
 * decides which keys fill the track's name, artist, collection and media ID. Its sid field is
 * matched against the shared audio source collection. The class extends the player-only base, so
 * it runs only when the message text carries a pid that the base class has already turned into a
 * HeosPlayer.
 */
package be.jalrovan.heosclient.serialization;

import be.jalrovan.audiointerface.domain.AudioSource;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.CurrentTrackDetailsEvent;
import be.jalrovan.audiointerface.exception.MessageDeserializationException;
import be.jalrovan.heosclient.domain.HeosPlayer;
import be.jalrovan.heosclient.domain.HeosTrack;
import be.jalrovan.heosclient.domain.source.HeosSource;
import be.jalrovan.heosclient.domain.source.TuneInSource;
import be.jalrovan.heosclient.protocol.CommandType;
import be.jalrovan.heosclient.protocol.HeosParameter;
import be.jalrovan.javahelperclasses.serialization.json.JsonElement;
import be.jalrovan.javahelperclasses.serialization.json.JsonObject;

public class CurrentTrackDetailsEventDeserializer extends HeosPlayerEventDeserializer {

    @Override
    protected AudioEvent deserializePlayerEvent(HeosPlayer heosPlayer, CommandType commandType, String command, HeosParameters heosParameters, JsonElement payload) throws MessageDeserializationException {
        JsonObject trackDetails = payload.getAsJsonObject();

        String trackName;
        String artistName;
        String collectionName;
        String mediaID;
        String type = trackDetails.getAsJsonPrimitive(HeosParameter.TYPE.toString()).getValueAsString();
        if (HeosParameter.SONG.toString().equals(type)) {
            trackName = trackDetails.getAsJsonPrimitive(HeosParameter.SONG.toString()).getValueAsString();
            artistName = trackDetails.getAsJsonPrimitive(HeosParameter.ARTIST.toString()).getValueAsString();
            collectionName = trackDetails.getAsJsonPrimitive(HeosParameter.ALBUM.toString()).getValueAsString();
            mediaID = trackDetails.getAsJsonPrimitive(HeosParameter.MID.toString()).getValueAsString();
        } else if (HeosParameter.STATION.toString().equals(type)) {
            // For a station, the station name becomes the track name and the song field fills the
            // collection slot. A station payload therefore maps to (station, artist, song, mid),
            // where a song payload maps to (song, artist, album, mid).
            trackName = trackDetails.getAsJsonPrimitive(HeosParameter.STATION.toString()).getValueAsString();
            artistName = trackDetails.getAsJsonPrimitive(HeosParameter.ARTIST.toString()).getValueAsString();
            collectionName = trackDetails.getAsJsonPrimitive(HeosParameter.SONG.toString()).getValueAsString();
            mediaID = trackDetails.getAsJsonPrimitive(HeosParameter.MID.toString()).getValueAsString();
        } else {
            // Any other type text stops here; the base deserialize catches this exception and
            // rethrows it as a MessageDeserializationException.
            throw new IllegalArgumentException("Unknown type: " + type);
        }
        int audioSourceID = trackDetails.getAsJsonPrimitive(HeosParameter.SID.toString()).getValueAsInt();
        return new CurrentTrackDetailsEvent(heosPlayer, findAudioSource(audioSourceID), new HeosTrack(trackName, artistName, collectionName, mediaID));
    }

    @Override
    public Class getDeserializedClass() {
        return CurrentTrackDetailsEvent.class;
    }

    /**
     * Scans the collection for the first HeosSource whose non-null source ID equals the sid,
     * skipping entries with a null ID. A match named "TuneIn" is swapped for the TuneInSource
     * singleton and any other match is returned as is. No match gives null, and the event receives
     * that null as its source.
     */
    private AudioSource findAudioSource(int requestedSourceID) {
        for (Object audioSource : getAudioSourceCollection().getAudioSources()) {
            if (((HeosSource) audioSource).getSourceID() != null
                    && ((HeosSource) audioSource).getSourceID().intValue() == requestedSourceID) {
                if (((AudioSource) audioSource).getName().equals("TuneIn")) {
                    return TuneInSource.getInstance();
                } else {
                    return (HeosSource) audioSource;
                }
            }
        }
        return null;
    }
}
