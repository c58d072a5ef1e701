/*
 * Turns a Sonos player's volume event XML into a VolumeEvent by reading the Master channel's
 * Volume and Mute values under the event node's first child, and returns the shared ignored event
 * when neither value is present.
 */
package be.jalrovan.sonosclient.serialization;

import be.jalrovan.audiointerface.communicator.io.SerializedMessageEnvelope;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.IgnoredEvent;
import be.jalrovan.audiointerface.event.VolumeEvent;
import be.jalrovan.javahelperclasses.serialization.xml.Parser;
import be.jalrovan.sonosclient.domain.SonosPlayer;

import java.util.List;

import org.w3c.dom.Node;

public class VolumeEventDeserializer extends SonosPlayerEventDeserializer {

    @Override
    protected AudioEvent deserialize(SonosPlayer sonosPlayer, Node root, SerializedMessageEnvelope request) throws Exception {
        return deserializeEvent(sonosPlayer, getEventNodeFromPropertySet(root));
    }

    private AudioEvent deserializeEvent(SonosPlayer sonosPlayer, Node event) {
        Node instanceID = event.getFirstChild();
        // The val text is parsed as an int, so a non-numeric val throws NumberFormatException.
        int volume = Integer.parseInt(findNodeAttributeInNodes(instanceID, "Volume", "-1"));
        int muted = Integer.parseInt(findNodeAttributeInNodes(instanceID, "Mute", "-1"));
        // With neither value found, the event carries nothing to report.
        if (volume == -1 && muted == -1) {
            return IgnoredEvent.DUMMY_EVENT;
        }
        // A missing volume stays -1, which counts as unknown; a missing mute keeps the player's
        // mute, and otherwise muted is true only for val "1".
        return new VolumeEvent(sonosPlayer, volume, muted == -1 ? sonosPlayer.isMuted() : muted == 1);
    }

    private static String findNodeAttributeInNodes(Node parent, String childNodeName, String defaultValue) {
        List nodes = Parser.findNodes(parent, childNodeName);
        for (Object node : nodes) {
            // Only the Master channel counts, and the first Master match wins; child nodes for
            // other channels are skipped.
            if ("Master".equals(((Node) node).getAttributes().getNamedItem("channel").getNodeValue()))
                return ((Node) node).getAttributes().getNamedItem("val").getNodeValue();
        }
        // The default is used when no Master child exists.
        return defaultValue;
    }

    @Override
    public Class getDeserializedClass() {
        return VolumeEvent.class;
    }

}
