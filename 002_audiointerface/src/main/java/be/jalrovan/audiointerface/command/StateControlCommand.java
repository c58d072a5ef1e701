/*
 * Base for commands that change one player's state through an AudioSystemStateController. The
 * controller is injected before execution and subclasses call it from their own execute. The
 * synchronized entry point skips a cancelled command, and it cancels the command for good when the
 * player is no longer connected, so a disconnected player never reaches the controller.
 */
package be.jalrovan.audiointerface.command;

import be.jalrovan.audiointerface.AudioInterface;
import be.jalrovan.audiointerface.domain.AudioPlayer;

abstract class StateControlCommand extends ExecutableCommand implements AudioPlayerDependentCommand {

	/**
	 * Must be set before execute runs, since every subclass's execute dereferences it.
	 */
	protected AudioSystemStateController audioSystemStateController;
	private AudioPlayer audioPlayer;

	StateControlCommand(AudioPlayer audioPlayer) {
		this(audioPlayer, null);
	}

	StateControlCommand(AudioPlayer audioPlayer, Command parent) {
		super(parent);
		this.audioPlayer = audioPlayer;
	}

	final void setAudioSystemStateController(AudioSystemStateController audioSystemStateController) {
		this.audioSystemStateController = audioSystemStateController;
	}

	@Override
	public AudioPlayer getAudioPlayer() {
		return audioPlayer;
	}

	@Override
	public void setAudioPlayer(AudioPlayer audioPlayer) {
		this.audioPlayer = audioPlayer;
	}

	@Override
	synchronized void execute(AudioInterface audioInterface) {
		if (cancelled) {
			return;
		}
		// Cancellation is sticky: once set, any later call returns at the first check, even if the
		// player reconnects.
		if (!audioPlayer.isConnected()) {
			cancelled = true;
			return;
		}
		super.execute(audioInterface);
	}
}
