/*
 * Checked exception for a message that cannot be deserialized; the second constructor keeps the
 * cause.
 */
package be.jalrovan.audiointerface.exception;

public class MessageDeserializationException extends Exception {

    public MessageDeserializationException(String message) {
        super(message);
    }

    public MessageDeserializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
