/*
 * Collects log lines in memory, hands them one at a time as fixed 256-byte records to a backup
 * queue, and later copies the stored records into per-day text files. Every level method goes
 * through log, which builds "timestamp;level;message", may echo it to the console, appends it to
 * queuestrings, pushes this logger onto TDSBackupQueue and forwards the line to the server manager
 * when one exists. getBackupBytes drains one queued line per call. StartSave decides when the
 * backup is told to save, and LogNewFile then reads the saved records back, writes them under
 * /temp and resets the write counter and the period start. A table of function codes turns device
 * addresses into readable text for reports about undefined devices.
 */
package be.jalrovan.doip.devices;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.queue.TDSBackupQueue;
import be.jalrovan.doip.queue.TDSInputMessage;
import be.jalrovan.doip.queue.TDSInterfaceLogMessage;
import be.jalrovan.doip.queue.TDSOutputMessage;
import be.jalrovan.doip.timezone.GregorianCalendar;
import be.jalrovan.jprosoftloggerinterface.JProsoftLogger;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

public class TTLogger extends TTDevice implements JProsoftLogger {
    private TTInterfaceLogger interfaceLogger;

    /**
     * StartSave asks for a save once logwrcount reaches this count; getBackupBytes stops
     * re-queuing itself at the same value, written there as a literal.
     */
    private final int max_logcnt = 200; // Number of lines before log is saved
    // to flash
    private final long max_logtime = 3600000; // one hour
    /**
     * Formatted lines waiting to be turned into backup records; log adds at the end and
     * getBackupBytes removes from the front, both under the lock on this.
     */
    private Vector queuestrings = new Vector();

    /**
     * Advanced only by getBackUpAdr and set back to zero by LogNewFile; it drives the save trigger
     * and the re-queue limit.
     */
    private int logwrcount = 0;

    /**
     * Start of the current log period, used by StartSave for the hourly trigger and reset in
     * LogNewFile.
     */
    private long logtime = 0;
    /**
     * Time taken by the latest GetCurrentTime call; the gap from lastlog is shown on the console.
     */
    private long newlog;
    private long lastlog = 0;
    public boolean endlog = false; // Set by StartSave(true)
    /**
     * Stays true until the first LogNewFile run, so that run does not log a restart message.
     */
    private boolean startup = true;
    /**
     * Reused by every LogDate call; its setTimeInMillis overwrites the previous value.
     */
    GregorianCalendar date = new GregorianCalendar();
    /**
     * When false, log neither queues nor forwards lines, and error skips its IO command.
     */
    public boolean write = true;
    /**
     * When false, log stops queuing lines and StartSave returns at once, yet lines still reach the
     * server manager if write is true.
     */
    public boolean EnableLogging = true;
    private TreeMap deviceTexts;//for extended logging of bad logic in PROSOFT or panels

    public TTLogger() {
        this(null);
    }

    public TTLogger(TTInterfaceLogger intefaceLoger) {
        // Uses the address (cpu, -1, 0); LogNewFile reads saved records back at (cpu, -1, n) for n
        // from 1 up to the stored count.
        super("Log system", new TTAddress((byte) TDSMain.cu.cpu, (byte) -1, (short) 0));
        this.deviceTexts = new TreeMap();
        interfaceLogger = intefaceLoger;
        logtime = System.currentTimeMillis();
        logwrcount = 0;

        deviceTextCreate();
    }

    /**
     * Returns the current epoch milliseconds as text, left-padded with zeros to at least 12
     * characters, and records the same value in newlog for the console delta.
     */
    public String GetCurrentTime() throws InterruptedException {
        String timestr = "";
        try {
            this.newlog = System.currentTimeMillis();
            timestr = "" + this.newlog;

            while (timestr.length() < 12)
                timestr = "0" + timestr;

        } catch (Exception e) {
            // Placeholder of the same 12-character width so the line layout stays the same.
            timestr = "------------";
        }

        return timestr;
    }

