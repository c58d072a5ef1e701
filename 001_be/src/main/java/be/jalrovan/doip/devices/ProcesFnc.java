/*
 * Runs a process function that links a condition function set (mCheck) to an output function set
 * (mOutp). Switching it on evaluates the condition once and drives the output according to mMode.
 * After that, childChanged re-evaluates the condition whenever a child changes and switches the
 * output on or off. State and lock are backed up as two bytes and restored in the constructor.
 * Only the CPU that holds the lock acts on changes, and it takes the lock over when the holder is
 * no longer known as a central unit.
 */
package be.jalrovan.doip.devices;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.interfaces.Centrale;
import be.jalrovan.doip.queue.TDSBackupQueue;

public class ProcesFnc extends TTDevice 
{
	/**
	 * Values of mMode: follow the condition both ways, switch on while true, or react only to
	 * condition edges.
	 */
	private final byte	CONT_ONOFF 	= 0;
	private final byte	CONT_ON 	= 1;
	private final byte	ALL_EDGES 	= 2;
		
  	private final byte	OUTPUT_OFF = 0;
	
	TTFncSet	mCheck, mOutp;
	byte mMode, mOffAct;
	
	boolean	mCheckOldState;
	/**
	 * Last output state seen by childChanged, 0 or -1; the value 3 matches neither, so setting it
	 * forces the next comparison to count as a change.
	 */
	byte	mOuptOldState = 3;
	/**
	 * Errors of the condition and output devices at the last childChanged pass; when either
	 * differs from the current error, mOuptOldState is reset to 3.
	 */
	byte	mOldCheckError = -3;
	byte	mOldOutpError = -3;
	
	/**
	 * Re-entrancy guard: if Activate leads back into ActivateOutputFromDo on this object, the
	 * nested call returns without acting.
	 */
	private boolean mActivatingOutputFromDo = false;
		
  	/**
  	 * While true, childChanged ignores every change.
  	 */
  	public boolean mHalt = false;

	//CONSTRUCTOR
    public ProcesFnc(String dname, short dnbr)
	{
		super(dname, new TTAddress((byte)0, TTDevs.PROCES, dnbr));
						
		if (TDSMain.cu.PCDebug == false)
		{
		}
		
		//Load from backup
		byte[] temp = TDSMain.cu.mBackUp.get(adr);
		if (temp != null)
		{
			setState(temp[0]);
			lockThis(temp[1]);
		}
				
		setError((byte)0);
	}
  
    //FUNCTION SETS
    @Override
    public boolean addFncSet(TTFncSet fs, char type)
	{
		// 'c' stores the condition set; any other type character stores the output set.
		if (type == 'c')
			mCheck = fs;
		else
			mOutp = fs;
		return true;
	}
    
    //CONFIGURATION
    public void	SetMode(int m)
    {
    	mMode = (byte)m; 
    }
    public void	SetOffAct(int a)
    {
    	mOffAct = (byte)a; 	
    }
    
    //BACKUP
	@Override
	public byte[] getBackupBytes()
	{
		byte [] bytes = new byte[2];
		
		bytes[0] = getState();
		bytes[1] = mLock;

		return bytes;
	}
	
    //COMMMANDS
    @Override
    protected boolean deviceOn(int cmd, byte act, byte lvl, byte opt, byte[] data)
    {
    	synchronized(this)
    	{
    		// Without both function sets nothing is changed and the command fails.
    		if (CheckProcesFunction() == false)
    			return false;
    			   		
    		// Forces the next childChanged pass to treat the output state as changed.
    		mOuptOldState = 3;  
    		
    		byte oldtoestand = getState();
    		setState((byte)-1);
    		lockThis();
    		
            //need to do calculations... no use to backup
            mCheckOldState = mCheck.mOutp.getCondition(mCheck);
            switch(mMode)
            {
                case CONT_ON:
                    //check previous state
                    if (mCheckOldState == true)
                        ActivateOutputFromDo(255);
                    break;
                
                case CONT_ONOFF:
                    if (mCheckOldState == true)
                        ActivateOutputFromDo(255);
                    else
                        ActivateOutputFromDo(OUTPUT_OFF);
                    break;
                
    			// oldtoestand is the state before this call, so the output is driven only if the
    			// function was already on (-1); a first activation just records the condition.
    			case ALL_EDGES:
    				if ((mCheckOldState == true) && (oldtoestand != -1))
    					ActivateOutputFromDo(255);
    				else
    				if (oldtoestand != -1)
    					ActivateOutputFromDo(OUTPUT_OFF);
    				break;

                //need to backup only state (and cpuaddress to make sure on reconnection CPU + state = same)
    		}
    		
    		// Queued for backup so state and lock survive a restart.
    		TDSBackupQueue.push(this);
    		return true;
    	}
    }

