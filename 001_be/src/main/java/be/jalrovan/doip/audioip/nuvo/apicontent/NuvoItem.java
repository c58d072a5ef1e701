/*
 * Holds one item from the Nuvo API as a JSON object. readFieldFromJsonParser fills the fields one
 * name at a time, writeFieldsToJson writes them back, and the getters and setters expose a few of
 * them. After parsing, UpdateAudioZoneInfo picks the zone's active source from the creator string
 * and copies title and subtitle onto it. UpdateAudioZoneState reads the playback state from the
 * nested value to set zone power and media state.
 */
package be.jalrovan.doip.audioip.nuvo.apicontent;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.devices.audio.AudSource;
import be.jalrovan.doip.devices.audio.ExtendedAudioZone;
import be.jalrovan.doip.json.JSonReadWritable;
import be.jalrovan.doip.json.exceptions.UnexpectedTokenException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

public class NuvoItem extends JSonReadWritable {
	/**
	 * JSON key names shared by parsing and writing, so renaming one here changes both directions.
	 */
	private static final String TYPE = "type";
	private static final String CONTAINER_TYPE = "containerType";
	private static final String URL = "url";
	private static final String ICON = "icon";
	private static final String TITLE = "title";
	private static final String SUBTITLE = "subtitle";
	private static final String DESCRIPTION = "description";
	private static final String AV = "av";
	private static final String ID = "id";
	private static final String GROUP_ID = "groupId";
	private static final String CREATOR = "creator";
	private static final String HAS_MENU = "hasMenu";
    private static final String RESOURCE_URL = "resourceUrl";
    private static final String MODIFIABLE = "modifiable";
    private static final String VALUE = "value";
    private static final String  AV_ID = "avId";

    String mType;
	String mContainerType;
	String mIcon;
	String mTitle;
	String mSubtitle;
	String mDescription;
	boolean mAv;
	String mId;
	String mGroupId;
	String mUrl;
	String mCreator;
	boolean mHasMenu;
	boolean mDisabled;
	String mResourceUrl;
	boolean mRisky;
	boolean mPreferred;
	String mBusyText;
	NuvoValue mValue;
	boolean mModifiable;

	int mStepInt;
	int mMinInt;
	int mMaxInt;
	
	double mStepDouble;
	double mMinDouble;
	double maxDouble;
	boolean mMaxDoubleInclusive;
	
	int mMultiline;
	boolean mPassword;
	String mPlaceholder;
    String mAvId;
	
	NuvoContext mMenuContext;
	
	public NuvoItem(){
	}
	@Override
	public void readFieldFromJsonParser(String fieldName, JsonParser jp) throws IOException, UnexpectedTokenException {
		if(fieldName.equals(TYPE))
		{
			mType=jp.nextTextValue();
		}
		else if(fieldName.equals(CONTAINER_TYPE))
		{
			mContainerType=jp.nextTextValue();			
		}
		else if(fieldName.equals(ID))
		{
			mId=jp.nextTextValue();
		}
		else if(fieldName.equals(GROUP_ID))
		{
			mGroupId=jp.nextTextValue();			
		}
		else if(fieldName.equals(URL))
		{
			mUrl=jp.nextTextValue();
		}
		else if(fieldName.equals(TITLE))
		{
			mTitle=jp.nextTextValue();
		}
		else if(fieldName.equals(MODIFIABLE))
		{
			mModifiable=jp.nextBooleanValue();
		}
		else if(fieldName.equals(VALUE))
		{
			ReadNuvoValueField(jp);
		}
		else if(fieldName.equals(CREATOR))
		{
			mCreator=jp.nextTextValue();			
		}
		else if(fieldName.equals(SUBTITLE))
		{
			mSubtitle=jp.nextTextValue();
		}
		else if(fieldName.equals(RESOURCE_URL))
		{
			mResourceUrl=jp.nextTextValue();
		}
		else if(fieldName.equals(ICON))
		{
			mIcon=jp.nextTextValue();			
		}
		else if(fieldName.equals(DESCRIPTION))
		{
			mDescription=jp.nextTextValue();
		}
		else if(fieldName.equals(HAS_MENU))
		{
			mHasMenu=jp.nextBooleanValue();
		}
		else if(fieldName.equals(AV))
		{
			mAv=jp.nextBooleanValue();
		}
        else if(fieldName.equals(AV_ID))
        {
          mAvId=jp.nextTextValue();
        }

		else
		{
			readUnknownField(fieldName, jp);
		}
	}
	
	
	/**
	 * Builds a fresh NuvoValue each time, so a repeated value key replaces the earlier one instead
	 * of merging into it.
	 */
	private void ReadNuvoValueField(JsonParser jp)
			throws IOException, UnexpectedTokenException {
		mValue=new NuvoValue();
		mValue.readFromJsonParser(jp);
	}

