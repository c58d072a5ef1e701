/*
 * Collects log lines from the whole program, prints them to the console when debugging, and hands
 * them to the backup store and to connected clients. Each call to a level method such as info,
 * error or tds ends in the private log method. That method stamps the line with the current time,
 * adds it to a shared queue and queues this logger for backup. The backup side then pulls
 * 256-character records through getBackUpAdr and getBackupBytes. StartSave decides when the stored
 * lines are saved, and LogNewFile copies them into one temp file per calendar date and resets the
 * counters.
 */
package be.jalrovan.doip.devices.logger;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.SystemCache;
import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.devices.TTDevice;
import be.jalrovan.doip.devices.TTInterfaceLogger;
import be.jalrovan.doip.queue.TDSBackupQueue;
import be.jalrovan.doip.queue.TDSInputMessage;
import be.jalrovan.doip.queue.TDSInterfaceLogMessage;
import be.jalrovan.doip.queue.TDSOutputMessage;
import be.jalrovan.doip.timezone.Calendar;
import be.jalrovan.doip.timezone.GregorianCalendar;
import be.jalrovan.javahelperclasses.UByte;
import be.jalrovan.jprosoftloggerinterface.JProsoftLogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Acts both as a device, whose backup records are addressed under the LOGS function, and as the
 * program's logger interface.
 */
public class TTLogger extends TTDevice implements JProsoftLogger
{
    /**
     * Turns bus interface log messages into text. It stays null when the no-argument constructor
     * is used.
     */
    private TTInterfaceLogger interfaceLogger;
    /**
     * Number of backup records in one log period that makes StartSave trigger a save. It also
     * stops getBackupBytes from re-queueing itself.
     */
    private final int maxLogCount = 200;
    /**
     * Age of a log period in milliseconds, one hour, after which StartSave saves once more than
     * one line has been written.
     */
    private final long maxLogTime = 3600000;
    
    /**
     * Formatted lines waiting to be pulled by getBackupBytes, oldest first. It is guarded by this
     * object's lock.
     */
    private Vector queuestrings = new Vector();
    /**
     * Backup addresses handed out in the current period. getBackUpAdr increments it, and
     * LogNewFile resets it to zero.
     */
    private int logwrcount = 0;
    /**
     * Start time of the current log period, used by StartSave to measure its age.
     */
    private long logtime = 0;
    private long newlog; //last call time for debugging
    private long lastlog = 0;
    public boolean endlog = false; //set on exit to stop further logging
    private boolean startup = true; //don't display start new file on startup;

    GregorianCalendar date = new GregorianCalendar();
    public boolean write = true;
    public boolean EnableLogging = true;
    
    /**
     * Maps a signed function byte to a readable device kind for convertDeviceToText. It is filled
     * once by deviceTextCreate.
     */
    private TreeMap deviceTexts = new TreeMap();
    
    public TTLogger()
    {
        this(null);
    }
    
    public TTLogger(TTInterfaceLogger intefaceLoger)
    {
        // The logger's own device address uses number 0, while stored log lines are read back at
        // numbers 1 up to the log count.
        super("Log system", new TTAddress(TDSMain.cu.getCpu(), TTDevs.LOGS, (short) 0));
        interfaceLogger = intefaceLoger;
        logtime = SystemCache.getInstance().currentTimeMillis();
        logwrcount = 0;
        deviceTextCreate();
    }

    /**
     * Returns the current millisecond time left-padded with zeros to at least 12 digits, for
     * example 123456 becomes "000000123456". It also stores the raw value in newlog, which log
     * uses to work out the gap between printed lines.
     */
    private String getCurrentTime()
    {
        String timestr = "";

        try
        {
            newlog = SystemCache.getInstance().currentTimeMillis();
            timestr = newlog + "";
            while (timestr.length() < 12)
            {
                timestr = "0" + timestr;
            }
        }
        catch (Exception e)
        {
            timestr = "------------";
        }
        return timestr;
    }

    /**
     * Decodes a bus interface log message, renders it as text through interfaceLogger, and logs it
     * at the message's own level. Any exception is printed and swallowed, so a bad message never
     * reaches the caller.
     */
    public void processIntefaceLog(TDSInputMessage interfaceLogMessage)
    {
        if(interfaceLogMessage == null){
            return;
        }
        try{
            TDSInterfaceLogMessage logMessage = new TDSInterfaceLogMessage(interfaceLogMessage);
            String logMessageAsString = interfaceLogger.getLogMessagePrint(interfaceLogMessage.busaddress,
                        logMessage.getTdsNumber(), logMessage.getDefinitionId(), logMessage.getMessageArguments());
            log(logMessage.getLevel(), logMessageAsString);
        } catch(Exception ex){
            System.out.println(ex.getMessage());
        }
    }
    
