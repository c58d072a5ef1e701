/*
 * Describes a state transition of an AudioPlayer, carrying both the new and the previous
 * PlayerState. A handler can therefore react to the change itself rather than only to the
 * resulting state.
 */
package be.jalrovan.audiointerface.event;

import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.PlayerState;

public class PlayerStateEvent implements AudioEvent {

    private AudioPlayer audioPlayer;
    private PlayerState currentState;
    private PlayerState previousState;

    /**
     * The current state comes before the previous one, so swapping the arguments silently reverses
     * the transition.
     */
    public PlayerStateEvent(AudioPlayer audioPlayer, PlayerState currentState, PlayerState previousState) {
        this.audioPlayer = audioPlayer;
        this.currentState = currentState;
        this.previousState = previousState;
    }

    public AudioPlayer getAudioPlayer() {
        return audioPlayer;
    }

    public PlayerState getCurrentState() {
        return currentState;
    }

    public PlayerState getPreviousState() {
        return previousState;
    }
}
