/*
 * Checked exception with no extra state, identified only by its type.
 */
package be.jalrovan.doip.audioip.nuvo.exceptions;

public class ConfirmPlayerException extends Exception {

    private static final long serialVersionUID = 1L;

}
