/*
 * Runs file-writing and housekeeping jobs on background threads. Each public request sets one or
 * more flags and starts a new thread. Its run() performs every job whose flag is set at that
 * moment and clears the flag. The constructor triggers a first run with only mergeLogs set. Daily
 * maintenance sets the license, clock, CLC and merge flags, and the license job also prunes
 * connection files and checks SD free space.
 */
package be.jalrovan;

import be.jalrovan.doip.devices.motors.Motor;
import be.jalrovan.doip.file.ClcWriter;
import be.jalrovan.doip.file.ClockWriter;
import be.jalrovan.doip.file.LicenseWriter;
import be.jalrovan.doip.file.NbtMetaData;
import be.jalrovan.doip.file.SensorWriter;
import be.jalrovan.doip.file.UserTableWriter;
import be.jalrovan.doip.timezone.Calendar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;

public class TTMaintenance implements Runnable {

	private ArrayList motors=null;
	private boolean writeSensors=false;
	private boolean writeClc=false;
	private boolean writeClocks=false;
	private boolean writeUsers=false;
	private boolean writeLicenses=false;
	/**
	 * Starts true, so the run started by the constructor merges logs.
	 */
	private boolean mergeLogs=true;
	
	public TTMaintenance() {
		start();
	}
	
	public void doDailyMaintenance()
	{
		mergeLogs=true;
		writeLicenses=true;
        writeClocks=true;
        writeClc=true;

		start();
	}
	
	/**
	 * Creates a fresh thread named SettingWriter on every call, so several can run at once, each
	 * acting on the flags it finds set.
	 */
	private void start() {
		Thread trh = new Thread(this,"SettingWriter");
		trh.start();
	}
	
	/**
	 * Jobs run in a fixed order: sensors, CLC, clocks, users, licenses together with connection
	 * and log-size checks, then the log merge. Most flags are cleared just before their job, but
	 * writeLicenses and mergeLogs are cleared only at the end. In PCDebug mode the clock flag is
	 * cleared without writing.
	 */
	public void run() 
	{
		if (writeSensors==true)
		{
			writeSensors=false;
			new SensorWriter().writeSensors();
		}
		if (writeClc==true) {
			writeClc=false;
			new ClcWriter().writeClcData();
		}
		if (writeClocks==true) {
			writeClocks=false;
			if (TDSMain.cu.PCDebug == false)
				new ClockWriter().writeClocks();
		}
		if (writeUsers==true) {
			writeUsers=false;
			new UserTableWriter().writeUserTable();
		}
		if (writeLicenses==true)
		{
			// The merge flag is passed through, so the license writer sees whether this pass will
			// merge logs.
			LicenseWriter.WriteLicenses(mergeLogs);
			checkConnections();
			checkLogSize();
		}
		if (mergeLogs == true)
			mergeLogs();
		mergeLogs=false;
		writeLicenses=false;
	}


    /**
     * Does nothing in PCDebug mode or when logging is disabled. Otherwise it waits 30 seconds,
     * then runs the merge script with yesterday's and today's dates.
     */
    private void mergeLogs() {
        if (TDSMain.cu.PCDebug == true)
            return;
        if (TDSMain.cu.log == null || TDSMain.cu.log.EnableLogging == true) {
            // only merge logs if they are enabled
            if (TDSMain.cu.DEBUG)
                System.out.println("begin merging logs");
            try {
                Thread.sleep(30000);
                Calendar date = Calendar.getInstance();
                String params = LogDate(date); // get current date
                date.add(Calendar.DAY_OF_MONTH, -1); // get [date-1]
                // The parameters become yesterday's "yyyy mm dd", a space, then today's "yyyy mm
                // dd".
                params = LogDate(date) + " " + params; // set both dates as params
                TDSMain.cu.mParser.startScript("/jalrovan/jprosoft/mergelogs.sh "+params); // execute mergelogs.sh script w/ params
            } catch (Exception e) {
                System.out.println("Failed to merge logs for: "); // display error message
            }
            if (TDSMain.cu.DEBUG)
                System.out.println("end merging logs");
        }
    }

