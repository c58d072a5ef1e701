package be.jalrovan.doip.file;

import be.jalrovan.TDSCentrale;
import be.jalrovan.TDSMain;
import be.jalrovan.TTBufferedWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Base for the files FileReader reads: a "TTHIF" line, the file version when a version type is
 * given, the lines of the subclass, and a closing "TTHIF" line.
 */
public abstract class FileWriter {
    private static final String TTHIF = "TTHIF";
    private Integer versionType;

    /**
     * @param versionType version type whose nbt metadata version is written, or null
     */
    FileWriter(Integer versionType) {
        this.versionType = versionType;
    }

    /**
     * Errors are logged. Unicode files are UTF-16LE with a byte order mark, the others UTF-8.
     */
    protected void writeToFile(String fileName, boolean unicode) {
        // TTMaintenance can run several writer threads at once
        synchronized (FileWriter.class) {
            TTBufferedWriter writer = null;
            try {
                writer = new TTBufferedWriter(new OutputStreamWriter(TDSCentrale.openOutputStream(fileName), unicode ? "UTF-16LE" : "UTF-8"), unicode);
                writer.writeLine(TTHIF);
                if (versionType != null) {
                    writer.writeLine(TDSMain.cu.getNbtMetaData().getFileVersion(versionType));
                }
                writeToFile(writer);
                writer.writeLine(TTHIF);
            } catch (Exception e) {
                TDSMain.cu.log.error("Problem writing " + fileName, e);
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    protected abstract void writeToFile(TTBufferedWriter writer) throws IOException;
}
