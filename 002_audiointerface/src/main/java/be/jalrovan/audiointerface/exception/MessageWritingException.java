/*
 * Checked exception for a failed message write that records the host involved and, in the
 * three-argument form, the cause, kept both as the standard cause and in its own field.
 */
package be.jalrovan.audiointerface.exception;

public class MessageWritingException extends Exception {

    private String host;
    private Exception innerException;

    public String getHost() {
        return host;
    }

    public MessageWritingException(String message, String host) {
        super(message);
        this.host = host;
    }

    public MessageWritingException(String message, String host, Exception innerException) {
        super(message, innerException);
        this.host = host;
        this.innerException = innerException;
    }

    /**
     * Returns null when the two-argument constructor was used.
     */
    public Exception getInnerException() {
        return this.innerException;
    }
}
