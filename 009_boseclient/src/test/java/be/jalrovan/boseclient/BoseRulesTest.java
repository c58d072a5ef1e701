/*
 * Unit tests that call BoseSerializer, BoseMessageFactory and BoseBackPressureHandler directly,
 * with no network or speaker. They cover a standby update through the serializer, zone ungroup
 * bodies from the factory, and queue trimming by the back-pressure handler. Envelopes are built by
 * hand, either as pushed EventInputData from the loopback host or as outgoing messages.
 */
package be.jalrovan.boseclient;

import be.jalrovan.audiointerface.communicator.BackPressureListener;
import be.jalrovan.audiointerface.communicator.exception.WriterExceptionInfo;
import be.jalrovan.audiointerface.communicator.io.Address;
import be.jalrovan.audiointerface.communicator.io.SerializedMessageEnvelope;
import be.jalrovan.audiointerface.communicator.io.data.EventInputData;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.PlayerState;
import be.jalrovan.audiointerface.domain.TheoreticalState;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.IgnoredEvent;
import be.jalrovan.audiointerface.event.PlayerStateEvent;
import be.jalrovan.audiointerface.message.Message;
import be.jalrovan.audiointerface.util.Logger;
import be.jalrovan.boseclient.domain.BoseGroup;
import be.jalrovan.boseclient.domain.BosePlayer;
import be.jalrovan.boseclient.message.BoseMessage;
import be.jalrovan.boseclient.message.KeyMessage;
import be.jalrovan.boseclient.message.SetVolumeMessage;
import be.jalrovan.boseclient.serialization.BoseSerializer;
import be.jalrovan.javahelperclasses.queue.BlockingQueue;
import be.jalrovan.jprosoftloggerinterface.JProsoftLogger;
import org.junit.Test;

import java.lang.reflect.Proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BoseRulesTest {

    static {
        // Runs once when the class loads, before any test creates a player or serializer, and
        // installs a no-op proxy logger.
        Logger.init((JProsoftLogger) Proxy.newProxyInstance(JProsoftLogger.class.getClassLoader(), new Class[]{JProsoftLogger.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null));
    }

    /**
     * Its uri matches the envelope host, which is how findPlayer finds it; K1 appears as master in
     * the expected zone bodies.
     */
    private final BosePlayer kitchen = new BosePlayer("Kitchen", "127.0.0.1", "K1");

    @Test
    public void speakerInStandbyIsOffWithoutTrackAndIsNotPoweredAgain() throws Exception {
        TheoreticalState state = new TheoreticalState();
        state.updatePlayers(new AudioPlayer[]{kitchen});
        BoseSerializer serializer = new BoseSerializer();
        // Without the state's player collection, findPlayer would find no player and
        // deserialization would fail.
        serializer.init(state.getAudioPlayerCollection(), state.getAudioSourceCollection());

        // The update is unwrapped to a nowPlaying element with source STANDBY, so routing asks
        // only for PlayerStateEvent and one event results.
        AudioEvent[] events = serializer.deserialize(update("<updates deviceID=\"K1\"><nowPlayingUpdated><nowPlaying deviceID=\"K1\" source=\"STANDBY\">"
                + "<ContentItem source=\"STANDBY\" isPresetable=\"false\" /></nowPlaying></nowPlayingUpdated></updates>"));
        assertEquals(1, events.length);
        assertEquals(PlayerState.STOPPED_OR_OFF_CONFIRMED, ((PlayerStateEvent) events[0]).getCurrentState());
        // Relies on the standby flag set by the update above: no power-off message is built for a
        // speaker that is already off.
        assertEquals(0, new BoseMessageFactory().createOffMessage(kitchen).length);
        // A root that routing does not know, such as this WebSocket banner, yields only
        // IgnoredEvent.DUMMY_EVENT.
        assertArrayEquals(new AudioEvent[]{IgnoredEvent.DUMMY_EVENT}, serializer.deserialize(update("<SoundTouchSdkInfo serverVersion=\"4\" />")));
    }

    @Test
    public void leavingMasterDissolvesZoneWhileMemberLeavesAlone() {
        BosePlayer hall = new BosePlayer("Hall", "127.0.0.2", "H1");
        BosePlayer bath = new BosePlayer("Bath", "127.0.0.3", "B1");
        BoseGroup zone = new BoseGroup(kitchen);
        zone.addMember(hall);
        zone.addMember(bath);
        BoseMessageFactory factory = new BoseMessageFactory();

        // Kitchen leads, so ungrouping it lists every member, which dissolves the zone.
        assertEquals("<zone master=\"K1\" senderIPAddress=\"127.0.0.1\"><member ipaddress=\"127.0.0.2\">H1</member>"
                + "<member ipaddress=\"127.0.0.3\">B1</member></zone>", body(factory.createUngroupMessage(zone, kitchen)[0].getMessage()));
        // Ungrouping bath lists only bath, but the body still names the master's deviceID and
        // sender IP.
        assertEquals("<zone master=\"K1\" senderIPAddress=\"127.0.0.1\"><member ipaddress=\"127.0.0.3\">B1</member></zone>",
                body(factory.createUngroupMessage(zone, bath)[0].getMessage()));
        // The request goes to the master's host, not to the host of the member that leaves.
        assertEquals("127.0.0.1", factory.createUngroupMessage(zone, bath)[0].getAddress().getUri());
    }

    @Test
    public void fastProducerKeepsOnlyNewestVolumeAndFailedHostLosesItsBacklog() {
        BlockingQueue backlog = new BlockingQueue();
        SerializedMessageEnvelope play = envelope(new KeyMessage("press", "PLAY"));
        SerializedMessageEnvelope newest = envelope(new SetVolumeMessage(12));
        backlog.put(envelope(new SetVolumeMessage(10)));
        backlog.put(play);
        backlog.put(newest);
        BoseBackPressureHandler handler = new BoseBackPressureHandler();

        // FAST_PRODUCER drops the older volume 10 but keeps the key press and the newest volume
        // 12, in their order.
        handler.onBackPressureDetected(BackPressureListener.CAUSE.FAST_PRODUCER, backlog, BackPressureListener.EMPTY_CAUSE);
        assertArrayEquals(new Object[]{play, newest}, backlog.toList());
        // A writer exception for the host empties its whole backlog.
        handler.onBackPressureDetected(BackPressureListener.CAUSE.WRITER_EXECPTION, backlog,
                new WriterExceptionInfo(new Exception(), play));
        assertEquals(0, backlog.size());
        // A failed request to Address.ANY comes without a backlog
        handler.onBackPressureDetected(BackPressureListener.CAUSE.WRITER_EXECPTION, null, null);
    }

    private static SerializedMessageEnvelope update(String xml) {
        // getBytes uses the default charset while parse decodes UTF-8; the test XML is ASCII, so
        // both agree.
        return new SerializedMessageEnvelope(new Address("127.0.0.1"), new EventInputData(xml.getBytes()), Message.class, null, xml);
    }

    private static SerializedMessageEnvelope envelope(Message message) {
        // Outgoing envelopes carry no data, only the message and its class.
        return new SerializedMessageEnvelope(new Address("127.0.0.1"), null, message, message.getClass());
    }

    private static String body(Message message) {
        return ((BoseMessage) message).getBody();
    }
}
