package be.jalrovan.audiointerface.command;

import be.jalrovan.audiointerface.domain.AudioTrack;

/**
 * The Audio Track Dependent Command determines an interface for commands
 * that are related to an audio track, and must be able to provide access to this track.
 */
interface AudioTrackDependentCommand extends Command {

    /**
     * Gives access to the audio track the command operates on.
     */
    public AudioTrack getAudioTrack();

    public void setAudioTrack(AudioTrack audioTrack);

}
