/*
 * Command contract joining the player, source and track accessors.
 */
package be.jalrovan.audiointerface.command;

interface AudioPlayerAndSourceAndTrackDependentCommand extends AudioPlayerAndSourceDependentCommand, AudioTrackDependentCommand {
}
