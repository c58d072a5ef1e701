/*
 * Holds the nbt file header and per-file version numbers keyed by the VERSION_* constants.
 * readMetaData fills the header and the nbt version from a reader and passes the installation id
 * and domain to the CloudData singleton. setFileVersion registers further versions.
 * updateVersionNumber raises a version by one, at most once per registered value, and then writes
 * all versions out through FileVersionWriter.
 */
package be.jalrovan.doip.file;

import be.jalrovan.TDSMain;
import be.jalrovan.TTBufferedReader;
import be.jalrovan.TTBufferedWriter;
import be.jalrovan.doip.ethernet.cloud.connection.CloudData;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public class NbtMetaData {
    public final static Integer VERSION_NBT = 1;
    public final static Integer VERSION_USERS = 2;
    public final static Integer VERSION_CLOCKS = 3;
    public final static Integer VERSION_SENSORS = 4;
    public final static Integer VERSION_METADATA = 5;
    public final static Integer VERSION_CLC = 6;
    private String mFilename;
    private String mProsoftVersion;
    private String mUniqueIdentifier;
    /**
     * Maps a version type Integer to an NbtVersionNumber.
     */
    private HashMap mVersionNumbers = new HashMap();

    public int readMetaData(TTBufferedReader reader) throws IOException {
        // Consumes exactly eight lines in fixed order: filename, version, identifier, two ignored
        // lines, nbt version, installation id, domain; the returned 8 is that count.
        this.mFilename = reader.readLine();
        this.mProsoftVersion = reader.readLine();
        this.mUniqueIdentifier = reader.readLine();

        reader.readLine(); // skipped
        reader.readLine(); // skipped
        setFileVersion(VERSION_NBT, reader.readLine());
        CloudData data = CloudData.getInstance();
        // A non-numeric id throws NumberFormatException to the caller after seven lines have been
        // read.
        data.setInstallationId(Long.parseLong(reader.readLine()));
        data.setDomain(reader.readLine());
        return 8;
    }

    /**
     * The filename of the nbt
     */
    public String getFileName() {
        return this.mFilename;
    }

    public String getFileVersion(Integer type) {
        if (mVersionNumbers.containsKey(type)) {
            return this.mVersionNumbers.get(type).toString();
        }

        // Unknown types report "0" rather than null.
        return "0";
    }

    public void setFileVersion(Integer versionType, String version) {
        try {
            // A null or non-numeric version throws inside NbtVersionNumber, is logged, and any
            // previous entry for that type remains.
            this.mVersionNumbers.put(versionType, new NbtVersionNumber(version));
        } catch (Exception e) {
            TDSMain.cu.log.error("Failed to set version number for: " + versionType + ", " + version);
        }
    }

    public void updateVersionNumber(Integer versionType) {
        NbtVersionNumber version = (NbtVersionNumber) this.mVersionNumbers.get(versionType);
        if (version != null) {
            // Only the first raise of an entry writes the file; setFileVersion replaces the entry
            // and allows another raise. Example: "1700" becomes "1701" and is written, a second
            // call does nothing.
            if (version.updateVersionNumber()) {
                writeVersionNumbers();
            }
        }
    }

    public void writeVersionNumbers() {
        new FileVersionWriter().writeFileVersions(this);
    }

    void writeToFile(TTBufferedWriter writer) throws IOException {
        writer.writeLine("u;" + this.mUniqueIdentifier + ";");

        // HashMap order, so the v records can appear in any type order.
        for (Iterator iterator = mVersionNumbers.keySet().iterator(); iterator.hasNext(); ) {
            Integer type = (Integer) iterator.next();
            writer.writeData(new Object[]{"v", type, mVersionNumbers.get(type).toString()});
        }

    }

    private class NbtVersionNumber {
        private long mVersion;
        private boolean mVersionUpdated = false;

        public NbtVersionNumber(String unixVersion) {
            this.mVersion = Long.parseLong(unixVersion);
        }

        @Override
        public String toString() {
            return this.mVersion + "";
        }

        public boolean updateVersionNumber() {
            if (this.mVersionUpdated) {
                return false;
            }
            this.mVersionUpdated = true;
            this.mVersion++;
            return true;
        }
    }
}
