/*
 * Builds a JsonObject, JsonArray or JsonPrimitive tree from JSON text by walking Jackson's token
 * stream recursively. parse moves to the first token and parseElement dispatches on it, while
 * parseObject and parseArray call back into parseElement for each value. Each of these expects the
 * parser on a value's first token and leaves it on that value's last token, such as END_OBJECT, so
 * the caller's next nextToken moves past the whole value. Only the first value of the input is
 * read.
 */
package be.jalrovan.javahelperclasses.serialization.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public class Parser {

    /**
     * One factory is shared by all calls, and each parse gets its own parser.
     */
    private static JsonFactory jsonFactory = new JsonFactory();

    public static JsonElement parse(String json) throws IOException {
        JsonParser jsonParser = jsonFactory.createParser(json);
        jsonParser.nextToken();

        return parseElement(jsonParser);
    }

    private static JsonElement parseElement(JsonParser jsonParser) throws IOException {
        JsonElement element;
        if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
            element = parseObject(jsonParser);
        } else if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
            element = parseArray(jsonParser);
        } else if (jsonParser.getCurrentToken().isNumeric()) {
            // Every number, whole or not, is stored as a Double, so 7 becomes 7.0 and prints again
            // as 7.
            element = new JsonPrimitive(jsonParser.getValueAsDouble());
        } else if (jsonParser.getCurrentToken().isBoolean()) {
            element = new JsonPrimitive(jsonParser.getBooleanValue());
        } else {
            // Strings and any other token land here as their string value.
            element = new JsonPrimitive(jsonParser.getValueAsString());
        }

        return element;
    }

    private static JsonObject parseObject(JsonParser jsonParser) throws IOException {

        JsonObject jsonObject = new JsonObject();

        jsonParser.nextToken();
        while (jsonParser.getCurrentToken() != JsonToken.END_OBJECT) {

            // Inside the loop the current token is a field name. After the value is parsed,
            // nextToken moves to the next field name or to END_OBJECT, and a repeated key keeps
            // its last value.
            String key = jsonParser.getCurrentName();
            jsonParser.nextToken();
            JsonElement value = parseElement(jsonParser);
            jsonObject.put(key, value);

            jsonParser.nextToken();
        }

        return jsonObject;
    }

    private static JsonArray parseArray(JsonParser jsonParser) throws IOException {
        JsonArray array = new JsonArray();

        // An empty array ends at once, because this first nextToken already gives END_ARRAY.
        jsonParser.nextToken();
        while (jsonParser.getCurrentToken() != JsonToken.END_ARRAY) {
            JsonElement element = parseElement(jsonParser);
            array.add(element);

            jsonParser.nextToken();
        }

        return array;
    }
}
