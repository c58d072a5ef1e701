/*
 * Parses one browse event (type, index, id, item, value) from JSON and can apply volume, info or
 * state changes to an audio zone. NuvoGroupManager reads its type, index and item to edit its
 * list.
 */
package be.jalrovan.doip.audioip.nuvo.apicontent;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.devices.audio.ExtendedAudioZone;
import be.jalrovan.doip.json.JSonReadable;
import be.jalrovan.doip.json.exceptions.UnexpectedTokenException;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

public class NuvoBrowseEvent extends JSonReadable
{
	private static final String TYPE = "type";
	private static final String INDEX = "index";
	private static final String ID = "id";
	private static final String ITEM = "item";
	private static final String VALUE = "value";
	
	String mType;
	int mIndex;
	String mId;
	NuvoItem mItem;
	NuvoValue mValue;
	

	@Override
	public void readFieldFromJsonParser(String fieldname, JsonParser jp) throws IOException, UnexpectedTokenException
	{
		if(fieldname.equals(TYPE))
		{
			mType = jp.nextTextValue();
		}
		else if(fieldname.equals(INDEX))
		{
			// A non-integer index reads as 0.
			mIndex = jp.nextIntValue(0);
		}
		else if(fieldname.equals(ID))
		{
			mId = jp.nextTextValue();
		}
		else if(fieldname.equals(ITEM))
		{
			mItem = new NuvoItem();
			mItem.readFromJsonParser(jp);
		}
		else if(fieldname.equals(VALUE))
		{
			mValue = new NuvoValue();
			mValue.readFromJsonParser(jp);
		}
		else
		{
			readUnknownField(fieldname, jp);
		}
	}

	/**
	 * Dispatches on the event id. Other ids, a null id or a null zone do nothing. Any exception
	 * from the update is ignored, so a missing item leaves the zone unchanged.
	 */
	public void UpdateToAudioZone(ExtendedAudioZone az) 
	{
		if(az == null)
			return;
		if(mId == null)
			return;
		try
		{
			if(mId.equals("volume"))
			{
				UpdateVolumeToAudioZone(az);
			}
			else if(mId.equals("info"))
			{
				mItem.UpdateAudioZoneInfo(az);
			}
			else if(mId.equals("state"))
			{
				mItem.UpdateAudioZoneState(az);
			}
		}
		catch(Exception e)
		{
			
		}
	}

	private void UpdateVolumeToAudioZone(ExtendedAudioZone az)
	{
		try
		{
			az.SetVolume((byte)mItem.mValue.mVolume.mLevel, mItem.mValue.mVolume.GetMute());
		}
		catch(Exception e)
		{
			// A failure while setting the volume is logged as a warning and not passed on.
			TDSMain.cu.log.warn("NuvoBrowseEvent Failed to update volume to zone");
		}
	}

	public String GetType()
	{
		return mType;
	}

	public int getIndex()
	{
		return mIndex;
	}

	public NuvoItem getItem()
	{
		return mItem;
	}

}
