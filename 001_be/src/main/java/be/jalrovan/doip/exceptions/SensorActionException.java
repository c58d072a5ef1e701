/*
 * Checked exception with no message that exposes a boolean result in the public field mResult.
 */
package be.jalrovan.doip.exceptions;

public class SensorActionException extends Exception {
	public boolean mResult; 
	private static final long serialVersionUID = 1L;
	public SensorActionException(boolean result){
		mResult = result;
	}
}
