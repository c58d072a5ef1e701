/*
 * Builds the rendering control request that sets the master channel volume on the default
 * instance.
 */
package be.jalrovan.sonosclient.message;

import be.jalrovan.sonosclient.protocol.SonosParameter;
import be.jalrovan.sonosclient.protocol.SonosValue;

public class SetVolumeMessage extends RenderingControlMessage
        implements be.jalrovan.audiointerface.message.SetVolumeMessage {

    /**
     * Mirrors the DESIRED_VOLUME parameter; the constructor and setVolume write both together so
     * they stay in step.
     */
    private int volume;

    public SetVolumeMessage(int level) {
        super(SonosValue.SET_VOLUME.toString());
        volume = level;
        set(SonosParameter.INSTANCEID, SonosValue.DEFAULT_INSTANCEID);
        set(SonosParameter.CHANNEL, SonosValue.MASTER);
        set(SonosParameter.DESIRED_VOLUME, level);
    }

    public int getVolume() {
        return volume;
    }

    /**
     * No range check is made, so the level goes into the request exactly as given.
     */
    public void setVolume(int level) {
        this.volume = level;
        set(SonosParameter.DESIRED_VOLUME, level);
    }
}
