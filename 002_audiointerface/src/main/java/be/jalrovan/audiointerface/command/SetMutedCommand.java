/*
 * Asks the state controller to mute or unmute one player and returns the controller's result.
 */
package be.jalrovan.audiointerface.command;

import be.jalrovan.audiointerface.domain.AudioPlayer;

/**
 * Command that asks the AudioServer to set the desired player muted.
 */
public class SetMutedCommand extends StateControlCommand implements AudioPlayerDependentCommand {

	/**
	 * Read by the controller through isMuted and still changeable through setMuted after
	 * construction.
	 */
	private boolean muted;

	/**
	 * Defaults to muting; use the two-argument constructor with false to unmute.
	 */
	public SetMutedCommand(AudioPlayer audioPlayer) {
		this(audioPlayer, true);
	}

	public SetMutedCommand(AudioPlayer audioPlayer, boolean muted) {
		super(audioPlayer);
		this.muted = muted;
	}

	@Override
	protected boolean execute() {
		return audioSystemStateController.setMuted(this);
	}

	public boolean isMuted() {
		return muted;
	}

	public void setMuted(boolean muted) {
		this.muted = muted;
	}
}
