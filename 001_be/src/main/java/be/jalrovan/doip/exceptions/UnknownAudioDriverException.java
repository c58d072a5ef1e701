/*
 * Checked exception, available with an empty constructor or with a message text.
 */
package be.jalrovan.doip.exceptions;

public class UnknownAudioDriverException
	extends Exception
{
	private static final long serialVersionUID = 1L;

	public UnknownAudioDriverException() {}
	public UnknownAudioDriverException(String message)
	{
		super(message);
	}
}