    public boolean isInDebugging()
    {
        return TDSMain.cu.DEBUG;
    }
    
    /**
     * Prints a bus trace line in an ANSI terminal colour picked by bus number and direction, then
     * resets to white. Buses 0, 1 to 4 and 5 each get their own colour for receiving and another
     * for sending. Any other bus number gets no colour and no reset code.
     */
    public void debugBus(int BusNr, String message, boolean Receiving)
    {
        String whiteStr = "\u001b[0;37m";
        String colorStr = "";
        if (Receiving)
        {
            switch (BusNr)
            {
                case 0:
                    colorStr = "\u001b[0;96m";
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                    colorStr = "\u001b[0;35m";
                    break;
                case 5:
                    colorStr = "\u001b[0;94m";
                    break;
                default:
                    whiteStr = "";
                    break;
            }
        }
        else
        {
            switch (BusNr)
            {
                case 0:
                    colorStr = "\u001b[0;31m";
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                    colorStr = "\u001b[0;33m";
                    break;
                case 5:
                    colorStr = "\u001b[0;32m";
                    break;
                default:
                    whiteStr = "";
                    break;
            }
        }
        debug(colorStr + message + whiteStr);
    }

    /**
     * Formats at most min(bytes.length, length) bytes as two lowercase hex digits plus a space
     * each, then passes the text to the program-wide logger's debugBus.
     */
    public static void debugBusHex(int busNumber, String message, byte[] bytes, int length, boolean Receiving)
    {
        final char[] hexChars = new char[Math.min(bytes.length, length) * 3];
        for (int j = 0; j < bytes.length && j < length; j++)
        {
            int c = bytes[j];
            // Java bytes are signed, so the value is moved into 0 to 255 first; for example -1
            // becomes 255 and prints as "ff".
            if (c < 0)
            {
                c = 256 + c;
            }
            hexChars[j * 3 + 0] = Character.forDigit(c / 16, 16);
            hexChars[j * 3 + 1] = Character.forDigit(c % 16, 16);
            hexChars[j * 3 + 2] = ' ';
        }

        TDSMain.cu.log.debugBus(busNumber, message + " " + new String(hexChars), Receiving);
    }
    
    public void debug(String message)
    {
        debug(message, null);
    }

    /**
     * Lines are logged only when the central unit is in debug mode. The exception's message, if
     * any, is added after a space.
     */
    public void debug(String message, Exception e)
    {
        if (TDSMain.cu.DEBUG)
        {
            log("DEBUG", message + (e != null ? " " + e.getMessage() : ""));
        }
    }

    public void info(String message)
    {
        log("INFO", message);
    }

    /**
     * Marked as a TDS log so that, in debug mode, the line is printed even when TDS_LOG_IN_DEBUG
     * is off.
     */
    public void tds(String message)
    {
        log("L", message, true, true);
    }
    
    public void warn(String message)
    {
        warn(message, null);
    }

    public void warn(String message, Exception e)
    {
       log("WARNING:", exceptionMessage(message, e));
    }
   
    public void error(String message)
    {
        error(message, null);
    }
    
    /**
     * Logs the line and prints the stack trace when an exception is given. When writing is enabled
     * it also sends the "3T1" command to the IO commands.
     */
    public void error(String message, Exception e)
    {
        log("*ERROR: ", exceptionMessage(message, e));
        if (e != null)
        {
            LogStackTrace(message, e);
        }
        if (write)
        {
            TDSMain.cu.mIOCommands.doCmd("3T1");
        }
    }
	
    public void critical(String message)
    {
        critical(message, null);
    }

    public void critical(String message, Exception e)
    {
        log("*CRITIC:", exceptionMessage(message, e));
        TDSMain.cu.mIOCommands.beep(100);
    }

    public void file(String message)
    {
        file(message, null);
    }

    /**
     * Uses isTdsLog false and sendToClient false, so the line is queued for backup but never
     * pushed to the server manager.
     */
    public void file(String message, Exception e)
    {
        log("**FILE: ", (e == null ? message : exceptionMessage(message, e)), false, false);
    }

