/*
 * Checked exception that keeps the underlying exception as its cause, so callers can inspect the
 * original failure.
 */
package be.jalrovan.securedoipclient.exceptions;

public class CryptoException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
     * Constructor
     * @param message Crypto exception message
     */
    public CryptoException(String message, Exception innerException) {
        super(message, innerException);
    }
}
