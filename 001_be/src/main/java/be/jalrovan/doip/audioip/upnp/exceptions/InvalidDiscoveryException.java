/*
 * Checked exception that adds no message, cause or fields beyond Exception.
 */
package be.jalrovan.doip.audioip.upnp.exceptions;

public class InvalidDiscoveryException extends Exception {
	private static final long serialVersionUID = 1L;
}
