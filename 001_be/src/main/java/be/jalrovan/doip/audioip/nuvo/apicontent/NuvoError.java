/*
 * Parses an error object from a response, keeping only its message for GetError, while other
 * fields go to readUnknownField.
 */
package be.jalrovan.doip.audioip.nuvo.apicontent;

import be.jalrovan.doip.json.JSonReadable;
import be.jalrovan.doip.json.exceptions.UnexpectedTokenException;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

public class NuvoError extends JSonReadable
{
	private static final String MESSAGE = "message";
	
	String mMessage;
	
	@Override
	public void readFieldFromJsonParser(String fieldname, JsonParser jp) throws IOException, UnexpectedTokenException
	{
		if(MESSAGE.equals(fieldname))
		{
			// A non-string message reads as null.
			mMessage = jp.nextTextValue();
		}
		else
		{
			readUnknownField(fieldname, jp);
		}
	}

	public String GetError()
	{		
		return mMessage;		
	}
}
