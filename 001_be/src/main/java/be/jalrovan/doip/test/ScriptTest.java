/*
 * Starts a shell script through the parser every two seconds, on a thread that start creates and
 * launches.
 */
package be.jalrovan.doip.test;

import be.jalrovan.TDSMain;

public class ScriptTest implements Runnable
{
	Thread mThread;
	
	@Override
	public void run()
	{
		System.out.println("Accessing script via parser");

		while(true)
		{
			try
			{
				Thread.sleep(2000);
				TDSMain.cu.mParser.startScript("/jalrovan/jprosoft/script.sh");
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public void start()
	{
		mThread = new Thread(this, "Script test");
		mThread.start();
	}
}
