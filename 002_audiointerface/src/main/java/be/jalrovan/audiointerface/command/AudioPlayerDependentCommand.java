/*
 * Command whose target AudioPlayer can be read and replaced after construction.
 */
package be.jalrovan.audiointerface.command;

import be.jalrovan.audiointerface.domain.AudioPlayer;

interface AudioPlayerDependentCommand extends Command {

    AudioPlayer getAudioPlayer();

    void setAudioPlayer(AudioPlayer audioPlayer);
}
