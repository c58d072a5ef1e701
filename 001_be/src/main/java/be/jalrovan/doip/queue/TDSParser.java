/*
 * Sends operating-system scripts to the parser. On G3 systems a script runs as a local command and
 * its output is returned. On other systems the script is written with a "0S" prefix to the
 * /dev/parser device that the constructor opens once. Callers use startScript, and doCmd is
 * reached only on the non-G3 path, so the stream left null on G3 is never written.
 */
package be.jalrovan.doip.queue;

import be.jalrovan.TDSMain;
import be.jalrovan.TTOSVersion;
import be.jalrovan.cli.CommandRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * <p>
 * <p>
 * Description: PARSER 0S command</>
 */
public class TDSParser {
    /**
     * Stays null on G3, or when /dev/parser cannot be opened.
     */
    OutputStream output = null;

    public TDSParser() {
        File file;
        // on G3 the parser device is not opened
        if (TDSMain.cu.ttOSVersion.get() == TTOSVersion.Version.G3) {
            return;
        }
        try {

            file = new File("/dev/parser");
        } catch (Exception e) {
            System.out.println("ERROR unable to acces PARSER");
            file = null;
            return;
        }
        try {
            output = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            System.out.println("ERROR unable to acces PARSER");
        }
    }

    public String startScript(String script) {
        if (TDSMain.cu.ttOSVersion.get() == TTOSVersion.Version.G3) {
            String runResult = null;
            try {
                // The script is split on single spaces, so no single argument can contain a space.
                CommandRunner cmdRunner = new CommandRunner(script.split(" "));
                runResult = cmdRunner.execute();
            } catch (Exception e) {
                TDSMain.cu.log.error("Exception executing script on gamma  " + script, e);
            }
            if (runResult == null) {
                runResult = "";
            }
            return runResult;
        } else {
            doCmd("0S" + script);
            return "";
        }
    }

    // send command to the parser
    private void doCmd(String scmd) {
        // Locking on the parser object keeps the writes of concurrent callers from interleaving.
        synchronized (this) {
            try {
                output.write(scmd.getBytes());
            } catch (Exception e) {
                System.out.println("ERROR problem while accessing Parser: " + e.getMessage());
            }
        }
    }
}
