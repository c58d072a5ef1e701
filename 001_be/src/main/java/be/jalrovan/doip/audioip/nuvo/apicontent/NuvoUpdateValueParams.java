/*
 * Builds the JSON parameters for a value update, carrying either a new NuvoValue or an operation
 * name with an optional step count, and writes the operation, the nested value and the steps.
 */
package be.jalrovan.doip.audioip.nuvo.apicontent;

import be.jalrovan.doip.json.JSonWritable;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

public class NuvoUpdateValueParams extends JSonWritable {
	private final static String OPERATION="operation";
	private final static String VALUE="value";
	private final static String STEPS="steps";
	
	
	String mOperation;
	NuvoValue mValue;
	int mSteps;
	NuvoContext mContext;
	
	/**
	 * Leaves mOperation null, so only the nested value describes the change.
	 */
	public NuvoUpdateValueParams(NuvoValue value)
	{
		mValue=value;
		mSteps=0;
	}
	
	public NuvoUpdateValueParams(String operation, int steps)
	{
		mOperation=operation;
		mSteps=steps;		
	}
	/**
	 * mSteps keeps the int default of 0.
	 */
	public NuvoUpdateValueParams(String operation)
	{
		mOperation=operation;
	}
	@Override
	protected void writeFieldsToJson(JsonGenerator jg)
			throws JsonGenerationException, IOException {
		writeJsonStringField(jg, OPERATION, mOperation);
		writeJSonWritable(jg,VALUE , mValue);
		writeJSonIntField(jg, STEPS, mSteps, 0);
	}

}
