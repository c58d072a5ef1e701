/*
 * Builds an ErrorEvent from an errors element. The speaker is looked up by host, and the message
 * is the value attribute of the first child element.
 */
package be.jalrovan.boseclient.serialization;

import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.ErrorEvent;
import be.jalrovan.audiointerface.exception.MessageDeserializationException;
import be.jalrovan.boseclient.domain.BosePlayer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The message is the code of the first error; an error from an unknown host carries no player.
 */
public class ErrorEventDeserializer extends BoseEventDeserializer {

    @Override
    protected AudioEvent deserialize(String host, Node errors) {
        BosePlayer bosePlayer;
        try {
            bosePlayer = findPlayer(host);
        } catch (MessageDeserializationException e) {
            // Swallowing the exception keeps the error from being lost while the speaker is not
            // yet known.
            bosePlayer = null;
        }
        Element error = (Element) element(errors);
        // An errors element with no child element yields the fixed fallback text.
        return new ErrorEvent(bosePlayer, error == null ? "Error message not available" : error.getAttribute("value"));
    }

    @Override
    public Class getDeserializedClass() {
        return ErrorEvent.class;
    }
}
