/*
 * Command whose AudioSource can be read and replaced after construction.
 */
package be.jalrovan.audiointerface.command;

import be.jalrovan.audiointerface.domain.AudioSource;

interface AudioSourceDependentCommand extends Command {

    AudioSource getAudioSource();

    void setAudioSource(AudioSource audioSource);
}
