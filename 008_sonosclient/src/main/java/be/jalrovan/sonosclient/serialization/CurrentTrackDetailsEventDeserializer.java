/*
 * Turns player event notifications into a CurrentTrackDetailsEvent that describes what a given
 * SonosPlayer is playing and from which source. Only roots named e:propertyset are handled. Any
 * other root, empty CurrentTrackMetaData, a missing element or an IOException while parsing the
 * embedded DIDL text yields IgnoredEvent.DUMMY_EVENT. Radio streams, detected from the res
 * duration, take their title and album from stream metadata and their artist from the enqueued
 * station title; other tracks read title, artist and album from DIDL fields. The source is
 * favorites for radio, aux when the track URI equals the player's stream URI, and playlists
 * otherwise.
 */
package be.jalrovan.sonosclient.serialization;

import be.jalrovan.audiointerface.communicator.io.SerializedMessageEnvelope;
import be.jalrovan.audiointerface.domain.AudioSource;
import be.jalrovan.audiointerface.domain.AudioTrack;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.CurrentTrackDetailsEvent;
import be.jalrovan.audiointerface.event.IgnoredEvent;
import be.jalrovan.javahelperclasses.serialization.xml.NoSuchNodeException;
import be.jalrovan.javahelperclasses.serialization.xml.Parser;
import be.jalrovan.sonosclient.domain.SonosPlayer;
import be.jalrovan.sonosclient.domain.source.AuxSource;
import be.jalrovan.sonosclient.domain.source.FavoritesSource;
import be.jalrovan.sonosclient.domain.source.PlaylistsSource;
import be.jalrovan.sonosclient.protocol.SonosParameter;

import java.io.IOException;

import org.w3c.dom.Node;

public class CurrentTrackDetailsEventDeserializer extends SonosPlayerEventDeserializer {

    /**
     * Marker searched for in parsed fields; a field containing it is blanked.
     */
    private static final String ZPSTR = "ZPSTR_";

    @Override
    protected AudioEvent deserialize(SonosPlayer sonosPlayer, Node root, SerializedMessageEnvelope request)
            throws Exception {

        if (SonosParameter.PROPERTYSET.toString().equals(root.getNodeName())) {
            return deserializeEvent(sonosPlayer, getEventNodeFromPropertySet(root));
        }

        return IgnoredEvent.DUMMY_EVENT;

    }

    private AudioEvent deserializeEvent(SonosPlayer sonosPlayer, Node event) {

        // The event's first child is taken as the InstanceID node that every later lookup
        // searches.
        Node instanceID = event.getFirstChild();

        try {
            // All fields start as null; any field the metadata does not supply stays null.
            AudioTrack audioTrack = new AudioTrack(null, null, null);

            //deserialize current track meta data
            Node currentTrackMetaData = Parser.findNode(instanceID, "CurrentTrackMetaData");
            String didlFragment = currentTrackMetaData.getAttributes()
                    .getNamedItem("val").getTextContent();
            if (didlFragment.length() > 0) {

                Node didl = Parser.parse(didlFragment);

                boolean isRadioTrack = isRadioTrack(didl);
                // isAux runs for radio tracks too, so a missing CurrentTrackURI makes the whole
                // event ignored even though radio takes precedence later.
                boolean isAux = isAux(instanceID, sonosPlayer);

                deserializeCurrentTrackMetaData(didl, isRadioTrack, audioTrack);

                if (isRadioTrack) {
                    Node enqueuedTransportURIMetaData = Parser.findNode(instanceID, "r:EnqueuedTransportURIMetaData");
                    didlFragment = enqueuedTransportURIMetaData.getAttributes()
                            .getNamedItem("val").getTextContent();
                    didl = Parser.parse(didlFragment);
                    deserializeEnqueuedTransportURIMetaData(didl, audioTrack);
                }

                return new CurrentTrackDetailsEvent(sonosPlayer, getCurrentSource(isRadioTrack, isAux),
                        audioTrack);

            } else {
                return IgnoredEvent.DUMMY_EVENT;
            }
        } catch (NoSuchNodeException e) {
            return IgnoredEvent.DUMMY_EVENT;
        } catch (IOException e) {
            return IgnoredEvent.DUMMY_EVENT;
        }
    }

