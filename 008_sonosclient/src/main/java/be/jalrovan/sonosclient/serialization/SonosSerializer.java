/*
 * Converts between Sonos messages and the XML exchanged with players. serialize wraps a
 * SonosMessage's action and parameters in a SOAP envelope. parse decodes an incoming event or
 * response body into a DOM tree paired with its request. getDeserializedClasses inspects that tree
 * to choose the event classes it can yield, and deserializers supplies the handlers that build
 * them. Every SonosEventDeserializer casts its message data to the ParsedData that parse returns,
 * so parsing has to come before deserialization.
 */
package be.jalrovan.sonosclient.serialization;

import be.jalrovan.audiointerface.communicator.io.SerializedMessageEnvelope;
import be.jalrovan.audiointerface.communicator.io.data.EventInputData;
import be.jalrovan.audiointerface.communicator.io.data.InputData;
import be.jalrovan.audiointerface.communicator.io.data.ResponseInputData;
import be.jalrovan.audiointerface.event.AudioPlayersEvent;
import be.jalrovan.audiointerface.event.AudioSourcesEvent;
import be.jalrovan.audiointerface.event.AudioTracksEvent;
import be.jalrovan.audiointerface.event.CurrentTrackDetailsEvent;
import be.jalrovan.audiointerface.event.ErrorEvent;
import be.jalrovan.audiointerface.event.GroupEvent;
import be.jalrovan.audiointerface.event.IgnoredEvent;
import be.jalrovan.audiointerface.event.PlayerStateEvent;
import be.jalrovan.audiointerface.event.QueueClearedEvent;
import be.jalrovan.audiointerface.event.TrackChangedEvent;
import be.jalrovan.audiointerface.event.VolumeEvent;
import be.jalrovan.audiointerface.exception.MessageDeserializationException;
import be.jalrovan.audiointerface.exception.MessageSerializationException;
import be.jalrovan.audiointerface.message.Message;
import be.jalrovan.audiointerface.serialization.Deserializer;
import be.jalrovan.audiointerface.serialization.Serializer;
import be.jalrovan.audiointerface.util.EscapeCharacterDecoder;
import be.jalrovan.javahelperclasses.serialization.xml.Parser;
import be.jalrovan.sonosclient.message.SonosMessage;
import be.jalrovan.sonosclient.protocol.SonosParameter;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Node;

public class SonosSerializer extends Serializer
{
    /**
     * Opens a SOAP envelope and body with the envelope namespace and encoding style; CLOSING_TAGS
     * closes the same two elements in reverse order.
     */
    private static final String OPENING_TAGS = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>";
    private static final String CLOSING_TAGS = "</s:Body></s:Envelope>";

    @Override
    public String serialize(Message message) throws MessageSerializationException
    {
        final SonosParameters sonosParameters = ((SonosMessage) message).getSonosParameters();
        // A message without parameters is sent with an empty body instead of an envelope.
        if (sonosParameters.isEmpty())
            return "";

        final StringBuilder bodyBuilder = new StringBuilder();
        bodyBuilder.append(OPENING_TAGS);
        // The action element gets a service namespace built from the schema with version 1: schema
        // "AVTransport" and action "Play" give <u:Play
        // xmlns:u="urn:schemas-upnp-org:service:AVTransport:1">.
        bodyBuilder.append("<u:").append(((SonosMessage) message).getAction()).append(" xmlns:u=\"urn:schemas-upnp-org:service:").append(((SonosMessage) message).getSchema()).append(":1\">");
        final Iterator entryIterator = sonosParameters.entryIterator();
        while (entryIterator.hasNext())
        {
            final Map.Entry next = (Map.Entry) entryIterator.next();
            // Each parameter becomes an element named by the key's string form and holding the
            // value's string form: key K with value 0 gives <K>0</K>.
            bodyBuilder.append("<").append(next.getKey()).append(">").append(next.getValue()).append("</").append(next.getKey()).append(">");
        }
        // The closing action tag must match the opening one, so it reuses getAction.
        bodyBuilder.append("</u:").append(((SonosMessage) message).getAction()).append(">");

        bodyBuilder.append(CLOSING_TAGS);
        return bodyBuilder.toString();
    }

    public Object parse(SerializedMessageEnvelope serializedMessageEnvelope) throws MessageDeserializationException
    {
        try
        {
            // Only InputData is decoded and parsed; any other message data is returned unchanged.
            if (serializedMessageEnvelope.getMessageData() instanceof InputData)
                if (serializedMessageEnvelope.getMessageData() instanceof EventInputData)
                {
                    // Event bodies have no request, so ParsedData gets a null request.
                    final String body = new String(((EventInputData) serializedMessageEnvelope.getMessageData()).getBody(), "UTF-8");
                    // Entities are decoded before parsing, so markup escaped inside the body is
                    // parsed as real elements that the deserializers can walk.
                    final String cleanedUpBody = EscapeCharacterDecoder.replaceHtmlEntities(body);
                    serializedMessageEnvelope.setMessageDataAsString(cleanedUpBody); // Cleaned-up body is kept as string
                    return new SonosEventDeserializer.ParsedData(null, Parser.parse(cleanedUpBody));
                }
                else
                {
                    // Any InputData that is not event data is treated as ResponseInputData, and
                    // its request is paired with the parsed response.
                    final String body = new String(((ResponseInputData) serializedMessageEnvelope.getMessageData()).getResponse(), "UTF-8");
                    final String cleanedUpBody = EscapeCharacterDecoder.replaceHtmlEntities(body);
                    serializedMessageEnvelope.setMessageDataAsString(cleanedUpBody); // Cleaned-up body is kept as string
                    return new SonosEventDeserializer.ParsedData(((ResponseInputData) serializedMessageEnvelope.getMessageData()).getRequest(), Parser.parse(cleanedUpBody));
                }
            // Reached only for data that is not InputData.
            return serializedMessageEnvelope.getMessageData();
        }
        catch (IOException e)
        {
            // UnsupportedEncodingException from the String constructor is an IOException and lands
            // here; other exceptions propagate unchanged.
            throw new MessageDeserializationException("Problem while parsing event", e);
        }
    }

