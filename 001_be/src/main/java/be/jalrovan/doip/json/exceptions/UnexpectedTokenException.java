/*
 * Checked exception that carries the Jackson JSON token a reader found where it expected a
 * different one.
 */
package be.jalrovan.doip.json.exceptions;

import com.fasterxml.jackson.core.JsonToken;

public class UnexpectedTokenException extends Exception {

	private static final long serialVersionUID = 1L;

	JsonToken mToken;

	public UnexpectedTokenException(JsonToken token) {
		mToken = token;
	}

	public JsonToken getToken() {
		return mToken;
	}

}
