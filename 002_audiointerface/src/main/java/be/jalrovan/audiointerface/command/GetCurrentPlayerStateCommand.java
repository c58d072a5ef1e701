/*
 * Asks the state controller for the current state of one player and returns the controller's
 * result from execute.
 */
package be.jalrovan.audiointerface.command;

import be.jalrovan.audiointerface.domain.AudioPlayer;

public class GetCurrentPlayerStateCommand extends StateControlCommand implements AudioPlayerDependentCommand {

    public GetCurrentPlayerStateCommand(AudioPlayer audioPlayer) {
        super(audioPlayer);
    }

    @Override
    protected boolean execute() {
        return audioSystemStateController.getCurrentPlayerState(this);
    }
}