    public Class[] getDeserializedClasses(Object eventData)
    {
        // Expects the ParsedData from parse; the root element's name selects the branch.
        final Node node = ((SonosEventDeserializer.ParsedData) eventData).getResponse();
        final String rootName = node.getNodeName();

        if (SonosParameter.PROPERTYSET.toString().equals(rootName))
        {
            // In a property set, the element two levels down names the changed property.
            final String propertyName = node.getFirstChild().getFirstChild().getNodeName();
            // LastChange maps to three candidate classes at once. Update-ID style properties map
            // to IgnoredEvent, CustomerID maps to an empty array so nothing is produced, and any
            // other property name throws.
            if ("LastChange".equals(propertyName))
                return new Class[]{PlayerStateEvent.class, CurrentTrackDetailsEvent.class, VolumeEvent.class};
            else if ("ZoneGroupState".equals(propertyName))
                return new Class[]{GroupEvent.class};
            else if ("UpdateID".equals(propertyName) || "ServiceListVersion".equals(propertyName) || "SystemUpdateID".equals(propertyName))
                return new Class[]{IgnoredEvent.class};
            else if ("CustomerID".equals(propertyName))
                return new Class[]{};
            else
                throw new IllegalArgumentException("Unknown property type: " + propertyName);
        }
        else if ("s:Envelope".equals(rootName))
        {
            // In an envelope, the body's first element names the response or fault, e.g.
            // "u:GetTransportInfoResponse".
            final String responseType = node.getFirstChild().getFirstChild().getNodeName();
            // Play and Stop responses share PlayerStateEvent with GetTransportInfo. Volume, mute,
            // play mode, next, previous and coordinator responses map to IgnoredEvent, and
            // unlisted types throw.
            if ("u:ListAvailableServicesResponse".equals(responseType))
                return new Class[]{AudioSourcesEvent.class};
            else if (("u:GetTransportInfoResponse".equals(responseType)) || ("u:PlayResponse".equals(responseType)) || ("u:StopResponse".equals(responseType)))
                return new Class[]{PlayerStateEvent.class};
            else if ("u:GetMediaInfoResponse".equals(responseType))
                return new Class[]{CurrentTrackDetailsEvent.class};
            else if ("u:BrowseResponse".equals(responseType))
                return new Class[]{AudioTracksEvent.class};
            else if ("s:Fault".equals(responseType))
                return new Class[]{ErrorEvent.class};
            else if (("u:SetAVTransportURIResponse".equals(responseType)) || ("u:AddURIToQueueResponse".equals(responseType)))
                return new Class[]{TrackChangedEvent.class};
            else if ("u:RemoveAllTracksFromQueueResponse".equals(responseType))
                return new Class[]{QueueClearedEvent.class};
            else if (("u:GetVolumeResponse".equals(responseType)) || ("u:SetVolumeResponse".equals(responseType)) || ("u:SetMuteResponse".equals(responseType)))
                return new Class[]{IgnoredEvent.class};
            else if ("u:SetPlayModeResponse".equals(responseType))
                return new Class[]{IgnoredEvent.class};
            else if (("u:NextResponse".equals(responseType)) || ("u:PreviousResponse".equals(responseType)))
                return new Class[]{IgnoredEvent.class};
            else if ("u:BecomeCoordinatorOfStandaloneGroupResponse".equals(responseType))
                return new Class[]{IgnoredEvent.class};
            else
                throw new IllegalArgumentException("Unknown response type: " + responseType);
        }
        else if ("root".equals(rootName))
            return new Class[]{AudioPlayersEvent.class};

        // Reached for any root other than a property set, an envelope or "root", the last of which
        // maps to AudioPlayersEvent.
        throw new IllegalArgumentException("Unknown event type");
    }

    public Deserializer[] deserializers()
    {
        // Creates a fresh set of deserializer instances on every call, one per event class each
        // reports through getDeserializedClass.
        return new Deserializer[]
                {
                        new AudioSourcesEventDeserializer(),
                        new AudioPlayersEventDeserializer(),
                        new VolumeEventDeserializer(),
                        new PlayerStateEventDeserializer(),
                        new CurrentTrackDetailsEventDeserializer(),
                        new AudioTracksOrCollectionsEventDeserializer(),
                        new TrackChangedEventDeserializer(),
                        new QueueClearedEventDeserializer(),
                        new ErrorEventDeserializer(),
                        new GroupEventDeserializer()
                };
    }
}
