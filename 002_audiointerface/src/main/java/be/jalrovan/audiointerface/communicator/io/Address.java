package be.jalrovan.audiointerface.communicator.io;

import be.jalrovan.audiointerface.domain.AudioPlayer;

/**
 * Equality and hash code depend only on the audio player, so addresses for equal players are
 * interchangeable as keys.
 */
public class Address {

    /**
     * Shared wildcard address that writers compare against to pick a destination themselves.
     */
    public static final Address ANY = new Address(new AudioPlayer("ANY"));

    private AudioPlayer audioPlayer;

    public Address(AudioPlayer audioPlayer) {
        this.audioPlayer = audioPlayer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Address)) return false;

        Address address = (Address) o;

        return audioPlayer != null ? audioPlayer.equals(address.audioPlayer) : address.audioPlayer == null;

    }

    @Override
    public int hashCode() {
        return audioPlayer != null ? audioPlayer.hashCode() : 0;
    }

    public AudioPlayer getAudioPlayer() {
        return audioPlayer;
    }

    public void setAudioPlayer(AudioPlayer audioPlayer) {
        this.audioPlayer = audioPlayer;
    }

    /**
     * False for a null player, though equals still treats two null-player addresses as equal.
     */
    public boolean isSet() {
        return audioPlayer != null;
    }

}
