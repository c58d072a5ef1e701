/*
 * Checked exception that stores a mail message text rather than an exception message.
 * getMailMessage returns that text, which is null if the constructor received null.
 */
package be.jalrovan.doip.exceptions;

public class AccessResultListFullException extends Exception {

	private static final long serialVersionUID = 1L;
	private String mMailMessage = null;

	public AccessResultListFullException(String mailMessage)
	{
		this.mMailMessage = mailMessage;
	}
	
	public String getMailMessage(){
		return mMailMessage;
	}
	
}
