package be.jalrovan.audiointerface;

import be.jalrovan.audiointerface.domain.AudioCollection;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.AudioSource;
import be.jalrovan.audiointerface.domain.AudioTrack;

/**
 * Validation rules handed to the CommandProcessor in postConstruct.
 */
public interface Interpreter {

    /**
     * Checks whether the audio player is a valid player according to this interpreter.
     *
     * @param audioPlayer the player.
     * @return <tt>true</tt> if the player is valid, <tt>false</tt> otherwise.
     */
    boolean isValidAudioPlayer(AudioPlayer audioPlayer);

    /**
     * Checks whether a given audio source is valid according to the rules of this interpreter.
     *
     * @param audioSource the audio source.
     * @return <tt>true</tt> if the audio source is valid, <tt>false</tt> otherwise.
     */
    boolean isValidAudioSource(AudioSource audioSource);


    /**
     * Checks whether a collection is valid according to the rules of this interpreter.
     */
    boolean isValidAudioCollection(AudioCollection audioCollection);



    /**
     * Checks  whether a given track is valid according to the rules of this interpreter.
     *
     * @param audioTrack the track.
     * @return <tt>true</tt> if the track is valid, <tt>false</tt> otherwise.
     */
    boolean isValidAudioTrack(AudioTrack audioTrack);
}
