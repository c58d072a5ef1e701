/*
 * Parameter object for a keep-alive request; it serializes to a JSON object holding only the
 * "channel" string given at construction, via the JSonWritable field-writing hook.
 */
package be.jalrovan.doip.audioip.nuvo.apiprotocol;

import be.jalrovan.doip.json.JSonWritable;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

public class NuvoKeepAliveParams extends JSonWritable {
    String mChannel;

    public NuvoKeepAliveParams(String channel) {
        mChannel = channel;
    }

    @Override
    protected void writeFieldsToJson(JsonGenerator jg) throws JsonGenerationException, IOException {
        writeJsonStringField(jg, "channel", mChannel);
    }
}
