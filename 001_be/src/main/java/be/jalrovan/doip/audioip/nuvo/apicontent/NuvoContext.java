/*
 * Describes a position in the browse tree for requests: an item, the item before it, its parent
 * and an index. These are written as the JSON fields itemBefore, item, index and parent, in that
 * order.
 */
package be.jalrovan.doip.audioip.nuvo.apicontent;

import be.jalrovan.doip.json.JSonWritable;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

public class NuvoContext extends JSonWritable
{
	private static String ITEM = "item";
	private static String PARENT = "parent";
	private static String INDEX = "index";
	private static String ITEMBEFORE = "itemBefore";
	
	NuvoItem mItem;
	NuvoItem mItemBefore;
	NuvoItem mParent;
	/**
	 * -1 is the constructors' value for no index and is passed to writeJSonIntField as the
	 * default.
	 */
	int mIndex;
	String avUrl;

	public NuvoContext(int index, NuvoItem item, NuvoItem parent)
	{
		this(index, item, null, parent);
	}
	
	public NuvoContext(int index, NuvoItem item, NuvoItem itemBefore ,NuvoItem parent)
	{
		mIndex = index;
		mItem = item;
		mItemBefore = itemBefore;
		mParent = parent;
	}

	
	/**
	 * Leaves the item null, so only itemBefore and parent describe the position.
	 */
	public NuvoContext(NuvoItem itemBefore, NuvoItem parent)
	{
		mIndex = -1;
		mItemBefore = itemBefore;
		mParent = parent;
	}


	@Override
	protected void writeFieldsToJson(JsonGenerator jg) throws JsonGenerationException, IOException
	{
		writeJSonWritable(jg, ITEMBEFORE, mItemBefore);
		writeJSonWritable(jg, ITEM, mItem);
		writeJSonIntField(jg, INDEX, mIndex, -1);
		writeJSonWritable(jg, PARENT, mParent);
	}
}
