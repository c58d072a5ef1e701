/*
 * Checked exception carrying no message or data; its type alone is the signal.
 */
package be.jalrovan.doip.audioip.nuvo.exceptions;

public class NoItemException extends Exception {

    private static final long serialVersionUID = 1L;
}
