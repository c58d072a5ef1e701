/*
 * Base for rendering control requests such as volume and mute: it fixes the control path and
 * schema.
 */
package be.jalrovan.sonosclient.message;

import be.jalrovan.sonosclient.protocol.SonosValue;

abstract class RenderingControlMessage extends MediaRendererMessage {

    RenderingControlMessage(String action) {
        super(path(SonosValue.RENDERING_CONTROL, SonosValue.CONTROL), SonosValue.RENDERING_CONTROL.toString(), action);
    }

}
