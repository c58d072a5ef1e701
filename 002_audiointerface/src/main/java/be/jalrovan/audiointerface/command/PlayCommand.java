/*
 * Base for playback commands, holding the target player and the player service that subclass
 * execute methods call.
 */
package be.jalrovan.audiointerface.command;

import be.jalrovan.audiointerface.domain.AudioPlayer;

public abstract class PlayCommand extends ExecutableCommand implements AudioPlayerDependentCommand {

    AudioSystemPlayer audioSystemPlayer;
    private AudioPlayer audioPlayer;

    PlayCommand(AudioPlayer audioPlayer) {
        this.audioPlayer = audioPlayer;
    }

    PlayCommand(AudioPlayer audioPlayer, Command parent) {
        super(parent);

        this.audioPlayer = audioPlayer;
    }

    /**
     * Final setter for the player service. The subclass execute methods call that service, so it
     * must be set before they run.
     */
    final void setAudioSystemPlayer(AudioSystemPlayer audioSystemPlayer) {
        this.audioSystemPlayer = audioSystemPlayer;
    }

    @Override
    public AudioPlayer getAudioPlayer() {
        return audioPlayer;
    }

    @Override
    public void setAudioPlayer(AudioPlayer audioPlayer) {
        this.audioPlayer = audioPlayer;
    }
}
