/*
 * Checked exception for a message that cannot be serialized; the second constructor keeps the
 * cause.
 */
package be.jalrovan.audiointerface.exception;

public class MessageSerializationException extends Exception {

    public MessageSerializationException(String message) {
        super(message);
    }

    public MessageSerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
