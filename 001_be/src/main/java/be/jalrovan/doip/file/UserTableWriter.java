/*
 * Writes the user table to users.ini, passing the users version key to the base writer and
 * emitting TDSMain.cu.userTable through writeToNbt.
 */
package be.jalrovan.doip.file;

import be.jalrovan.TDSMain;
import be.jalrovan.TTBufferedWriter;

import java.io.IOException;

public class UserTableWriter extends FileWriter {
    public UserTableWriter() {
        super(NbtMetaData.VERSION_USERS);
    }

    public void writeUserTable() {
        writeToFile(UserTableReader.USERS_INI, false);
    }

    @Override
    protected void writeToFile(TTBufferedWriter writer) throws IOException {
        TDSMain.cu.userTable.writeToNbt(writer);
    }
}
