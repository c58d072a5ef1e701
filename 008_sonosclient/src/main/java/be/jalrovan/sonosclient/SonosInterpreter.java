/*
 * Decides whether domain objects carry the Sonos data that SonosMessageFactory later casts to and
 * reads. Each check requires the Sonos subtype plus the field the messages are built from, such as
 * an address, an object ID or a stream URI.
 */
package be.jalrovan.sonosclient;

import be.jalrovan.audiointerface.Interpreter;
import be.jalrovan.audiointerface.domain.AudioCollection;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.AudioSource;
import be.jalrovan.audiointerface.domain.AudioTrack;
import be.jalrovan.sonosclient.domain.SonosCollection;
import be.jalrovan.sonosclient.domain.SonosPlayer;
import be.jalrovan.sonosclient.domain.SonosTrack;
import be.jalrovan.sonosclient.domain.source.SonosSource;

public class SonosInterpreter implements Interpreter {

    @Override
    public boolean isValidAudioPlayer(AudioPlayer audioPlayer) {
        // A player needs a non-null address that also reports isSet. Otherwise messages addressed
        // to it would have no target.
        return audioPlayer instanceof SonosPlayer &&
                ((SonosPlayer) audioPlayer).getAddress() != null &&
                ((SonosPlayer) audioPlayer).getAddress().isSet();
    }

    @Override
    public boolean isValidAudioSource(AudioSource audioSource) {
        // The object ID is what SonosMessageFactory browses for this source.
        return audioSource instanceof SonosSource &&
                ((SonosSource) audioSource).getCollectionObjectID() != null;
    }

    @Override
    public boolean isValidAudioCollection(AudioCollection audioCollection) {
        // Because && binds before ||, ROOT_COLLECTION is valid whatever its type. Any other
        // collection must be a SonosCollection with a stream URI.
        return audioCollection instanceof SonosCollection &&
                ((SonosCollection) audioCollection).getStreamUri() != null || audioCollection == AudioCollection.ROOT_COLLECTION;
    }

    @Override
    public boolean isValidAudioTrack(AudioTrack audioTrack) {
        // A track is playable only with a stream URI, which createSetCurrentStreamMessage sends.
        return audioTrack instanceof SonosTrack &&
                ((SonosTrack) audioTrack).getStreamUri() != null;
    }
}
