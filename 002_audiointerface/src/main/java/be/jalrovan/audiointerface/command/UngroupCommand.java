/*
 * Removes one player from a group. The leaving player is passed on as the command's player, so the
 * connection check applies to it, and the existing group is kept for the controller's ungroup
 * call.
 */
package be.jalrovan.audiointerface.command;

import be.jalrovan.audiointerface.domain.AudioPlayer;

/**
 * Command that removes one of the players from a group.
 */
public class UngroupCommand extends StateControlCommand implements AudioPlayerDependentCommand {

	private AudioPlayer existingGroup;

	/**
	 * Argument order matters: the group comes first and the leaving player second.
	 */
	public UngroupCommand(AudioPlayer existingGroup, AudioPlayer leavingPlayer) {
		super(leavingPlayer);
		this.existingGroup = existingGroup;
	}

	@Override
	protected boolean execute() {
		return audioSystemStateController.ungroup(this);

	}

	AudioPlayer getExistingGroup() {
		return existingGroup;
	}
}
