package be.jalrovan.boseclient.message;

import be.jalrovan.audiointerface.message.HttpMessage;
import be.jalrovan.audiointerface.util.http.HttpVerb;

import java.util.TreeMap;

/**
 * A request to the speaker's HTTP API: a GET of a path, or a POST of an XML body to a path.
 */
public class BoseMessage extends HttpMessage {

    private final String body;

    public BoseMessage(String path) {
        super(HttpVerb.GET, path, new TreeMap(), "text/xml");
        this.body = "";
    }

    public BoseMessage(String path, String body) {
        super(HttpVerb.POST, path, new TreeMap(), "text/xml");
        this.body = body;
    }

    public String getBody() {
        return body;
    }
}
