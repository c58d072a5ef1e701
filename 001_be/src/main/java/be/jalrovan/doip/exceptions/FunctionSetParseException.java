/*
 * Parse exception with no message text. It exposes, as public fields, the function set and the
 * function, central-unit and Ld values passed to its constructor.
 */
package be.jalrovan.doip.exceptions;

import be.jalrovan.doip.devices.functionset.TTFncSet;

public class FunctionSetParseException extends NbtParseException {

	private static final long serialVersionUID = 1L;
	public TTFncSet FncSet = null;
	public byte Fnc;
	public byte Cen;
	public short Ld;

	public FunctionSetParseException(TTFncSet fs, byte fnc, byte cen, short ld) {
		FncSet = fs;
		Fnc = fnc;
		Cen = cen;
		Ld = ld;
	}

}
