/*
 * Runs a simulated access-control load test on its own thread: runTest stores the test type and
 * starts the thread, and run finds the first proximity interface and feeds it a series of tag
 * numbers through the user table.
 */
package be.jalrovan.doip.test;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.Interfaces;
import be.jalrovan.doip.interfaces.Interface;

import java.util.Enumeration;

public class AccessTest implements Runnable
{
	char mTestType;

	@Override
	public void run()
	{
		TDSMain.cu.log.debug("ACCESS TEST START");

		try
		{
			Interface proximity = null;
			for(Enumeration e = TDSMain.cu.interfaces.elements(); e.hasMoreElements(); )
			{
				Interface interf = (Interface) e.nextElement();
				// the proximity reader interface
				if(interf.style == Interfaces.PROXIMITY)
				{
					proximity = interf;
					break;
				}
			}
			// Without a proximity reader there is nothing to present tags to, so the test logs and
			// ends.
			if(proximity == null)
			{
				TDSMain.cu.log.debug("ACCESS TEST Failed, can not run test without valid interface");
				return;
			}

			switch (mTestType)
			{
				// 'L' selects the long run of 3000 tags, about 30 s of 10 ms sleeps; any other
				// type runs 100.
				case 'L':
					simulateAttempts(3000, proximity);
					break;
				default:
					simulateAttempts(100, proximity);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			TDSMain.cu.log.debug("ACCESS TEST STOP");
		}
	}

	private void simulateAttempts(int count, Interface reader)
	{
		for (int i = 0; i < count; i++)
		{
			TDSMain.cu.userTable.processTag(i, reader);

			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	public void runTest(char c)
	{
		TDSMain.cu.log.debug("ACCESS TEST STARTING");
		mTestType = c;
		Thread thread = new Thread(this, "Access test");
		thread.start(); 
	}
}
