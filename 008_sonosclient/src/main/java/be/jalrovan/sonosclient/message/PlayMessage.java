/*
 * Builds the AV transport play request, used as the resume message. Besides the default instance
 * id it sends the default playback speed.
 */
package be.jalrovan.sonosclient.message;

import be.jalrovan.audiointerface.message.ResumeMessage;
import be.jalrovan.sonosclient.protocol.SonosParameter;
import be.jalrovan.sonosclient.protocol.SonosValue;

public class PlayMessage extends AvTransportControlMessage implements ResumeMessage {

    public PlayMessage() {
        super(SonosValue.PLAY.toString());
        set(SonosParameter.INSTANCEID, SonosValue.DEFAULT_INSTANCEID);
        set(SonosParameter.SPEED, SonosValue.DEFAULT_SPEED);
    }

}