    /**
     * Turns an incoming message into an interface log entry, has interfaceLogger format it from
     * its number, definition id and arguments, and logs the text at the entry's own level.
     */
    public void processIntefaceLog(TDSInputMessage interfaceLogMessage) {
        if(interfaceLogMessage==null)
            return;
        try {
            TDSInterfaceLogMessage logMessage = new TDSInterfaceLogMessage(interfaceLogMessage);
            String logMessageAsString = interfaceLogger.getLogMessagePrint(logMessage.getTdsNumber(), logMessage.getDefinitionId(), logMessage.getMessageArguments());
            log(logMessage.getLevel(), logMessageAsString);
        } catch (Exception ex) {
            //om geen soort log-recursie te vermijden
            System.out.println(ex.getMessage());
        }
    }

    public void debug(String message) {
        this.debug(message, null);
    }

    /**
     * Logs nothing unless the DEBUG flag is set; a given exception adds only its message, after a
     * space.
     */
    public void debug(String message, Exception e) {
        if (TDSMain.cu.DEBUG) {
            this.log("DEBUG", message + (e != null ? " " + e.getMessage() : ""));
        }
    }

    public void info(String message) {
        this.log("INFO", message);
    }

    /**
     * Passes isTdsLog as true, so in DEBUG on the device these lines reach the console even when
     * TDS_LOG_IN_DEBUG is off.
     */
    public void tds(String message) {
        this.log("L", message, true);
    }

    public void warn(String message) {
        this.warn(message, null);
    }

    public void warn(String message, Exception e) {
        this.log("WARNING:", exceptionMessage(message, e));
    }

    public void error(String message) {
        this.error(message, null);
    }

    /**
     * Besides logging, runs an IO command, but only off PCDebug and only while write is true.
     */
    public void error(String message, Exception e) {
        this.log("*ERROR: ", exceptionMessage(message, e));
        if (!TDSMain.cu.PCDebug) {
            if (this.write) {
                TDSMain.cu.mIOCommands.DoCmd("3T1");
            }
        }
    }

    public void critical(String message) {
        this.critical(message, null);
    }

    /**
     * Logs the line and, off PCDebug, also sounds a beep, whatever the write flag is.
     */
    public void critical(String message, Exception e) {
        this.log("*CRITIC:", exceptionMessage(message, e));
        if (!TDSMain.cu.PCDebug) {
            TDSMain.cu.mIOCommands.Beep(100);
        }
    }

    /**
     * Adds the exception's simple class name and message, e.g. "x" with an IOException "boom"
     * gives "x | IOException: boom".
     */
    private String exceptionMessage(String message, Exception e) {
        return message + (e != null ? " | " + e.getClass().getSimpleName() + ": " + e.getMessage() : "");
    }

    private void log(String level, String message) {
        this.log(level, message, false);
    }

    /**
     * Central path of every level method; once endlog is set by StartSave(true), all further calls
     * return here without effect.
     */
    private void log(String level, String message, boolean isTdsLog) {
        if (this.endlog)
            return;
        String timestr;
        try {
            timestr = this.GetCurrentTime();
        } catch (InterruptedException e) {
            timestr = "------------";
        }

        // The lock keeps the size check, the add and the console timing together, since
        // getBackupBytes and getBackUpAdr lock on the same object.
        synchronized (this) {
            String logmsg = timestr + ";" + level + ";" + message;

            int size = this.queuestrings.size();
            boolean add = true;
            // Caps the queue: at exactly 2000 lines the message is swapped for an overflow notice
            // and still added, making 2001, and every later line is dropped until the queue
            // drains.
            if (size > 2000) {
                add = false; // prevent memory overflow
            } else if (size == 2000) {
                logmsg = timestr + ";CRITIC; LOG QUE OVERFLOW";
            }
            if (add && TDSMain.cu.DEBUG) {
                if (TDSMain.cu.PCDebug) {
                    System.out.println(this.date() + " " + level + ": " + message);
                } else if (isTdsLog || TDSMain.cu.TDS_LOG_IN_DEBUG) {
                    // Time since the previous console echo, padded to eight characters, e.g.
                    // "15ms" becomes "    15ms".
                    String logdif = this.newlog - this.lastlog + "ms";
                    while (logdif.length() < 8)
                        logdif = " " + logdif;
                    System.out.println("(" + logdif + ") " + logmsg);
                    this.lastlog = this.newlog;
                }
            }

            if (this.write) {
                if (this.EnableLogging) {
                    if (add) {
                        this.queuestrings.add(logmsg);
                    }
                    // The push happens even when the line was dropped, so the backup side keeps
                    // draining the queue.
                    TDSBackupQueue.push(this);
                }
                if (TDSMain.cu.mServerMan != null) {
                    TDSMain.cu.mServerMan.push(new TDSOutputMessage(logmsg));
                }
            }
        }
    }

