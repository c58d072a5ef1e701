package be.jalrovan.sonosclient;

import be.jalrovan.audiointerface.communicator.BackPressureListener;
import be.jalrovan.audiointerface.communicator.exception.WriterExceptionInfo;
import be.jalrovan.audiointerface.communicator.io.Address;
import be.jalrovan.audiointerface.communicator.io.SerializedMessageEnvelope;
import be.jalrovan.audiointerface.communicator.io.data.EventInputData;
import be.jalrovan.audiointerface.communicator.io.data.ResponseInputData;
import be.jalrovan.audiointerface.domain.AudioCollection;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.AudioTrack;
import be.jalrovan.audiointerface.domain.PlayerState;
import be.jalrovan.audiointerface.domain.TheoreticalState;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.CurrentTrackDetailsEvent;
import be.jalrovan.audiointerface.event.GroupEvent;
import be.jalrovan.audiointerface.event.IgnoredEvent;
import be.jalrovan.audiointerface.event.ImpostorEvent;
import be.jalrovan.audiointerface.event.PlayerStateEvent;
import be.jalrovan.audiointerface.event.VolumeEvent;
import be.jalrovan.audiointerface.exception.MessageDeserializationException;
import be.jalrovan.audiointerface.message.Message;
import be.jalrovan.javahelperclasses.queue.BlockingQueue;
import be.jalrovan.sonosclient.domain.SonosPlayer;
import be.jalrovan.sonosclient.domain.SonosCollection;
import be.jalrovan.sonosclient.domain.source.FavoritesSource;
import be.jalrovan.sonosclient.domain.source.PlaylistsSource;
import be.jalrovan.sonosclient.message.PlayMessage;
import be.jalrovan.sonosclient.message.SetVolumeMessage;
import be.jalrovan.sonosclient.serialization.SonosSerializer;
import org.junit.Before;
import org.junit.Test;
import org.unbescape.xml.XmlEscape;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules of the Sonos deserializers and back-pressure handler that the player jobs rest on, fed
 * with the messages a player sends.
 */
public class SonosRulesTest {

    /**
     * New per test because JUnit creates an instance per test method.
     */
    private final TheoreticalState state = new TheoreticalState();
    private final SonosSerializer serializer = new SonosSerializer();
    /**
     * RINCON_1 is the UUID by which zone group messages name this player.
     */
    private final SonosPlayer kitchen = new SonosPlayer("Kitchen", "Play:1", new Address("127.0.0.1"), "RINCON_1");

    @Before
    public void knowTheKitchenPlayer() {
        SonosClientTest.quietLogger();
        serializer.init(state.getAudioPlayerCollection(), state.getAudioSourceCollection());
        state.updatePlayers(new AudioPlayer[]{kitchen});
    }

    /** The events of a transport LastChange NOTIFY from host: player state, track details, volume. */
    private AudioEvent[] transportEvent(String host, String variables) throws MessageDeserializationException {
        // LastChange carries a nested Event document whose instance 0 holds the changed variables.
        return propertyEvent(host, "LastChange", "<Event><InstanceID val=\"0\">" + variables + "</InstanceID></Event>");
    }

    /** The events of a NOTIFY from host whose one property carries the escaped value. */
    private AudioEvent[] propertyEvent(String host, String property, String value) throws MessageDeserializationException {
        // The value is XML-escaped because it is itself XML inside the property element.
        String body = "<e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\"><e:property><" + property + ">"
                + XmlEscape.escapeXml10(value) + "</" + property + "></e:property></e:propertyset>";
        // No message object: the envelope carries the bytes as event input plus the body text.
        return serializer.deserialize(new SerializedMessageEnvelope(new Address(host), new EventInputData(body.getBytes(StandardCharsets.UTF_8)), Message.class, null, body));
    }

    @Test
    public void transportStatesMapToPlayerStatesAndNeedAKnownPlayer() throws Exception {
        // NO_MEDIA_PRESENT counts as stopped or off.
        assertEquals(PlayerState.STOPPED_OR_OFF_CONFIRMED, ((PlayerStateEvent) transportEvent("127.0.0.1", "<TransportState val=\"NO_MEDIA_PRESENT\"/>")[0]).getCurrentState());
        // TRANSITIONING gives no state, only the shared ignored event.
        assertSame(IgnoredEvent.DUMMY_EVENT, transportEvent("127.0.0.1", "<TransportState val=\"TRANSITIONING\"/>")[0]);
        try {
            // The host names no known player, so the call must throw.
            transportEvent("other-host", "<TransportState val=\"PLAYING\"/>");
            fail("an event of an unknown player");
        } catch (MessageDeserializationException expected) {
        }
    }

    @Test
    public void aVolumeEventLeavesWhatItDoesNotCarry() throws Exception {
        // Position 2 is the volume event; with only a mute in the change, the volume is -1 and the
        // mute is on.
        VolumeEvent muteOnly = (VolumeEvent) transportEvent("127.0.0.1", "<Mute channel=\"Master\" val=\"1\"/>")[2];
        assertEquals(-1, muteOnly.getVolume());
        assertTrue(muteOnly.isMuted());
        // With the player muted in the state, a volume-only change must keep that mute.
        state.getTheoreticalPlayerState(kitchen).setMuted(true);
        assertTrue(((VolumeEvent) transportEvent("127.0.0.1", "<Volume channel=\"Master\" val=\"30\"/>")[2]).isMuted());
    }

