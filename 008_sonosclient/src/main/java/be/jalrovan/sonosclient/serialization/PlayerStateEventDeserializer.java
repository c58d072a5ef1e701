/*
 * Produces a PlayerStateEvent from either an event notification or a transport-info style
 * response. deserialize picks the path by the root name. A property set goes through
 * getEventNodeFromPropertySet and searches the instance node for "TransportState". Any other root
 * searches the envelope's body content for "CurrentTransportState". Both paths meet in
 * deserializeTransportState, which maps the raw value through playerState. It returns
 * IgnoredEvent.DUMMY_EVENT for transitioning states and for play notices from grouped players that
 * do not lead their group.
 */
package be.jalrovan.sonosclient.serialization;

import be.jalrovan.audiointerface.communicator.io.SerializedMessageEnvelope;
import be.jalrovan.audiointerface.domain.PlayerState;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.IgnoredEvent;
import be.jalrovan.audiointerface.event.PlayerStateEvent;
import be.jalrovan.audiointerface.exception.MessageDeserializationException;
import be.jalrovan.javahelperclasses.serialization.xml.NoSuchNodeException;
import be.jalrovan.javahelperclasses.serialization.xml.Parser;
import be.jalrovan.sonosclient.domain.SonosGroup;
import be.jalrovan.sonosclient.domain.SonosPlayer;
import be.jalrovan.sonosclient.protocol.SonosParameter;
import be.jalrovan.sonosclient.protocol.SonosValue;

import org.w3c.dom.Node;

public class PlayerStateEventDeserializer extends SonosPlayerEventDeserializer
{
    @Override
    protected AudioEvent deserialize(SonosPlayer sonosPlayer, Node root, SerializedMessageEnvelope request) throws MessageDeserializationException
    {
        try
        {
            // The property-set name is the same test SonosSerializer uses to recognise event
            // notifications.
            if (SonosParameter.PROPERTYSET.toString().equals(root.getNodeName()))
                return deserializeEvent(sonosPlayer, getEventNodeFromPropertySet(root));

            return deserializeResponse(sonosPlayer, root);
        }
        catch (Exception ex)
        {
            // Everything is wrapped here, including the IllegalArgumentException from playerState,
            // so callers only see MessageDeserializationException.
            throw new MessageDeserializationException("Unable to deserialize message", ex);
        }
    }

    private static AudioEvent deserializeEvent(SonosPlayer sonosPlayer, Node event)
    {
        // The event node's first child is the instance node that holds the state element.
        final Node instanceID = event.getFirstChild();
        return deserializeTransportState(sonosPlayer, instanceID, "TransportState");
    }

    private static AudioEvent deserializeResponse(SonosPlayer sonosPlayer, Node envelope)
    {
        // Goes from envelope to body to the response element that holds the state element.
        final Node getTransportInfoResponse = envelope.getFirstChild().getFirstChild();
        return deserializeTransportState(sonosPlayer, getTransportInfoResponse, "CurrentTransportState");
    }

    private static AudioEvent deserializeTransportState(SonosPlayer sonosPlayer, Node parent, String transportStateNodeName)
    {
        try
        {
            // findNode throws NoSuchNodeException when the element is absent, which ends in the
            // ignored event below.
            final Node transportNode = Parser.findNode(parent, transportStateNodeName);
            String transportState;
            if (transportNode.hasChildNodes()) // State given as text content
                transportState = transportNode.getFirstChild().getNodeValue();
            else // State given as 'val' attribute
                transportState = transportNode.getAttributes().getNamedItem("val").getNodeValue();
            // Throws for unrecognised values; the outer deserialize wraps that.
            final PlayerState newPlayerState = playerState(transportState);
            // A player with no current group always reports PLAYING, and any event created carries
            // both the mapped new state and the player's current state.
            if (newPlayerState == PlayerState.PLAY_REQUESTED)
                return IgnoredEvent.DUMMY_EVENT; // Ignore TRANSITIONING events
            else if (newPlayerState == PlayerState.PLAYING_CONFIRMED && sonosPlayer.getCurrentGroup() != null && !((SonosGroup) sonosPlayer.getCurrentGroup()).isLeader(sonosPlayer))
                return IgnoredEvent.DUMMY_EVENT; // Ignore PLAY events that don't come from the grouped player's leader
            else
                return new PlayerStateEvent(sonosPlayer, newPlayerState, sonosPlayer.getCurrentPlayerState());
        }
        catch (NoSuchNodeException e)
        {
            // A message without the state element is acknowledged with the shared dummy event
            // rather than treated as an error.
            return IgnoredEvent.DUMMY_EVENT;
        }
    }

    private static PlayerState playerState(String transportState)
    {
        // NO_MEDIA_PRESENT is folded into the same stopped-or-off state as STOPPED.
        if ((SonosValue.STOPPED.toString().equals(transportState)) || (SonosValue.NO_MEDIA_PRESENT.toString().equals(transportState)))
            return PlayerState.STOPPED_OR_OFF_CONFIRMED;

        if (SonosValue.PLAYING.toString().equals(transportState))
            return PlayerState.PLAYING_CONFIRMED;

        if (SonosValue.TRANSITIONING.toString().equals(transportState))
            return PlayerState.PLAY_REQUESTED;

        if (SonosValue.PAUSED_PLAYBACK.toString().equals(transportState))
            return PlayerState.PAUSED_CONFIRMED;

        // Any unlisted transport state fails here and surfaces as MessageDeserializationException
        // through deserialize.
        throw new IllegalArgumentException("Unknown player state: " + transportState);
    }

    @Override
    public Class getDeserializedClass()
    {
        return PlayerStateEvent.class;
    }
}
