/*
 * Deserializes browse responses into AudioTracksEvent or AudioCollectionsEvent and keeps a
 * separate cache for each kind. The instance is stateful: for each kind it remembers the last
 * UpdateID, the last result array and the Content-Length of the request that produced it. The
 * request kind is recognised only by matching the request's Content-Length against those
 * remembered lengths, and a length is learned only once a response of that kind has been fully
 * parsed. For a fresh parse, the kind comes from the first item's id prefix instead.
 */
package be.jalrovan.sonosclient.serialization;

import be.jalrovan.audiointerface.communicator.io.SerializedMessageEnvelope;
import be.jalrovan.audiointerface.domain.AudioCollection;
import be.jalrovan.audiointerface.domain.AudioTrack;
import be.jalrovan.audiointerface.event.AudioCollectionsEvent;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.AudioTracksEvent;
import be.jalrovan.audiointerface.exception.MessageDeserializationException;
import be.jalrovan.audiointerface.util.Logger;
import be.jalrovan.javahelperclasses.serialization.xml.NoSuchNodeException;
import be.jalrovan.javahelperclasses.serialization.xml.Parser;
import be.jalrovan.sonosclient.domain.SonosCollection;
import be.jalrovan.sonosclient.domain.SonosPlayer;
import be.jalrovan.sonosclient.domain.SonosTrack;
import be.jalrovan.sonosclient.domain.source.FavoritesSource;

