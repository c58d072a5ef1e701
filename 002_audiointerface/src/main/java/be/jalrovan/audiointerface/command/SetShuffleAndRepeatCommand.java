package be.jalrovan.audiointerface.command;

import be.jalrovan.audiointerface.domain.AudioPlayer;

/**
 * Command that sets the audio shuffle or repeat on or off on the AudioServer.
 */
public class SetShuffleAndRepeatCommand extends StateControlCommand implements AudioPlayerDependentCommand {

	private boolean shuffle;
	private boolean repeat;

	/**
	 * Both flags travel together, so the caller supplies both values even when it changes only
	 * one.
	 */
	public SetShuffleAndRepeatCommand(AudioPlayer audioPlayer, boolean shuffle, boolean repeat) {
		super(audioPlayer);
		this.shuffle = shuffle;
		this.repeat = repeat;
	}

	@Override
	protected boolean execute() {
		return audioSystemStateController.setShuffleAndRepeat(this);
	}

	public boolean isShuffle() {
		return shuffle;
	}

	public boolean isRepeat() {
		return repeat;
	}
}
