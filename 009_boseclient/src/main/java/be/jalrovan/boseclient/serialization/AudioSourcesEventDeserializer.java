/*
 * Builds an AudioSourcesEvent from a speaker's sources element by collecting one AuxSource for
 * each sourceItem whose source attribute is AuxSource.AUX and whose status is READY.
 */
package be.jalrovan.boseclient.serialization;

import be.jalrovan.audiointerface.domain.AudioSource;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.AudioSourcesEvent;
import be.jalrovan.boseclient.domain.source.AuxSource;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Lists the AUX inputs a speaker reports ready; presets need no lookup.
 */
public class AudioSourcesEventDeserializer extends BoseEventDeserializer {

    @Override
    protected AudioEvent deserialize(String host, Node sources) {
        List auxSources = new ArrayList();
        // getElementsByTagName searches all descendants in document order, not only the direct
        // children.
        NodeList sourceItems = ((Element) sources).getElementsByTagName("sourceItem");
        for (int i = 0; i < sourceItems.getLength(); i++) {
            Element sourceItem = (Element) sourceItems.item(i);
            // Items with another source or status, such as an AUX entry that is not READY, are
            // skipped; when nothing matches, the event carries an empty array.
            if (AuxSource.AUX.equals(sourceItem.getAttribute("source")) && "READY".equals(sourceItem.getAttribute("status"))) {
                auxSources.add(new AuxSource(sourceItem.getAttribute("sourceAccount")));
            }
        }
        return new AudioSourcesEvent((AudioSource[]) auxSources.toArray(new AudioSource[auxSources.size()]));
    }

    @Override
    public Class getDeserializedClass() {
        return AudioSourcesEvent.class;
    }
}
