/*
 * One access rule: a reader key (0 means none, 1 means all, anything else is compared with a
 * reader's hash code), an access flag, and optional condition and user-function sets parsed from
 * later '-' lines. hasAccess checks the flag first and then the condition output. validForReader
 * matches a reader, and activateUserFunction logs and fires the function. writeToNbt writes the
 * '+' line and the sub-lines in the form the parser reads.
 */
package be.jalrovan.doip.users;

import be.jalrovan.TDSMain;
import be.jalrovan.TTBufferedWriter;
import be.jalrovan.doip.classes.INbtReadable;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.exceptions.AccessRuleParseException;
import be.jalrovan.doip.exceptions.FunctionSetParseException;
import be.jalrovan.doip.interfaces.BusAddress;
import be.jalrovan.doip.interfaces.Interface;

import java.io.IOException;
import java.util.StringTokenizer;

public class AccessRule implements INbtReadable
{
	private static final int	READER_NONE = 0;
	private static final int	READER_ALL = 1;
	private int	mReaderKey;
	private TTFncSet	mCondition=null;
	private TTFncSet	mFunction=null;
	private boolean	mUserHasAccess;

	/**
	 * Expects the reader key and then the access flag; a non-numeric key throws
	 * NumberFormatException.
	 */
	AccessRule(StringTokenizer toktok)
	{
		mReaderKey=Integer.parseInt(toktok.nextToken());
		mUserHasAccess=Boolean.parseBoolean(toktok.nextToken());
	}

	@Override
	public void processNbtLine(char type, StringTokenizer toktok) throws AccessRuleParseException
	{
		String opt;

		// Lines of any other type are ignored. Any option other than "c", including the 'f'
		// written by writeToNbt, is parsed as the user function.
		if(type=='-')
		{
			opt=toktok.nextToken();
			try
			{
				if(opt.equals("c"))
				{
					mCondition=TTFncSet.CreateFncSet(toktok);
				}
				else
				{
					mFunction=TTFncSet.CreateFncSet(toktok);
				}
			}
			catch(FunctionSetParseException fs)
			{
				if(opt.equals("c"))
				{
					throw new AccessRuleParseException("Unable to parse condition, reader = "+getReaderString());
				}
				throw new AccessRuleParseException("Unable to parse user function, reader = "+getReaderString());
			}
		}
	}

	private String getReaderString()
	{
		if(mReaderKey==READER_ALL)
			return("All readers");
		if(mReaderKey==READER_NONE)
			return("None");
		// Any other key is decoded as a bus address for the log text.
		return(new BusAddress(mReaderKey).GetLogString());
	}

	public boolean hasAccess()
	{
		if(!mUserHasAccess)
			return(false);
		if(mCondition==null)
			return(true);
		// A condition with no output does not restrict access.
		if(mCondition.mOutp==null)
			return(true);
		return(mCondition.mOutp.getCondition(mCondition));
	}

	public boolean validForReader(Interface reader)
	{
		if(mReaderKey==READER_ALL)
			return(true);
		if(mReaderKey==READER_NONE)
			return(false);
		// The match holds only while Interface.hashCode yields the same value as the stored key.
		return(mReaderKey==reader.hashCode());
	}

	public void activateUserFunction(UserGroupBase ug)
	{
		if(mFunction==null)
			return;
		// Logs U;id;child type;function output address before activating; a function set without
		// an output would fail here.
		TDSMain.cu.log.tds("U;"+ug.mIdInProsoft+";"+ug.ChildType()+";"+mFunction.mOutp.getAddress().getLogString());
		mFunction.Activate(255);
	}

	public void writeToNbt(TTBufferedWriter writer) throws IOException
	{
		writer.writeData(new Object[]{"+",mReaderKey+"",mUserHasAccess+""});
		if(mCondition!=null)
			mCondition.writeToNbt(writer,'c');
		if(mFunction!=null)
			mFunction.writeToNbt(writer, 'f');
	}
}
