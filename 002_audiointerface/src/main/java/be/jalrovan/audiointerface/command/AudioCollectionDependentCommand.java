/*
 * Command whose target AudioCollection can be read and filled in later.
 */
package be.jalrovan.audiointerface.command;

import be.jalrovan.audiointerface.domain.AudioCollection;

interface AudioCollectionDependentCommand extends Command {

    AudioCollection getAudioCollection();

    void setAudioCollection(AudioCollection audioCollection);
}
