/*
 * Command contract joining the player, source and collection accessors.
 */
package be.jalrovan.audiointerface.command;

interface AudioPlayerAndSourceAndCollectionDependentCommand extends AudioPlayerAndSourceDependentCommand, AudioCollectionDependentCommand {
}
