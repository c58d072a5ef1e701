/*
 * Asks the state controller for details of the track currently on one player and returns the
 * controller's result.
 */
package be.jalrovan.audiointerface.command;

import be.jalrovan.audiointerface.domain.AudioPlayer;

public class GetCurrentTrackDetailsCommand extends StateControlCommand implements AudioPlayerDependentCommand {

    public GetCurrentTrackDetailsCommand(AudioPlayer audioPlayer) {
        super(audioPlayer);
    }

    @Override
    protected boolean execute() {
        return audioSystemStateController.getCurrentTrackDetails(this);
    }
}
