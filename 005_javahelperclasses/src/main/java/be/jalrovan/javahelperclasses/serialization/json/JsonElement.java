package be.jalrovan.javahelperclasses.serialization.json;

/**
 * A node of the JSON tree that Parser builds. The getAs methods throw ClassCastException when the
 * element is of another kind.
 */
public abstract class JsonElement {

    public JsonObject getAsJsonObject() {
        return (JsonObject) this;
    }

    public JsonArray getAsJsonArray() {
        return (JsonArray) this;
    }

    public JsonPrimitive getAsJsonPrimitive() {
        return (JsonPrimitive) this;
    }
}
