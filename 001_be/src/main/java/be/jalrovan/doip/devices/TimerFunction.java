/*
 * Abstract timed device that, after a configurable delay in seconds, drives its single function
 * set with a fixed command (TIMED_OFF unless another one is given to the constructor). Subclasses
 * call startTimer, which either starts a worker thread running run or, when one is still alive,
 * flags a reset and interrupts it so that its sleep starts over. The worker and the control
 * methods share mReset, mStopTime and timerThread under the object's monitor. stop and
 * forceReleaseLock end the worker without firing the command. childChanged mirrors the output's
 * state and error, and notifies parents with the 512 and 0x100 flags.
 */
package be.jalrovan.doip.devices;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.SetCommands;
import be.jalrovan.doip.devices.functionset.TTFncSet;

import java.util.StringTokenizer;

public abstract class TimerFunction extends TTDevice implements Runnable{

	/**
	 * Command value passed to mFncSet.Activate when the delay runs out; it is also written into
	 * the action log line.
	 */
	private int setCommand;
	protected boolean mReset=false;
	private boolean mStopTime=false;
	protected TTFncSet mFncSet;
	private int mDelay;
	private Thread timerThread;
	
	public TimerFunction(String name, TTAddress address) {
		super(name, address);
		setError((byte) 0);
		setCommand = SetCommands.TIMED_OFF;
	}
	
	public TimerFunction(String name, TTAddress address, int setCommand) {
		super(name, address);
		setError((byte) 0);
		this.setCommand = setCommand;
	}
	

	@Override
	public boolean addFncSet(TTFncSet fs) {
		mFncSet=fs;
		return true;
	}

	@Override
	public void addParent(TTDevice dev, TTFncSet fs) {
		if (!parents.contains(dev)) parents.add(dev);
	}

	protected void setDelay(int delay) {
		mDelay=delay;
	}
	
	protected int getDelay(){
		return mDelay;
	}
	
	protected void startTimer(){
		synchronized(this) {
			// A live worker is reused: the interrupt wakes its sleep, and mReset makes run loop
			// back for a fresh full delay instead of switching off.
			if (timerThread != null && timerThread.isAlive()) {
		 		mReset = true;
		 		timerThread.interrupt();
			} else {
		   		timerThread = null;
		 		timerThread = new Thread(this, "Timer thread: " + getName());
		 		timerThread.start();
			}
		 }
	}
	
	@Override
	public void run(){
		try {
			while(true) {
				try {
					// Multiplying by a long keeps the millisecond value from overflowing int; for
					// example, a delay of 30 sleeps 30000 ms.
					Thread.sleep(mDelay * 1000L);
				} catch (InterruptedException ignored) {
					// Sleep interupted
				} catch (Exception ignored){
				}
					
				synchronized(this) {
					// mReset is cleared even on a stop; only when neither flag is set does the
					// expired delay switch the output.
					if (mReset || mStopTime) {
						// Reset the timer:
						mReset = false;
						if (mStopTime) {
							// Clearing timerThread under the lock lets the next startTimer create
							// a new thread.
							timerThread = null;
							mStopTime = false;
							break;	// Stop this thread.
						}
					} else	{
						// Switch off the output.
						timerThread = null;
						SwitchOutputOff();
						break;	// Stop this thread.
					}
				}
			}
		} catch (Exception ex) {
			TDSMain.cu.log.error("An Exception occured in the run method of " + this.getClass().getName() + ": " + this.getName());
		}
	}

	protected void SwitchOutputOff(){
		TDSMain.cu.log.tds(
				"A;"+ adr.getLogString() + ";" +
				mFncSet.mOutp.adr.getLogString() + ";" +
				setCommand + ";" + mFncSet.getFunctionSetActionLogString()
			);
		mFncSet.Activate(setCommand);
	}

	@Override
	public void childChanged() {

		synchronized (this) {   
			byte tempstate = getState();
			short toupdate = 0;

			// For simplicity: just fire updateParents() if Error or State has chaqnged

			this.checkState();

			if (tempstate != getState()) {
				toupdate = 512;
			}

			// Now add Error state
			if (getError() != mFncSet.mOutp.getError()) {
				setError(mFncSet.mOutp.getError());
				toupdate = (short) (toupdate | 0x100);
			}

			if (toupdate != 0) this.updateParents(toupdate);
		
		}
	}
	
	@Override
	public void stop() {
		try {
			stopWithoutWait(); // threads will be stopped here
			Thread t;
			synchronized (this) {
				t = timerThread;
			}
			// t may already be null if the worker ended on its own; the join waits at most 1500
			// ms.
			if (t != null) {
				t.join(1500); // 1.5 sec max 
				if (t.isAlive()) {
					TDSMain.cu.log.warn("TMD didn't stop in a timely fashion: " + getName());
				}
			}
		} catch (InterruptedException ignored){
		}catch (Exception e) {
			TDSMain.cu.log.error("Problem TMD Stop Can't stop: " + getName(), e);
		}
	}
	
	protected void stopWithoutWait()
	{
		synchronized(this) {  
			if (timerThread != null && timerThread.isAlive()) {
				mStopTime = true;
				timerThread.interrupt();
			}
		}
	}

	@Override
	protected void forceReleaseLock(byte lockID) {
		// The worker is told to stop before the lock is released.
		stop();		
		super.forceReleaseLock(lockID);
	}

	@Override
	public void setOptions(StringTokenizer tok) {
		// The first token is the delay in seconds; a non-numeric token throws
		// NumberFormatException.
		setDelay(Integer.parseInt(tok.nextToken()));
	}

	@Override
	protected void checkState() {
		setState(mFncSet.mOutp.isState(mFncSet, false));
	}

}
