/*
 * Checked exception that holds the Jackson JSON token a parser met but did not expect, readable
 * through GetToken.
 */
package be.jalrovan.doip.audioip.nuvo.exceptions;

import com.fasterxml.jackson.core.JsonToken;

public class UnexpectedTokenException extends Exception {

    private static final long serialVersionUID = 1L;
    JsonToken mToken;

    public UnexpectedTokenException(JsonToken pToken) {
        mToken = pToken;
    }

    public JsonToken GetToken()
    {
        return mToken;
    }
}
