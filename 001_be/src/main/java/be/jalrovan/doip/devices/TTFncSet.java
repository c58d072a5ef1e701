/*
 * Parses one config token line into a function set bound to a device, which Activate later fires.
 * Six numeric fields are read and one is skipped, and any remaining tokens are kept as data. The
 * device is then fetched or created, and a subclass is chosen.
 */
package be.jalrovan.doip.devices;

import Main.TDSMain;

import be.jalrovan.doip.exceptions.FunctionSetParseException;

import java.util.StringTokenizer;

public class TTFncSet
{
	public TTDevice mOutp;
	public byte mAct;
	public byte mLvl;

	public TTFncSet(TTDevice o, byte act, byte lvl)
	{
		mOutp = o;
		mAct = act;
		mLvl = lvl;
	}
	
	public boolean Activate(int command)
	{
		if (mOutp != null)
			return mOutp.Do(command,mAct,mLvl);
		else
			return false;
	}
	
	public byte GetCondition()
	{
		return 0;
	}
	

	public static TTFncSet CreateFncSet(StringTokenizer toktok) throws FunctionSetParseException
	{
		// Casts keep only the low bits, so 300 becomes byte 44.
		byte fnc = (byte) Integer.parseInt(toktok.nextToken());
		byte cen = (byte) Integer.parseInt(toktok.nextToken());
		short ld = (short) Integer.parseInt(toktok.nextToken());
		byte act = (byte) Integer.parseInt(toktok.nextToken());
		byte lvl = (byte) Integer.parseInt(toktok.nextToken());
		byte opt = (byte) Integer.parseInt(toktok.nextToken());
		toktok.nextToken(); //Skip unused field

		byte[] data = null;
		// Each token after the seventh becomes one data byte.
		if (toktok.countTokens() > 0)
		{
			int temp = toktok.countTokens();
			data = new byte[temp];
			for (int i=0;i<temp;i++)
				data[i] = (byte) Integer.parseInt(toktok.nextToken());
		}
		
		TTDevice actdev = TDSMain.cu.GetCreateDevice(cen,fnc,ld);
		TTFncSet fs = null;
		if (data != null)
		{
			fs = new ExtFncSet(actdev, act, lvl, opt,data);  
		}
		else if (fnc == 2 || fnc == 13 || fnc == 20 && (act == 28 || act == 87))
		{
			fs = new OptFncSet(actdev, act, lvl, opt);
		}
		else
		{
				fs = new TTFncSet(actdev, act, lvl);
		}
		
		
		
		// The set is built first so the exception can carry it.
		if (actdev == null)
			throw new FunctionSetParseException(fs,fnc,cen,ld);
		else
			return fs;
	}
}
