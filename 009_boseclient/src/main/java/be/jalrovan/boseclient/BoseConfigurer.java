/*
 * Supplies the Bose building blocks of the audio system: a new message factory, interpreter,
 * serializer and communicator on each call, the favorites and AUX sources as shared singletons,
 * and fixed settings. The communicator finds speakers by an SSDP search, then uses the HTTP and
 * WebSocket ports below with the gabbo sub-protocol.
 */
package be.jalrovan.boseclient;

import be.jalrovan.audiointerface.AudioSourceConfigurer;
import be.jalrovan.audiointerface.AudioSystemConfigurer;
import be.jalrovan.audiointerface.Interpreter;
import be.jalrovan.audiointerface.MessageFactory;
import be.jalrovan.audiointerface.communicator.Communicator;
import be.jalrovan.audiointerface.communicator.WebSocketCommunicator;
import be.jalrovan.audiointerface.discovery.UpnpDiscovery;
import be.jalrovan.audiointerface.serialization.Serializer;
import be.jalrovan.boseclient.domain.source.AuxSource;
import be.jalrovan.boseclient.domain.source.FavoritesSource;
import be.jalrovan.boseclient.serialization.BoseSerializer;

/**
 * SoundTouch speakers are found by SSDP, commanded over their HTTP API and report changes over a
 * WebSocket with the "gabbo" sub-protocol.
 */
public class BoseConfigurer implements AudioSystemConfigurer {

    private static final int HTTP_PORT = 8090;
    private static final int WEB_SOCKET_PORT = 8080;
    private static final String WEB_SOCKET_PROTOCOL = "gabbo";
    /**
     * Volumes range from 0 to 100 inclusive, as reported by getMinimalVolume and getMaximalVolume.
     */
    private static final int MINIMAL_VOLUME = 0;
    private static final int MAXIMAL_VOLUME = 100;

    @Override
    public MessageFactory getMessageFactory() {
        return new BoseMessageFactory();
    }

    @Override
    public Interpreter getInterpreter() {
        return new BoseInterpreter();
    }

    @Override
    public Serializer getSerializer() {
        return new BoseSerializer();
    }

    /**
     * The search asks for MediaRenderer devices with MX 1, so answers come within about a second;
     * the filter decodes only the first getLength bytes of each answer packet, with the platform
     * charset, and keeps those containing the marker.
     */
    @Override
    public Communicator getCommunicator() {
        // SoundTouch speakers answer as MediaRenderer; their UPnP UUID starts with BO5EBO5E.
        UpnpDiscovery discoverer = new UpnpDiscovery("M-SEARCH * HTTP/1.1\r\n" +
                "HOST: 239.255.255.250:1900\r\n" +
                "MAN: \"ssdp:discover\"\r\n" +
                "MX: 1\r\n" +
                "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n",
                packet -> new String(packet.getData(), 0, packet.getLength()).contains("BO5EBO5E"));
        return new WebSocketCommunicator(discoverer, HTTP_PORT, WEB_SOCKET_PORT, WEB_SOCKET_PROTOCOL);
    }

    /**
     * Sources are added favorites first, then AUX, on the configurer passed in, and the result of
     * its addSource is returned so the calls chain.
     */
    @Override
    public AudioSourceConfigurer getAudioSources(AudioSourceConfigurer audioSourceConfigurer) {
        return audioSourceConfigurer.addSource(FavoritesSource.getInstance())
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
        return false;
    }
}
