/*
 * Builds the AV transport request used to find the player's current state. Like the media info
 * request, it sends the default instance id and master channel.
 */
package be.jalrovan.sonosclient.message;

import be.jalrovan.audiointerface.message.FindCurrentPlayerStateMessage;
import be.jalrovan.sonosclient.protocol.SonosParameter;
import be.jalrovan.sonosclient.protocol.SonosValue;

public class GetTransportInfoMessage extends AvTransportControlMessage
        implements FindCurrentPlayerStateMessage {

    public GetTransportInfoMessage() {
        super(SonosValue.GET_TRANSPORT_INFO.toString());
        set(SonosParameter.INSTANCEID, SonosValue.DEFAULT_INSTANCEID);
        set(SonosParameter.CHANNEL, SonosValue.MASTER);
    }

}
