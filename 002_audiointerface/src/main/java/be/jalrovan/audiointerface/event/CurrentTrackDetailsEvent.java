/*
 * Reports what an AudioPlayer is playing right now: the player, its AudioSource and the
 * AudioTrack, stored exactly as passed in. None of the three references is checked, so a handler
 * may receive null for any of them. No method changes them after construction.
 */
package be.jalrovan.audiointerface.event;

import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.AudioSource;
import be.jalrovan.audiointerface.domain.AudioTrack;

public class CurrentTrackDetailsEvent implements AudioEvent {

    private AudioPlayer audioPlayer;
    private AudioSource audioSource;
    private AudioTrack audioTrack;

    public CurrentTrackDetailsEvent(AudioPlayer audioPlayer, AudioSource audioSource, AudioTrack audioTrack) {
        this.audioPlayer = audioPlayer;
        this.audioSource = audioSource;
        this.audioTrack = audioTrack;
    }

    public AudioPlayer getAudioPlayer() {
        return audioPlayer;
    }

    public AudioSource getAudioSource() {
        return audioSource;
    }

    public AudioTrack getAudioTrack() {
        return audioTrack;
    }
}
