package be.jalrovan.audiointerface.command;

import be.jalrovan.audiointerface.domain.AudioPlayer;

/**
 * Command that sets the volume on the AudioServer for the desired player. If the volume is relative to the player,
 * the corresponding absolute volume is retrieved and then set.
 */
public class SetVolumeCommand extends StateControlCommand implements AudioPlayerDependentCommand {

	private int volume;
	private boolean relative;

	public SetVolumeCommand(AudioPlayer audioPlayer, int volume) {
		this(audioPlayer, volume, false);
	}

	public SetVolumeCommand(AudioPlayer audioPlayer, int volume, boolean relative) {
		super(audioPlayer);
		this.volume = volume;
		this.relative = relative;
	}

	@Override
	protected boolean execute() {
		// Every execution lowers the player's outstanding volume-command count once, whichever
		// branch follows.
		getAudioPlayer().decrementNumberOfOutstandingVolumeCommands();
		if (!relative) {
			return audioSystemStateController.setVolume(this);
		} else {
			/* Read out current volume if known, as absolute SetVolumeCommand */
			Integer currentPlayerVolume = getAudioPlayer().getCurrentVolume();
			if (currentPlayerVolume != null) {
				// Sends the absolute result without clamping. Example: current 30 plus relative 5
				// sends 35.
				return audioSystemStateController.setVolume(new SetVolumeCommand(getAudioPlayer(), currentPlayerVolume + volume));
			} else {
				/* Asynchronously retrieve the current volume */
				commandProcessor.schedule(new GetVolumeCommand(getAudioPlayer(), this));
				return false;
			}
		}
	}

	/**
	 * Folds other into this command and counts it as handled. Relative plus relative adds the
	 * offsets (+2 and +3 give +5). Relative plus absolute adds them and becomes absolute. If this
	 * command is absolute, other's value is ignored.
	 */
	public void merge(SetVolumeCommand other) {
		getAudioPlayer().decrementNumberOfOutstandingVolumeCommands();
		if (relative && other.relative) {
			volume += other.volume;
		} else if (!other.relative && relative) {
			volume += other.volume;
			relative = false;
		}
	}

	public int getVolume() {
		return volume;
	}

	boolean isRelative() {
		return relative;
	}
}