import org.apache.commons.httpclient.methods.PostMethod;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AudioTracksOrCollectionsEventDeserializer extends SonosEventDeserializer {

    /**
     * -1 means no tracks response has been seen yet, so the first UpdateID read is parsed rather
     * than answered from the cache.
     */
    private int lastTracksUpdateID = -1;
    private AudioTrack[] lastDeserializedTracks;
    /**
     * Content-Length of the request whose response filled lastDeserializedTracks; it stays 0 until
     * the first tracks parse and identifies repeat track requests.
     */
    private int trackRequestLength;
    private int lastCollectionsUpdateID = -1;
    private AudioCollection[] lastDeserializedCollections;
    private int collectionRequestLength;

    AudioTracksOrCollectionsEventDeserializer() {
    }

    @Override
    protected AudioEvent deserialize(SonosPlayer sonosPlayer, Node node, SerializedMessageEnvelope request)
            throws MessageDeserializationException {
        return deserialize(node, request);
    }

    @Override
    protected AudioEvent deserialize(Node envelope, SerializedMessageEnvelope request)
            throws MessageDeserializationException {
        try {
            Node updateID = Parser.findNode(envelope.getFirstChild().getFirstChild(), "UpdateID");
            int updateIDValue = Integer.parseInt(updateID.getFirstChild().getNodeValue());

            // Tracks are tested before collections. Before any parse, both lengths are 0, so a
            // request with Content-Length 512 matches neither kind, skips the cache and no
            // UpdateID is recorded.
            if (tracksWereRequested(request)) {
                // An unchanged UpdateID returns the cached array without reading Result; the same
                // array instance is handed out again.
                if (updateIDValue == lastTracksUpdateID) {
                    return new AudioTracksEvent(lastDeserializedTracks);
                }
                // The new UpdateID is stored before Result is parsed, so it is recorded even if
                // the parsing below throws.
                lastTracksUpdateID = updateIDValue;
            } else if (collectionsWereRequested(request)) {
                if (updateIDValue == lastCollectionsUpdateID) {
                    return new AudioCollectionsEvent(lastDeserializedCollections);
                }
                lastCollectionsUpdateID = updateIDValue;
            }

            Node result = Parser.findNode(envelope.getFirstChild().getFirstChild(), "Result");
            return deserializeResultContent(result.getFirstChild(), request);
        } catch (NoSuchNodeException e) {
            // Any missing node, UpdateID included, is reported with this message; a non-numeric
            // UpdateID throws NumberFormatException instead.
            throw new MessageDeserializationException("No Result tag in response", e);
        }
    }

    private AudioEvent deserializeResultContent(Node didl, SerializedMessageEnvelope request)
            throws MessageDeserializationException {
        NodeList discoveredItems = didl.getChildNodes();

        if (discoveredItems.getLength() > 0) {
            // Only the first item's id decides the kind for the whole list; the prefix is the text
            // before the first colon, for example "A:1/5" gives "A".
            String id = discoveredItems.item(0).getAttributes().getNamedItem("id").getNodeValue();

            String type = id.split(":")[0];
            int contentLength = contentLength(request);
            // If the favorites collection object id starts with that prefix the items become
            // tracks, otherwise collections. The chosen branch then records this request's
            // Content-Length for its kind.
            if (FavoritesSource.getInstance().getCollectionObjectID().startsWith(type))
                return deserializeTracks(discoveredItems, contentLength);
            else
                return deserializePlaylists(discoveredItems, contentLength);
        } else {
            // With no items, the kind falls back to the Content-Length match, and the cache of the
            // requested kind is emptied.
            Logger.warn(
                    "No Sonos Playlists and/or Favorites configured. Please add some radio stations or playlists using your Sonos app");
            if (tracksWereRequested(request)) {
                lastDeserializedTracks = new AudioTrack[0];
                return new AudioTracksEvent(lastDeserializedTracks);
            } else {
                if (collectionsWereRequested(request)) {
                    lastDeserializedCollections = new AudioCollection[0];
                }
                // When neither kind matches, an empty AudioCollectionsEvent is still returned and
                // neither cache changes.
                return new AudioCollectionsEvent(new AudioCollection[0]);
            }
        }
    }

    private boolean tracksWereRequested(SerializedMessageEnvelope request) {
        return contentLength(request) == trackRequestLength;
    }

    private boolean collectionsWereRequested(SerializedMessageEnvelope request) {
        return contentLength(request) == collectionRequestLength;
    }

    /**
     * The request's message data must be a PostMethod whose Content-Length header holds a number.
     */
    private static int contentLength(SerializedMessageEnvelope request) {
        return Integer.parseInt(((PostMethod) request.getMessageData()).getRequestHeader("Content-Length").getValue());
    }

    private AudioEvent deserializeTracks(NodeList discoveredItems, int contentLength)
            throws MessageDeserializationException {
        AudioTrack[] audioTracks = new AudioTrack[discoveredItems.getLength()];
        for (int i = 0; i < discoveredItems.getLength(); i++) {
            Node item = discoveredItems.item(i);
            try {
                // An empty element has no first child and yields ""; a missing element throws
                // instead. Artist and album are passed as null.
                Node tempNode = Parser.findNode(item, "dc:title").getFirstChild();
                String title = tempNode != null ? tempNode.getNodeValue() : "";
                tempNode = Parser.findNode(item, "res").getFirstChild();
                String uri = tempNode != null ? tempNode.getNodeValue() : "";
                tempNode = Parser.findNode(item, "r:resMD").getFirstChild();
                String metaData = tempNode != null ? tempNode.getNodeValue() : "";
                audioTracks[i] = new SonosTrack(title, null, null, uri, metaData);
            } catch (NoSuchNodeException e) {
                throw new MessageDeserializationException("Error deserializing Sonos track", e);
            }
        }
        // The cache and the learned request length are updated only after every item has parsed.
        lastDeserializedTracks = audioTracks;
        trackRequestLength = contentLength;
        return new AudioTracksEvent(audioTracks);
    }

    private AudioEvent deserializePlaylists(NodeList discoveredItems, int contentLength)
            throws MessageDeserializationException {
        AudioCollection[] audioCollections = new AudioCollection[discoveredItems.getLength()];
        for (int i = 0; i < discoveredItems.getLength(); i++) {
            Node item = discoveredItems.item(i);
            try {
                String name = Parser.findNode(item, "dc:title").getFirstChild().getNodeValue();
                String uri = Parser.findNode(item, "res").getFirstChild().getNodeValue();
                // The item's id attribute is kept as the collection identifier, next to its title
                // and res text.
                String id = item.getAttributes().getNamedItem("id").getNodeValue();
                audioCollections[i] = new SonosCollection(name, null, id, uri, null);
            } catch (NoSuchNodeException e) {
                throw new MessageDeserializationException("Error deserializing Sonos collection", e);
            }
        }
        lastDeserializedCollections = audioCollections;
        collectionRequestLength = contentLength;
        return new AudioCollectionsEvent(audioCollections);
    }

    @Override
    public Class getDeserializedClass() {
        return AudioTracksEvent.class;
    }

}
