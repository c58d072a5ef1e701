/*
 * Base for the Sonos deserializers. The public deserialize unpacks the ParsedData that
 * SonosSerializer.parse stored as the envelope's message data. It matches the envelope's address
 * against the known players and dispatches to the player overload or, when there is no match, the
 * player-less overload. ParsedData pairs the parsed XML root with the originating request, which
 * is null for event notifications.
 */
package be.jalrovan.sonosclient.serialization;

import be.jalrovan.audiointerface.communicator.io.SerializedMessageEnvelope;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.exception.MessageDeserializationException;
import be.jalrovan.audiointerface.exception.NoSuchPlayerException;
import be.jalrovan.audiointerface.serialization.Deserializer;
import be.jalrovan.sonosclient.domain.SonosPlayer;

import org.w3c.dom.Node;

abstract class SonosEventDeserializer extends Deserializer
{
    public final AudioEvent deserialize(SerializedMessageEnvelope serializedMessageEnvelope) throws MessageDeserializationException
    {
        // Relies on parse having replaced the message data with ParsedData.
        final ParsedData parsedData = (ParsedData) serializedMessageEnvelope.getMessageData();
        final Node node = parsedData.getResponse();
        final SerializedMessageEnvelope request = parsedData.getRequest();

        try
        {
            final SonosPlayer sonosPlayer = findSonosPlayer(serializedMessageEnvelope.getAddress().getUri().toString());
            return deserialize(sonosPlayer, node, request);
        }
        catch (NoSuchPlayerException e)
        {
            // Also reached when the player overload itself throws NoSuchPlayerException, not only
            // when the lookup fails; each subclass decides how the player-less case behaves.
            return deserialize(node, request);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any other failure is printed and rewrapped, so subclasses may throw freely from the
            // player overload.
            throw new MessageDeserializationException("Unable to deserialize message", e);
        }
    }

    private SonosPlayer findSonosPlayer(String uri) throws NoSuchPlayerException
    {
        for (final Object audioPlayer : getAudioPlayerCollection().getAudioPlayers())
            if (uri.equals(((SonosPlayer) audioPlayer).getAddress().getUri()))
                return (SonosPlayer) audioPlayer;
        throw new NoSuchPlayerException("Player with uri " + uri + " not (yet) found");
    }

    /**
     * May throw anything; the public deserialize wraps every exception except
     * NoSuchPlayerException.
     */
    protected abstract AudioEvent deserialize(SonosPlayer sonosPlayer, Node root, SerializedMessageEnvelope request) throws Exception;

    protected abstract AudioEvent deserialize(Node root, SerializedMessageEnvelope request) throws MessageDeserializationException;

    Node getEventNodeFromPropertySet(Node propertySet)
    {
        // Descends three first-child levels from the property set; PlayerStateEventDeserializer
        // treats the result as the event node whose first child is the instance node.
        return propertySet.getFirstChild().getFirstChild().getFirstChild();
    }

    public static class ParsedData
    {
        private SerializedMessageEnvelope request;
        private Node response;

        ParsedData(SerializedMessageEnvelope request, Node response)
        {
            this.request = request;
            this.response = response;
        }

        public SerializedMessageEnvelope getRequest()
        {
            return request;
        }

        public Node getResponse()
        {
            return response;
        }
    }
}
