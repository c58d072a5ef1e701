/*
 * Reads the AvailableServiceDescriptorList from a response and turns each of its entries into a
 * SonosDummyAudioSource named by that entry's Name attribute, wrapped in an AudioSourcesEvent.
 * Both overloads end in the node-based one; the player argument is unused. If the list is missing,
 * an IllegalArgumentException is thrown.
 */
package be.jalrovan.sonosclient.serialization;

import be.jalrovan.audiointerface.communicator.io.SerializedMessageEnvelope;
import be.jalrovan.audiointerface.domain.AudioSource;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.AudioSourcesEvent;
import be.jalrovan.audiointerface.exception.MessageDeserializationException;
import be.jalrovan.audiointerface.util.Logger;
import be.jalrovan.javahelperclasses.serialization.xml.NoSuchNodeException;
import be.jalrovan.javahelperclasses.serialization.xml.Parser;
import be.jalrovan.sonosclient.domain.SonosPlayer;
import be.jalrovan.sonosclient.domain.source.SonosDummyAudioSource;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AudioSourcesEventDeserializer extends SonosEventDeserializer {

    @Override
    protected AudioEvent deserialize(SonosPlayer sonosPlayer, Node node, SerializedMessageEnvelope request) throws MessageDeserializationException {
        return deserialize(node, request);
    }

    @Override
    protected AudioEvent deserialize(Node envelope, SerializedMessageEnvelope request) {
        try {
            // The search starts two levels below the root, at the first child of its first child,
            // so that path must consist of elements.
            Node availableServiceDescriptorListNode = Parser.findNode(envelope.getFirstChild().getFirstChild(),
                    "AvailableServiceDescriptorList");
            return deserializeAvailableServiceDescriptorList(availableServiceDescriptorListNode);
        } catch (NoSuchNodeException e) {
            throw new IllegalArgumentException("Unexpected XML schema format", e);
        }
    }

    private AudioEvent deserializeAvailableServiceDescriptorList(Node availableServicesResponse) {
        try {
            // The array gets one slot per child of the list's first child, and each child must
            // have a Name attribute.
            NodeList nodes = availableServicesResponse.getFirstChild().getChildNodes();
            AudioSource[] audioSources = new AudioSource[nodes.getLength()];
            for (int i = 0; i < nodes.getLength(); i++) {
                audioSources[i] = new SonosDummyAudioSource(nodes.item(i).getAttributes().getNamedItem("Name")
                        .getNodeValue());
            }
            return new AudioSourcesEvent(audioSources);
        } catch (Exception e) {
            Logger.error("Couldn't interpret Sonos's audio sources", e);
            throw new IllegalArgumentException("Unexpected AvailableServiceDescriptorList content");
        }
    }

    @Override
    public Class getDeserializedClass() {
        return AudioSourcesEvent.class;
    }

}
