/*
 * Runs housekeeping jobs on short-lived background threads that all share this object's flags.
 * Each public entry point sets flags and starts a new thread on run: the constructor requests a
 * log merge, Write requests the sensor and/or clock settings files, and DoMaintenance requests the
 * license counter update, removal of stale connection files, a log space check and a log merge.
 * run reads the flags in a fixed order and clears them, so when several threads start close
 * together, one of them may take the work another was started for.
 */
package Main;

import be.jalrovan.doip.devices.Sensor;
import be.jalrovan.doip.ethernet.GuiConnection;
import be.jalrovan.doip.timezone.Calendar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;

public class TTMaintenance implements Runnable {
    /**
     * Scratch list that each WriteSensors call refills; WriteSensors is synchronized, so two
     * threads do not fill it at the same time.
     */
    ArrayList sensors = new ArrayList();
    private boolean mSensors = false;
    private boolean mKlokken = false;
    private boolean mLicenses = false;
    private boolean mMergeLogs = false;

    public TTMaintenance() {
        mMergeLogs = true;
        Thread trh = new Thread(this, "SettingWriter");
        trh.start();
    }

    /**
     * The flags are ORed, so a later call passing false does not clear an earlier request;
     * Write(true,false) followed by Write(false,true) before a thread runs leaves both flags set.
     */
    public synchronized void Write(boolean klokken, boolean sensors) {
        mSensors = mSensors || sensors;
        mKlokken = mKlokken || klokken;
        Thread trh = new Thread(this, "SettingWriter");
        trh.start();
    }

    public void DoMaintenance() {
        mLicenses = true;
        Thread trh = new Thread(this, "SettingWriter");
        trh.start();
    }

    /**
     * Serves the flags in the order sensors, clocks, licenses; the license flag also triggers
     * connection cleanup and the log size check, and either it or the constructor's request
     * triggers MergeLogs, which first waits 30 seconds.
     */
    @Override
    public void run() {
        if (TDSMain.cu.log != null) {
            TDSMain.cu.log.Log(4, "Starting settings backup, Sensors = " + mSensors + ", Clocks = " + mKlokken);
        }
        if (mSensors) {
            mSensors = false;
            WriteSensors();
        }
        if (mKlokken) {
            mKlokken = false;
            WriteKlokken();
        }
        if (mLicenses) {
            WriteLicenses();
            CheckConnections();
            CheckLogSize();
        }
        if ((mLicenses) || (mMergeLogs))
            MergeLogs();
        mMergeLogs = false;
        mLicenses = false;
    }

    private void MergeLogs() {
        if (TDSMain.cu.PCDebug)
            return;

        if (TDSMain.cu.log != null && !TDSMain.cu.log.EnableLogging)
            return;
        
        if (TDSMain.cu.DEBUG)
            System.out.println("begin merging logs");
        
        try {
            // After waiting 30 seconds, passes the previous day and the current day to the merge
            // script as six fields, each date given as year month day by LogDate, with the
            // previous day first.
            Thread.sleep(1000 * 30);
            Calendar date = Calendar.getInstance();
            String params = LogDate(date);
            date.add(5, -1); // previous day
            params = LogDate(date) + " " + params;
            Runtime.getRuntime().exec("/jalrovan/jprosoft/mergelogs.sh " + params);
        } catch (Exception e) {
            System.out.println("Failed to merge logs for: ");
        }
        if (TDSMain.cu.DEBUG)
            System.out.println("end merging logs");        
    }

