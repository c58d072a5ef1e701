/*
 * Checked exception whose message is the file name given to the constructor.
 */
package be.jalrovan.doip.ethernet.cloud.exceptions;

public class NoSuchDataFileException extends Exception
{
	private static final long serialVersionUID = 1L;

	public NoSuchDataFileException(String filename)
	{
		super(filename);
	}
}
