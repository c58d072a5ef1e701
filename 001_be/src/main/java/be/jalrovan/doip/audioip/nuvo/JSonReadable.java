/*
 * Read-only variant: subclasses write no fields of their own, so output holds only the braces and
 * any stored unknown fields.
 */
package be.jalrovan.doip.audioip.nuvo;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

public abstract class JSonReadable extends JSonReadWritable
{

	@Override
	protected void WriteFieldsToJson(JsonGenerator jg)throws JsonGenerationException, IOException
	{	}
	
}
