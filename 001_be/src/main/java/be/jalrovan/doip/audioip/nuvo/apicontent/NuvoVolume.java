/*
 * Holds a volume level and mute flag, read from and written to a JSON object with level and mute
 * keys.
 */
package be.jalrovan.doip.audioip.nuvo.apicontent;

import be.jalrovan.doip.json.JSonReadWritable;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

public class NuvoVolume extends JSonReadWritable {
	private static final String LEVEL="level";
	private static final String MUTE="mute";	
	
	int mLevel;
	boolean mMute;
	

	public NuvoVolume()
	{
		
	}
	
	public NuvoVolume(int level, boolean mute)
	{
		this.mLevel=level;
		this.mMute=mute;
	}
	
	@Override
	public void readFieldFromJsonParser(String fieldName, JsonParser jp) throws IOException {
		if(fieldName.equals(LEVEL))
		{
			mLevel=jp.nextIntValue(0);
			
		}
		else if(fieldName.equals(MUTE))
		{
			mMute=jp.nextBooleanValue();
		}
		else
		{
			readUnknownField(fieldName,jp);
		}
		

	}
	public void SetLevel(int level) {
		this.mLevel=level;

		
	}
	public int GetLevel()
	{
		return mLevel;
	}
	public void SetMute(boolean mute) {
		mMute=mute;
	}
	public Boolean GetMute()
	{
		return new Boolean(mMute);
	}

	@Override
	protected void writeFieldsToJson(JsonGenerator jg) throws JsonGenerationException, IOException {
		// Both keys are always written, even when level is 0 and mute is false, unlike the
		// null-checked writes in NuvoValue.
		jg.writeNumberField(LEVEL,mLevel);
		jg.writeBooleanField(MUTE, mMute);
	}

}
