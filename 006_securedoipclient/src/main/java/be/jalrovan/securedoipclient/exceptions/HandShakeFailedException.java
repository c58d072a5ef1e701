package be.jalrovan.securedoipclient.exceptions;

/**
 * Checked exception carrying only a message; callers must catch or declare it.
 */
public class HandShakeFailedException extends Exception {
	
	private static final long serialVersionUID = 1L;

	/**
     * Constructor
     * @param message HandShake exception message
     */
    public HandShakeFailedException(String message) {
        super(message);
    }
}