    /**
     * Formats the wall-clock time for the PCDebug console echo only; queued lines carry raw
     * milliseconds instead.
     */
    private String date() {
        Date now = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "dd/MM/yyyy HH:mm:ss");
        return simpleDateFormat.format(now);
    }

    /**
     * Zet stackTracke naar het uitvoerscherm.
     */
    public void LogStackTrace(Throwable e) {
        if (TDSMain.cu.DEBUG) {
            System.out
                    .println("---------------------- Begin stackTrace ---------------------------------");
            e.printStackTrace();
            System.out
                    .println("----------------------  End stackTrace  ---------------------------------");
        }
    }

    /**
     * Returns the current log write counter and increments it.
     */
    public int getBackUpAdr() {
        int res;
        synchronized (this) {
            res = this.logwrcount;
            this.logwrcount++;
        }
        // Returns current Log write adress
        return res;
    }

    @Override
    public byte[] getBackupBytes() {
        byte[] result;

        synchronized (this) {
            // Read waiting logstrings
            String cstr;
            if (this.queuestrings.size() > 0) {
                cstr = (String) this.queuestrings.remove(0);
            } else {
                cstr = "????" + this.logwrcount;
            }

            while (cstr.length() < 256)
                cstr = cstr.concat("          ");

            if (cstr.length() > 256) {
                cstr = cstr.substring(0, 256);
            }
            result = cstr.getBytes();

            // Re-queues itself only while lines remain and fewer than 200 addresses have been
            // handed out.
            if (this.queuestrings.size() > 0) {
                if (this.logwrcount < 200)
                    TDSBackupQueue.push(this);
            }

        }// synchronize
        return result;
    }

    /**
     * Triggers a backup save when 200 writes are reached, after an hour with more than one write,
     * or on exit; exit also sets endlog so that no later line is logged.
     */
    public void StartSave(boolean Exit) {
        if (!this.EnableLogging)
            return;

        long runtime = System.currentTimeMillis();
        runtime -= this.logtime;

        if (Exit) //for exit
            this.endlog = true;

        if ((this.logwrcount >= this.max_logcnt)//most time trigger here
            || ((runtime > this.max_logtime) && (this.logwrcount > 1)) //hourly
            || Exit) {
            TDSMain.cu.mBackUp.SaveLogNow();
        }
    }

    /**
     * Reads stored records 1 to cnt, takes each record's leading number before the first ';' as a
     * millisecond time, and writes the lines to /temp files named after their date plus the
     * current milliseconds. It then resets the counter, the period start and the stored count.
     */
    public void LogNewFile() {

        // Log file is saved at this point
        // in the app the new logstrings are stored from now

        String logstr = "";

        int cnt = TDSMain.cu.mBackUp.getLogCnt();

        if (cnt > 0) {
            try {
                String prevDate = "";
                FileOutputStream fr = null;
                BufferedWriter logwriter = null;
                // check the date of the first adr
                TTAddress adr = new TTAddress((byte) TDSMain.cu.cpu, (byte) -1, (short) 1);
                byte[] bb = TDSMain.cu.mBackUp.get(adr);
                String curDate;
                try {
                    logstr = new String(bb);
                    logstr = logstr.trim();

                    long time = Long.parseLong(logstr.substring(0, logstr.indexOf(';')));
                    curDate = this.LogDate(time);
                } catch (Exception e) {
                    //use an empty start for the first time
                    curDate = "";
                }
                //find the date of the last adress
                TTAddress lastAdr = new TTAddress((byte) TDSMain.cu.cpu, (byte) -1, (short) cnt);
                byte[] lastbb = TDSMain.cu.mBackUp.get(lastAdr);
                String lastlogst = new String(lastbb);
                lastlogst = lastlogst.trim();

                // An unreadable last record, such as the filler written for an empty queue, takes
                // the current date, as the per-line check below does.
                long lasttime;
                try {
                    lasttime = Long.parseLong(lastlogst.substring(0, lastlogst.indexOf(';')));
                } catch (Exception e) {
                    //use current date for a last record without a timestamp
                    lasttime = new GregorianCalendar().getTimeInMillis();
                }
                String lastDate = this.LogDate(lasttime);

                boolean checkDate = false;
                // If the first and last records fall on the same day, every line goes to one file
                // without parsing each one; otherwise each line is dated. An unreadable first
                // record leaves an empty date that cannot match, so per-line dating is always used
                // then.
                if (!curDate.equals(lastDate)) {
                    //start of new day, filter using the timestamp at the start of each log line
                    checkDate = true;
                }

                String timestamp = "-" + System.currentTimeMillis();
                for (int c = 1; c <= cnt; c++) {

                    adr = new TTAddress((byte) TDSMain.cu.cpu, (byte) -1, (short) c);
                    bb = TDSMain.cu.mBackUp.get(adr);

                    logstr = new String(bb);
                    logstr = logstr.trim();

                    if (checkDate) {
                        // get current date
                        long time;
                        try {
                            time = Long.parseLong(logstr.substring(0, logstr.indexOf(';')));
                        } catch (Exception e) {
                            //use current date to fill the last records which might contain empty lines
                            time = new GregorianCalendar().getTimeInMillis();
                        }
                        curDate = this.LogDate(time);
                    }
                    // A new date closes the current file and opens a new one, so lines crossing
                    // midnight split into two files.
                    if (!curDate.equals(prevDate)) {
                        if (logwriter != null) {
                            logwriter.flush();
                            logwriter.close();
                            fr.close();
                        }
                        // setup buffered file writer
                        timestamp = "-" + System.currentTimeMillis();
                        String tempfilename = "/temp/" + curDate + timestamp + ".log";

                        fr = new FileOutputStream(tempfilename, false);
                        logwriter = new BufferedWriter(new OutputStreamWriter(fr));
                        prevDate = curDate;
                    }

                    logwriter.write(logstr);
                    logwriter.newLine();

                    //add some pause
                    if (c % 10 == 0) {
                        try {
                            Thread.sleep(25L);
                        } catch (InterruptedException ex) {
                        }
                    }
                    // The break comes after the write, so at most 1001 records are copied; the
                    // reset below still clears the count for the rest.
                    if (c > 1000)
                        break; // Prevent large log transfers
                } //for loop

                logwriter.flush();
                logwriter.close();
                fr.close();
            } catch (Exception e) {
                System.out.println("Error writing LogNewFile: " + e.getMessage());
                System.out.println("Logstr = " + logstr);
                e.printStackTrace();
            }
        }
        // Runs even when cnt is zero or writing failed, so a new log period always starts.
        synchronized (this) {
            this.logtime = System.currentTimeMillis();
            this.logwrcount = 0;
            TDSMain.cu.mBackUp.clearLogCnt();
        }
        if (!this.startup) {
            this.info("Logging restarted at:" + TDSMain.cu.mClock.FullDateTime());
        }

        this.startup = false; // End of initialisation phase
    }

    /**
     * Builds "doip-year-mm-dd" from fields 5, 2 and 1 of the shared calendar, with the month field
     * taken as zero based; day 7 in month field 2 ends in "-03-07".
     */
    public String LogDate(long ms) {
        this.date.setTimeInMillis(ms);
        String dag = this.date.get(5) + ""; // day of month
        if (dag.length() < 2)
            dag = "0" + dag;
        String mon = this.date.get(2) + 1 + ""; // month, zero based
        if (mon.length() < 2)
            mon = "0" + mon;
        String yr = this.date.get(1) + ""; // year
        String time = "doip-" + yr + "-" + mon + "-" + dag;
        return time;
    }

    /**
     * Reports the queue's element count and its Vector capacity.
     */
    public String GetSizeString() {
        return "Size = " + this.queuestrings.size() + ", Capacity = " + this.queuestrings.capacity();
    }

    /**
     * Appends each byte from index on as a signed decimal plus a comma, e.g. text "rx" with bytes
     * 1 and -2 gives "rx 1,-2,". A range past the end logs the part built so far plus ", invalid
     * data".
     */
    public void LogArray(String text, byte buffer[], int index, int count) {
        if (!TDSMain.cu.DEBUG)
            return;

        if (buffer == null) {
            this.debug(text + ", data is null");
        } else {
            try {
                if (text == null) {
                    text = "";
                } else {
                    text = text + " ";
                }

                for (int i = 0; i < count; i++) {
                    text += buffer[index + i] + ",";
                }

                this.debug(text);

            } catch (Exception e) {
                this.debug(text + ", invalid data");
            }
        }
    }

    /**
     * Logs the whole buffer, or a null notice before any array access.
     */
    public void LogArray(String text, byte buffer[]) {
        if (!TDSMain.cu.DEBUG)
            return;
        if (buffer == null) {
            this.debug(text + ", data is null");
        } else {
            this.LogArray(text, buffer, 0, buffer.length);
        }
    }

    /**
     * Throws and catches an exception only to obtain a Throwable carrying the current call stack,
     * printed in DEBUG only.
     */
    public void logCurrentStackTrace() {
        try {
            throw new Exception();
        } catch (Exception e) {
            this.LogStackTrace(e);
        }
    }

    /**
     * The line is split on ';' and its third, fourth and fifth fields give function, central and
     * number; the sample above gives function 10, central 1, number 33. A display reference on
     * another central unit is ignored, and anything else is reported through error, which may also
     * run its IO command.
     */
    public void logUnexpectedDevice(TTDevice deviceForAction, String lineWithProblemDevice) {
        // 11;0;10;1;33
        StringTokenizer tokenizerLine = new StringTokenizer(lineWithProblemDevice, ";");
        // skip first two tokens
        tokenizerLine.nextToken();
        tokenizerLine.nextToken();

        byte fnc = (byte) Integer.parseInt(tokenizerLine.nextToken());
        byte cen = (byte) Integer.parseInt(tokenizerLine.nextToken());
        short ld = (short) Integer.parseInt(tokenizerLine.nextToken());

        if ((fnc == 30) && cen != TDSMain.cu.cpu) return;
        String deviceString;
        if (deviceForAction != null) {
            deviceString = this.convertDeviceToText(deviceForAction.adr.centrale, deviceForAction.adr.fnc, deviceForAction.adr.number, deviceForAction.getName());
        } else {
            deviceString = "global options";
        }
        this.error("Check PROSOFT: " + deviceString + " attempts to use undefined " + this.convertDeviceToText(cen, fnc, ld, ""));
    }

    /**
     * Looks the function code up in deviceTexts and appends the number; an unknown code gives the
     * text "null". The name is added only when non-empty, and the central unit only when it is not
     * zero.
     */
    public String convertDeviceToText(byte cen, byte fnc, short number, String name) {
        String txtFunction = this.deviceTexts.get(Byte.valueOf(fnc)) + " " + number;
        if (name != null && !"".equals(name))
            txtFunction += " (" + name + ")";
        if (cen != 0)
            txtFunction += " on central unit " + cen;
        return txtFunction;
    }

    /**
     * Keys are cast to byte, so codes from 0x80 up are stored as negative values, as the trailing
     * comments show, and must be looked up with the same signed byte.
     */
    private void deviceTextCreate() {
        this.deviceTexts.put(Byte.valueOf((byte) 0x01), "relay");// 1
        this.deviceTexts.put(Byte.valueOf((byte) 0x02), "dimmer");// 2
        this.deviceTexts.put(Byte.valueOf((byte) 0x03), "process function");// 3
        this.deviceTexts.put(Byte.valueOf((byte) 0x04), "if else function");// 4
        this.deviceTexts.put(Byte.valueOf((byte) 0x05), "timed function");// 5
        this.deviceTexts.put(Byte.valueOf((byte) 0x06), "motor function");// 6
        this.deviceTexts.put(Byte.valueOf((byte) 0x07), "fan function");// 7
        this.deviceTexts.put(Byte.valueOf((byte) 0x08), "local mood");// 8
        this.deviceTexts.put(Byte.valueOf((byte) 0x09), "timed local mood");// 9
        this.deviceTexts.put(Byte.valueOf((byte) 0x0a), "general mood");// 10
        this.deviceTexts.put(Byte.valueOf((byte) 0x0b), "transparent");// 11
        this.deviceTexts.put(Byte.valueOf((byte) 0x0c), "motion detector");// 12
        this.deviceTexts.put(Byte.valueOf((byte) 0x0d), "dimmed mood");// 13
        this.deviceTexts.put(Byte.valueOf((byte) 0x0e), "clock regime");// 14
        this.deviceTexts.put(Byte.valueOf((byte) 0x0f), "flag");// 15
        this.deviceTexts.put(Byte.valueOf((byte) 0x10), "oled display");// 16
        this.deviceTexts.put(Byte.valueOf((byte) 0x12), "touch display");// 18
        this.deviceTexts.put(Byte.valueOf((byte) 0x13), "ventilation function");// 19
        this.deviceTexts.put(Byte.valueOf((byte) 0x14), "sensor");// 20
        this.deviceTexts.put(Byte.valueOf((byte) 0x15), "energy function");// 21
        this.deviceTexts.put(Byte.valueOf((byte) 0x16), "fan coil unit");// 22
        this.deviceTexts.put(Byte.valueOf((byte) 0x17), "calculation function");// 23
        this.deviceTexts.put(Byte.valueOf((byte) 0x18), "IR Cookie");// 24

        this.deviceTexts.put(Byte.valueOf((byte) 0x1e), "display");// 30
        this.deviceTexts.put(Byte.valueOf((byte) 0x1f), "audio zone");// 31

        this.deviceTexts.put(Byte.valueOf((byte) 0x33), "touch panel buzzer");// 51
        this.deviceTexts.put(Byte.valueOf((byte) 0x34), "touch panel key");// 52
        this.deviceTexts.put(Byte.valueOf((byte) 0x35), "service function");// 53
        this.deviceTexts.put(Byte.valueOf((byte) 0x36), "message");// 54

        this.deviceTexts.put(Byte.valueOf((byte) 0x38), "speed (and) control");// 56
        this.deviceTexts.put(Byte.valueOf((byte) 0x39), "speed (or) control");// 57

        this.deviceTexts.put(Byte.valueOf((byte) 0x3c), "condition");// 60
        this.deviceTexts.put(Byte.valueOf((byte) 0x3d), "security zone");// 61

        this.deviceTexts.put(Byte.valueOf((byte) 0x40), "sensor preset");// 64
        this.deviceTexts.put(Byte.valueOf((byte) 0x41), "sensor extension");// 65
        this.deviceTexts.put(Byte.valueOf((byte) 0x42), "audio extension");// 66

        this.deviceTexts.put(Byte.valueOf((byte) 0x45), "clock function");// 69
        this.deviceTexts.put(Byte.valueOf((byte) 0x65), "room ");// 101

        this.deviceTexts.put(Byte.valueOf((byte) 0x67), "motor");// 103
        this.deviceTexts.put(Byte.valueOf((byte) 0x76), "step function");// 118
        this.deviceTexts.put(Byte.valueOf((byte) 0x77), "audio source");// 119

        this.deviceTexts.put(Byte.valueOf((byte) 0x81), "serial device");// -127
        this.deviceTexts.put(Byte.valueOf((byte) 0xC9), "icon");// -55
        this.deviceTexts.put(Byte.valueOf((byte) 0xCA), "CARDSOFT function");// -54
        this.deviceTexts.put(Byte.valueOf((byte) 0xD7), "SERVUS screen");// -41
        this.deviceTexts.put(Byte.valueOf((byte) 0xD8), "GUI");// -40
        this.deviceTexts.put(Byte.valueOf((byte) 0xD9), "RGB function");// -39
        this.deviceTexts.put(Byte.valueOf((byte) 0xDA), "video door phone");// -38
        this.deviceTexts.put(Byte.valueOf((byte) 0xDB), "user");// -37
        this.deviceTexts.put(Byte.valueOf((byte) 0xFA), "central unit");// -6
    }

}
