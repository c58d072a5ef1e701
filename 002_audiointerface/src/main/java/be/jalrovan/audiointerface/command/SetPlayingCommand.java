/*
 * Asks the state controller to set a player playing and, when run as the last step of a
 * set-and-play chain, reports back to its parent.
 */
package be.jalrovan.audiointerface.command;

import be.jalrovan.audiointerface.domain.AudioPlayer;

/**
 * Command that asks a player to set the audio playing.
 */
public class SetPlayingCommand extends StateControlCommand implements AudioPlayerDependentCommand {

	public SetPlayingCommand(AudioPlayer audioPlayer) {
		super(audioPlayer);
	}

	/**
	 * Used by the set-and-play commands so that play is sent only after the stream has been
	 * activated.
	 */
	SetPlayingCommand(AudioPlayer audioPlayer, StreamDependentCommand parent) {
		super(audioPlayer, parent);
	}

	@Override
	protected boolean execute() {
		boolean result = audioSystemStateController.setPlaying(this);
		// The parent is marked and resumed only on success; when the call fails it is left
		// waiting.
		if (result && hasParent()) {
			((StreamDependentCommand) getParent()).setPlaySent();
			resumeParent();
		}
		return result;
	}
}
