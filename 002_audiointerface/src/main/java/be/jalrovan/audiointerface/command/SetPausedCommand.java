package be.jalrovan.audiointerface.command;

import be.jalrovan.audiointerface.domain.AudioPlayer;

/**
 * Command that asks the AudioServer to set the audio paused.
 */
public class SetPausedCommand extends SetAudioInterruptedCommand implements AudioPlayerDependentCommand {

	public SetPausedCommand(AudioPlayer audioPlayer) {
		super(audioPlayer);
	}

	@Override
	protected boolean execute() {
		// Reached only while the player is connected, because StateControlCommand checks that
		// first.
		return audioSystemStateController.setPaused(this);
	}
}
