/*
 * Builds an AudioSystem from a configurer. It gathers the sources, creates the AudioInterface on
 * the configured communicator, sets the serializer and heartbeat provider, and starts the
 * communicator. It then applies boot messages and browse caching, and finally creates the command
 * processor, which runs the given start-up commands.
 */
package be.jalrovan.audiointerface;

import be.jalrovan.audiointerface.command.ExecutableCommand;
import be.jalrovan.audiointerface.communicator.Communicator;
import be.jalrovan.audiointerface.domain.AudioSource;
import be.jalrovan.audiointerface.domain.AudioSystem;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class AudioSystemFactory {

    public AudioSystem create(AudioSystemConfigurer audioSystemConfigurer, String[] arguments, ExecutableCommand... commands) {

        Communicator communicator = audioSystemConfigurer.getCommunicator();
        Map audioSourceMap = new TreeMap();
        Collection audioSources = audioSystemConfigurer.getAudioSources(new AudioSourceConfigurer()).get();
        for (Object audioSource : audioSources) {
            audioSourceMap.put(((AudioSource) audioSource).getName(), audioSource);
        }
        // The same configured value is passed both as the low message rate duration and as the
        // interval within which two low-rate requests cause a suspend.
        AudioInterface audioInterface = new AudioInterface(communicator, arguments, audioSources, audioSystemConfigurer.getLowMessageRateDuration(), audioSystemConfigurer.getLowMessageRateDuration());

        communicator.setSerializer(audioSystemConfigurer.getSerializer());
        communicator.setHeartbeatMessageProvider(audioSystemConfigurer.getMessageFactory().getHeartbeatMessageProvider());

        communicator.start();

        audioInterface.setMessageFactory(audioSystemConfigurer.getMessageFactory());
        if (audioSystemConfigurer.cachePlaylistsAndStations())
            audioInterface.enableBrowseCaching();
        // This call comes last because it creates the command processor that execute needs, then
        // schedules the given commands in order.
        audioInterface.postConstruct(audioSystemConfigurer.getMessageFactory(), audioSystemConfigurer.getInterpreter(), audioSystemConfigurer.getMinimalVolume(), audioSystemConfigurer.getMaximalVolume(), commands);

        return new AudioSystem(audioSourceMap, audioInterface);
    }


}
