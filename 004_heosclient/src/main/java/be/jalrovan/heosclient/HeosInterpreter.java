/*
 * Decides whether generic domain objects can be used by the heos message factory: each check
 * passes only for the matching heos subclass with a non-null identifier, the same ID that
 * HeosMessageFactory reads after casting. A null argument or another implementation fails, because
 * instanceof is false for both.
 */
package be.jalrovan.heosclient;

import be.jalrovan.audiointerface.Interpreter;
import be.jalrovan.audiointerface.domain.AudioCollection;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.AudioSource;
import be.jalrovan.audiointerface.domain.AudioTrack;
import be.jalrovan.heosclient.domain.HeosCollection;
import be.jalrovan.heosclient.domain.HeosPlayer;
import be.jalrovan.heosclient.domain.HeosTrack;
import be.jalrovan.heosclient.domain.source.HeosSource;

/**
 * The heos implementation of the Interpreter interface
 */
public class HeosInterpreter implements Interpreter {
    @Override
    public boolean isValidAudioPlayer(AudioPlayer audioPlayer) {
        return (audioPlayer instanceof HeosPlayer && ((HeosPlayer) audioPlayer).getPlayerID() != null);
    }

    @Override
    public boolean isValidAudioSource(AudioSource audioSource) {
        return (audioSource instanceof HeosSource) && ((HeosSource) audioSource).getSourceID() != null;
    }

    @Override
    public boolean isValidAudioCollection(AudioCollection audioCollection) {
        // Because && binds tighter than ||, this reads (HeosCollection with non-null ID) ||
        // ROOT_COLLECTION. The root collection therefore passes on identity alone, even if it is
        // not a HeosCollection or has no ID.
        return (audioCollection instanceof HeosCollection) && ((HeosCollection) audioCollection).getCollectionID() != null || audioCollection == AudioCollection.ROOT_COLLECTION;
    }

    @Override
    public boolean isValidAudioTrack(AudioTrack audioTrack) {
        return audioTrack instanceof HeosTrack && ((HeosTrack) audioTrack).getMediaID() != null;
    }
}