    /**
     * Adds " | SimpleClassName: message" when an exception is given, and leaves the message
     * unchanged otherwise.
     */
    private String exceptionMessage(String message, Exception e)
    {
        return message
            + ((e != null) ? (" | " + e.getClass().getSimpleName() + ": " + e.getMessage()) : "");
    }
    
    private void log(String level, String message)
    {
        log(level, message, false, true);        
    }
    
    /**
     * Does nothing once endlog is set. Otherwise it builds "time;level;message" and handles the
     * rest under this object's lock, so the queue, the counters and lastlog change together with
     * backup and the other log calls.
     */
    private void log(String level, String message, boolean isTdsLog, boolean sendToClient)
    {
        if (endlog)
        {
            return;
        }
        
        String timestr = getCurrentTime();

        synchronized (this)
        {
            String logmsg = timestr + ";" + level + ";" + message;
            int size = queuestrings.size();
            boolean add = true;
            // Queue size guard: above 2000 entries the queue is emptied. At exactly 2000 the
            // current line is replaced by an overflow notice, which becomes the 2001st entry, so
            // the next call clears the queue.
            if (size > 2000)
            {
                queuestrings.clear();
            }
            else if (size == 2000)
            {
                logmsg = timestr + ";CRITIC; LOG QUEUE OVERFLOW - clearing log queue";
            }

            if (add && TDSMain.cu.DEBUG)
            {
                // PCDebug prints a wall-clock date instead of the raw millisecond stamp. Otherwise
                // each printed line shows the time since the previous printed line, padded on the
                // left to 8 characters.
                if (TDSMain.cu.PCDebug)
                {
                    System.out.println(date() + " " + level + ": " + message);
                }
                else
                {
                    if (isTdsLog || TDSMain.cu.TDS_LOG_IN_DEBUG) {
                        String logdif = newlog - lastlog + "ms";
                        while (logdif.length() < 8) {
                            logdif = " " + logdif;
                        }
                        System.out.println("(" +logdif + ") " + logmsg);
                        lastlog = newlog;
                    }
                }
            }

            // write gates both the backup queue and client delivery. EnableLogging only gates the
            // backup queue, so clients still receive lines while backup logging is off.
            if (write)
            {
                if (EnableLogging)
                {
                    if (add)
                    {
                        queuestrings.add(logmsg);
                    }
                    // Queues this logger so the backup side later pulls the line through
                    // getBackUpAdr and getBackupBytes.
                    TDSBackupQueue.push(this);
                }

                if ((TDSMain.cu.mServerMan != null) && sendToClient)
                {
                    TDSMain.cu.mServerMan.push(new TDSOutputMessage(logmsg, this));
                }
            }
        }
    }
	
    /**
     * Formats the wall-clock time as day/month/year with hours, minutes and seconds, for the
     * PCDebug console output.
     */
    private String date()
    {
        Date now = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        return simpleDateFormat.format(now);
    }

    /**
     * Prints straight to standard output and standard error, without going through the queue or
     * the backup store.
     */
    public void LogStackTrace(String Message, Throwable e)
    {
        System.out.println(getCurrentTime() + " Exception " + Message);
        e.printStackTrace();
        System.out.println("--- End exception ---");
    }

    /**
     * Returns the current record number and then increments it under the lock. The first call of a
     * period therefore gets 0, and logwrcount ends up counting the records handed out.
     */
    public int getBackUpAdr()
    {
        int res;
        synchronized (this)
        {
            res = logwrcount;
            logwrcount++;
        }

        return res;
    }

    @Override
    public byte[] getBackupBytes()
    {
        String cstr;
        synchronized (this)
        {
            if (queuestrings.size() > 0)
            {
                cstr = (String)queuestrings.remove(0);
            }
            else
            {
                cstr = "????" + logwrcount;
            }
            
            // Pads in blocks of 10 spaces and then cuts to exactly 256 characters; for example a
            // 37-character line grows to 257 and is trimmed to 256.
            while (cstr.length() < 256)
            {
                cstr = cstr.concat("          ");
            }
            
            if (cstr.length() > 256)
            {
                cstr = cstr.substring(0, 256);
            }
                
            byte[] result = cstr.getBytes();
            
            // Re-queues itself while lines remain and the period has not reached maxLogCount
            // records, so the queue drains one record per backup call.
            if ((queuestrings.size() > 0) && (logwrcount < maxLogCount))
            {
                TDSBackupQueue.push(this);
            }

            return result;
        }
    }

