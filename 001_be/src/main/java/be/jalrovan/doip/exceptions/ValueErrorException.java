/*
 * Checked exception whose error text lives in the public field mError, not in getMessage.
 */
package be.jalrovan.doip.exceptions;

public class ValueErrorException extends Exception {
	private static final long serialVersionUID = 1L;
	public String mError;
	
	public ValueErrorException(String error){
		mError = error;
	}
}
