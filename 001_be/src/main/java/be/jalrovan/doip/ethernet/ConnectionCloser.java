/*
 * Closes a GuiConnection on its own thread after waiting mTime seconds; interrupting that thread
 * during the wait cancels the close.
 */
package be.jalrovan.doip.ethernet;

import be.jalrovan.TDSMain;

public class ConnectionCloser implements Runnable
{
	GuiConnection mConn;
	int mTime;
	Thread mThread;
	
	public ConnectionCloser(GuiConnection gc, int time)
	{
		mConn = gc;
		mTime = time;
	}
	
	public void run ()
	{
		try
		{
			mThread = Thread.currentThread();
			// mTime is in seconds, so 10 gives a 10000 ms sleep.
			Thread.sleep(mTime*1000);
		}
		catch(Exception e)
		{
			// Interrupted: the connection is no longer closed by this thread
			return;
		}
		TDSMain.cu.log.info("Closing TEST GuiConnection: Timeout");
		mConn.EndConnection();
	}
}