    @Test
    public void aGroupWithAnUnknownPlayerHoldsTheKnownOnes() throws Exception {
        // RINCON_9 is no known player, so the group keeps only the kitchen.
        GroupEvent event = (GroupEvent) propertyEvent("127.0.0.1", "ZoneGroupState", "<ZoneGroupState><ZoneGroups><ZoneGroup Coordinator=\"RINCON_1\">"
                + "<ZoneGroupMember UUID=\"RINCON_1\" ZoneName=\"Kitchen\"/><ZoneGroupMember UUID=\"RINCON_9\" ZoneName=\"Attic\"/></ZoneGroup></ZoneGroups></ZoneGroupState>")[0];
        assertEquals(Arrays.asList(kitchen), event.getGroups()[0].getMembers());
    }

    @Test
    public void aStreamWithoutDurationIsAFavouriteStationWithItsShowAsTitle() throws Exception {
        // A stream resource, a connecting stream content and a radio show entry of name and id,
        // but no duration.
        String didl = "<DIDL-Lite><item><res protocolInfo=\"sonos.com-http:*:*:*\">x-sonosapi-stream:s1</res>"
                + "<r:streamContent>ZPSTR_CONNECTING</r:streamContent><r:radioShowMd>Morning Show,p123</r:radioShowMd></item></DIDL-Lite>";
        // The enqueued metadata names the station; position 1 is the track details event.
        CurrentTrackDetailsEvent event = (CurrentTrackDetailsEvent) transportEvent("127.0.0.1", "<CurrentTrackURI val=\"x-sonosapi-stream:s1\"/><CurrentTrackMetaData val=\""
                + XmlEscape.escapeXml10(didl) + "\"/><r:EnqueuedTransportURIMetaData val=\"" + XmlEscape.escapeXml10("<DIDL-Lite><item><dc:title>Jazz Radio</dc:title></item></DIDL-Lite>") + "\"/>")[1];
        assertSame(FavoritesSource.getInstance(), event.getAudioSource());
        // The show name before the comma becomes the title and the station the artist, the third
        // field stays empty, and ,p123 is dropped.
        assertEquals(new AudioTrack("Morning Show", "Jazz Radio", ""), event.getAudioTrack());
    }

    @Test
    public void aDeviceWithoutAvTransportIsAnImpostorAtTheAddressOfItsName() throws Exception {
        // A device description whose only service is zone group topology, and whose friendly name
        // starts with an address.
        String description = "<root><device><friendlyName>127.0.0.1 - Sonos Bridge</friendlyName><deviceList><device><serviceList><service>"
                + "<serviceType>urn:schemas-upnp-org:service:ZoneGroupTopology:1</serviceType></service></serviceList></device></deviceList></device></root>";
        // A response, not an event, so the body goes in as response input data.
        AudioEvent[] events = serializer.deserialize(new SerializedMessageEnvelope(new Address("127.0.0.1"),
                new ResponseInputData(null, description.getBytes(StandardCharsets.UTF_8)), Message.class, null, description));
        // The impostor is reported at the address taken from the friendly name.
        assertEquals(new Address("127.0.0.1"), ((ImpostorEvent) events[0]).getAddress());
    }

    @Test
    public void backPressureKeepsTheLastVolumeAndDropsTheMessagesOfAFailingPlayer() {
        // Handed to the handler, which edits it in place.
        BlockingQueue backlog = new BlockingQueue();
        // In order: two volumes for one player, a play for that player, and a volume for another
        // host.
        SerializedMessageEnvelope[] queued = {volume("127.0.0.1", 10), volume("127.0.0.1", 20), new SerializedMessageEnvelope(new Address("127.0.0.1"), null, new PlayMessage(), Message.class), volume("other-host", 30)};
        for (SerializedMessageEnvelope envelope : queued)
            backlog.put(envelope);
        // Under a fast producer, volumes 10 and 20 are dropped. The play and the last volume, 30
        // for the other host, stay in their order.
        new SonosBackPressureHandler().onBackPressureDetected(BackPressureListener.CAUSE.FAST_PRODUCER, backlog, BackPressureListener.EMPTY_CAUSE);
        assertEquals(Arrays.asList(queued[2], queued[3]), Arrays.asList(backlog.toList()));
        // A write failure on the other host's message removes that message, leaving only the play.
        new SonosBackPressureHandler().onBackPressureDetected(BackPressureListener.CAUSE.WRITER_EXECPTION, backlog, new WriterExceptionInfo(new IOException(), queued[3]));
        assertEquals(Arrays.asList(queued[2]), Arrays.asList(backlog.toList()));
    }

    @Test
    public void aCollectionIsBrowsedByItsOwnObjectIdForItsTracksAndSubCollections() throws Exception {
        SonosMessageFactory factory = new SonosMessageFactory();
        SonosCollection album = new SonosCollection("Blue Train", PlaylistsSource.getInstance(), "A:ALBUM/Blue%20Train", null, null);
        // Both the track browse and the sub-collection browse name the album by its own object ID.
        assertTrue(serializer.serialize(factory.createFindTracksMessage(kitchen, PlaylistsSource.getInstance(), album)[0].getMessage()).contains("<ObjectID>A:ALBUM/Blue%20Train</ObjectID>"));
        assertTrue(serializer.serialize(factory.createFindSubCollectionsMessage(kitchen, PlaylistsSource.getInstance(), album)[0].getMessage()).contains("<ObjectID>A:ALBUM/Blue%20Train</ObjectID>"));
        // At the root collection, the favourites source browses the container FV:2.
        assertTrue(serializer.serialize(factory.createFindTracksMessage(kitchen, FavoritesSource.getInstance(), AudioCollection.ROOT_COLLECTION)[0].getMessage()).contains("<ObjectID>FV:2</ObjectID>"));
    }

    private static SerializedMessageEnvelope volume(String host, int level) {
        // No serialized data: only the address and the message matter to the handler.
        return new SerializedMessageEnvelope(new Address(host), null, new SetVolumeMessage(level), Message.class);
    }
}
