/*
 * Checked exception that carries a message and the inner exception as its cause.
 */
package be.jalrovan.doip.ethernet.cloud.exceptions;

public class CloudCryptoException
	extends Exception
{
  private static final long serialVersionUID = 1L;

  public CloudCryptoException(String message, Exception innerException)
  {
    super(message, innerException);
  }
}
