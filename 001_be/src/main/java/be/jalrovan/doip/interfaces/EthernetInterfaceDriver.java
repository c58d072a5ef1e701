/*
 * Runs a driver for an IP interface on its own thread, named after the interface. Stopping has two
 * phases: prepareStop sets needToStop and interrupts the thread, then ensureStopped waits for it.
 * Outside test mode, ensureStopped also checks the interface's licence back in.
 */
package be.jalrovan.doip.interfaces;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.queue.TDSOutputMessage;

import java.util.Vector;

abstract public class EthernetInterfaceDriver implements Runnable
{
	public void start()
	{
		start(true);
	}

	public void start(boolean createDriverThread)
	{
		// Cleared before any thread starts; with createDriverThread false, no thread is created.
		needToStop = false;

		if(createDriverThread)
		{
			mDriverThread = new Thread(this, "IP Driver thread: " + this.getInterface().name );
			mDriverThread.start();
		}
	}

	public final void stop()
	{
		prepareStop();
		ensureStopped();
	}

	public void prepareStop()
	{
		if(mDriverThread!=null && mDriverThread.isAlive())
		{
			needToStop = true;
			interruptDriver();
		}
	}

	public void ensureStopped()
	{
		if(mDriverThread != null && mDriverThread.isAlive())
		{
			try
			{
				// Waits at most 10 seconds; if the thread is still alive afterwards, the licence
				// is not checked in.
				mDriverThread.join(10*1000); //wait 10 sec
			}
			catch (Exception ie)
			{
				TDSMain.cu.log.error("Exception stopping Ip InterfaceDriver", ie);
			}
		}
		if(mDriverThread != null && mDriverThread.isAlive())
			TDSMain.cu.log.critical("Could not stop IP Driver "+ this.getInterface().name);
		else
		{
			if(!getInterface().mTestMode)
				TDSMain.cu.checkInLicentie(getInterface().mTDS);
		}
	}	

	protected void interruptDriver()
	{
		mDriverThread.interrupt();
	}

	abstract public EthernetInterface getInterface();
	abstract public void send(TDSOutputMessage msg);

	protected Thread mDriverThread;
	protected boolean needToStop = false;

	protected String ipAddress;
	protected int mPortNr;
	
	protected final Vector inputQueue = new Vector();

	// returns true when the sleep was interrupted
	protected boolean sleep(long timeout)
	{
		try
		{
			Thread.sleep(timeout);
			return false;
		}
		catch (java.lang.InterruptedException e)
		{
			return true;
		}
		catch (Exception ex)
		{
		}
		// Other exceptions are also reported as interrupted.
		return true;
	}
}
