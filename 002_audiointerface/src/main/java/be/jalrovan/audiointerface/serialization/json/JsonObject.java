/*
 * Keeps named JSON values in a HashMap and writes them back as JSON object text. put and get go
 * straight to the map. The typed getters look up the name and then ask the found element to
 * convert itself, so a missing name makes them throw NullPointerException. Output order follows
 * HashMap iteration, not the order of the put calls.
 */
package be.jalrovan.audiointerface.serialization.json;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JsonObject extends JsonElement{
    private Map properties;

    public JsonObject() {
        properties = new HashMap();
    }

    public JsonElement get(String fieldname) {
        return (JsonElement) properties.get(fieldname);
    }

    public JsonObject getAsJsonObject(String fieldname) {
        return get(fieldname).getAsJsonObject();
    }

    public JsonArray getAsJsonArray(String fieldname) {
        return get(fieldname).getAsJsonArray();
    }

    public JsonPrimitive getAsJsonPrimitive(String fieldname) {
        return get(fieldname).getAsJsonPrimitive();
    }

    public boolean has(String propertyName) {
        return properties.containsKey(propertyName);
    }

    /**
     * Returns the element stored before under this name, or null; a repeated name replaces the old
     * value.
     */
    public JsonElement put(String propertyName, JsonElement element) {
        return (JsonElement) properties.put(propertyName, element);
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder= new StringBuilder();
        stringBuilder.append('{');
        Iterator keyIterator= properties.keySet().iterator();
        // Only the first pair is written without a leading comma, so commas fall between pairs:
        // two entries give {"a":1,"b":2} and an empty map gives {}.
        if (keyIterator.hasNext()){
            String key= keyIterator.next().toString();
            stringBuilder.append(propertyToString(key, (JsonElement) properties.get(key)));
        }
        while (keyIterator.hasNext()) {
            stringBuilder.append(',');
            String key= keyIterator.next().toString();
            stringBuilder.append(propertyToString(key, (JsonElement) properties.get(key)));
        }
        stringBuilder.append('}');

        return stringBuilder.toString();
    }

    private static String propertyToString(String key, JsonElement jsonElement) {
        return '"' + key + "\":" + jsonElement.toString();
    }

}
