/*
 * Builds the rendering control request that reads the master channel volume on the default
 * instance. Its interface shares the simple name, hence the full qualification.
 */
package be.jalrovan.sonosclient.message;

import be.jalrovan.sonosclient.protocol.SonosParameter;
import be.jalrovan.sonosclient.protocol.SonosValue;

public class FindVolumeMessage extends RenderingControlMessage
        implements be.jalrovan.audiointerface.message.FindVolumeMessage {

    public FindVolumeMessage() {
        super(SonosValue.GET_VOLUME.toString());
        set(SonosParameter.INSTANCEID, SonosValue.DEFAULT_INSTANCEID);
        set(SonosParameter.CHANNEL, SonosValue.MASTER);
    }
}
