/*
 * Builds the JSON parameters for a children update that moves content from a source context to a
 * target context, writing the operation name followed by the two nested contexts.
 */
package be.jalrovan.doip.audioip.nuvo.apicontent;

import be.jalrovan.doip.json.JSonWritable;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

public class NuvoUpdateChildrenParams extends JSonWritable {
	private static String OPERATION="operation";
	private static String SOURCECONTEXT="sourceContext";
	private static String TARGETCONTEXT="targetContext";
	
	/**
	 * Starts as move, and neither the constructor nor the writer changes it.
	 */
	String operation="move";
	NuvoContext sourceContext;
	NuvoContext targetContext;
	
	public NuvoUpdateChildrenParams(NuvoContext source, NuvoContext target) {
		this.sourceContext=source;
		this.targetContext=target;
	}

	@Override
	protected void writeFieldsToJson(JsonGenerator jg)
			throws JsonGenerationException, IOException {
		writeJsonStringField(jg, OPERATION, operation);
		writeJSonWritable(jg, SOURCECONTEXT, sourceContext);
		writeJSonWritable(jg, TARGETCONTEXT, targetContext);
	}
}
