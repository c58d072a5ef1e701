/*
 * Command contract joining the player accessors with the collection accessors.
 */
package be.jalrovan.audiointerface.command;

interface AudioPlayerAndCollectionDependentCommand extends AudioPlayerDependentCommand, AudioCollectionDependentCommand {
}
