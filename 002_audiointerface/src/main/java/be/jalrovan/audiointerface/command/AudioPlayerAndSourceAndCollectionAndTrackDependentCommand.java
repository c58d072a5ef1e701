/*
 * Command contract joining the player, source, collection and track accessors.
 */
package be.jalrovan.audiointerface.command;

interface AudioPlayerAndSourceAndCollectionAndTrackDependentCommand extends AudioPlayerAndSourceAndCollectionDependentCommand, AudioTrackDependentCommand {
}
