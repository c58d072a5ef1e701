/*
 * Checked exception that carries a message together with the inner exception as its cause.
 */
package be.jalrovan.doip.ethernet.cloud.exceptions;

public class CloudNetworkException
	extends Exception
{
	private static final long serialVersionUID = 1L;

	public CloudNetworkException(String message, Exception innerException)
	{
		super(message, innerException);
	}
}
