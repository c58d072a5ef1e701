package be.jalrovan.doip.json;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

/**
 * Base class for Json objects which only need to be read.
 */
public abstract class JSonReadable extends JSonReadWritable {

    /**
     * No known fields are written, but unknown fields read earlier are still written back by the
     * base class.
     */
    @Override
    protected void writeFieldsToJson(JsonGenerator jg) throws JsonGenerationException, IOException {
    }
}
