/*
 * Entry point: builds the central TDSCentrale, sets debug flags from the OS and the arguments,
 * calls StartUp once, then repeats Initialize and Run until an exception ends main.
 */
package Main;

public class TDSMain
{

    public static TDSCentrale cu;

	public static void main(String[] args)
	{
		System.out.println("DoIP starting up...");
		cu = new TDSCentrale();
		if (System.getProperty("os.name").toLowerCase().indexOf("win") >= 0)
		{
			System.out.println("----------------------------------------------");
			System.out.println("Running on Windows, switching to PC DEBUG MODE");
			System.out.println("Running on Windows, switching to PC DEBUG MODE");
			System.out.println("Running on Windows, switching to PC DEBUG MODE");
			System.out.println("----------------------------------------------");
            cu.PCDebug = true;
            cu.DEBUG = true;
            cu.DEMO = false;
		}
		// This runs after the Windows test, so -debug on Windows turns PCDebug back off and the
		// beeps come back.
		if (args != null && args.length > 0 && args[0].equals("-debug"))
		{
			System.out.println("----------------------------------------------");
			System.out.println("Starting DEBUG MODE");
			System.out.println("Starting in DEBUG MODE");
			System.out.println("Starting in DEBUG MODE");
			System.out.println("----------------------------------------------");
            cu.DEBUG = true;
            cu.PCDebug = false;
		}
		
		cu.StartUp();

		try
		{
			// Each pass re-initializes before running; the loop ends only when an exception
			// escapes Initialize, Run or a beep, and the catch then returns from main.
			while (true)
			{
			    if (!cu.PCDebug)
					cu.mIOCommands.Beep(100);
			    cu.Initialize();
				if (!cu.PCDebug)
					cu.mIOCommands.Beep(100);
				cu.Run();
			}
			

    	}
		catch (Exception e)
		{
		    System.out.println(System.currentTimeMillis() + " Exception in DoIP");
			e.printStackTrace();
			System.out.println("DoIP shutting down...");
			return;
		}
	}
}
