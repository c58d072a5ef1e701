/*
 * Supplies the Sonos pieces the audio interface is configured with: a message factory, an
 * interpreter, a serializer, an HTTP communicator that finds players over SSDP, three browsable
 * sources and a volume range of 0 to 100. The factory, interpreter, serializer and communicator
 * getters build a new object on every call. The sources are shared singletons.
 */
package be.jalrovan.sonosclient;

import be.jalrovan.audiointerface.AudioSourceConfigurer;
import be.jalrovan.audiointerface.AudioSystemConfigurer;
import be.jalrovan.audiointerface.Interpreter;
import be.jalrovan.audiointerface.MessageFactory;
import be.jalrovan.audiointerface.communicator.Communicator;
import be.jalrovan.audiointerface.communicator.HttpCommunicator;
import be.jalrovan.audiointerface.discovery.SsdpVerification;
import be.jalrovan.audiointerface.discovery.UpnpDiscovery;
import be.jalrovan.audiointerface.serialization.Serializer;
import be.jalrovan.sonosclient.domain.source.AuxSource;
import be.jalrovan.sonosclient.domain.source.FavoritesSource;
import be.jalrovan.sonosclient.domain.source.PlaylistsSource;
import be.jalrovan.sonosclient.serialization.SonosSerializer;

import java.net.DatagramPacket;

public class SonosConfigurer implements AudioSystemConfigurer {

    /**
     * Passed to HttpCommunicator as the players' port, next to the local address and port.
     */
    private static final int SONOS_PORT = 1400;
    /**
     * Volume limits reported to callers. SonosMessageFactory passes levels through unclamped, so
     * these are the only bounds shown here.
     */
    private static final int MINIMAL_VOLUME = 0;
    private static final int MAXIMAL_VOLUME = 100;
    /**
     * Local address and port, handed unchanged to each new HttpCommunicator.
     */
    private String localIp;
    private int localPort;

    public SonosConfigurer(String localIp, int localPort) {
        this.localIp = localIp;
        this.localPort = localPort;
    }

    @Override
    public MessageFactory getMessageFactory() {
        return new SonosMessageFactory();
    }

    @Override
    public Interpreter getInterpreter() {
        return new SonosInterpreter();
    }

    @Override
    public Serializer getSerializer() {
        return new SonosSerializer();
    }

    @Override
    public Communicator getCommunicator() {
        UpnpDiscovery discoverer = new UpnpDiscovery("M-SEARCH * HTTP/1.1\r\n" +
                "HOST: 239.255.255.250:1900\r\n" +
                "MAN: ssdp:discover\r\n" +
                "MX: 1\r\n" +
                "ST: urn:schemas-upnp-org:device:ZonePlayer:1\r\n\r\n", 15000, new SsdpVerification() {
            @Override
            public boolean isValidResponse(DatagramPacket datagramPacket) {
                // A reply counts as a player when its buffer, decoded with the platform charset,
                // contains the text Sonos anywhere.
                return new String(datagramPacket.getData()).contains("Sonos");
            }
        });
        return new HttpCommunicator(discoverer, localIp, localPort, SONOS_PORT);
    }

    @Override
    public AudioSourceConfigurer getAudioSources(AudioSourceConfigurer audioSourceConfigurer) {
        // Registers FavoritesSource, PlaylistsSource and AuxSource in that order. It returns
        // whatever the last addSource returns, which allows chaining.
        return audioSourceConfigurer.addSource(FavoritesSource.getInstance())
                .addSource(PlaylistsSource.getInstance())
                .addSource(AuxSource.getInstance());
    }

    @Override
    public int getMinimalVolume() {
        return MINIMAL_VOLUME;
    }

    @Override
    public int getMaximalVolume() {
        return MAXIMAL_VOLUME;
    }

    @Override
    public long getLowMessageRateDuration() {
        return 0;
    }

    @Override
    public boolean cachePlaylistsAndStations() {
        return true;
    }
}
