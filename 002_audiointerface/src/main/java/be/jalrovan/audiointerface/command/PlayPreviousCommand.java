package be.jalrovan.audiointerface.command;

import be.jalrovan.audiointerface.domain.AudioPlayer;

/**
 * Command that asks the AudioServer to play the previous track.
 */
public class PlayPreviousCommand extends PlayCommand implements AudioPlayerDependentCommand {

	public PlayPreviousCommand(AudioPlayer audioPlayer) {
		super(audioPlayer);
	}

	@Override
	protected boolean execute() {
		// The player's result becomes this command's result.
		return audioSystemPlayer.playPrevious(this);
	}
}