    /**
     * Exit also sets endlog, so no further line is logged after the final save.
     */
    public void StartSave(boolean Exit)
    {
        if (!EnableLogging)
        {
            return;
        }
        
        // runtime is the age in milliseconds of the current log period.
        long runtime = SystemCache.getInstance().currentTimeMillis();
        runtime -= logtime;

        if (Exit)
        {
            endlog = true;
        }
        
        //save the log if at least maxLogCount messages, older than maxLogTime ms, or on exit
        if ((logwrcount >= maxLogCount) || ((runtime > maxLogTime) && (logwrcount > 1)) || Exit)
        {
            TDSMain.cu.mBackUp.SaveLogNow();
        }
    }

    /**
     * Reads log records 1 to the backup log count and writes them into temp files, one per
     * calendar date. It then starts a new period: the start time is reset, the counter is set to
     * zero and the stored count is cleared. The restart line is logged on every call except the
     * first.
     */
    public void LogNewFile()
    {
        String logstr = "";

        int cnt = TDSMain.cu.mBackUp.getLogCnt();

        if (cnt > 0)
        {
            FileOutputStream fr = null;
            BufferedWriter logwriter = null;
            try
            {
                // prevDate starts empty, so the first record whose date is not empty opens the
                // first file.
                String prevDate = "";

                //Get first address to check if different date from last
                TTAddress adr = new TTAddress(TDSMain.cu.getCpu(), TTDevs.LOGS, (short) 1);
                byte[] bb = TDSMain.cu.mBackUp.get(adr);
                String curDate;
                try
                {
                    logstr = new String(bb);
                    logstr = logstr.trim();
                    long time = Long.parseLong(logstr.substring(0, logstr.indexOf(';')));
                    curDate = LogDate(time);
                }
                catch (Exception e)
                {
                    curDate = "";
                }
                
                //check date on last
                TTAddress lastAdr = new TTAddress(TDSMain.cu.getCpu(), TTDevs.LOGS, (short) cnt);
                byte[] lastbb = TDSMain.cu.mBackUp.get(lastAdr);
                String lastlogst = new String(lastbb);
                lastlogst = lastlogst.trim();
                long lasttime = 0;
                try
                {
                    lasttime = Long.parseLong(lastlogst.substring(0, lastlogst.indexOf(';')));
                }
                catch (Exception ex)
                {
                    System.out.println("Error parsing date of last log line");
                    System.out.println("LastLogstr = " + lastlogst);
                    // A last line without a numeric time before ';', such as the "????" filler,
                    // takes the current date, as the per-line check below does.
                    lasttime = new GregorianCalendar().getTimeInMillis();
                }

                //if date different from first
                String lastDate = LogDate(lasttime);
                // When the first and last records carry the same date, every record's date is not
                // parsed again and all lines go to one file named after the first date.
                boolean checkDate = false;
                if (!curDate.equals(lastDate))
                {
                    checkDate = true;
                }

                String timestamp = "-" + SystemCache.getInstance().currentTimeMillis();

                for (int c = 1; c <= cnt; c++)
                {
                    adr = new TTAddress(TDSMain.cu.getCpu(), TTDevs.LOGS, (short) c);
                    bb = TDSMain.cu.mBackUp.get(adr);
                    logstr = new String(bb);
                    logstr = logstr.trim();

                    if (checkDate)
                    {
                        long time;
                        try
                        {
                            time = Long.parseLong(logstr.substring(0, logstr.indexOf(';')));
                        }
                        catch (Exception e)
                        {
                            time = new GregorianCalendar().getTimeInMillis();
                        }

                        curDate = LogDate(time);
                    }

                    if (!curDate.equals(prevDate))
                    {
                        //close previous file
                        if (logwriter != null)
                        {
                            logwriter.flush();
                            logwriter.close();
                            fr.close();
                        }

                        timestamp = "-" + SystemCache.getInstance().currentTimeMillis();
                        // File names follow "doip-year-month-day-millis.log" under /temp.
                        String tempfilename = "/temp/" + curDate + timestamp + ".log";
                        //fall back to the default temp directory if /temp does not exist
                        if (!(new File(tempfilename).getParentFile()).exists())
                        {
                            tempfilename = File.createTempFile(curDate + timestamp, ".log").getAbsolutePath();
                        }
                        fr = new FileOutputStream(tempfilename, false);
                        logwriter = new BufferedWriter(new java.io.OutputStreamWriter(fr));

                        prevDate = curDate;
                    }

                    logwriter.write(logstr);
                    logwriter.newLine();

                    // Every 10 records the thread sleeps for 25 ms, spreading the disk writes over
                    // time.
                    if (c % 10 == 0)
                    {
                        //relax a bit while writing
                        try
                        {
                            Thread.sleep(25);
                        }
                        catch (InterruptedException ie)
                        {
                        }
                    }
                    // The loop stops after record 1001, so at most 1001 lines are copied in one
                    // call.
                    if (c > 1000)
                    {
                        break;
                    }
                }
                logwriter.flush();
                logwriter.close();
                fr.close();
            }
            catch (Exception e)
            {
                System.out.println("Error writing LogNewFile: " + e.getMessage());
                System.out.println("Logstr = " + logstr);
                e.printStackTrace();
                try
                {
                    if (logwriter != null)
                    {
                        logwriter.close();
                    }
                }
                catch (Exception ce)
                {
                }
                try
                {
                    if (fr != null)
                    {
                        fr.close();
                    }
                }
                catch (Exception ce)
                {
                }
            }
        }

        // The reset happens even when copying failed or no records were stored. The lines not yet
        // copied are left behind once the stored count is cleared.
        synchronized (this)
        {
            logtime = SystemCache.getInstance().currentTimeMillis();
            logwrcount = 0;
            TDSMain.cu.mBackUp.clearLogCnt();
        }

        if(!startup)
        {
            info("Logging restarted at:" + TDSMain.cu.mClock.FullDateTime());
        }
        else
        {
            startup = false;
        }
    }

