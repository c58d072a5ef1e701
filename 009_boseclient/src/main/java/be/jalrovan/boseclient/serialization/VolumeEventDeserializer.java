/*
 * Reads actualvolume and muteenabled from a volume element into a VolumeEvent for the speaker at
 * the sending host.
 */
package be.jalrovan.boseclient.serialization;

import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.VolumeEvent;

import org.w3c.dom.Node;

public class VolumeEventDeserializer extends BoseEventDeserializer {

    @Override
    protected AudioEvent deserialize(String host, Node volume) throws Exception {
        // trim allows whitespace around the number, and mute is true only for the exact text
        // "true".
        return new VolumeEvent(findPlayer(host), Integer.parseInt(text(volume, "actualvolume").trim()),
                "true".equals(text(volume, "muteenabled")));
    }

    @Override
    public Class getDeserializedClass() {
        return VolumeEvent.class;
    }
}
