/*
 * Base class for the semicolon-separated configuration files. readFile opens the named file,
 * checks the header marker and, when a version type is given, records the next line as that file's
 * version in the nbt metadata. It then hands each non-empty line to the subclass's parseFileLine
 * until a closing marker line. A file that does not exist is skipped with an info log, and an
 * exception from parseFileLine ends reading, is logged, and the streams are still closed.
 */
package be.jalrovan.doip.file;

import be.jalrovan.TDSCentrale;
import be.jalrovan.TDSMain;
import be.jalrovan.TTBufferedReader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

public abstract class FileReader {
    private static final String TTHIF = "TTHIF";
    private String filename;
    private Integer versionType;

    /**
     * @param filename     input filename
     * @param versionType  version type to record in the nbt metadata, or null
     */
    FileReader(String filename, Integer versionType) {
        this.filename = filename;
        this.versionType = versionType;
    }

    FileReader(String filename) {
        this(filename, null);
    }

    public void readFile() {
        InputStream inputStream = null;
        TTBufferedReader bufferedReader = null;
        try {
            try {
                // Both a FileNotFoundException and a null stream count as an absent file.
                inputStream = TDSCentrale.openInputStream(filename);
            } catch (FileNotFoundException e) {
                // Does not have to exist
            }

            if (inputStream == null) {
                TDSMain.cu.log.info("Skipping " + filename + " (not configured)");
                return;
            }

            bufferedReader = new TTBufferedReader(inputStream, false);

            boolean endOfFile = false;
            // On an empty file this is null and the equals call below throws, which the
            // RuntimeException handler logs.
            String line = bufferedReader.readLine();

            // A wrong header is only logged; the lines are still parsed.
            if (line.equals(TTHIF)) {
                TDSMain.cu.log.info("Parsing nbt-file: " + filename + " ...");
            } else {
                TDSMain.cu.log.error("No nbt-file: " + filename + "!");
            }

            if(versionType != null) {
                // This consumes the line after the header, so with a version type the version must
                // be on the second line, and that line is never passed to parseFileLine.
                TDSMain.cu.getNbtMetaData().setFileVersion(versionType, bufferedReader.readLine()); // set version in nbt
            }

            while ((line = bufferedReader.readLine()) != null) {
                if (line.length() <= 0) {
                    continue;
                }

                if (!line.equals(TTHIF)) {
                    this.parseFileLine(new StringTokenizer(line, ";"));

                } else {
                    // The same marker that opens the file also ends it; lines after it are never
                    // read, and without it the format error below is logged.
                    endOfFile = true;

                    break;
                }
            }

            if (!endOfFile)
                TDSMain.cu.log.error("No " + filename + " file format");
        } catch (RuntimeException e) {
            TDSMain.cu.log.error(filename + " could not be read", e);
        } catch (IOException e) {
            TDSMain.cu.log.error("IO Error while reading " + filename);
        } catch (Exception e) {
            TDSMain.cu.log.error("Error while reading " + filename + " ", e);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ignored) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Receives the line's tokens positioned at the first field; any runtime exception it throws
     * stops the rest of the file.
     */
    protected abstract void parseFileLine(StringTokenizer tokenizer);
}
