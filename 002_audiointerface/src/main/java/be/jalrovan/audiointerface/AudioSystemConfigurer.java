/*
 * Supplies everything AudioSystemFactory needs to build an audio system. getAudioSources receives
 * an empty AudioSourceConfigurer that the implementation fills and returns.
 */
package be.jalrovan.audiointerface;

import be.jalrovan.audiointerface.communicator.Communicator;
import be.jalrovan.audiointerface.serialization.Serializer;

public interface AudioSystemConfigurer {

    MessageFactory getMessageFactory();

    Interpreter getInterpreter();

    Serializer getSerializer();

    Communicator getCommunicator();

    AudioSourceConfigurer getAudioSources(AudioSourceConfigurer configurer);

    int getMinimalVolume();

    int getMaximalVolume();

    long getLowMessageRateDuration();

    boolean cachePlaylistsAndStations();

}
