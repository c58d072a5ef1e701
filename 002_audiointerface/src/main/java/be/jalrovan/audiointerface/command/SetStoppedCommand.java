/*
 * Asks the state controller to stop the given player and returns its result, alongside the pause
 * and off commands.
 */
package be.jalrovan.audiointerface.command;

import be.jalrovan.audiointerface.domain.AudioPlayer;

public class SetStoppedCommand extends SetAudioInterruptedCommand implements AudioPlayerDependentCommand {

	public SetStoppedCommand(AudioPlayer audioPlayer) {
		super(audioPlayer);
	}

	@Override
	protected boolean execute() {
		return audioSystemStateController.setStopped(this);
	}
}
