/*
 * Writes the nbt metadata and its version numbers to version.txt in the HTTP root, except in
 * PCDebug mode, by delegating the line writing to NbtMetaData.
 */
package be.jalrovan.doip.file;

import be.jalrovan.TDSMain;
import be.jalrovan.TTBufferedWriter;

import java.io.IOException;

public class FileVersionWriter extends FileWriter {
    NbtMetaData mData;

    public FileVersionWriter() {
        super(NbtMetaData.VERSION_METADATA);
    }

    public void writeFileVersions(NbtMetaData nbtMetaData) {
        // Stored before writing because the override below reads it.
        mData = nbtMetaData;
        if(!TDSMain.cu.PCDebug) {
            // write in root httpdir
            writeToFile("/jalrovan/httpdir/version.txt", false);
        }
    }

    @Override
    protected void writeToFile(TTBufferedWriter writer) throws IOException {
        mData.writeToFile(writer);
    }
}
