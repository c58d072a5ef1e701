package be.jalrovan.doip.json;

import be.jalrovan.doip.json.exceptions.UnexpectedTokenException;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

/**
 *"unknown" JSon readable and writable. This class tries to read everything it finds from Json into a Hashtable / List
 * This can be used when unknow Json fields needs to be written too.
 *
 *
 */
public class UnknownJSonReadWritable extends JSonReadWritable {

	@Override
	protected void writeFieldsToJson(JsonGenerator jg) throws JsonGenerationException, IOException{
		//nothing special needs to be implemented because all fields are stored in this.mUnknown...
	}

	/**
	 * A no-op, so reading can start with START_OBJECT already current, as
	 * readUnknownObjectFromJsonParser leaves it.
	 */
	@Override
	protected void checkStartObjectToken(JsonParser jp)
			throws JsonParseException, IOException, UnexpectedTokenException {
	}

	/**
	 * Every field goes into the unknown tables, and writeToJsonGenerator writes those back out.
	 */
	@Override
    public void readFieldFromJsonParser(String fieldName, JsonParser jp) throws IOException, UnexpectedTokenException {
		this.readUnknownField(fieldName, jp);
		
	}

	
}
