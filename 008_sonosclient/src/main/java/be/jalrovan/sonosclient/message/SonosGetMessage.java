/*
 * Base for plain GET requests, which carry no SOAP action header, schema or action.
 */
package be.jalrovan.sonosclient.message;

import be.jalrovan.audiointerface.util.http.HttpVerb;

class SonosGetMessage extends SonosMessage {

    public SonosGetMessage(String path) {
        super(HttpVerb.GET, path);
    }

}
