/*
 * Checked exception with no message, constructor or fields of its own.
 */
package be.jalrovan.doip.exceptions;

public class VolumeParseException extends Exception {

	private static final long serialVersionUID = 1L;
}
