/*
 * Checked exception with no message, no cause and no extra fields.
 */
package be.jalrovan.doip.exceptions;

public class InvalidDeviceForInterfaceException extends Exception {
	private static final long serialVersionUID = 1L;
}
