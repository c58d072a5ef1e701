/*
 * Turns JSON text into a tree of JsonObject, JsonArray and JsonPrimitive using Jackson's streaming
 * parser. parse moves onto the first token, and parseElement dispatches on the current token,
 * recursing through parseObject and parseArray. Each of these three starts with the parser on the
 * element's first token and returns with it on the element's last token. That lets every caller
 * move past a whole element with a single nextToken.
 */
package be.jalrovan.audiointerface.serialization.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public class Parser {
    private static JsonFactory jsonFactory= new JsonFactory();

    public static final JsonElement parse(String jsonString) throws IOException {
        JsonParser jsonParser= jsonFactory.createParser(jsonString);
        // A new Jackson parser has no current token until the first nextToken call.
        jsonParser.nextToken();

        return parseElement(jsonParser);
    }

    private static JsonElement parseElement(JsonParser parser) throws IOException {
        JsonElement jsonElement;

        if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
            jsonElement= parseObject(parser);
        } else if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
            jsonElement= parseArray(parser);
        } else {
            // Numbers are stored as Double so getValueAsInt and getValueAsDouble can cast, and
            // true and false as Boolean. Every other scalar is stored through getValueAsString.
            jsonElement= new JsonPrimitive(parser.getCurrentToken().isNumeric()? Double.valueOf(parser.getValueAsDouble()): parser.getCurrentToken().isBoolean()? Boolean.valueOf(parser.getBooleanValue()): parser.getValueAsString());
        }
        return jsonElement;
    }

    private static JsonObject parseObject(JsonParser parser) throws IOException {
        JsonObject jsonObject= new JsonObject();
        // Steps past START_OBJECT; at the top of each loop pass the parser sits on a field name or
        // on END_OBJECT.
        parser.nextToken();
        while (parser.getCurrentToken() != JsonToken.END_OBJECT){
            String secondCurrentProperty= parser.getCurrentName();
            // Moves from the field name to the value's first token, where parseElement expects to
            // start.
            parser.nextToken();
            JsonElement secondLevelElement= parseElement(parser);
            jsonObject.put(secondCurrentProperty, secondLevelElement);
            // Leaves the value's last token and lands on the next field name or on END_OBJECT.
            parser.nextToken();
        }
        return jsonObject;
    }

    private static JsonArray parseArray(JsonParser parser) throws IOException {
        JsonArray jsonArray= new JsonArray();
        // Steps past START_ARRAY; there are no names, so each element starts right at the top of
        // the loop.
        parser.nextToken();
        while (parser.getCurrentToken() != JsonToken.END_ARRAY){
            JsonElement secondLevelElement= parseElement(parser);
            jsonArray.add(secondLevelElement);
            parser.nextToken();
        }
        return jsonArray;
    }
}
