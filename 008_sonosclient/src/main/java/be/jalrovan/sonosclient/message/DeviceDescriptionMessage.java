/*
 * Builds a plain GET for /xml/device_description.xml, with no SOAP action or parameters.
 */
package be.jalrovan.sonosclient.message;

import be.jalrovan.audiointerface.message.FindPlayerDetailsMessage;

public class DeviceDescriptionMessage extends SonosGetMessage implements FindPlayerDetailsMessage {

    public DeviceDescriptionMessage() {
        super(path("xml", "device_description.xml"));
    }

}