	public String GetUrl() {
		return mUrl;
	}

	public void SetUrl(String url) {
		mUrl=url;	
	}

	public NuvoValue GetValue() {
		return mValue;
	}

	public String GetCreator() {
		return mCreator;
	}
	
	public String GetId() {
		return mId;
	}
	@Override
	protected void writeFieldsToJson(JsonGenerator jg) throws IOException {
		writeJsonStringField(jg, URL, mUrl);
		writeJsonStringField(jg, ID, mId);
		writeJsonStringField(jg, GROUP_ID, mGroupId);
		writeJsonStringField(jg, TYPE, mType);
		writeJsonStringField(jg, CONTAINER_TYPE, mContainerType);
		writeJsonStringField(jg, TITLE, mTitle);
		writeJsonStringField(jg, CREATOR, mCreator);
		writeJsonStringField(jg, SUBTITLE, mSubtitle);
		writeJSonBooleanField(jg, AV, mAv, false);
		writeJsonStringField(jg, RESOURCE_URL, mResourceUrl);
		writeJsonStringField(jg, ICON, mIcon);
		writeJsonStringField(jg, DESCRIPTION, mDescription);
		writeJSonWritable(jg, VALUE, mValue);
		writeJSonBooleanField(jg, HAS_MENU, mHasMenu, false);
		writeJSonBooleanField(jg, MODIFIABLE, mModifiable, false);
		writeJsonStringField(jg, AV_ID, mAvId);

	}
	public String GetNuvoType() {
		return mType;
	}
	public String GetTitle() {
		return mTitle;
	}
	
	public void SetTitle(String t) {
		mTitle=t;
	}
	
	public String GetSubTitle() {
		return mSubtitle;
	}
	
	public String GetContainerType() {
		return mContainerType;
	}
	
	public void UpdateAudioSource(AudSource as)
	{
		if(as!=null)
		{
			as.SetLineInfo((byte) 1, mTitle);
			as.SetLineInfo((byte) 2,mSubtitle);
		}
	}
	
	/**
	 * Each recognized creator selects its own source number on the zone; matching uses
	 * case-sensitive equals, so TuneIn would fall to the else branch. An unmatched creator logs a
	 * warning and sets audio state 36, leaving the active source as it was, and a null creator
	 * skips the choice. The line update runs last so it targets whatever az.GetActiveSource()
	 * returns after the switch, for deezer after SetActiveSource(39).
	 */
	public void UpdateAudioZoneInfo(ExtendedAudioZone az) {
		String Creator=GetCreator();
		
		
		if(Creator!=null){
			if(Creator.equals("tuneIn")){
				az.SetActiveSource((byte) 38);
			}else if(Creator.equals("deezer")){
				az.SetActiveSource((byte) 39);				
			}else if(Creator.equals("nuvodatabase")){
				az.SetActiveSource((byte) 40);
			}else if(Creator.equals("lineIn")){
				az.SetActiveSource((byte) 41);
			}else if(Creator.equals("bluetooth")){
				az.SetActiveSource((byte) 42);
			}else{
				TDSMain.cu.log.warn("Nuvo, unknown source: "+Creator);
				az.SetAudioState((byte) 36);
			}
		}
		UpdateAudioSource(az.GetActiveSource());
		
	}
	
	/**
	 * playing turns power on, transitioning leaves power untouched and any other text turns it
	 * off; in each case the raw string then goes to setMediaState. A null state returns before
	 * that, and a null mValue makes the first line throw, which the catch swallows so the zone is
	 * left unchanged.
	 */
	public void UpdateAudioZoneState(ExtendedAudioZone az) {
		try{
		String AVState=GetValue().GetAvState();
		if(AVState==null)
			return;
		if(AVState.equals("playing"))
			az.SetPowerState(true);
		else if(AVState.equals("transitioning"))
		{
			
		}
		else
			az.SetPowerState(false);
			
		az.setMediaState(AVState);
		}
		catch(Exception e)
		{
			//do nothing
		}
	}
}
