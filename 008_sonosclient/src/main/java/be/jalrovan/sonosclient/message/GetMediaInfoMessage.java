/*
 * Builds the AV transport request used to look up details of what is currently playing. It sends
 * the default instance id and the master channel as its parameters.
 */
package be.jalrovan.sonosclient.message;

import be.jalrovan.audiointerface.message.FindCurrentTrackDetailsMessage;
import be.jalrovan.sonosclient.protocol.SonosParameter;
import be.jalrovan.sonosclient.protocol.SonosValue;

public class GetMediaInfoMessage extends AvTransportControlMessage
        implements FindCurrentTrackDetailsMessage {

    public GetMediaInfoMessage() {
        super(SonosValue.GET_MEDIA_INFO.toString());
        set(SonosParameter.INSTANCEID, SonosValue.DEFAULT_INSTANCEID);
        set(SonosParameter.CHANNEL, SonosValue.MASTER);
    }

}
