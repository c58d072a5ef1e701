/*
 * Checked exception, built with or without a message; FunctionSetParseException extends it.
 */
package be.jalrovan.doip.exceptions;

public class NbtParseException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public NbtParseException(String mess)
	{
		super(mess);
	}

	public NbtParseException() {}
}
