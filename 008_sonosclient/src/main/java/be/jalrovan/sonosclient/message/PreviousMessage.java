/*
 * Builds the AV transport request that goes back to the previous track, sending only the default
 * instance id.
 */
package be.jalrovan.sonosclient.message;

import be.jalrovan.sonosclient.protocol.SonosParameter;
import be.jalrovan.sonosclient.protocol.SonosValue;

public class PreviousMessage extends AvTransportControlMessage
        implements be.jalrovan.audiointerface.message.PreviousMessage {

    public PreviousMessage() {
        super(SonosValue.PREVIOUS.toString());
        set(SonosParameter.INSTANCEID, SonosValue.DEFAULT_INSTANCEID);
    }

}