    @Override
    public boolean deviceOff(int cmd, byte act, byte lvl, byte opt, byte[] data)
    {
    	synchronized(this)
    	{
			// State is set and reported before lockThis((byte)0), while mLock still has the value
			// that updateCentralUnits compares with this CPU.
			setState((byte)0);
			updateCentralUnits();
			lockThis((byte)0);

    		if (mOffAct == OUTPUT_OFF) 
            	ActivateOutputFromDo(OUTPUT_OFF);
    		
    		TDSBackupQueue.push(this);
    	}
		return true;
    }
    
    @Override
    protected boolean deviceToggle(byte act, byte lvl, byte opt, byte[] data)
    {
    	synchronized(this)
    	{
	        // -1 is the on state, so a toggle switches an active function off and anything else
	        // on.
	        if (getState() == -1)
	        	return deviceOff(0, act, lvl, opt, data);
	        else
	        	return deviceOn(255, act, lvl, opt, data);
    	}
    }
    
    private void ActivateOutputFromDo(int command)
    {
    	if (mActivatingOutputFromDo == true)
    		return;
    	
    	mActivatingOutputFromDo = true;
    	
    	ActivateOutput(command);
    	
    	mActivatingOutputFromDo = false;
    }
    
    private void ActivateOutput(int command)
    {		
		// Logged as A;source;target;command;action before the output set is activated.
		TDSMain.cu.log.tds("A;" + adr.getLogString() + ";" + mOutp.mOutp.adr.getLogString() + ";" + command + ";" + mOutp.getFunctionSetActionLogString());

		mOutp.Activate(command);		
    }
    
    //LISTENERS
    //INTERNAL
  @Override
    public void childChanged()
    {
    	if (mHalt == true)
    		return;
    		
    	if (CheckProcesFunction() == false)
    		return;
		
		//CHANGE ERROR
		byte error = mCheck.mOutp.getError();
		if (error != getError())
		{
			setError(error);
			updateParents((short)256);
		}  
	    		  		
		//IF NO LOCK, NOTHING TO DO
		if (mLock == -1)
			return;
			
		//IF ANOTHER LOCK, AND BACK ALIVE, WE DONT DO ANYTHING
		if (mLock != TDSMain.cu.getCpu())
		{
			// A lock held by another CPU is respected only while that central unit still exists;
			// otherwise this CPU takes the lock.
			if (TDSMain.cu.centralUnitExists(mLock) == true)
				return;
				
			lockThis();
		}
		
    	synchronized(this)
    	{
    		//IF OFF, ALSO NOTHING TODO
    		if (getState() == 0)
    			return;
    		
    		// Reading the condition and the output device and updating the remembered values
    		// happen under the object lock, so two passes do not interleave.
    		boolean checkstate = mCheck.mOutp.getCondition(mCheck);
    		
    		// Stops when the condition keeps arriving unchanged too often.
    		if (loopDetected(checkstate)) {
				TDSMain.cu.log.critical("Process function " + getName() + ", loop detected, stopping execution");
				return;
			}
    		    		
    		// os is true when the output device matches the output set; outpstate encodes that as
    		// -1 (on) or 0 (off).
    		boolean os = mOutp.mOutp.isState(mOutp, false);

    		byte outpstate = 0;
    		if (os == true)
    			outpstate = -1;

    		//CHECK CHANGE IN INPUT OR OUTPUT COMPONENTS
    		if ((mOldCheckError != (mCheck.mOutp.getError())) || (mOldOutpError != (mOutp.mOutp.getError())))
    			mOuptOldState = 3;
			
    		switch(mMode)
    		{
    			case CONT_ONOFF:
    				// Example: the condition becomes true while the output is off, so the output
    				// is switched on and outpstate becomes 3, so the next pass counts the output
    				// state as changed.
    				if (checkstate == true)
    					outpstate = setOutputOnIfCheckStateChangedOrOutputOff(checkstate != mCheckOldState, os, outpstate);
    					
    				else if (checkstate != mCheckOldState)
    				{
    					outpstate = 3;
    					ActivateOutput(OUTPUT_OFF);
    				}
    				else if ((os == true) && (mOuptOldState != outpstate))	//if input = 0 output becomes 0
                        ActivateOutput(OUTPUT_OFF);
    				
    				break;
    				
    			case CONT_ON:
    				if (checkstate == true)
    					outpstate = setOutputOnIfCheckStateChangedOrOutputOff(checkstate != mCheckOldState, os, outpstate);
    					    				
    				else if(checkstate != mCheckOldState)
    					ActivateOutput(OUTPUT_OFF);
    				
    				break;
    					
    			case ALL_EDGES:
    				// Only edges act: rising sends 255, falling sends OUTPUT_OFF; an unchanged
    				// condition never touches the output.
    				if (checkstate != mCheckOldState)
    				{
    					outpstate = 3;
    					if (checkstate == true)
    						ActivateOutput(255);
    					else
    						ActivateOutput(OUTPUT_OFF);
    				}
                    break;
    		}
    		// These values become the reference for the next pass and for loopDetected.
    		mCheckOldState = checkstate;
    		mOuptOldState = outpstate;
    		
    		mOldCheckError = mCheck.mOutp.getError();
    		mOldOutpError = mOutp.mOutp.getError();
		}
    }  

