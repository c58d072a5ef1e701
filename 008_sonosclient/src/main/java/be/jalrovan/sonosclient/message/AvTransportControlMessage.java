/*
 * Base for AV transport control requests: it fixes the control path and schema, so subclasses
 * supply only the action name.
 */
package be.jalrovan.sonosclient.message;

import be.jalrovan.sonosclient.protocol.SonosValue;

abstract class AvTransportControlMessage extends MediaRendererMessage {

    AvTransportControlMessage(String action) {
        super(path(SonosValue.AV_TRANSPORT, SonosValue.CONTROL), SonosValue.AV_TRANSPORT.toString(), action);
    }

}
