/*
 * Base for deserializers that need the sending player. Its player-less overload always throws, so
 * an envelope from an unmatched address fails with an error naming the event class.
 */
package be.jalrovan.sonosclient.serialization;

import be.jalrovan.audiointerface.communicator.io.SerializedMessageEnvelope;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.exception.MessageDeserializationException;

import org.w3c.dom.Node;

public abstract class SonosPlayerEventDeserializer extends SonosEventDeserializer
{
    @Override
    protected AudioEvent deserialize(Node node, SerializedMessageEnvelope request) throws MessageDeserializationException
    {
        throw new MessageDeserializationException("Player required to deserialize " + getDeserializedClass().getSimpleName());
    }
}
