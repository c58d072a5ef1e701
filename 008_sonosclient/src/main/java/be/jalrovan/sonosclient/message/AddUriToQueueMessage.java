/*
 * Builds the AV transport request that appends a stream URI to the player's queue, acting as the
 * collection-playback message. Only the URI and its metadata come from the caller; the instance,
 * first-track number and enqueue-as-next values are fixed defaults.
 */
package be.jalrovan.sonosclient.message;

import be.jalrovan.audiointerface.message.PlayCollectionMessage;
import be.jalrovan.sonosclient.protocol.SonosParameter;
import be.jalrovan.sonosclient.protocol.SonosValue;

import org.unbescape.xml.XmlEscape;

public class AddUriToQueueMessage extends AvTransportControlMessage implements PlayCollectionMessage {

    public AddUriToQueueMessage(String streamUri, String metaData) {
        super(SonosValue.ADD_URI_TO_QUEUE.toString());
        set(SonosParameter.INSTANCEID, SonosValue.DEFAULT_INSTANCEID);
        set(SonosParameter.ENQUEUED_URI, XmlEscape.escapeXml10(streamUri));
        set(SonosParameter.ENQUEUED_URI_META_DATA, XmlEscape.escapeXml10(metaData));
        set(SonosParameter.DESIRED_FIRST_TRACK_NUMBER_ENQUEUED, SonosValue.DEFAULT_DESIRED_FIRST_TRACK_NUMBER_ENQUEUED);
        set(SonosParameter.ENQUEUE_AS_NEXT, SonosValue.DEFAULT_ENQUEUE_AS_NEXT);
    }
}
