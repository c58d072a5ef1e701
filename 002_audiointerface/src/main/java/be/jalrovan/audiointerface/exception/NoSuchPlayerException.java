/*
 * Checked exception carrying only a message text, with no cause.
 */
package be.jalrovan.audiointerface.exception;

public class NoSuchPlayerException extends Exception {

    public NoSuchPlayerException(String message) {
        super(message);
    }

}
