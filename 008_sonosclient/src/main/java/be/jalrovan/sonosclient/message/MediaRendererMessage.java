/*
 * Base for media renderer services: it prefixes the service sub-path with the renderer segment and
 * hands schema and action to the POST base.
 */
package be.jalrovan.sonosclient.message;

import be.jalrovan.sonosclient.protocol.SonosValue;

abstract class MediaRendererMessage extends SonosPostMessage {

    MediaRendererMessage(String path, String schema, String action) {
        super(path(SonosValue.MEDIA_RENDERER, path), schema, action);
    }

}
