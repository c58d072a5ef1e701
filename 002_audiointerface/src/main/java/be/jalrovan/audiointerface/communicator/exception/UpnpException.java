/*
 * Checked exception that carries an integer error code alongside its message, which getErrorCode
 * returns.
 */
package be.jalrovan.audiointerface.communicator.exception;

@SuppressWarnings("serial")
public class UpnpException extends Exception {
	
	private final int errorCode;

	public UpnpException(String message, int code) {
		super(message);
		errorCode = code;
	}
	
	public int getErrorCode() {
		return errorCode;
	}
}
