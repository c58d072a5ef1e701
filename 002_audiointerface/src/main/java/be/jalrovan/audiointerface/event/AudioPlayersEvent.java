/*
 * Carries the AudioPlayers given to the constructor. The varargs array is kept and returned
 * without copying.
 */
package be.jalrovan.audiointerface.event;

import be.jalrovan.audiointerface.domain.AudioPlayer;

public class AudioPlayersEvent implements AudioEvent {

    private AudioPlayer[] audioPlayers;

    public AudioPlayersEvent(AudioPlayer... audioPlayers) {
        this.audioPlayers = audioPlayers;
    }

    public AudioPlayer[] getAudioPlayers() {
        return audioPlayers;
    }
}
