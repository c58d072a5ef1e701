/*
 * A JSonReadWritable variant that passes every incoming field to ReadUnknownField, writes no
 * fields of its own and skips the start-object check.
 */
package be.jalrovan.doip.audioip.nuvo;

import be.jalrovan.doip.audioip.nuvo.exceptions.UnexpectedTokenException;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

public class UnknownJSonReadWritable extends JSonReadWritable {

	/**
	 * Each field, whatever its name, goes to ReadUnknownField with the same parser.
	 */
	@Override
	public void ReadFieldFromJsonParser(String fieldName, JsonParser jp)
			throws IOException, UnexpectedTokenException {
				
		ReadUnknownField(fieldName, jp);
		
	}

	@Override
	protected void WriteFieldsToJson(JsonGenerator jg)
			throws JsonGenerationException, IOException {
		// nothing to do
		
	}
	
	/**
	 * Left empty, so reading goes on without checking for a start-object token.
	 */
	@Override
	protected void CheckStartObjectToken(JsonParser jp) throws JsonParseException, IOException,
			UnexpectedTokenException {
		// no start-object check
	}
}
