/*
 * Builds the AV transport request that makes the player coordinator of its own standalone group,
 * serving as the ungroup message. Its only parameter is the default instance id.
 */
package be.jalrovan.sonosclient.message;

import be.jalrovan.audiointerface.message.UngroupMessage;
import be.jalrovan.sonosclient.protocol.SonosParameter;
import be.jalrovan.sonosclient.protocol.SonosValue;

public class BecomeCoordinatorOfStandaloneGroupMessage extends AvTransportControlMessage
        implements UngroupMessage {

    public BecomeCoordinatorOfStandaloneGroupMessage() {
        super(SonosValue.BECOME_COORDINATOR_OF_STANDALONE_GROUP.toString());
        set(SonosParameter.INSTANCEID, SonosValue.DEFAULT_INSTANCEID);
    }

}
