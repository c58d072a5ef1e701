package be.jalrovan.boseclient.serialization;

import be.jalrovan.audiointerface.communicator.io.SerializedMessageEnvelope;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.exception.MessageDeserializationException;
import be.jalrovan.audiointerface.exception.NoSuchPlayerException;
import be.jalrovan.audiointerface.message.Message;
import be.jalrovan.audiointerface.serialization.Deserializer;
import be.jalrovan.boseclient.domain.BosePlayer;

import org.w3c.dom.Node;

/**
 * Base for the Bose deserializers: hands the parsed element and the envelope's host to a subclass,
 * and finds the speaker that sent it.
 */
abstract class BoseEventDeserializer extends Deserializer {

    public final AudioEvent deserialize(SerializedMessageEnvelope serializedMessageEnvelope) throws MessageDeserializationException {
        try {
            return deserialize(serializedMessageEnvelope.getAddress().getUri(), ((ParsedData) serializedMessageEnvelope.getMessageData()).getNode());
        } catch (MessageDeserializationException e) {
            throw e;
        } catch (Exception e) {
            throw new MessageDeserializationException("Unable to deserialize message", e);
        }
    }

    protected abstract AudioEvent deserialize(String host, Node node) throws Exception;

    /**
     * A message from a speaker that is not (yet) known fails, with NoSuchPlayerException as cause.
     */
    BosePlayer findPlayer(String host) throws MessageDeserializationException {
        for (Object audioPlayer : getAudioPlayerCollection().getAudioPlayers()) {
            if (host.equals(((BosePlayer) audioPlayer).getUri())) {
                return (BosePlayer) audioPlayer;
            }
        }
        throw new MessageDeserializationException("Player required to deserialize " + getDeserializedClass().getSimpleName(),
                new NoSuchPlayerException("Player with uri " + host + " not (yet) found"));
    }

    BosePlayer findPlayerByDeviceID(String deviceID) {
        for (Object audioPlayer : getAudioPlayerCollection().getAudioPlayers()) {
            if (deviceID.equals(((BosePlayer) audioPlayer).getDeviceID())) {
                return (BosePlayer) audioPlayer;
            }
        }
        return null;
    }

    /**
     * The first child element, skipping text between elements, or null.
     */
    static Node element(Node parent) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) return child;
        }
        return null;
    }

    /**
     * The text of the first child element with this name, or null when there is none.
     */
    static String text(Node parent, String name) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (name.equals(child.getNodeName())) return child.getTextContent();
        }
        return null;
    }

    /**
     * A parsed answer or update, with the request it answers (null for updates).
     */
    public static class ParsedData {
        private final Message request;
        private final Node node;

        ParsedData(Message request, Node node) {
            this.request = request;
            this.node = node;
        }

        public Message getRequest() {
            return request;
        }

        public Node getNode() {
            return node;
        }
    }
}
