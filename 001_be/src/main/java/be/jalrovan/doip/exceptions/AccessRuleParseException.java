/*
 * Parse error for access rules, with its message passed to NbtParseException.
 */
package be.jalrovan.doip.exceptions;

public class AccessRuleParseException extends NbtParseException {

	private static final long serialVersionUID = 1L;

	public AccessRuleParseException(String mess)
	{
		super(mess);
	}
}
