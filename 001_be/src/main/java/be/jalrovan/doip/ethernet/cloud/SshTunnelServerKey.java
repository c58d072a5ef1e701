/*
 * Holds a host name and an RSA key text and converts them to and from JSON through the
 * JSonReadWritable base. The base passes each field name to readFieldFromJsonParser and calls
 * writeFieldsToJson on output. The same two constants name the fields in both directions, so
 * changing a constant changes the JSON format.
 */
package be.jalrovan.doip.ethernet.cloud;

import be.jalrovan.doip.json.JSonReadWritable;
import be.jalrovan.doip.json.exceptions.UnexpectedTokenException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

public class SshTunnelServerKey extends JSonReadWritable {
    private final static String JSON_FIELD_HOSTNAME = "hostname";
    private final static String JSON_FIELD_RSA_KEY = "rsaKey";

    private String hostname;
    private String rsaKey;

    @Override
    public void readFieldFromJsonParser(String name, JsonParser jp) throws IOException, UnexpectedTokenException {
        // Unknown field names are skipped. Jackson's nextTextValue returns null when the next
        // token is not a string, so a non-text value leaves the field null.
        if (JSON_FIELD_HOSTNAME.equals(name)) {
            hostname = jp.nextTextValue();
        } else if (JSON_FIELD_RSA_KEY.equals(name)) {
            rsaKey = jp.nextTextValue();
        }
    }

    @Override
    protected void writeFieldsToJson(JsonGenerator jg) throws IOException {
        writeJsonStringField(jg, JSON_FIELD_HOSTNAME, hostname);
        writeJsonStringField(jg, JSON_FIELD_RSA_KEY, rsaKey);
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getRsaKey() {
        return rsaKey;
    }

    public void setRsaKey(String rsaKey) {
        this.rsaKey = rsaKey;
    }

}
