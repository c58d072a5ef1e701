/*
 * Loads users.ini into a UserTable and reports whether its version line differs from the one
 * stored in NbtMetaData. The first line should be the marker "TTHIF" (a mismatch is only logged),
 * the second is the version, which is stored straight away. Each later line is split on ';' and
 * the first character of its first token chooses the action: users and groups are added and become
 * the current entry, emails go to the table, and other letters are handed to the current entry's
 * processNbtLine. A second "TTHIF" line ends parsing; all exceptions are logged and the streams
 * closed.
 */
package be.jalrovan.doip.file;

import be.jalrovan.TDSCentrale;
import be.jalrovan.TDSMain;
import be.jalrovan.doip.users.Group;
import be.jalrovan.doip.users.User;
import be.jalrovan.doip.users.UserGroupBase;
import be.jalrovan.doip.users.UserTable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class UserTableReader {
    /**
     * Package-visible so UserTableWriter writes to the same file name.
     */
    final static String USERS_INI = "users.ini";

    private UserTableReader() {
    }

    public static boolean readUserTable(UserTable userTable) {
        boolean versionHasChanged = false;
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;

        try {
            boolean endofFile = false;
            inputStream = TDSCentrale.openInputStream(USERS_INI);
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line = bufferedReader.readLine();

            // An empty file makes line null here; the exception is caught below and false is
            // returned.
            if (line.equals("TTHIF")) {
                TDSMain.cu.log.info("Parsing nbt-file: " + USERS_INI + " ...");
            } else {
                TDSMain.cu.log.error("No nbt-file: " + USERS_INI + "!");
            }
            String version = bufferedReader.readLine();
            String oldVersion = TDSMain.cu.getNbtMetaData().getFileVersion(NbtMetaData.VERSION_USERS);
            // Computed before any user lines are parsed, so a later parse error still returns true
            // when the version changed.
            versionHasChanged = !version.equals(oldVersion);
            TDSMain.cu.getNbtMetaData().setFileVersion(NbtMetaData.VERSION_USERS, version);
            StringTokenizer toktok;
            // Lines that are not u, g or e attach to the most recent user or group.
            UserGroupBase currentUser = null;
            String type;
            short id;
            String name;
            String hash;

            while ((line = bufferedReader.readLine()) != null) {
                if (line.length() <= 0) {
                    continue;
                }
                if (line.equals("TTHIF")) {
                    endofFile = true;
                    break;
                } else {
                    toktok = new StringTokenizer(line, ";");
                    type = toktok.nextToken();
                    // Only the first character matters, so a token like "user" is treated as 'u'.
                    switch (type.charAt(0)) {
                        case 'u': {
                            // A non-numeric id throws and stops parsing; entries added before it
                            // stay in the table.
                            id = Short.parseShort(toktok.nextToken());
                            name = toktok.nextToken();
                            User u = new User(id, name);
                            userTable.addUser(u);
                            currentUser = u;
                            break;
                        }
                        case 'g': {
                            id = Short.parseShort(toktok.nextToken());
                            name = toktok.nextToken();
                            hash = toktok.nextToken();
                            Group g = new Group(id, name, hash);
                            userTable.addGroup(g);
                            currentUser = g;
                            break;
                        }
                        case 'e':
                            userTable.addEmail(toktok.nextToken());
                            break;

                        case 'o':
                            if (currentUser != null) {
                                currentUser.processNbtLine(type.charAt(0), toktok);
                            } else {
                                // An 'o' line before any user or group sets the table's cardsoft
                                // management number instead.
                                userTable.setCardsoftManagement(Integer.parseInt(toktok.nextToken()));
                            }
                            break;

                        default:
                            if (currentUser != null) {
                                currentUser.processNbtLine(type.charAt(0), toktok);
                            }
                            break;
                    }
                }
            }
            // The closing marker is required; without it an error is logged, but the parsed
            // entries are kept.
            if (!endofFile) {
                TDSMain.cu.log.error("Bad user.ini file format");
            }
        } catch (IOException e) {
            TDSMain.cu.log.error("IO Error while reading " + USERS_INI, e);
        } catch (Exception e) {
            TDSMain.cu.log.error("Error while reading " + USERS_INI, e);
        }
        if (bufferedReader != null) {
            try {
                bufferedReader.close();
            } catch (IOException e) {
            }
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
            }
        }
        return versionHasChanged;
    }
}
