/*
 * Carries the host and port of a tunnel endpoint and reads or writes them as the JSON fields host
 * and port through the JSonReadWritable base. The base calls readFieldFromJsonParser for each
 * field name and writeFieldsToJson on output. Fields with other names are skipped.
 */
package be.jalrovan.doip.ethernet.cloud;

import be.jalrovan.doip.json.JSonReadWritable;
import be.jalrovan.doip.json.exceptions.UnexpectedTokenException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

public class TunnelProperties extends JSonReadWritable {

    private static final String JSON_FIELD_HOST = "host";
    private static final String JSON_FIELD_PORT = "port";

    private String host;
    private int port;

    /**
     * Leaves host null and port 0 until JSON is read or the setters are called.
     */
    public TunnelProperties() {
    }

    public TunnelProperties(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public void readFieldFromJsonParser(String name, JsonParser jp) throws IOException, UnexpectedTokenException {
        if (JSON_FIELD_HOST.equals(name)) {
            host = jp.nextTextValue();
        } else if (JSON_FIELD_PORT.equals(name)) {
            // nextIntValue(-1) stores -1 when the next token is not an integer, so a port sent as
            // a quoted string is read as -1.
            port = jp.nextIntValue(-1);
        }
    }

    @Override
    protected void writeFieldsToJson(JsonGenerator jg) throws IOException {
        writeJsonStringField(jg, JSON_FIELD_HOST, host);
        writeJSonIntField(jg, JSON_FIELD_PORT, port);
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

}
