/*
 * Base for content directory requests on the media server: it fixes the control path and schema,
 * leaving subclasses only the action.
 */
package be.jalrovan.sonosclient.message;

import be.jalrovan.sonosclient.protocol.SonosValue;

abstract class ContentDirectoryControlMessage extends MediaServerMessage {

    ContentDirectoryControlMessage(String action) {
        super(path(SonosValue.CONTENT_DIRECTORY, SonosValue.CONTROL), SonosValue.CONTENT_DIRECTORY.toString(), action);
    }

}
