/*
 * Builds the system message that turns registration for change events on or off, mapping the
 * boolean to the ON or OFF value under ENABLE.
 */
package be.jalrovan.heosclient.message;

import be.jalrovan.heosclient.protocol.HeosParameter;
import be.jalrovan.heosclient.protocol.HeosValue;
import be.jalrovan.heosclient.protocol.SystemCommand;

public class ChangeEventRegistrationMessage extends SystemMessage {

    public ChangeEventRegistrationMessage(boolean enable) {
        super(SystemCommand.REGISTER_FOR_CHANGE_EVENTS);
        set(HeosParameter.ENABLE, enable ? HeosValue.ON : HeosValue.OFF);
    }

}
