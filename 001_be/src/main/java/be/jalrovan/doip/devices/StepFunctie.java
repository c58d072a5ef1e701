/*
 * Steps through a list of function sets: each switch-on activates the next set in turn and wraps
 * around at the end. With mIncludeOFF, the wrap becomes an off step instead. Switching off
 * activates every set with the off command and restarts the sequence. childChanged checks the most
 * recently activated set and drops the step function to off when its output no longer matches.
 */
package be.jalrovan.doip.devices;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.functionset.TTFncSet;

import java.util.Vector;

public class StepFunctie extends TTDevice
{
	/**
	 * mIndex points one past the last activated set; mSteps counts the added sets.
	 */
	byte mIndex = 0, mSteps = 0;
	boolean	mIncludeOFF = false;
	Vector<TTFncSet> mActions = new Vector<>();

	public StepFunctie(String dname, short nr, boolean off)
	{
		super(dname, new TTAddress((byte)0, TTDevs.STEP, nr));
	
		mIncludeOFF = off;
		setError((byte)0);
	}
	
	@Override
	public boolean addFncSet(TTFncSet fs)
	{
		mActions.add(fs);
		mSteps++;
		return true;
	}
	
	@Override
	protected boolean deviceOn(int cmd, byte act, byte lvl, byte opt, byte[] data)
	{
    	synchronized(this)
    	{
			// Example with 3 steps: after the third, mIndex is 3 and resets to 0; with mIncludeOFF
			// this call switches everything off, otherwise set 0 is activated.
			if (mIndex >= mSteps)
			{
				mIndex = 0;
				if (mIncludeOFF == true)
				{
					deviceOff(0, act, lvl, opt, data);
					if (getState() == 0)	
						return true;
					else
						return false;
				}
			}
				
			// A null entry still advances the index and leaves the state on.
			TTFncSet fs = mActions.elementAt(mIndex);
			mIndex++;
			if (fs != null)
			{
	    		TDSMain.cu.log.tds("A;" + adr.getLogString() + ";" + fs.mOutp.adr.getLogString() + ";" + cmd + ";" + fs.getFunctionSetActionLogString());	
				fs.Activate(cmd);
			}
			
			setState((byte)-1);
			
	        return true;
    	}
	}
	@Override
	public boolean deviceOff(int cmd, byte act, byte lvl, byte opt, byte[] data)
	{
    	synchronized(this)
    	{	
			// Every set is activated with the caller's command; deviceToggle passes 0.
			for (int i = 0; i < mActions.size(); i++)
			{
				TTFncSet fs = mActions.elementAt(i);
				if (fs != null)
				{
		    		TDSMain.cu.log.tds("A;" + adr.getLogString() + ";" + fs.mOutp.adr.getLogString() + ";" + cmd + ";" + fs.getFunctionSetActionLogString());	
					
					fs.Activate(cmd);
				}
			}
			mIndex = 0;
			setState((byte)0);
    	}
		return true;
	}

	@Override
	protected boolean deviceToggle(byte act, byte lvl, byte opt, byte[] data)
	{
    	synchronized(this)
    	{
			// An action of 0 switches off; any other action moves to the next step with command
			// 255.
			if (act == 0)
				return deviceOff(0, act, lvl, opt, data);
			else
				return deviceOn(255, act, lvl, opt, data);
    	}
	}

	//LISTENERS
	//INTERNAL
	@Override
	public void childChanged()
	{
    	synchronized(this)
    	{	
			if (getState() == 0)
				return;
	
			//mIndex points just one past last one...!!
			TTFncSet temp;
			// Index 0 after activity means the last step ran before the wrap, so the last set is
			// checked.
			if (mIndex != 0)
				temp = mActions.get(mIndex-1);
			else
				temp = mActions.get(mSteps-1);
				
			// When the output no longer matches its set, the function goes off and the sequence
			// restarts, and parents are told with flag 512.
			if (temp.mOutp.isState(temp, false) == false)
			{
				setState((byte)0);
				mIndex = 0;
				updateParents((short)512);
			}
    	}
	}

}
