/*
 * Checked exception that can be created with or without a message text.
 */
package be.jalrovan.doip.exceptions;

public class NoSuchDeviceException extends Exception
{
	private static final long serialVersionUID = 1L;

	public NoSuchDeviceException(String message)
	{
		super(message);
	}
	
	public NoSuchDeviceException(){}
}
