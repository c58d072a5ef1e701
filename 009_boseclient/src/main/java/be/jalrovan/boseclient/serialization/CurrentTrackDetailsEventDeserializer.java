package be.jalrovan.boseclient.serialization;

import be.jalrovan.audiointerface.domain.AudioSource;
import be.jalrovan.audiointerface.domain.AudioTrack;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.CurrentTrackDetailsEvent;
import be.jalrovan.boseclient.domain.source.AuxSource;
import be.jalrovan.boseclient.domain.source.FavoritesSource;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An AUX source is reported as that input; every other source is something a preset started. A
 * track without a title, such as an input, is named by its ContentItem.
 */
public class CurrentTrackDetailsEventDeserializer extends BoseEventDeserializer {

    @Override
    protected AudioEvent deserialize(String host, Node nowPlaying) throws Exception {
        Element element = (Element) nowPlaying;
        AudioSource source = AuxSource.AUX.equals(element.getAttribute("source"))
                ? new AuxSource(element.getAttribute("sourceAccount"))
                : FavoritesSource.getInstance();
        String title = text(nowPlaying, "track");
        Node contentItem = element.getElementsByTagName("ContentItem").item(0);
        if (title == null && contentItem != null) {
            title = text(contentItem, "itemName");
        }
        return new CurrentTrackDetailsEvent(findPlayer(host), source,
                new AudioTrack(title, text(nowPlaying, "artist"), text(nowPlaying, "album")));
    }

    @Override
    public Class getDeserializedClass() {
        return CurrentTrackDetailsEvent.class;
    }
}
