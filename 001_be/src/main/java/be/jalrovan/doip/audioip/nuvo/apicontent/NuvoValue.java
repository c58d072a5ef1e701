/*
 * Holds the payload of a Nuvo value, which arrives under typed keys such as bool, int, double,
 * string, avState, avRepeatMode or a nested volume object. Parsing fills whichever keys appear,
 * and the constructors set a single one for outgoing updates. Writing emits only int, volume, bool
 * and repeat mode, each when non-null, so double, string and avState are read but never written.
 */
package be.jalrovan.doip.audioip.nuvo.apicontent;

import be.jalrovan.doip.json.JSonReadWritable;
import be.jalrovan.doip.json.exceptions.UnexpectedTokenException;
import be.jalrovan.doip.serialization.JsonUtil;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;
import java.util.ArrayList;

public class NuvoValue extends JSonReadWritable {
	private static final String BOOL="bool";
	private static final String STRING="string";
	private static final String INT="int";
	private static final String DOUBLE="double";
	private static final String AV_STATE="avState";
	private static final String REPEAT_MODE="avRepeatMode";
	private static final String VOLUME="volume";

	Object mObject;
	Boolean mBoolean;
	Integer mInt;
	Double mDouble;
	String mString;
	ArrayList mBooleans;
	ArrayList mInts;
	ArrayList mDoubles;
	ArrayList mStrings;
	String mAvState;
	String mRepeatMode;

	NuvoVolume mVolume;
	
	public NuvoValue()
	{
		
	}
	public NuvoValue(boolean v)
	{
		mBoolean=new Boolean(v);		
	}
	
	public NuvoValue(int v)
	{
		mInt=new Integer(v);		
	}
	
	public NuvoValue(NuvoVolume volume)
	{
		this.mVolume = volume;		
	}

	/**
	 * A single String argument is taken as the repeat mode, not as the string key.
	 */
	public NuvoValue(String mRepeatMode) {
		this.mRepeatMode = mRepeatMode;				
	}
	@Override
	public void readFieldFromJsonParser(String fieldName, JsonParser jp) throws IOException, UnexpectedTokenException {
		if(fieldName.equals(BOOL))
		{
			mBoolean=new Boolean(jp.nextBooleanValue());		
		}
		else if(fieldName.equals(INT))
		{
			mInt=new Integer(jp.nextIntValue(0));
		}		
		else if(fieldName.equals(DOUBLE))
		{		
			mDouble=new Double(JsonUtil.nextDoubleValue(jp,0));
		}
		else if(fieldName.equals(STRING))
		{
			mString=jp.nextTextValue();			
		}
		else if(fieldName.equals(AV_STATE))
		{
			mAvState=jp.nextTextValue();			
		}
		else if(fieldName.equals(REPEAT_MODE))
		{
			mRepeatMode=jp.nextTextValue();			
		}

		else if(fieldName.equals(VOLUME))
		{
			ReadVolumeField(jp);
		}
		else
		{
			readUnknownField(fieldName, jp);
		}
	}
	private void ReadVolumeField(JsonParser jp) throws JsonParseException, IOException, UnexpectedTokenException {
		mVolume=new NuvoVolume();
		mVolume.readFromJsonParser(jp);
	}
	public String GetAvState()
	{
		return mAvState;
	}
	public NuvoVolume GetVolume() {
		return mVolume;
	}
	
	@Override
	protected void writeFieldsToJson(JsonGenerator jg) throws JsonGenerationException, IOException {
		// The null checks make each key optional: an object built with NuvoValue(5) writes only
		// the int key, and the value is written as the JSON string "5" rather than as a number.
		if(mInt != null) {
			jg.writeStringField(INT, mInt.toString());
		}
		if(mVolume != null) {
			writeJSonWritable(jg, VOLUME, mVolume);
		}
		if(mBoolean != null) {
			jg.writeBooleanField(BOOL, mBoolean);
		}
		
		if(mRepeatMode != null) {
			jg.writeStringField(REPEAT_MODE, mRepeatMode);
		}


	}

}
