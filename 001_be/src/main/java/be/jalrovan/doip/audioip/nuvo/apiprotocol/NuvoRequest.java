/*
 * Builds one outgoing API request and writes it as JSON with id, url, method, channel and params
 * fields. Constructors pick the method and params: a plain url/method pair, a request with params
 * but no url such as a keep-alive, an updateValue or updateChildren request, or a request derived
 * from a child of an earlier response. No constructor sets id or channel, so callers set them with
 * SetId and SetChannel before SendToGenerator writes and flushes the message.
 */
package be.jalrovan.doip.audioip.nuvo.apiprotocol;

import be.jalrovan.doip.audioip.nuvo.apicontent.NuvoBrowseParams;
import be.jalrovan.doip.audioip.nuvo.apicontent.NuvoItem;
import be.jalrovan.doip.audioip.nuvo.apicontent.NuvoUpdateChildrenParams;
import be.jalrovan.doip.audioip.nuvo.apicontent.NuvoUpdateValueParams;
import be.jalrovan.doip.audioip.nuvo.exceptions.NoItemException;
import be.jalrovan.doip.audioip.nuvo.exceptions.NoSuchChildException;
import be.jalrovan.doip.json.JSonReadWritable;
import be.jalrovan.doip.json.JSonWritable;
import be.jalrovan.doip.serialization.JsonUtil;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

public class NuvoRequest extends JSonWritable {

    public static final String METHOD_BROWSE = "browse";
    public static final String METHOD_KEEPALIVE = "keepAlive";
    public static final String METHOD_ACTION = "invoke";
    public static final String METHOD_UPDATE_VALUE = "updateValue";
    public static final String METHOD_UPDATE_CHILDREN = "updateChildren";

    String mId;
    String mChannel;

    public String mUrl;
    String mMethod;
    JSonReadWritable mParams;

    public NuvoRequest(String url, String method){
        mUrl = url;
        mMethod = method;
    }


    /**
     * Leaves mUrl unset, so only the method, the params and whatever id and channel are set later
     * carry values.
     */
    public NuvoRequest(String method, JSonReadWritable nuvoKeepAliveParams) {
        mMethod = method;
        mParams = nuvoKeepAliveParams;
    }

    public NuvoRequest(int childIndex, NuvoResponse response) throws NoSuchChildException, NoItemException {
        this(childIndex, response, false);
    }

    /**
     * Follows a child of an earlier response: a child typed "action" is invoked and any other
     * child is browsed, in both cases at the child's own url. Throws NoSuchChildException when the
     * response has no result or no child at that index, and NoItemException may come from reading
     * the response's item for the browse params.
     */
    public NuvoRequest(int childIndex, NuvoResponse response, boolean ignoreHeaders) throws NoSuchChildException, NoItemException {
        NuvoItem child = response.GetChildByIndex(childIndex, ignoreHeaders);

        if (child.GetNuvoType().equals("action")){
            mMethod = METHOD_ACTION;
        }else{
            mMethod = METHOD_BROWSE;
        }

        mUrl = child.GetUrl();
        mParams = new NuvoBrowseParams(childIndex, child, response.GetItem());

    }

    public NuvoRequest(String url, NuvoUpdateValueParams params) {
        mMethod = METHOD_UPDATE_VALUE;
        mUrl = url;
        mParams = params;
    }

    public NuvoRequest(String url, NuvoUpdateChildrenParams params) {
        mMethod = METHOD_UPDATE_CHILDREN;
        mUrl = url;
        mParams = params;
    }

    @Override
    public void writeFieldsToJson(JsonGenerator jg) throws JsonGenerationException, IOException {
        writeJsonStringField(jg, "id", mId);
        writeJsonStringField(jg, "url", mUrl);
        writeJsonStringField(jg, "method", mMethod);
        writeJsonStringField(jg, "channel", mChannel);
        writeJSonWritable(jg, "params", mParams);
    }

    public void SetId(String id) {
        mId = id;
    }

    public void SetChannel(String channel) {
        mChannel = channel;
    }

    public void SendToGenerator(JsonGenerator generator) throws IOException {
        writeToJsonGenerator(generator);
        JsonUtil.flushWithNewLine(generator);
    }


}