	//Loop detected when the condition keeps being evaluated unchanged 50 times within about a minute
	int loopCounter = 0;
	long loopTimeStamp = 0;
	
	/**
	 * Counts passes with an unchanged condition, except in ALL_EDGES mode, which never reports a
	 * loop. The time is taken at the 10th pass and checked at the 50th. Example: if the 50th pass
	 * comes 30 s after the 10th, diff is 30 < 60 and a loop is reported. Either way the counter
	 * then restarts.
	 */
	private boolean loopDetected(boolean checkstate)
	{
		if (checkstate != mCheckOldState) {
			loopCounter = 0;
			loopTimeStamp = 0;
			return false;
		}
		
		if (mMode == ALL_EDGES) {
			return false;
		}
		
		loopCounter++;
		if (loopCounter < 10) {
			return false;
		}
		else
		if (loopCounter == 10) {
			loopTimeStamp = System.currentTimeMillis();
		}
		
		if (loopCounter < 50) {
			return false;
		}
		
		long diff = ((System.currentTimeMillis() - loopTimeStamp) / 1000);
		loopCounter = 0;
		loopTimeStamp = 0;
		
		if (diff < 60)
			return true;
		else 
			return false;
	}
	
    /**
     * Returns 3 and switches on when the condition changed; otherwise it switches on only if the
     * output is found off and returns outputState unchanged.
     */
    private byte setOutputOnIfCheckStateChangedOrOutputOff(boolean checkStateChanged, boolean outputOn, byte outputState)
    {
    	if (checkStateChanged)
    	{
			outputState = 3;
			ActivateOutput(255);
		}
		else if (!outputOn) //trigger on if changed OR if output currently off
		{
			ActivateOutput(255);
		}
    	return outputState;
    }
    
    @Override
    protected void updateCentralUnits()
	{
		// Central units are informed only when this CPU holds the lock.
		if (mLock == TDSMain.cu.getCpu())
		{
			for (Centrale cu : TDSMain.cu.getCentralUnits()) {
				cu.report(adr);
			}
		}
	}
   
	//REAL DEVICE
	@Override
	public int procesEthernetMessage(byte[] buff, int start, byte report)
	{
		//return byte of processed message
		short toupdate = 0;
		// Message layout: buff[start] is the error and buff[start+1] the state; a state change
		// uses flag 128 and is backed up, an error change adds 0x100.
		if (getState() != buff[start+1])
		{
			setState(buff[start+1]);
			toupdate = 128;
			TDSBackupQueue.push(this);
		}	
		if (getError() != buff[start])
		{
			setError(buff[start]);
			toupdate |= 0x100;
		}
		
		if (toupdate != 0)
			updateParents(toupdate);
		
		// Two bytes were consumed, so the caller continues reading after them.
		return start + 2;
	}

	//HELPERS
	private boolean CheckProcesFunction()
	{
		// Each missing set is logged by name, so the configuration can be found.
		if (mCheck == null)
		{
			TDSMain.cu.log.warn("PROCESS function " + getName() + " has no condition!");
			return false;
		}
		if (mOutp == null)
		{
			TDSMain.cu.log.warn("PROCESS function " + getName() + " has no output!");
			return false;
		}
		return true;
	}	
  
}
