/*
 * Common base for every request sent to the player. It passes the HTTP verb, path, headers and
 * text/xml content type to the HTTP message base and gathers request parameters. Subclass
 * constructors call a constructor first, then add parameters one by one through set(). GET
 * requests skip schema, action and the SOAPACTION header; POST requests carry all three.
 */
package be.jalrovan.sonosclient.message;

import be.jalrovan.audiointerface.message.HttpMessage;
import be.jalrovan.audiointerface.util.http.HttpVerb;
import be.jalrovan.sonosclient.protocol.SonosParameter;
import be.jalrovan.sonosclient.serialization.SonosParameters;

import java.text.MessageFormat;
import java.util.Map;
import java.util.TreeMap;

public class SonosMessage extends HttpMessage {

    /**
     * Filled by MessageFormat with the schema as {0} and the action as {1}.
     */
    private static final String SOAP_PATTERN = "urn:schemas-upnp-org:service:{0}:1#{1}";

    /**
     * Parameters are collected here by set() and exposed through getSonosParameters().
     */
    private SonosParameters sonosParameters = new SonosParameters();
    private String schema;
    private String action;

    /**
     * On this path schema and action stay null and only an empty header map is sent.
     */
    SonosMessage(HttpVerb httpVerb, String path) {
        super(httpVerb, path, headers(), "text/xml");
    }

    SonosMessage(HttpVerb httpVerb, String path, String schema, String action) {
        super(httpVerb, path, headers(schema, action), "text/xml");
        this.schema = schema;
        this.action = action;
    }

    protected Object set(SonosParameter key, Object value) {
        return sonosParameters.set(key, value);
    }

    private static Map headers(String schema, String action) {
        Map headers = headers();
        // For schema S and action A the header reads urn:schemas-upnp-org:service:S:1#A.
        headers.put("SOAPACTION", MessageFormat.format(SOAP_PATTERN, schema, action));
        return headers;
    }

    private static Map headers() {
        // A fresh map per call means header maps are never shared between messages; TreeMap keeps
        // keys sorted.
        return new TreeMap();
    }

    // Joins the parts into a path, putting a slash before each part that doesn't start with one.
    static String path(Object... parts) {
        StringBuilder stringBuilder = new StringBuilder();
        for (Object part : parts) {
            String partText = part.toString();
            // Empty parts add nothing, so no stray slash appears. For example ("xml",
            // "device_description.xml") gives /xml/device_description.xml, and a nested call such
            // as path(a, path(b, c)) keeps single slashes because the inner result already starts
            // with one when nonempty.
            if ((partText.length() > 0) && (partText.charAt(0) != '/')) {
                stringBuilder.append("/");
            }
            stringBuilder.append(partText);
        }
        return stringBuilder.toString();
    }

    public SonosParameters getSonosParameters() {

        return sonosParameters;
    }

    public String getSchema() {

        return schema;
    }

    public String getAction() {

        return action;
    }
}
