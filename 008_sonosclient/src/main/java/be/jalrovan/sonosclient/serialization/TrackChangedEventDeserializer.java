/*
 * Answers track-change responses with a TrackChangedEvent for the sending player, without reading
 * the body. An unmatched sender fails through the player-less overload of
 * SonosPlayerEventDeserializer.
 */
package be.jalrovan.sonosclient.serialization;

import be.jalrovan.audiointerface.communicator.io.SerializedMessageEnvelope;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.TrackChangedEvent;
import be.jalrovan.audiointerface.exception.MessageDeserializationException;
import be.jalrovan.sonosclient.domain.SonosPlayer;

import org.w3c.dom.Node;

public class TrackChangedEventDeserializer extends SonosPlayerEventDeserializer
{
    @Override
    protected AudioEvent deserialize(SonosPlayer sonosPlayer, Node node, SerializedMessageEnvelope request) throws MessageDeserializationException
    {
        return new TrackChangedEvent(sonosPlayer);
    }

    @Override
    public Class getDeserializedClass()
    {
        return TrackChangedEvent.class;
    }
}
