/*
 * Common base for the commands that interrupt audio, such as stop, pause and off.
 */
package be.jalrovan.audiointerface.command;

import be.jalrovan.audiointerface.domain.AudioPlayer;

public abstract class SetAudioInterruptedCommand extends StateControlCommand {

	SetAudioInterruptedCommand(AudioPlayer audioPlayer) {
		super(audioPlayer);
	}
}
