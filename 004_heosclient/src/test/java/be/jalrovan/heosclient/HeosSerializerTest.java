/*
 * Checks how HeosSerializer turns JSON replies and events into audio events when exactly one
 * player is known: Kitchen, pid 1, at 127.0.0.1. Each call of the two-argument deserialize builds
 * a fresh TheoreticalState and sets that player's mute. It then initialises a new serializer on
 * the state's player and source collections and returns the events, of which the tests read the
 * first, so no test shares state with another. A failed reply must give the shared ignored event,
 * a busy reply a load event, and a message naming an unknown pid an exception.
 */
package be.jalrovan.heosclient;

import be.jalrovan.audiointerface.communicator.io.Address;
import be.jalrovan.audiointerface.communicator.io.SerializedMessageEnvelope;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.domain.TheoreticalState;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.AudioSystemUnderLoadEvent;
import be.jalrovan.audiointerface.event.IgnoredEvent;
import be.jalrovan.audiointerface.event.VolumeEvent;
import be.jalrovan.audiointerface.exception.MessageDeserializationException;
import be.jalrovan.audiointerface.message.Message;
import be.jalrovan.audiointerface.util.Logger;
import be.jalrovan.heosclient.domain.HeosPlayer;
import be.jalrovan.heosclient.serialization.HeosSerializer;
import be.jalrovan.javahelperclasses.serialization.json.Parser;
import be.jalrovan.jprosoftloggerinterface.JProsoftLogger;
import org.junit.Test;

import java.lang.reflect.Proxy;

import static org.junit.Assert.*;

/**
 * Replies and events that carry no new state: refusals, a busy device, and players not (yet) known;
 * and the mute that a volume event carries.
 */
public class HeosSerializerTest {

    /**
     * Same as the overload below, with the Kitchen player not muted.
     */
    private static AudioEvent[] deserialize(String json) throws Exception {
        return deserialize(json, false);
    }

    /** Deserializes the message with the Kitchen player (pid 1) known, muted or not. */
    private static AudioEvent[] deserialize(String json, boolean muted) throws Exception {
        // Logger gets a proxy logger. isInDebugging, the one boolean method of JProsoftLogger,
        // answers false and every other call returns null, so each log call does nothing.
        Logger.init((JProsoftLogger) Proxy.newProxyInstance(JProsoftLogger.class.getClassLoader(),
                new Class[]{JProsoftLogger.class}, (p, m, a) -> m.getReturnType() == boolean.class ? false : null));
        TheoreticalState state = new TheoreticalState();
        HeosPlayer kitchen = new HeosPlayer("Kitchen", 1, "127.0.0.1");
        // The player has to be in the state before its per-player state can be fetched and its
        // mute set.
        state.updatePlayers(new AudioPlayer[]{kitchen});
        state.getTheoreticalPlayerState(kitchen).setMuted(muted);
        HeosSerializer serializer = new HeosSerializer();
        serializer.init(state.getAudioPlayerCollection(), state.getAudioSourceCollection());
        // Only the JSON tree and the raw text come from the argument; the address matches the
        // Kitchen player's.
        return serializer.deserialize(new SerializedMessageEnvelope(new Address("127.0.0.1"), Parser.parse(json), Message.class, null, json));
    }

    @Test
    public void refusedAndBusyRepliesGiveNoStateEvent() throws Exception {
        // A result of fail must map to the one shared ignored instance, hence assertSame rather
        // than a type check.
        assertSame(IgnoredEvent.DUMMY_EVENT, deserialize("{\"heos\":{\"command\":\"player/set_volume\",\"result\":\"fail\","
                + "\"message\":\"eid=9&text=Out of range&pid=1&level=150\"}}")[0]);
        // A success whose message starts with command under process reports a busy device instead
        // of a play state.
        assertTrue(deserialize("{\"heos\":{\"command\":\"player/set_play_state\",\"result\":\"success\","
                + "\"message\":\"command under process&pid=1&state=play\"}}")[0] instanceof AudioSystemUnderLoadEvent);
    }

    @Test
    public void aVolumeEventCarriesTheMuteAndAReplyWithoutOneKeepsThePlayersMute() throws Exception {
        assertTrue(((VolumeEvent) deserialize("{\"heos\":{\"command\":\"event/player_volume_changed\",\"message\":\"pid=1&level=3&mute=on\"}}")[0]).isMuted());
        // This reply carries a level but no mute, so the muted state set up in the state has to
        // come through.
        assertTrue(((VolumeEvent) deserialize("{\"heos\":{\"command\":\"player/get_volume\",\"result\":\"success\","
                + "\"message\":\"pid=1&level=3\"}}", true)[0]).isMuted());
    }

    @Test(expected = MessageDeserializationException.class)
    public void eventOfAnUnknownPlayerIsNotDelivered() throws Exception {
        // pid 7 is not in the state, so deserialization must throw instead of returning an event.
        deserialize("{\"heos\":{\"command\":\"event/player_volume_changed\",\"message\":\"pid=7&level=3&mute=off\"}}");
    }
}