    private void CheckLogSize() {
        File logsize = null;
        FileInputStream fis = null;
        BufferedReader br = null;
        try {
            // This default is high enough that nothing is deleted when the usage file cannot be
            // read or parsed.
            int available = 10000000;
            try {
                Runtime.getRuntime().exec("/jalrovan/jprosoft/checklogsize.sh");
                try {
                    // Gives the script time to write /temp/sdusage.log, because exec returns
                    // without waiting for the process.
                    Thread.sleep(2500);
                } catch (Exception ex) {
                }
                logsize = new File("/temp/sdusage.log");
                fis = new FileInputStream(logsize);
                br = new BufferedReader(new InputStreamReader(fis));
                String lin;
                lin = br.readLine();
                if (lin != null) {
                    // StringTokenizer treats a run of spaces as one separator, so the fourth
                    // column is found even in space-padded output.
                    StringTokenizer toktok = new StringTokenizer(lin, " ");
                    toktok.nextToken();
                    toktok.nextToken();
                    toktok.nextToken();
                    available = Integer.parseInt(toktok.nextToken());
                } else
                    throw new Exception();
                try {
                    // A second line, if present and parsable, replaces the first line's value; if
                    // it fails to parse, the first value is kept.
                    lin = br.readLine();
                    if (lin != null) {
                        StringTokenizer toktok = new StringTokenizer(lin, " ");
                        toktok.nextToken();
                        toktok.nextToken();
                        toktok.nextToken();
                        available = Integer.parseInt(toktok.nextToken());
                    }
                } catch (Exception ex) {
                }
            } catch (Exception ef) {
                System.out.println("File read error checking SD size");
            }

            // Below 20000, space is reclaimed through DeleteFromJaar on the lowest numeric folder
            // under /data/log, falling back to /data/log/httpgui only when /data/log has no folder
            // with a numeric name.
            if (available < 20000) {
                File log = new File("/data/log/");
                String[] directories = log.list();
                if (directories != null && directories.length > 0) {
                    String oldjaar = getEldest(directories);
                    if (oldjaar != null)
                        DeleteFromJaar("/data/log/" + oldjaar);
                    else {
                        log = new File("/data/log/httpgui/");
                        directories = log.list();
                        if (directories != null && directories.length > 0) {
                            oldjaar = getEldest(directories);
                            if (oldjaar != null)
                                DeleteFromJaar("/data/log/httpgui/" + oldjaar);
                        }
                    }
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
            System.out.println("exception checking logsize");
        } finally {
            try {
                if (br != null)
                    br.close();
            } catch (Exception e) {
            }
            try {
                if (fis != null)
                    fis.close();
            } catch (Exception e) {
            }
            // Removes the usage file so that the next check cannot read an old one.
            try {
                logsize.delete();
            } catch (Exception ex) {
            }
        }

    }

    private void CheckConnections() {
        // Collects the activation numbers of connections whose license type is TDS15011, then
        // deletes the /temp files named connection plus a number whose number is not among them;
        // connection42.txt stays only if a TDS15011 connection has ActivationNr 42.
        ArrayList cons = TDSMain.cu.mServerMan.mConnections;
        ArrayList nrs = new ArrayList();
        for (int i = 0; i < cons.size(); i++) {
            if (((GuiConnection) cons.get(i)).mLicType.equals("TDS15011"))
                nrs.add(new Integer(((GuiConnection) cons.get(i)).ActivationNr));
        }
        try {
            File fi = new File("/temp");
            String[] files = fi.list();
            for (int i = 0; i < files.length; i++) {
                if (files[i].startsWith("connection")) {
                    Integer itg;
                    try {
                        // substring(10) drops the ten characters of the connection prefix; names
                        // without a valid number after it are skipped.
                        itg = new Integer(files[i].replaceAll(".txt", "").substring(10));
                    } catch (NumberFormatException ne) {
                        continue;
                    }
                    if (!nrs.contains(itg)) {
                        File v = new File("/temp/" + files[i]);
                        v.delete();
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Lowers each counter in /jalrovan/counter.ini by one, stopping at zero, and rewrites the file
     * with other lines unchanged. TDS15000 lines keep their second field and count in the third;
     * TDS15132 and TDS15200 lines count in the second and also call RemoveDayFromTestLic when
     * above zero. For example, TDS15132;5 becomes TDS15132;4, while TDS15132;0 stays as it is.
     */
    private void WriteLicenses() {
        TDSMain.cu.log.Log(4, "Starting maintenance backup");
        ArrayList newLines = new ArrayList();
        int prosoft = 0;
        String maxver = "3.4.16".substring(0, "3.4.16".lastIndexOf('.') - 1);
        int doiplic = 0;
        int daikin = 0;

        BufferedReader br = null;
        FileInputStream fis = null;
        File f = new File("/jalrovan/counter.ini");
        try {
            fis = new FileInputStream(f);
            br = new BufferedReader(new InputStreamReader(fis));
            String line;
            while ((line = br.readLine()) != null) {
                StringTokenizer toktok = new StringTokenizer(line, ";");
                String type = toktok.nextToken();
                if (type.equals("TDS15000")) {
                    maxver = toktok.nextToken();
                    prosoft = Integer.parseInt(toktok.nextToken());
                    if (prosoft > 0)
                        prosoft--;
                    newLines.add("TDS15000;" + maxver + ";" + prosoft);
                } else if (type.equals("TDS15132")) {
                    doiplic = Integer.parseInt(toktok.nextToken());
                    if (doiplic > 0) {
                        TDSMain.cu.RemoveDayFromTestLic(type);
                        doiplic--;
                    }
                    newLines.add("TDS15132;" + doiplic);
                } else if (type.equals("TDS15200")) {
                    daikin = Integer.parseInt(toktok.nextToken());
                    if (daikin > 0) {
                        TDSMain.cu.RemoveDayFromTestLic(type);
                        daikin--;
                    }
                    newLines.add("TDS15200;" + daikin);
                } else {
                    newLines.add(line);
                }
            }
        } catch (FileNotFoundException fe) {
        } catch (IOException e) {
        } finally {
            try {
                if (br != null)
                    br.close();
            } catch (Exception e) {
            }
            try {
                if (fis != null)
                    fis.close();
            } catch (Exception e) {
            }
        }
        BufferedWriter bw = null;
        FileOutputStream fos = null;
        try {
            // The file is rewritten only when deleting it succeeds; for a missing file, delete
            // returns false, so the failure is logged and no file is created.
            if (f.delete()) {
                f.createNewFile();
                fos = new FileOutputStream(f);
                bw = new BufferedWriter(new OutputStreamWriter(fos));
                for (int i = 0; i < newLines.size(); i++) {
                    bw.write((String) newLines.get(i));
                    bw.newLine();
                }
            } else {
                TDSMain.cu.log.Log(2, "Maintenance: failed to delete counter file");
            }
        } catch (SecurityException se) {
            TDSMain.cu.log.Log(2, "Maintenance: there was an error deleting the counter");
        } catch (IOException e) {
        } finally {
            try {
                if (bw != null)
                    bw.close();
            } catch (Exception e) {
            }
            try {
                if (fos != null)
                    fos.close();
            } catch (Exception e) {
            }
        }
    }

    private void WriteKlokken() {
        try {
            ArrayList list = TDSMain.cu.mClock.getClocks(null);
            String[] klokken = new String[list.size()];

            for (int i = 0; i < list.size(); i++) {
                klokken[i] = list.get(i).toString();
            }
            File f = new File("clocks.ini");
            FileOutputStream fr = new FileOutputStream(f);
            // UnicodeLittle writes UTF-16 little-endian with a leading byte order mark, which is
            // the layout TTBufferedReader decodes in Unicode mode.
            BufferedWriter df = new BufferedWriter(new OutputStreamWriter(fr, "UnicodeLittle"));
            // A TTHIF line and a 1 line come before the entries and a closing TTHIF line comes
            // after them; each entry line starts with K;.
            df.write("TTHIF");
            df.newLine();
            df.write("1");
            df.newLine();
            for (int i = 0; i < klokken.length; i++) {
                df.write("K;" + klokken[i]);
                df.newLine();
            }
            df.write("TTHIF");
            df.newLine();
            df.flush();
            df.close();
        } catch (Exception e) {
            TDSMain.cu.log.Log(2, "Problem writing clocks.ini");
        }
    }

    private synchronized void WriteSensors() {
        try {
            // Takes a snapshot of each Sensor's setting string from the device enumeration; other
            // device types are left out.
            sensors.clear();
            for (Enumeration e = TDSMain.cu.GetDevices(); e.hasMoreElements();) {
                Object o = e.nextElement();
                if (o instanceof Sensor) {
                    sensors.add(((Sensor) o).getSettingString());
                }
            }
            File f = new File("sensors.ini");
            FileOutputStream fr = new FileOutputStream(f);
            // Unlike clocks.ini, this output uses the platform default encoding, with the same
            // TTHIF framing and an S; prefix on each line.
            BufferedWriter df = new BufferedWriter(new OutputStreamWriter(fr));
            df.write("TTHIF");
            df.newLine();
            df.write("1");
            df.newLine();
            for (int i = 0; i < sensors.size(); i++) {
                df.write("S;" + sensors.get(i));
                df.newLine();
            }
            df.write("TTHIF");
            df.newLine();
            df.flush();
            df.close();
        } catch (Exception e) {
            TDSMain.cu.log.Log(2, "Problem writing sensors.ini");
        }
    }

    /**
     * Formats the date as year, month and day separated by spaces, padding month and day to two
     * digits; one is added to the month field, so field value 2 is written as 03, and day 7
     * becomes 07.
     */
    public String LogDate(Calendar date) {
        // fields: 5 = day of month, 2 = month, 1 = year
        String dag = "" + date.get(5);
        if (dag.length() < 2)
            dag = "0" + dag;
        String mon = "" + (date.get(2) + 1);
        if (mon.length() < 2)
            mon = "0" + mon;
        String yr = "" + date.get(1);
        String time = yr + " " + mon + " " + dag;
        return time;
    }

    /**
     * Returns the smallest name that parses as an integer, with a leading zero added when it has
     * one digit, or null when no name parses; for example {"12", "5", "abc"} gives "05".
     */
    private String getEldest(String[] files) {
        int result = -1;
        try {
            for (int i = 0; i < files.length; i++) {
                try {
                    int temp = Integer.parseInt(files[i]);
                    if (temp < result || result == -1)
                        result = temp;
                } catch (NumberFormatException e) {
                }
            }
        } catch (Exception ex) {
        }
        if (result == -1)
            return null;

        String rstr = "" + result;
        if (rstr.length() == 1)
            rstr = "0" + rstr;
        return rstr;

    }

    /**
     * Removes one level of old data: an empty or unlistable folder is deleted; a folder with no
     * numeric subfolder names has all its entries deleted and then itself; otherwise the files in
     * its lowest-numbered subfolder are deleted and then that subfolder. File.delete fails on
     * folders that are not empty, so nested entries keep such a folder in place.
     */
    private void DeleteFromJaar(String path) {
        File jaar = new File(path + "/");
        String[] maanden = jaar.list();
        if (maanden == null || maanden.length <= 0)
            jaar.delete();
        else {
            String oldmaand = getEldest(maanden);
            if (oldmaand == null) {
                for (int i = 0; i < maanden.length; i++)
                    new File(path + "/" + maanden[i]).delete();
                jaar.delete();
                return;
            }
            File maand = new File(path + "/" + oldmaand + "/");
            String[] children = maand.list();
            for (int i = 0; i < children.length; i++) {
                File logf = new File(path + "/" + oldmaand + "/" + children[i]);
                logf.delete();
            }
            maand.delete();
        }

    }


}
