package be.jalrovan.audiointerface.command;

import be.jalrovan.audiointerface.domain.AudioPlayer;

/**
 * Command that asks the AudioServer to play the next track.
 */
public class PlayNextCommand extends PlayCommand implements AudioPlayerDependentCommand {

	public PlayNextCommand(AudioPlayer audioPlayer) {
		super(audioPlayer);
	}

	@Override
	protected boolean execute() {
		// The player's result becomes this command's result.
		return audioSystemPlayer.playNextCommand(this);
	}
}
