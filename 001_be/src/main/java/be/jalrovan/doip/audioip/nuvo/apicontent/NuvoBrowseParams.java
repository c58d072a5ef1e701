/*
 * Request parameters for a browse call, where only the context built from index, item and parent
 * is written to JSON.
 */
package be.jalrovan.doip.audioip.nuvo.apicontent;

import be.jalrovan.doip.json.JSonWritable;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

public class NuvoBrowseParams extends JSonWritable
{

	private static final String CONTEXT = "context";
	int from = 0;
	int count = -1;
	String type;
	NuvoContext context;
	
	public NuvoBrowseParams(int index, NuvoItem item, NuvoItem parent)
	{
		context = new NuvoContext(index, item, parent);			
	}

	@Override
	protected void writeFieldsToJson(JsonGenerator jg) throws JsonGenerationException, IOException
	{
		writeJSonWritable(jg, CONTEXT, context);
	}
}
