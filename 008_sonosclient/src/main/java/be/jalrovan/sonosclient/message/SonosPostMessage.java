/*
 * Base for SOAP requests: every message built through it is sent as POST with both a schema and an
 * action.
 */
package be.jalrovan.sonosclient.message;

import be.jalrovan.audiointerface.util.http.HttpVerb;

abstract class SonosPostMessage extends SonosMessage {

    SonosPostMessage(String path, String schema, String action) {
        super(HttpVerb.POST, path, schema, action);
    }

}
