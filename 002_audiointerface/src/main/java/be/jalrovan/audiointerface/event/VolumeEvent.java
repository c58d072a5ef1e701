package be.jalrovan.audiointerface.event;

import be.jalrovan.audiointerface.domain.AudioPlayer;

/**
 * Reports an AudioPlayer's volume level and mute flag together. Muted is a separate boolean, so a
 * muted player can still report a non-zero volume.
 */
public class VolumeEvent implements AudioEvent {

    private AudioPlayer audioPlayer;
    private int volume;
    private boolean muted;

    public VolumeEvent(AudioPlayer audioPlayer, int volume, boolean muted) {
        this.audioPlayer = audioPlayer;
        this.volume = volume;
        this.muted = muted;
    }

    public AudioPlayer getAudioPlayer() {
        return audioPlayer;
    }

    public int getVolume() {
        return volume;
    }

    public boolean isMuted() {
        return muted;
    }
}
