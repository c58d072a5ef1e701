/*
 * Supplies the heos-specific building blocks of the audio system: a message factory, interpreter
 * and serializer, a socket communicator that finds a device by SSDP multicast search and then
 * connects on a fixed port, the list of audio sources, and fixed volume and timing values. Each
 * getter builds new objects on every call, so two calls never share state. Callers pull each piece
 * from this one object and wire them together.
 */
package be.jalrovan.heosclient;

import be.jalrovan.audiointerface.AudioSourceConfigurer;
import be.jalrovan.audiointerface.AudioSystemConfigurer;
import be.jalrovan.audiointerface.Interpreter;
import be.jalrovan.audiointerface.MessageFactory;
import be.jalrovan.audiointerface.communicator.Communicator;
import be.jalrovan.audiointerface.communicator.SingleSocketCommunicator;
import be.jalrovan.audiointerface.communicator.io.JsonReader;
import be.jalrovan.audiointerface.communicator.io.StringWriter;
import be.jalrovan.audiointerface.discovery.SsdpVerification;
import be.jalrovan.audiointerface.discovery.UpnpDiscovery;
import be.jalrovan.audiointerface.serialization.Serializer;
import be.jalrovan.heosclient.domain.source.AuxInputSource;
import be.jalrovan.heosclient.domain.source.DeezerSource;
import be.jalrovan.heosclient.domain.source.TuneInSource;
import be.jalrovan.heosclient.domain.source.UsbSource;
import be.jalrovan.heosclient.serialization.HeosSerializer;

import java.net.DatagramPacket;

/**
 * The heos implementation of the AudioSystemConfigurer interface
 */
public class HeosConfigurer implements AudioSystemConfigurer {

    /**
     * Port handed to SingleSocketCommunicator together with the discovery, so the device found by
     * the search is reached on this port.
     */
    private static final int HEOS_PORT = 1255;

    private static final int MINIMAL_VOLUME = 0;
    private static final int MAXIMAL_VOLUME = 100;

    /**
     * Kept in milliseconds, so 3500 is the 3.5 seconds noted below.
     */
    private static final long LOW_MESSAGE_RATE_DURATION = 3500;
    // 3.5 second

    public MessageFactory getMessageFactory() {
        return new HeosMessageFactory();
    }

    public Interpreter getInterpreter() {
        return new HeosInterpreter();
    }

    public Serializer getSerializer() {
        return new HeosSerializer();
    }

    public Communicator getCommunicator() {
        UpnpDiscovery discovery = new UpnpDiscovery(
                "M-SEARCH * HTTP/1.1\r\n" +
                        "HOST: 239.255.255.250:1900\r\n" +
                        "MAN: \"ssdp:discover\"\r\n" +
                        "ST: urn:schemas-denon-com:device:ACT-Denon:1\r\n" +
                        "MX: 1\r\n" +
                        "\r\n", 15 * 1000, new SsdpVerification() {
            @Override
            public boolean isValidResponse(DatagramPacket packet) {
                return true;
            }
        }
        );
        // A new discovery and communicator are built on each call, and nothing is kept between
        // calls.
        return new SingleSocketCommunicator(discovery, HEOS_PORT, new JsonReader(), new be.jalrovan.audiointerface.communicator.io.StringWriter());
    }

    @Override
    public AudioSourceConfigurer getAudioSources(AudioSourceConfigurer audioSourceConfigurer) {
        // Registers the objects returned by each source class's getInstance, in the order Deezer,
        // TuneIn, USB, Aux, and returns whatever the last addSource call returns.
        return audioSourceConfigurer
                .addSource(DeezerSource.getInstance())
                .addSource(TuneInSource.getInstance())
                .addSource(UsbSource.getInstance())
                .addSource(AuxInputSource.getInstance());
    }

    /**
     * Only reports the bounds 0 and 100; no volume is clamped here.
     */
    public int getMinimalVolume() {
        return MINIMAL_VOLUME;
    }

    public int getMaximalVolume() {
        return MAXIMAL_VOLUME;
    }

    @Override
    public long getLowMessageRateDuration() {
        return LOW_MESSAGE_RATE_DURATION;
    }

    @Override
    public boolean cachePlaylistsAndStations() {
        // Returning false tells the caller not to cache playlists and stations for this system.
        return false;
    }
}
