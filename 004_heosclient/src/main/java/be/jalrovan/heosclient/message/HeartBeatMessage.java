/*
 * Builds the system heartbeat message, which sets no parameters of its own.
 */
package be.jalrovan.heosclient.message;

import be.jalrovan.heosclient.protocol.SystemCommand;

public class HeartBeatMessage extends SystemMessage implements be.jalrovan.audiointerface.message.HeartBeatMessage {

    public HeartBeatMessage() {
        super(SystemCommand.HEART_BEAT);
    }

}