    /**
     * Logs the free space on the SD-Card and, if less than 250000 is available,
     * removes the oldest month of httpgui logs.
     */
    public void checkLogSize() {
        File logsize = null;
        FileInputStream fis = null;
        BufferedReader br = null;
        try {
            // This default is kept in PCDebug mode or when reading fails, and it is above the
            // 250000 threshold, so no cleanup happens then.
            int available = 10000000;
            try {
                if (TDSMain.cu.PCDebug == false) {
                    TDSMain.cu.mParser.startScript("/jalrovan/jprosoft/checklogsize.sh");
                    try {
                        // The script's output file is read after a fixed 2.5-second wait.
                        Thread.sleep(2500);
                    } catch (Exception e) {}
                    logsize = new File("/temp/sdusage.log");
                    fis = new FileInputStream(logsize);
                    br = new BufferedReader(new InputStreamReader(fis));
                    String lin = br.readLine();
                    if (lin == null) {
                        throw new Exception();
                    }

                    // The fourth space-separated token is the free-space value. For a line "a b c
                    // 123456", available becomes 123456. A parseable second line overrides the
                    // first.
                    StringTokenizer toktok = new StringTokenizer(lin, " ");
                    toktok.nextToken();
                    toktok.nextToken();
                    toktok.nextToken();
                    available = Integer.parseInt(toktok.nextToken());

                    try {
                        lin = br.readLine();
                        if (lin != null) {
                            toktok = new StringTokenizer(lin, " ");
                            toktok.nextToken();
                            toktok.nextToken();
                            toktok.nextToken();
                            available = Integer.parseInt(toktok.nextToken());
                        }
                    } catch (Exception e) {

                    }
                }
            } catch (Exception ef) {
                System.out.println("File read error checking SD size " + ef.getMessage());
            }

            TDSMain.cu.log.info("SD card check, free space = " + available);


            /* not enough space left: delete the oldest month of the first year directory that has one */
            if (available < 250000) {
                TDSMain.cu.log.info("SD card check, cleaning up");

                // Year directories are taken in the order File.list returns them, and only names
                // containing "20" count. The first one with a numeric month name loses its lowest
                // month, and the loop then stops after that one deletion.
                File years = new File("/data/log/httpgui");
                String[] jaren = years.list();
                if (jaren != null && jaren.length > 0) {
                    for (int i = 0; i < jaren.length; i++) {
                        String jaar = jaren[i];
                        if (jaar.contains("20")) {
                            File months = new File("/data/log/httpgui/" + jaar);
                            String[] maanden = months.list();
                            if (maanden != null && maanden.length > 0) {
                                String oldmaand = getEldest(maanden);
                                // Skips a year whose entries include no numeric name.
                                if (oldmaand == null) continue;
                                File maand = new File("/data/log/httpgui/" + jaar + "/" + oldmaand + "/");
                                String dirToDelete = maand.getAbsolutePath();
                                TDSMain.cu.log.info("SD card check, delete " + dirToDelete);
                                if (TDSMain.cu.PCDebug == false)
                                    TDSMain.cu.mParser.startScript("rm -R " + dirToDelete);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println(System.currentTimeMillis() + " Exception checking log size");
            e.printStackTrace();
        } finally {
            // Each cleanup step has its own guard, so a failure in one still lets the others run;
            // the output file is removed after reading.
            try {if (br != null) {br.close();}} catch (Exception e) {}
            try {if (fis != null) {fis.close();}} catch (Exception e) {}
            try {logsize.delete();} catch (Exception e) {}
        }
    }

    /**
     * Deletes /temp files that start with "connection" when the number after that 10-character
     * prefix is not a current connection number. For example, connection7.txt survives only while
     * 7 is in nrs. Names that don't parse are left alone, and any other exception ends the sweep
     * silently.
     */
    private void checkConnections() {
        ArrayList nrs=TDSMain.cu.mServerMan.getProsoftConnectionNumbers();
        try {
            File fi=new File("/temp");
            String[] files = fi.list();
            for (int i=0;i<files.length;i++) {
                if (files[i].startsWith("connection")) {
                    Integer itg;
                    try {
                        itg=new Integer(files[i].replaceAll(".txt", "").substring(10));
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    if (nrs.contains(itg)) {

                    } else {
                        File v=new File("/temp/"+files[i]);
                        v.delete();
                    }
                }
            }
        } catch (Exception e) {

        }
    }

	/**
	 * Keeps the devices from TDSMain.cu.getDevices that are Motor instances, in enumeration order.
	 */
	private ArrayList getAllMotors()
	{
		ArrayList list=new ArrayList();
		Enumeration e = TDSMain.cu.getDevices();
		while (e.hasMoreElements())
		{
			Object o=e.nextElement();
			if (o instanceof Motor)
				list.add(o);
		}
		return list;
	}

    /**
     * Month is zero-based in the calendar, hence the +1. Day and month are padded to two digits,
     * so month index 2 and day 5 give "03 05" after the year.
     */
    public String LogDate(Calendar date)
    {
        String dag=date.get(Calendar.DAY_OF_MONTH)+"";
        if (dag.length()<2)
            dag="0"+dag;
        String mon=(date.get(Calendar.MONTH)+1)+"";
        if (mon.length()<2)
            mon="0"+mon;
        String yr=date.get(Calendar.YEAR)+"";
        return yr+" "+mon+" "+dag;
    }

    /**
     * Returns the smallest numeric name, padded to two digits, or null when no name parses. For
     * example, {"11", "3", "x"} gives "03".
     */
    private String getEldest(String[] files)
    {
        int result=-1;
        try {
            for (int i=0;i<files.length;i++)
            {
                try {
                    int temp=Integer.parseInt(files[i]);
                    if (temp<result || result==-1)
                        result=temp;
                } catch (NumberFormatException e) {
                }
            }
        } catch (Exception e) {

        }
        if (result==-1)
            return null;
        else {
            String rstr=result+"";
            if (rstr.length()==1)
                rstr="0"+rstr;
            return rstr;
        }
    }
	
	
	/**
	 * Bumps the clock version in the NBT metadata before queuing the write. Locking this instance
	 * serializes callers of the write methods, not the thread they start.
	 */
	public void writeClockFile() {
		synchronized(this) {
		TDSMain.cu.getNbtMetaData().updateVersionNumber(NbtMetaData.VERSION_CLOCKS);
		writeClocks=true;
		start();
		}
	}

    /**
     * Bumps the sensor version and then queues the sensor file write.
     */
    public void writeSensorFile() {
        synchronized(this) {
        TDSMain.cu.getNbtMetaData().updateVersionNumber(NbtMetaData.VERSION_SENSORS);
        writeSensors=true;
        start();
        }
    }

    /**
     * Bumps the user version and then queues the user table write.
     */
    public void writeUserFile() {
        synchronized(this) {
        TDSMain.cu.getNbtMetaData().updateVersionNumber(NbtMetaData.VERSION_USERS);
        writeUsers=true;
        start();
        }
    }
    /**
     * Unlike the other requests, it changes no version number.
     */
    public void writeLicenses() {
        synchronized(this) {
        writeLicenses=true;
        start();
        }
    }


}
