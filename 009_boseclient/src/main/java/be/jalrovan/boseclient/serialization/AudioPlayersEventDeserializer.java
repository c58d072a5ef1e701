package be.jalrovan.boseclient.serialization;

import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.AudioPlayersEvent;
import be.jalrovan.boseclient.domain.BosePlayer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Turns a speaker's /info into a one-player event. The player is addressed by the host that
 * answered.
 */
public class AudioPlayersEventDeserializer extends BoseEventDeserializer {

    @Override
    protected AudioEvent deserialize(String host, Node info) {
        return new AudioPlayersEvent(new BosePlayer(text(info, "name"), host, ((Element) info).getAttribute("deviceID")));
    }

    @Override
    public Class getDeserializedClass() {
        return AudioPlayersEvent.class;
    }
}
