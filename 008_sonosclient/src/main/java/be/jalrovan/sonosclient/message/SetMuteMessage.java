/*
 * Builds the rendering control request that mutes or unmutes the master channel on the default
 * instance.
 */
package be.jalrovan.sonosclient.message;

import be.jalrovan.audiointerface.message.MuteMessage;
import be.jalrovan.sonosclient.protocol.SonosParameter;
import be.jalrovan.sonosclient.protocol.SonosValue;

public class SetMuteMessage extends RenderingControlMessage implements MuteMessage {

    public SetMuteMessage(boolean mute) {
        super(SonosValue.SET_MUTE.toString());
        set(SonosParameter.INSTANCEID, SonosValue.DEFAULT_INSTANCEID);
        set(SonosParameter.CHANNEL, SonosValue.MASTER);
        set(SonosParameter.DESIRED_MUTE, mute ? SonosValue.MUTE : SonosValue.UNMUTE);
    }

}
