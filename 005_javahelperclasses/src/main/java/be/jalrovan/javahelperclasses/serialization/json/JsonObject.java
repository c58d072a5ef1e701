/*
 * Holds a JSON object as a map from string keys to JSON elements and writes it back out as compact
 * JSON text. The typed getters read through get, and toString joins the entries through
 * propertyToString, which uses the same string escaping as JsonPrimitive for the keys.
 */
package be.jalrovan.javahelperclasses.serialization.json;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JsonObject extends JsonElement {

    /**
     * Raw map that only put fills, so every value is a JsonElement and the casts in get and
     * toString hold.
     */
    private Map properties;

    public JsonObject() {
        this.properties = new HashMap();
    }

    public JsonElement get(String key) {
        return (JsonElement) properties.get(key);
    }

    /**
     * The key must be present: for a missing key get returns null and this call throws
     * NullPointerException.
     */
    public JsonObject getAsJsonObject(String key) {
        return get(key).getAsJsonObject();
    }

    public JsonArray getAsJsonArray(String key) {
        return get(key).getAsJsonArray();
    }

    public JsonPrimitive getAsJsonPrimitive(String key) {
        return get(key).getAsJsonPrimitive();
    }

    public boolean has(String key) {
        return properties.containsKey(key);
    }

    /**
     * A repeated key replaces the old element and returns it; a new key returns null.
     */
    public JsonElement put(String key, JsonElement property) {
        return (JsonElement) properties.put(key, property);
    }

    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append('{');
        // Entries come out in HashMap order, not insertion order. The first is written without a
        // comma and each later one after a comma, so an empty map gives {} and keys a and b give
        // {"a":1,"b":true} or the reverse.
        Iterator keyIterator = properties.keySet().iterator();

        if (keyIterator.hasNext()) {
            String key = keyIterator.next().toString();
            stringBuilder.append(propertyToString(key, (JsonElement) properties.get(key)));
        }

        while (keyIterator.hasNext()) {
            stringBuilder.append(',');
            String key = keyIterator.next().toString();
            stringBuilder.append(propertyToString(key, (JsonElement) properties.get(key)));
        }
        stringBuilder.append('}');

        return stringBuilder.toString();
    }

    private static String propertyToString(String key, JsonElement property) {
        // The key is placed between quotes, escaped as a string value is.
        return '"' + JsonPrimitive.escape(key) + "\":" + property.toString();
    }
}
