package be.jalrovan.audiointerface.message;

import be.jalrovan.audiointerface.util.http.HttpVerb;

import java.util.Map;

/**
 * A message sent as one HTTP request: verb, path on the host, request headers and the content type
 * of the serialized body.
 */
public abstract class HttpMessage implements Message {

    private HttpVerb httpVerb;
    private String path;
    private Map headers;
    private String contentType;

    protected HttpMessage(HttpVerb httpVerb, String path, Map headers, String contentType) {
        this.httpVerb = httpVerb;
        this.path = path;
        this.headers = headers;
        this.contentType = contentType;
    }

    public HttpVerb getHttpVerb() {
        return httpVerb;
    }

    public String getPath() {
        return path;
    }

    public Map getHeaders() {
        return headers;
    }

    public String getContentType() {
        return contentType;
    }

    public String getCharset() {
        return "UTF-8";
    }
}
