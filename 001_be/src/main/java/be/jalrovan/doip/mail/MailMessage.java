/*
 * Builds a mail from recipients (without duplicates), a subject, a body and an optional
 * attachment. It renders the body as UTF-8 bytes, either as plain text or as a MIME
 * multipart/mixed body, and serialises itself to JSON for the cloud service. getContentType and
 * getMessageBody make the same choice, based on whether an attachment is set.
 */
package be.jalrovan.doip.mail;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.json.JSonReadWritable;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class MailMessage extends JSonReadWritable {

    private String subject = "";
    private String body = "";
    /**
     * Holds EmailAddress objects. Duplicates are detected with contains, so the check relies on
     * EmailAddress.equals.
     */
    private ArrayList recipients = new ArrayList(5);
    private Attachment attachment;
    /**
     * The raw bytes are kept as well because Attachment stores only Base64. The multipart bodies
     * decode these bytes as UTF-8 text.
     */
    private byte[] attachmentContent;
    /**
     * Separates the MIME parts. The same value goes into the header that getContentType builds, so
     * the two stay in step.
     */
    private static final String BOUNDARY = "KkK170891tpbkKk__FV_KKKkkkjjwq";
    private static final String PLAIN_CONTENT = "Content-Type: text/plain; charset=\"utf-8\"\r\n";

    /**
     * A message always starts with one recipient, and a null recipient throws
     * NullPointerException.
     */
    public MailMessage(EmailAddress recipient) {
        addRecipient(recipient);
    }

    public void addRecipient(EmailAddress recipient) {
        if (recipient == null)
            throw new NullPointerException("MailMessage recipient cannot be null");
        if (!recipients.contains(recipient))
            recipients.add(recipient);
    }

    public String getBody() {
        return body;
    }

    /**
     * Copies the recipients into a new array in insertion order.
     */
    public EmailAddress[] getRecipients() {
        EmailAddress[] emailAddresses = new EmailAddress[recipients.size()];
        int index = 0;
        Iterator iterator = recipients.iterator();
        while (iterator.hasNext()) {
            Object recipient = iterator.next();
            emailAddresses[index++] = (EmailAddress) recipient;
        }

        return emailAddresses;
    }

    public String getSubject() {
        return subject;
    }

    /**
     * Returns the subject as a UTF-8 encoded "Subject: ..." header line
     */
    public byte[] getBinarySubject() {
        return getDataAsUTF8("Subject: " + subject + "\r\n");
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setAttachment(String filename, byte[] content, String contentType) {
        this.attachment = new Attachment(filename, content, contentType);
        this.attachmentContent = content;
    }

    public void setSubject(String subject) {
        // A null subject is ignored, so the subject stays a non-null string that is empty by
        // default.
        if (subject != null) {
            this.subject = subject;
        }
    }

    /**
     * Returns a complete header line ending in CRLF.
     */
    public String getContentType() {
        if (attachment == null) {
            return PLAIN_CONTENT;
        } else
            return "Content-Type:multipart/mixed; boundary=" + MailMessage.BOUNDARY + "\r\n";
    }

    public boolean hasAttachment() {
        return attachment != null;
    }

    public byte[] getMessageBody() {
        if (attachment == null) {
            return getPlainMessageBody();
        } else
            return getMultiPartMessageBody();
    }

    /**
     * appendedText is joined after the body with CRLF. With includeAttachement false, a plain body
     * is produced even when an attachment is set. Example: body "Hi", appendedText "Bye" gives the
     * bytes of "Hi\r\nBye".
     */
    public byte[] getMessageBody(String appendedText, boolean includeAttachement) {
        if (attachment == null || !includeAttachement) {
            return getPlainMessageBody(appendedText);
        } else
            return getMultiPartMessageBody(appendedText);
    }

    private byte[] getMultiPartMessageBody(String appendedText) {
        // The layout is: the opening boundary, the plain-text header, a blank line, then the body
        // and the appended text. Next come the second boundary, the attachment headers, a blank
        // line, the attachment bytes as text, and finally the closing boundary ending in "--".
        String multiPartMessageBody = "--" + BOUNDARY + "\r\n" + PLAIN_CONTENT
                + "\r\n" + body + "\r\n" + appendedText + "\r\n" + "--" + BOUNDARY + "\r\n"
                + "Content-Type: text/plain; charset=\"utf-8\"" + "\r\n" + "Content-Disposition: attachment; filename=porta.csv" + //TODO dit moet via parameter
                "\r\n" + "\r\n" + new String(attachmentContent, StandardCharsets.UTF_8) + "--" + BOUNDARY + "--";
        return getDataAsUTF8(multiPartMessageBody);
    }

    private byte[] getMultiPartMessageBody() {
        // Same layout as the appended-text version, without appendedText.
        String multiPartMessageBody = "--" + BOUNDARY + "\r\n" + PLAIN_CONTENT + "\r\n" + body + "\r\n"
                + "--" + BOUNDARY + "\r\n" + "Content-Type: text/plain; charset=\"utf-8\"" + "\r\n" + "Content-Disposition: attachment; filename=porta.csv" + //TODO dit moet via parameter
                "\r\n" + "\r\n" + new String(attachmentContent, StandardCharsets.UTF_8) + "--" + BOUNDARY + "--";

        return getDataAsUTF8(multiPartMessageBody);
    }

    private byte[] getPlainMessageBody() {
        return getDataAsUTF8(body);
    }

    private byte[] getPlainMessageBody(String appendedText) {
        return getDataAsUTF8(body + "\r\n" + appendedText);
    }

    private byte[] getDataAsUTF8(String data) {
        try {
            // UTF-8 is a charset that every Java platform must support. The "??" fallback exists
            // only to satisfy the checked exception.
            return (data).getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException usee) {
            TDSMain.cu.log.error("Error gettting UTF-8 encoded bytes for message");
            return new byte[]{'?','?'};
        }
    }

    @Override
    public void readFieldFromJsonParser(String fieldName, JsonParser jp) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    protected void writeFieldsToJson(JsonGenerator jg) throws IOException {
        // "attachments" always holds exactly one entry, the attachment field, even when no
        // attachment was set and it is null.
        writeJSonArray(jg, "to", recipients);
        writeJsonStringField(jg, "subject", subject);
        writeJSonArray(jg, "attachments", Collections.singletonList(attachment));
        writeJsonStringField(jg, "body", body);
    }
}
