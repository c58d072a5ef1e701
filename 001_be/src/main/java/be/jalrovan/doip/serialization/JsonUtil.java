/*
 * Static helpers for Jackson streaming output and input.
 */
package be.jalrovan.doip.serialization;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public class JsonUtil {

    public static void flushWithNewLine(JsonGenerator jsonGenerator) throws IOException {
        jsonGenerator.writeRaw('\n');
        jsonGenerator.flush();
    }

    public static double nextDoubleValue(JsonParser jsonParser, double defaultValue) throws IOException, JsonParseException {
        // Advances the parser one token; only a floating-point token yields its value, so an
        // integer such as 5 or a string returns defaultValue.
        return (jsonParser.nextToken() == JsonToken.VALUE_NUMBER_FLOAT ? jsonParser.getDoubleValue() : defaultValue);
    }
}
