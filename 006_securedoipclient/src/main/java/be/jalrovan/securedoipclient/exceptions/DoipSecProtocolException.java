package be.jalrovan.securedoipclient.exceptions;

/**
 * This exception is meant to be thrown when the protocol wants to return an exception.
 */
public class DoipSecProtocolException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
     * Constructor
     * @param message Protocol exception message
     */
    public DoipSecProtocolException(String message) {
        // Only a message is kept; no underlying cause is chained, unlike CryptoException.
        super(message);
    }
}
