/*
 * Command contract joining the AudioPlayer and AudioSource accessors.
 */
package be.jalrovan.audiointerface.command;

interface AudioPlayerAndSourceDependentCommand extends AudioPlayerDependentCommand, AudioSourceDependentCommand {
}
