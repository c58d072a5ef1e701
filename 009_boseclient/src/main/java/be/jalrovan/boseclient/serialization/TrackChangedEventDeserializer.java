package be.jalrovan.boseclient.serialization;

import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.TrackChangedEvent;

import org.w3c.dom.Node;

/**
 * The speaker confirmed a preset or a selection; only the player is needed.
 */
public class TrackChangedEventDeserializer extends BoseEventDeserializer {

    @Override
    protected AudioEvent deserialize(String host, Node status) throws Exception {
        return new TrackChangedEvent(findPlayer(host));
    }

    @Override
    public Class getDeserializedClass() {
        return TrackChangedEvent.class;
    }
}