    /**
     * Formats a millisecond time as "doip-year-month-day", with the day and month padded to two
     * digits. It reuses the shared date calendar field.
     */
    public String LogDate(long ms)
    {
        date.setTimeInMillis(ms);
        String dag = date.get(Calendar.DAY_OF_MONTH) + ""; // day of month
        if (dag.length() < 2)
        {
            dag = "0" + dag;
        }
        // Calendar months start at 0, so 1 is added; for example month index 2 becomes "03".
        String mon = date.get(Calendar.MONTH) + 1 + ""; // month, zero based
        if (mon.length() < 2)
        {
            mon = "0" + mon;
        }
        String yr = date.get(Calendar.YEAR) + ""; // year
        return "doip-" + yr + "-" + mon + "-" + dag;
    }

    /**
     * Reports the queue's element count and its internal Vector capacity.
     */
    public String GetSizeString()
    {
        return "Size = " + queuestrings.size() + ", Capacity = " + queuestrings.capacity();
    }


    /**
     *
     * @param text byte[] buffer data, as hex, preceded by text
     */
    public void LogArray(String text, byte[] buffer, int index, int count)
    {
        if (!TDSMain.cu.DEBUG)
        {
            return;
        }

        if (buffer == null)
        {
            debug(text + ", data is null");
            return;
        }

        try
        {
            if (text == null)
            {
                text = "";
            }
            else
            {
                text = text + " ";
            }
            for (int i = 0; i < count; i++)
            {
                text = text + UByte.byteToHexString(buffer[index + i]) + ",";
            }
            debug(text);
        }
        catch (Exception e)
        {
            debug(text + ", invalid data");
        }
    }

    /**
     *
     * @param text byte[] buffer data, as hex, preceded by text
     */
    public void LogArray(String text, byte[] buffer)
    {
        if (!TDSMain.cu.DEBUG)
        {
            return;
        }

        if (buffer == null)
        {
            debug(text + ", data is null");
            return;
        }
        LogArray(text, buffer, 0, buffer.length);

    }

    /**
     * Throws and catches an exception only to capture the caller's current stack, which is then
     * printed.
     */
    public void logCurrentStackTrace()
    {
        try {
            throw new Exception();
        } catch (Exception e) {
            LogStackTrace("StackTrace", e);
        }
    }
    