    /**
     * A res element with no duration attribute, or a duration of "0:00:00" or "", marks radio;
     * "0:03:41" does not. If there is no res element, the result is false.
     */
    private static boolean isRadioTrack(Node didl) {
        try {
            Node res = Parser.findNode(didl.getFirstChild(), "res");
            Node duration = res.getAttributes().getNamedItem("duration");
            if (duration == null)
                return true;

            String durationValue = duration.getTextContent();
            return "0:00:00".equals(durationValue) || "".equals(durationValue);
        } catch (NoSuchNodeException e) {
            return false;
        }

    }

    /**
     * Exact string comparison of the player's stream URI with the val attribute of
     * CurrentTrackURI; a player whose getStreamUri throws UnsupportedOperationException counts as
     * not aux.
     */
    private static boolean isAux(Node instanceID, SonosPlayer sonosPlayer) throws NoSuchNodeException {
        Node currentTrackURI = Parser.findNode(instanceID, "CurrentTrackURI");
        try {
            String playerStreamUri = sonosPlayer.getStreamUri();
            return playerStreamUri.equals(currentTrackURI.getAttributes().getNamedItem("val")
                    .getTextContent());
        } catch (UnsupportedOperationException e) {
            return false;
        }
    }

    /**
     * Radio is checked first, so a radio track whose URI also matches the stream URI is still
     * reported as favorites.
     */
    private static AudioSource getCurrentSource(boolean isRadioTrack, boolean isAux) {
        if (isRadioTrack) {
            return FavoritesSource.getInstance();
        } else if (isAux) {
            return AuxSource.getInstance();
        } else {
            return PlaylistsSource.getInstance();
        }
    }

    /**
     * Blanking runs after both fill paths, and the null checks are needed because the music path
     * may leave fields null. The station artist set later for radio is applied after this step, so
     * it is never blanked.
     */
    private void deserializeCurrentTrackMetaData(Node didl, boolean isRadioTrack, AudioTrack audioTrack)
            throws NoSuchNodeException {

        if (isRadioTrack)
            deserializeCurrentTrackMetaDataForRadio(didl, audioTrack);
        else
            deserializeCurrentTrackMetaDataForMusicTrack(didl, audioTrack);

        // Clear values that contain a ZPSTR_ placeholder
        if (audioTrack.getTitle() != null && audioTrack.getTitle().contains(ZPSTR)) {
            audioTrack.setTitle("");
        }
        if (audioTrack.getArtist() != null && audioTrack.getArtist().contains(ZPSTR)) {
            audioTrack.setArtist("");
        }
        if (audioTrack.getAlbum() != null && audioTrack.getAlbum().contains(ZPSTR)) {
            audioTrack.setAlbum("");
        }
    }

    private void deserializeCurrentTrackMetaDataForRadio(Node didl, AudioTrack audioTrack) throws NoSuchNodeException {
        Node item = didl.getFirstChild();
        Node show = Parser.findNode(item, "r:radioShowMd");
        audioTrack.setTitle(deserializeRadioShowName(show.getTextContent()));
        Node content = Parser.findNode(item, "r:streamContent");
        audioTrack.setAlbum(content.getTextContent());
    }

    /**
     * Keeps the text before the first ",p", for example "Morning Show,p12" gives "Morning Show";
     * when split returns no parts, the input comes back unchanged.
     */
    private String deserializeRadioShowName(String textContent) {
        String[] parts = textContent.split(",p");
        if (parts.length > 0) {
            return parts[0];
        }
        return textContent;
    }

    /**
     * Fields are set in order, and the first missing element stops the rest: with no dc:creator,
     * the title is set while artist and album stay null.
     */
    private void deserializeCurrentTrackMetaDataForMusicTrack(Node didl, AudioTrack audioTrack) {
        Node item = didl.getFirstChild();
        try {
            Node title = Parser.findNode(item, "dc:title");
            audioTrack.setTitle(title.getTextContent());
            Node artist = Parser.findNode(item, "dc:creator");
            audioTrack.setArtist(artist.getTextContent());
            Node album = Parser.findNode(item, "upnp:album");
            audioTrack.setAlbum(album.getTextContent());
        } catch (NoSuchNodeException e) {
            // missing fields are left as they are
        }

    }

    /**
     * For radio, the station's dc:title from the enqueued metadata becomes the artist, because the
     * stream metadata fills only title and album.
     */
    private void deserializeEnqueuedTransportURIMetaData(Node didl, AudioTrack audioTrack) throws NoSuchNodeException {
        Node item = didl.getFirstChild();
        Node station = Parser.findNode(item, "dc:title");
        audioTrack.setArtist(station.getTextContent());
    }

    @Override
    public Class getDeserializedClass() {
        return CurrentTrackDetailsEvent.class;
    }

}
