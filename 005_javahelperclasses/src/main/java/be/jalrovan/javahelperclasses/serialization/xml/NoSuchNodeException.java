/*
 * Checked exception that carries only the message passed to it.
 */
package be.jalrovan.javahelperclasses.serialization.xml;

public class NoSuchNodeException extends Exception {

    public NoSuchNodeException(String message) {
        super(message);
    }
}