    /**
     * Reads a ';'-separated line, skips its first two fields, and takes the function, central unit
     * and number from the next three. Missing or non-numeric fields throw to the caller. The
     * reported error also sends the "3T1" command when write is on.
     */
    public void logUnexpectedDevice(TTDevice deviceForAction, String lineWithProblemDevice)
    {
        StringTokenizer tokenizerLine = new StringTokenizer(lineWithProblemDevice, ";" );
        tokenizerLine.nextToken();
        tokenizerLine.nextToken();
        // The cast keeps only the low 8 bits, so a function of 129 in the text becomes -127 and
        // matches the signed keys in deviceTexts.
        byte fnc = (byte)Integer.parseInt(tokenizerLine.nextToken());
        byte cen = (byte)Integer.parseInt(tokenizerLine.nextToken());
        short ld = (short)Integer.parseInt(tokenizerLine.nextToken());
        if(fnc == TTDevs.LCD && cen != TDSMain.cu.getCpu()){
            // function 30 on another central unit: no warning
            return;
        }
        
        String deviceString;
        if(deviceForAction != null){
            deviceString = convertDeviceToText(
                    deviceForAction.adr.centrale, 
                    deviceForAction.adr.function,
                    deviceForAction.adr.number, 
                    deviceForAction.getName());
        }else {
            deviceString = "global options";
        }
        
        error("Check PROSOFT" + ": " + deviceString + " attempts to use undefined " +  convertDeviceToText(cen, fnc, ld, ""));
    }
    
    /**
     * Builds text such as "relay 5 (Hall) on central unit 2" for central unit 2, function 1,
     * number 5 and name "Hall". The name part is left out when the name is null or empty, and the
     * unit part when it is 0.
     */
    public String convertDeviceToText(byte cen, byte fnc, short number, String name)
    {
        // The byte key is boxed to Byte, matching the keys stored by deviceTextCreate. A function
        // with no entry gives the text "null" followed by the number.
        String txtFunction = (String) deviceTexts.get(fnc) + " "+ number;
        if (name != null && !"".equals(name))
        {
            txtFunction += " (" + name + ")";
        }
        if(cen != 0)
        {
            txtFunction += " on central unit "+ cen;
        }
        return txtFunction;
    }
    
    /**
     * Keys are signed bytes, so entries written as negative numbers stand for function values
     * above 127, for example -6 for 250.
     */
    private void deviceTextCreate()
    {
        deviceTexts.put((byte)1, "relay");
        deviceTexts.put((byte)2, "dimmer");
        deviceTexts.put((byte)3, "process function");
        deviceTexts.put((byte)4, "if else function");
        deviceTexts.put((byte)5, "timed function");
        deviceTexts.put((byte)6, "motor function");
        deviceTexts.put((byte)7, "fan function");
        deviceTexts.put((byte)8, "local mood");
        deviceTexts.put((byte)9, "timed local mood");
        deviceTexts.put((byte)10, "general mood");
        deviceTexts.put((byte)11, "transparent");
        deviceTexts.put((byte)12, "motion detector");
        deviceTexts.put((byte)13, "dimmed mood");
        deviceTexts.put((byte)40, "motor group");
        deviceTexts.put((byte)14, "clock regime");
        deviceTexts.put((byte)15, "flag");
        deviceTexts.put((byte)16, "oled display");
        deviceTexts.put((byte)18, "touch display");
        deviceTexts.put((byte)19, "ventilation function");
        deviceTexts.put((byte)20, "sensor");
        deviceTexts.put((byte)21, "energy function");
        deviceTexts.put((byte)22, "fan coil unit");
        deviceTexts.put((byte)23, "calculation function");
        deviceTexts.put((byte)24, "IR Cookie");
        deviceTexts.put((byte)30, "display");
        deviceTexts.put((byte)31, "audio zone");
        deviceTexts.put((byte)51, "touch panel buzzer");
        deviceTexts.put((byte)52, "touch panel key");
        deviceTexts.put((byte)53, "service function");
        deviceTexts.put((byte)54, "message");
        deviceTexts.put((byte)56, "speed (and) control");
        deviceTexts.put((byte)57, "speed (or) control");
        deviceTexts.put((byte)60, "condition");
        deviceTexts.put((byte)61, "security zone");
        deviceTexts.put((byte)64, "sensor preset");
        deviceTexts.put((byte)65, "sensor extension");
        deviceTexts.put((byte)66, "audio extension");
        deviceTexts.put((byte)69, "clock function");
        deviceTexts.put((byte)101, "room ");
        deviceTexts.put((byte)103, "motor");
        deviceTexts.put((byte)118, "step function");
        deviceTexts.put((byte)119, "audio source");
        deviceTexts.put((byte)-127, "serial device");
        deviceTexts.put((byte)-55, "icon");
        deviceTexts.put((byte)-54, "CARDSOFT function");
        deviceTexts.put((byte)-41, "SERVUS screen");
        deviceTexts.put((byte)-40, "GUI");
        deviceTexts.put((byte)-39, "RGB function");
        deviceTexts.put((byte)-38, "video door phone");
        deviceTexts.put((byte)-37, "user");
        deviceTexts.put((byte)-6, "central unit");
    }
}
