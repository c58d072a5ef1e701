/*
 * Lets an object consume one tokenized line by its type character.
 */
package be.jalrovan.doip.classes;

import be.jalrovan.doip.exceptions.NbtParseException;

import java.util.StringTokenizer;

public interface INbtReadable
{
	void processNbtLine(char linetype, StringTokenizer stoken) throws NbtParseException;
}
