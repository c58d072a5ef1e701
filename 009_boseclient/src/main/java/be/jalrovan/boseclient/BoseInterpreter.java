/*
 * Tells the generic layer which domain objects the Bose client can handle: only its own player and
 * track types, the favorites and AUX sources, and no collections at all.
 */
package be.jalrovan.boseclient;

import be.jalrovan.audiointerface.Interpreter;
import be.jalrovan.audiointerface.domain.AudioCollection;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.AudioSource;
import be.jalrovan.audiointerface.domain.AudioTrack;
import be.jalrovan.boseclient.domain.BosePlayer;
import be.jalrovan.boseclient.domain.BoseTrack;
import be.jalrovan.boseclient.domain.source.AuxSource;
import be.jalrovan.boseclient.domain.source.FavoritesSource;

/**
 * The speakers have no browsable collections; presets and inputs are selected directly.
 */
public class BoseInterpreter implements Interpreter {

    /**
     * A player without a uri is refused, since every request the factory builds for a player is
     * addressed by that uri.
     */
    @Override
    public boolean isValidAudioPlayer(AudioPlayer audioPlayer) {
        return audioPlayer instanceof BosePlayer && audioPlayer.getUri() != null;
    }

    @Override
    public boolean isValidAudioSource(AudioSource audioSource) {
        return audioSource instanceof FavoritesSource || audioSource instanceof AuxSource;
    }

    /**
     * Always false, in line with the factory throwing for every collection request.
     */
    @Override
    public boolean isValidAudioCollection(AudioCollection audioCollection) {
        return false;
    }

    @Override
    public boolean isValidAudioTrack(AudioTrack audioTrack) {
        return audioTrack instanceof BoseTrack;
    }
}
