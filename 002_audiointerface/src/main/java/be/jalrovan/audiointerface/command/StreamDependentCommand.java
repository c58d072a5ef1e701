/*
 * Callbacks through which stream and play child commands advance a parent set-and-play command.
 */
package be.jalrovan.audiointerface.command;

public interface StreamDependentCommand extends AudioPlayerDependentCommand {

	void setStreamActivated();

	void setPlaySent();
}
