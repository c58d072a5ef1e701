/*
 * Base for media server services: it prefixes the service sub-path with the server segment and
 * hands schema and action to the POST base.
 */
package be.jalrovan.sonosclient.message;

import be.jalrovan.sonosclient.protocol.SonosValue;

abstract class MediaServerMessage extends SonosPostMessage {

    MediaServerMessage(String subPath, String schema, String action) {
        super(path(SonosValue.MEDIA_SERVER, subPath), schema, action);
    }

}
