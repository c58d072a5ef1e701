/*
 * Sits between the transport and the Bose deserializers. serialize turns an outgoing BoseMessage
 * into its body string. parse turns raw input into ParsedData, which holds a DOM node and, for
 * answers, the request that caused them. getDeserializedClasses casts its argument to ParsedData
 * and picks event classes from the node's root name, so it expects data that parse produced.
 * deserializers supplies one deserializer for each event class that routing can name, apart from
 * IgnoredEvent.
 */
package be.jalrovan.boseclient.serialization;

import be.jalrovan.audiointerface.communicator.io.SerializedMessageEnvelope;
import be.jalrovan.audiointerface.communicator.io.data.EventInputData;
import be.jalrovan.audiointerface.communicator.io.data.InputData;
import be.jalrovan.audiointerface.communicator.io.data.ResponseInputData;
import be.jalrovan.audiointerface.event.AudioPlayersEvent;
import be.jalrovan.audiointerface.event.AudioSourcesEvent;
import be.jalrovan.audiointerface.event.CurrentTrackDetailsEvent;
import be.jalrovan.audiointerface.event.ErrorEvent;
import be.jalrovan.audiointerface.event.GroupEvent;
import be.jalrovan.audiointerface.event.IgnoredEvent;
import be.jalrovan.audiointerface.event.PlayerStateEvent;
import be.jalrovan.audiointerface.event.TrackChangedEvent;
import be.jalrovan.audiointerface.event.VolumeEvent;
import be.jalrovan.audiointerface.exception.MessageDeserializationException;
import be.jalrovan.audiointerface.message.Message;
import be.jalrovan.audiointerface.message.SetCurrentStreamMessage;
import be.jalrovan.audiointerface.serialization.Deserializer;
import be.jalrovan.audiointerface.serialization.Serializer;
import be.jalrovan.boseclient.message.BoseMessage;
import be.jalrovan.javahelperclasses.serialization.xml.Parser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Requests carry their XML body as is. Answers and pushed updates are routed by their root element;
 * an update is unwrapped to the element it carries, so a pushed change reads like the answer to
 * the matching request.
 */
public class BoseSerializer extends Serializer {

    @Override
    public Object serialize(Message message) {
        // Any Message that is not a BoseMessage fails here with ClassCastException.
        return ((BoseMessage) message).getBody();
    }

    /**
     * Data that is not InputData was parsed before and is returned unchanged.
     */
    public Object parse(SerializedMessageEnvelope serializedMessageEnvelope) throws MessageDeserializationException {
        Object data = serializedMessageEnvelope.getMessageData();
        if (!(data instanceof InputData)) return data;
        try {
            if (data instanceof EventInputData) {
                // Pushed bodies are decoded as UTF-8 before parsing; answers below are decoded the
                // same way.
                Node root = Parser.parse(new String(((EventInputData) data).getBody(), StandardCharsets.UTF_8));
                Node update = BoseEventDeserializer.element(root);
                // Unwraps two levels, so
                // <updates><volumeUpdated><volume>…</volume></volumeUpdated></updates> is routed
                // as volume. An updates element whose first child element has no child element
                // keeps updates as its root, and so does any other root, such as
                // SoundTouchSdkInfo.
                if ("updates".equals(root.getNodeName()) && update != null && BoseEventDeserializer.element(update) != null) {
                    root = BoseEventDeserializer.element(update);
                }
                // Pushed updates answer no request, so the request is null and a status root from
                // the WebSocket never routes to TrackChangedEvent.
                return new BoseEventDeserializer.ParsedData(null, root);
            }
            ResponseInputData response = (ResponseInputData) data;
            // Answers keep the message that caused them through getOriginator, which the status
            // rule in getDeserializedClasses needs.
            return new BoseEventDeserializer.ParsedData(response.getRequest().getOriginator(),
                    Parser.parse(new String(response.getResponse(), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new MessageDeserializationException("Problem while parsing event", e);
        }
    }

    /**
     * Anything else, such as the banner a speaker sends when its WebSocket opens, is ignored. A
     * speaker in standby reports no track, so it is not taken for one that plays.
     */
    public Class[] getDeserializedClasses(Object eventData) {
        BoseEventDeserializer.ParsedData parsedData = (BoseEventDeserializer.ParsedData) eventData;
        // Root names are compared exactly, including case, against the element left after any
        // unwrapping in parse.
        String rootName = parsedData.getNode().getNodeName();
        // A nowPlaying root yields two events from the same node, track details first and then
        // state; in standby it yields only the state.
        if ("info".equals(rootName))
            return new Class[]{AudioPlayersEvent.class};
        else if ("nowPlaying".equals(rootName))
            return "STANDBY".equals(((Element) parsedData.getNode()).getAttribute("source"))
                    ? new Class[]{PlayerStateEvent.class}
                    : new Class[]{CurrentTrackDetailsEvent.class, PlayerStateEvent.class};
        else if ("volume".equals(rootName))
            return new Class[]{VolumeEvent.class};
        else if ("zone".equals(rootName))
            return new Class[]{GroupEvent.class};
        else if ("sources".equals(rootName))
            return new Class[]{AudioSourcesEvent.class};
        else if ("errors".equals(rootName))
            return new Class[]{ErrorEvent.class};
        else if ("status".equals(rootName) && parsedData.getRequest() instanceof SetCurrentStreamMessage)
            return new Class[]{TrackChangedEvent.class};
        // A status answer to a request that is not a SetCurrentStreamMessage, such as a volume
        // POST, also ends here.
        return new Class[]{IgnoredEvent.class};
    }

    public Deserializer[] deserializers() {
        return new Deserializer[]{
                new AudioPlayersEventDeserializer(),
                new CurrentTrackDetailsEventDeserializer(),
                new PlayerStateEventDeserializer(),
                new VolumeEventDeserializer(),
                new GroupEventDeserializer(),
                new AudioSourcesEventDeserializer(),
                new ErrorEventDeserializer(),
                new TrackChangedEventDeserializer()
        };
    }
}
