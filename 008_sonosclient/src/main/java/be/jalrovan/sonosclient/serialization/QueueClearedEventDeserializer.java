/*
 * Turns a queue-cleared response into a QueueClearedEvent for the player that sent it, without
 * reading the message body. As a SonosPlayerEventDeserializer, it fails when the sender cannot be
 * matched to a known player.
 */
package be.jalrovan.sonosclient.serialization;

import be.jalrovan.audiointerface.communicator.io.SerializedMessageEnvelope;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.QueueClearedEvent;
import be.jalrovan.audiointerface.exception.MessageDeserializationException;
import be.jalrovan.sonosclient.domain.SonosPlayer;

import org.w3c.dom.Node;

public class QueueClearedEventDeserializer extends SonosPlayerEventDeserializer
{
    @Override
    protected AudioEvent deserialize(SonosPlayer sonosPlayer, Node node, SerializedMessageEnvelope request) throws MessageDeserializationException
    {
        return new QueueClearedEvent(sonosPlayer);
    }

    @Override
    public Class getDeserializedClass()
    {
        return QueueClearedEvent.class;
    }
}
