/*
 * Builds the AV transport request that sets the player's current URI and metadata. The same
 * request serves both for playing a single track and for grouping players.
 */
package be.jalrovan.sonosclient.message;

import be.jalrovan.audiointerface.message.GroupMessage;
import be.jalrovan.audiointerface.message.PlayTrackMessage;
import be.jalrovan.sonosclient.protocol.SonosParameter;
import be.jalrovan.sonosclient.protocol.SonosValue;

import org.unbescape.xml.XmlEscape;

public class SetAvTransportUriMessage extends AvTransportControlMessage
        implements PlayTrackMessage, GroupMessage {

    public SetAvTransportUriMessage(String streamUri, String metaData) {
        super(SonosValue.SET_AV_TRANSPORT_URI.toString());
        set(SonosParameter.INSTANCEID, SonosValue.DEFAULT_INSTANCEID);
        set(SonosParameter.CURRENT_URI, XmlEscape.escapeXml10(streamUri));
        set(SonosParameter.CURRENT_URI_META_DATA, XmlEscape.escapeXml10(metaData));
    }
}
