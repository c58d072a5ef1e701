/*
 * Checked exception with no message, constructor or fields of its own.
 */
package be.jalrovan.doip.exceptions;

public class CharacterNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;
}
