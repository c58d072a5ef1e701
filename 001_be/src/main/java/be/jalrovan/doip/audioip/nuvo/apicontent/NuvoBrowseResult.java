/*
 * Holds a parsed browse result (the browsed item, paging values and child items) and offers
 * lookups into the children. Lookups throw NoSuchChildException instead of returning a sentinel,
 * so callers such as NuvoGroupManager can loop until it is thrown. GetChildByIndex can skip items
 * of type "header", so indexes count real entries only.
 */
package be.jalrovan.doip.audioip.nuvo.apicontent;

import be.jalrovan.doip.audioip.nuvo.exceptions.NoItemException;
import be.jalrovan.doip.audioip.nuvo.exceptions.NoSuchChildException;
import be.jalrovan.doip.audioip.nuvo.interfaces.INuvoResult;
import be.jalrovan.doip.json.JSonReadWritable;
import be.jalrovan.doip.json.JSonReadable;
import be.jalrovan.doip.json.JSonReadableGenerator;
import be.jalrovan.doip.json.exceptions.UnexpectedTokenException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NuvoBrowseResult extends JSonReadable implements INuvoResult
{
	private final String ITEM = "item";
	private final String COUNT = "count";
	private final String CHILDREN = "children";

	private final String FROM = "from";

	NuvoItem mItem;
	int mCount;
	int mFrom;
	/**
	 * Starts empty, so a children field that is neither an array nor an object leaves no children.
	 */
	List mChildren = new ArrayList();

	@Override
	public void readFieldFromJsonParser(String fieldname, JsonParser jp) throws IOException, UnexpectedTokenException
	{
		if(fieldname.equals(ITEM))
		{
			ReadItemField(jp);
		}
		else if(fieldname.equals(COUNT))
		{
			// A non-integer value reads as 0.
			mCount = jp.nextIntValue(0);
		}
		else if(fieldname.equals(FROM))
		{
			mFrom = jp.nextIntValue(0);
		}
		else if(fieldname.equals(CHILDREN))
		{
			ReadChildrenField(jp);
		}
		else 
		{
			readUnknownField(fieldname, jp);
		}
	}

	/**
	 * Accepts either a JSON array of items or a single object, which becomes a one-element list.
	 * The array case replaces the list, while the object case appends to it.
	 */
	private void ReadChildrenField(JsonParser jp) throws JsonParseException, IOException, UnexpectedTokenException
	{
		JsonToken token = jp.nextToken();
		if(token == JsonToken.START_ARRAY)
		{
			mChildren = readArrayFromParser(jp, new JSonReadableGenerator()
			{
				public JSonReadWritable generateInstance()
				{
					return new NuvoItem();
				}
			});
		}
		else if(token == JsonToken.START_OBJECT)
		{
			// START_OBJECT is already current, so the item skips its start check, as
			// UnknownJSonReadWritable does.
			NuvoItem it = new NuvoItem()
			{
				@Override
				protected void checkStartObjectToken(JsonParser jp)
				{
				}
			};
			it.readFromJsonParser(jp);
			mChildren.add(it);
		}
	}

	private void ReadItemField(JsonParser jp) throws JsonParseException, IOException, UnexpectedTokenException
	{
		mItem =new NuvoItem();
		mItem.readFromJsonParser(jp);
	}

	/**
	 * The four lookups scan in order and return the first match. A null key or no match throws
	 * NoSuchChildException.
	 */
	public int GetChildIndexByTitle(String childTitle) throws NoSuchChildException
	{
		if(mChildren == null || childTitle == null)
			throw new NoSuchChildException();
		for (int i = 0; i < mChildren.size(); i++)
		{
			NuvoItem item = (NuvoItem) mChildren.get(i);
			
			if(childTitle.equals(item.mTitle))
			{
				return i;
			}
		}
		
		throw new NoSuchChildException();
	}
	
	public int GetChildIndexBySubTitle(String childTitle) throws NoSuchChildException
	{
		if(mChildren == null || childTitle == null)
			throw new NoSuchChildException();
		for (int i = 0; i < mChildren.size(); i++)
		{
			NuvoItem item = (NuvoItem) mChildren.get(i);
			
			if(childTitle.equals(item.mSubtitle))
			{
				return i;
			}
		}
		
		throw new NoSuchChildException();
	}
	
	public NuvoItem GetChildById(String id) throws NoSuchChildException
	{
		if(mChildren == null || id == null)
			throw new NoSuchChildException();
		for (int i = 0; i < mChildren.size(); i++)
		{
			NuvoItem item = (NuvoItem) mChildren.get(i);
			
			if(id.equals(item.mId))
			{
				return item;
			}
		}
		
		throw new NoSuchChildException();
		
	}

	public int GetChildIndexById(String id) throws NoSuchChildException
	{
		if(mChildren == null || id == null)
			throw new NoSuchChildException();
		for (int i = 0; i < mChildren.size(); i++)
		{
			NuvoItem item = (NuvoItem) mChildren.get(i);
			
			if(id.equals(item.mId))
			{
				return i;
			}
		}
		
		throw new NoSuchChildException();
		
	}
	public NuvoItem GetChildByIndex(int childIndex, boolean useSourcesZonesHeaders) throws NoSuchChildException
	{
		// This size check covers all children, headers included. The header-skipping path checks
		// again by counting.
		if(mChildren == null || childIndex >= mChildren.size())
			throw new NoSuchChildException();
		if(useSourcesZonesHeaders)
			return GetNoneHeaderChild(childIndex);
		return (NuvoItem) mChildren.get(childIndex);
	}

	/**
	 * Counts only non-header children. Example: with children [header, A, header, B] and
	 * childIndex 1, both headers are skipped and B is returned.
	 */
	private NuvoItem GetNoneHeaderChild(int childIndex) throws NoSuchChildException
	{
		int aChildCount = 0;
		for (int i = 0; i < mChildren.size(); i++)
		{
			NuvoItem aChild = (NuvoItem) mChildren.get(i);
			if(!aChild.mType.equals("header"))
			{
				if(aChildCount == childIndex)
				{
					return aChild;
				}
				
				aChildCount++;
			}
			
		}
		throw new NoSuchChildException();
	}

	/**
	 * Throws NoItemException rather than returning null when no item field was read.
	 */
	public NuvoItem GetItem() throws NoItemException
	{
		if(mItem == null)
			throw new NoItemException();
		return mItem;
	}

	/**
	 * Counts headers too, unlike the header-skipping index.
	 */
	public int GetChildrenCount()
	{
		if(mChildren == null)
			return 0;
		return mChildren.size();
	}
}
