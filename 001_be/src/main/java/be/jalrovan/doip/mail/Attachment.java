/*
 * Holds one mail attachment as a file name, the Base64 text of its bytes and a content type. It
 * writes those three values as JSON string fields when a MailMessage is serialised. It can't be
 * read back from JSON.
 */
package be.jalrovan.doip.mail;

import be.jalrovan.doip.json.JSonReadWritable;
import be.jalrovan.javahelperclasses.Base64;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

class Attachment extends JSonReadWritable {

    private String filename;
    private String content;
    private String contentType;

    /**
     * The bytes are encoded once, here. After that, getContent and the JSON output give Base64
     * text and never the raw bytes.
     */
    Attachment(String filename, byte[] content, String contenType) {
        this.filename = filename;
        this.content = encode(content);
        this.contentType = contenType;
    }

    private static String encode(byte[] data) {
        return Base64.encodeBytes(data);
    }

    /**
     * Every call throws UnsupportedOperationException, so an Attachment can only be written.
     */
    @Override
    public void readFieldFromJsonParser(String fieldName, JsonParser jp) {
        // Don't need to read details from the incoming data here
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    protected void writeFieldsToJson(JsonGenerator jg) throws IOException {
        writeJsonStringField(jg, "filename", filename);
        writeJsonStringField(jg, "content", content);
        writeJsonStringField(jg, "contentType", contentType);
    }

    public String getFilename() {
        return filename;
    }

    public String getContent() {
        return content;
    }

    public String getContentType() {
        return contentType;
    }
}
