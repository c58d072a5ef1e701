/*
 * Turns a device description document into either an AudioPlayersEvent that holds a single
 * SonosPlayer or an ImpostorEvent. Both deserialize overloads end in the root-based one, which
 * finds the device element and passes it to deserializeDevice. The address is read from
 * friendlyName first, so a device without AVTransport still yields an event carrying its address.
 * Only after that check are roomName, displayName and UDN required. A missing element surfaces as
 * IllegalArgumentException, not MessageDeserializationException.
 */
package be.jalrovan.sonosclient.serialization;

import be.jalrovan.audiointerface.communicator.io.Address;
import be.jalrovan.audiointerface.communicator.io.SerializedMessageEnvelope;
import be.jalrovan.audiointerface.domain.AudioPlayer;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.AudioPlayersEvent;
import be.jalrovan.audiointerface.event.ImpostorEvent;
import be.jalrovan.audiointerface.exception.MessageDeserializationException;
import be.jalrovan.javahelperclasses.serialization.xml.NoSuchNodeException;
import be.jalrovan.javahelperclasses.serialization.xml.Parser;
import be.jalrovan.sonosclient.domain.SonosPlayer;

import org.w3c.dom.Node;

public class AudioPlayersEventDeserializer extends SonosEventDeserializer {

    /**
     * The player argument is ignored, since the description document itself identifies the device.
     */
    @Override
    protected AudioEvent deserialize(SonosPlayer sonosPlayer, Node node, SerializedMessageEnvelope request) throws MessageDeserializationException {
        return deserialize(node, request);
    }

    @Override
    protected AudioEvent deserialize(Node root, SerializedMessageEnvelope request) {
        try {
            return deserializeDevice(Parser.findNode(root, "device"));
        } catch (NoSuchNodeException e) {
            throw new IllegalArgumentException("Unexpected XML schema format", e);
        }
    }

    private AudioEvent deserializeDevice(Node device) {
        Node friendlyName;
        try {
            friendlyName = Parser.findNode(device, "friendlyName");
        } catch (NoSuchNodeException e) {
            throw new IllegalArgumentException("Device should have a friendly name", e);
        }
        // friendlyName must hold text; the address is taken from that text before any other
        // element is read.
        Address address = ipFromFriendlyName(friendlyName.getFirstChild().getNodeValue());

        // This check runs before the room and display names are required, so a device lacking
        // those elements yields an ImpostorEvent and does not throw.
        if (!supportsAVTransport(device)) {
            return new ImpostorEvent(address);
        }

        Node roomName;
        try {
            roomName = Parser.findNode(device, "roomName");
        } catch (NoSuchNodeException e) {
            throw new IllegalArgumentException("Device should have a room name", e);
        }
        Node displayName;
        try {
            displayName = Parser.findNode(device, "displayName");
        } catch (NoSuchNodeException e) {
            throw new IllegalArgumentException("Device should have a display name", e);
        }
        Node udn;
        try {
            udn = Parser.findNode(device, "UDN");
        } catch (NoSuchNodeException e) {
            throw new IllegalArgumentException("Device should have a UDN", e);
        }

        SonosPlayer sonosPlayer = new SonosPlayer(roomName.getFirstChild().getNodeValue(), displayName
                .getFirstChild().getNodeValue(), address, rinconUriFromUdn(udn.getFirstChild().getNodeValue()));
        return new AudioPlayersEvent(new AudioPlayer[]{sonosPlayer});
    }

    /**
     * Walks each element child of deviceList, skipping text nodes, and returns true on the first
     * serviceType whose text contains "AVTransport". If any deviceList, serviceList or serviceType
     * lookup throws, the whole check returns false, even when a later sub-device would have
     * matched.
     */
    private static boolean supportsAVTransport(Node device) {
        try {
            Node deviceList = Parser.findNode(device, "deviceList");
            for (int i = 0; i < deviceList.getChildNodes().getLength(); i++) {
                Node subDevice = deviceList.getChildNodes().item(i);
                if (subDevice.getNodeType() != Node.TEXT_NODE) {
                    Node serviceList = Parser.findNode(subDevice, "serviceList");
                    for (int j = 0; j < serviceList.getChildNodes().getLength(); j++) {
                        Node service = serviceList.getChildNodes().item(j);
                        if (service.getNodeType() != Node.TEXT_NODE) {
                            Node serviceType = Parser.findNode(service, "serviceType");
                            if (serviceType.getTextContent().contains("AVTransport")) {
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (NoSuchNodeException e) {
            return false;
        }
        return false;
    }

    private static Address ipFromFriendlyName(String friendlyName) {
        String[] parts = friendlyName.split(" - ");
        return new Address(parts[0]);
    }

    /**
     * Keeps everything after the first colon, for example "uuid:ABC123" gives "ABC123"; with no
     * colon, indexOf returns -1 and the whole string is kept.
     */
    private String rinconUriFromUdn(String udn) {
        return udn.substring(udn.indexOf(':') + 1);
    }

    @Override
    public Class getDeserializedClass() {
        return AudioPlayersEvent.class;
    }

}
