/*
 * Brings the cloud's GUI configuration collection in line with the local configuration list file.
 * Both sides are loaded into Hashtables of IsguiUploadDescription: the local side is parsed from
 * the list file, and the remote side comes from a GET whose asynchronous reply is awaited on the
 * shared LockObject. matchLocalAndRemoteKeys pairs local keys with remote keys. A matched local
 * entry is then updated against its remote entry, an unmatched local entry is posted as new, and a
 * remote entry that no local key points to is marked for delete. If the local file cannot be read
 * or parsed, nothing is sent.
 */
package be.jalrovan.doip.ethernet.cloud.connection;

import be.jalrovan.TDSCentrale;
import be.jalrovan.TDSMain;
import be.jalrovan.doip.ethernet.cloud.connection.file.IsguiUploadDescription;
import be.jalrovan.doip.ethernet.cloud.connection.listeners.HttpJsonReplyMessageReceivedListener;
import be.jalrovan.doip.ethernet.cloud.exceptions.CloudCryptoException;
import be.jalrovan.doip.ethernet.cloud.exceptions.CloudNetworkException;
import be.jalrovan.doip.exceptions.NbtParseException;
import be.jalrovan.doip.json.JSonReadWritable;
import be.jalrovan.doip.json.JSonReadableGenerator;
import be.jalrovan.doip.json.JSonReadableList;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class is used to synchronize the isgui list with the one of the cloud
 */
class IsguiUploader {

    /**
     * A file name inside the gui_files directory, not a full path.
     */
    private final String configurationsListFileName;
    /**
     * Read once at construction, then used both for the list URL and for every per-entry request.
     */
    private String baseHostname;

    /**
     * Setup the isgui uploader
     *
     * @param isguiList name of the configurations list file
     */
    public IsguiUploader(String isguiList) {
        baseHostname = CloudData.getInstance().getHttpHost();
        this.configurationsListFileName = isguiList;
    }

    /**
     * Uploads the local isgui files to the cloud
     */
    void uploadIsguiData(HttpConnection httpConnection, LockObject lockObject) throws CloudCryptoException, MalformedURLException, IOException {

        try {
            // Read or parse errors are logged and stop this sync, so no remote configuration is
            // marked for delete because its local entry was not read.
            Hashtable localFiles = getLocalIsguiConfigurations();
            if (localFiles == null)
                return;
            Hashtable remoteFiles = getRemoteIsguiConfigurations(httpConnection, lockObject);

            // Maps each local key to a remote key; local keys missing from this map count as new.
            Hashtable keymap = matchLocalAndRemoteKeys(remoteFiles, localFiles);

            Enumeration i = localFiles.keys();
            while (i.hasMoreElements()) {
                Object localKey = i.nextElement();
                IsguiUploadDescription localDescription = (IsguiUploadDescription) localFiles.get(localKey);
                Object remoteKey = keymap.get(localKey);
                if (remoteKey != null) {

                    IsguiUploadDescription remoteDescription = (IsguiUploadDescription) remoteFiles.get(remoteKey);
                    localDescription.evaluateUpdate(httpConnection, baseHostname, lockObject, remoteDescription);

                } else {
                    localDescription.postConfiguration(httpConnection, baseHostname, lockObject);
                }
            }
            i = remoteFiles.keys();
            while (i.hasMoreElements()) {
                Object remoteKey = i.nextElement();
                // contains checks the values, that is the remote keys already claimed by some
                // local entry.
                if (!keymap.contains(remoteKey)) {
                    IsguiUploadDescription remoteDescription = (IsguiUploadDescription) remoteFiles.get(remoteKey);
                    remoteDescription.markForDelete(httpConnection, baseHostname, lockObject);
                }
            }
        } catch (CloudNetworkException e) {
            TDSMain.cu.log.error("Error while synchronizing configurations with cloud." + e.getMessage());
        }
    }

    /**
     * Tries to match the remote and local isgui keys
     */
    private Hashtable matchLocalAndRemoteKeys(Hashtable remoteFiles, Hashtable localFiles) {
        Hashtable table = new Hashtable();

        Enumeration i = localFiles.keys();
        while (i.hasMoreElements()) {
            Object localKey = i.nextElement();
            // An empty remote side gives an empty table, so every local entry gets posted.
            if (remoteFiles.size() == 0) {
                return table;
            } else if (remoteFiles.containsKey(localKey)) {
                table.put(localKey, localKey);
            } else if (remoteFiles.size() == 1 && localFiles.size() == 1) {
                table.put(localKey, remoteFiles.keys().nextElement());
            }
        }

        if (table.size() == localFiles.size() || table.size() == remoteFiles.size()) {
            return table;
        }

        TDSMain.cu.log.warn("Cloud and local configurations do not match, trying to resolve by name");

        i = localFiles.keys();
        while (i.hasMoreElements()) {
            Object localKey = i.nextElement();
            if (!table.containsKey(localKey)) {
                IsguiUploadDescription localDescription = (IsguiUploadDescription) localFiles.get(localKey);

                Enumeration j = remoteFiles.keys();
                while (j.hasMoreElements()) {
                    Object remoteKey = j.nextElement();
                    IsguiUploadDescription remoteDescription = (IsguiUploadDescription) remoteFiles.get(remoteKey);

                    // The contains check keeps a remote key already used as a value from being
                    // given to a second local key.
                    if (remoteDescription.getDisplayName().equals(localDescription.getDisplayName()) && !table.contains(remoteKey)) {
                        table.put(localKey, remoteKey);
                    }

                }
            }
        }


        if (table.size() == localFiles.size() || table.size() == remoteFiles.size()) {
            return table;
        }

        TDSMain.cu.log.warn("Cloud and local configurations do not match, trying to resolve by index");

        // Each still unmatched local key is paired with a remote key not yet taken as a value,
        // following Hashtable enumeration order rather than file or server order.
        i = localFiles.keys();
        while (i.hasMoreElements()) {
            Object localKey = i.nextElement();
            if (!table.containsKey(localKey)) {
                Enumeration j = remoteFiles.keys();
                while (j.hasMoreElements()) {
                    Object remoteKey = j.nextElement();
                    if (!table.contains(remoteKey)) {
                        table.put(localKey, remoteKey);
                    }

                }
            }
        }

        // Unmatched local keys are left out (Hashtable accepts no null values), so they get posted as new
        return table;
    }

    /**
     * List the cloud isgui collection
     */
    private Hashtable getRemoteIsguiConfigurations(HttpConnection httpConnection, LockObject lockObject) throws CloudCryptoException, CloudNetworkException, MalformedURLException, IOException {
        IsguiDescriptionList isguiDescriptionList = new IsguiDescriptionList();
        HttpJsonReplyMessageReceivedListener listener = new HttpJsonReplyMessageReceivedListener("getting remote configurations", isguiDescriptionList, lockObject);
        // The listener receives the same LockObject. waitLock returns on a release, a 30-second
        // timeout or an interrupt, and getResult is checked afterwards in every case.
        synchronized (this) {
            httpConnection.sendHttpGet(isguiDescriptionList.getUrl(), listener);
            lockObject.waitLock(30);
        }
        if (listener.getResult()) {
            return isguiDescriptionList.getHashtable();
        } else {
            // Any false result becomes a CloudNetworkException, which uploadIsguiData catches and
            // logs.
            throw new CloudNetworkException("Error while getting remote configurations: " + listener.getErrorMessage(), null);
        }
    }

    /**
     * Lists the local iSGUI collection
     */
    private Hashtable getLocalIsguiConfigurations() {
        // Expected file layout: a line "TT", then one entry per line with fields split by ';',
        // then a closing "TT" line. Entries are keyed by getProsoftId. Failures are logged and
        // never thrown; they give null.
        BufferedReader df = null;
        boolean endofFile = false;

        // Keyed by getProsoftId, so a later line with the same id replaces the earlier entry.
        Hashtable result = new Hashtable();

        try {
            InputStream fr = TDSCentrale.openInputStream("/jalrovan/httpdir/gui_files/", configurationsListFileName);
            df = new BufferedReader(new InputStreamReader(fr, "UTF-8"));


            String line = df.readLine();

            // An empty file makes line null. The resulting NullPointerException is caught as a
            // RuntimeException, and the method returns null.
            if (!line.trim().equals("TT")) {
                throw new NbtParseException("Invalid start of file");
            }

            // If the closing TT line is missing, readLine returns null, the loop ends with
            // endofFile false, and the check below rejects the file.
            while (((line = df.readLine()) != null) || endofFile) {

                if (line.trim().equals("TT")) {
                    endofFile = true;
                    break;
                }

                String[] parts = line.split(";");
                IsguiUploadDescription description;

                String guiFileName = parts[0];

                // The field count picks the format. With 1–2 fields, the index is result.size() +
                // 1 (the third accepted entry gets 3), the type is 15101 and the time is now. With
                // 3 fields, the layout is name;time;index and the type is 15101.
                if (parts.length < 3) {
                    //
                    // version 1
                    //
                    description = new IsguiUploadDescription(openFileStream(guiFileName),
                            "/jalrovan/httpdir/gui_files/" + guiFileName + ".gui", guiFileName, result.size() + 1, 15101, System.currentTimeMillis());

                } else if (parts.length < 4) {
                    //
                    // version 2
                    //
                    description = new IsguiUploadDescription(openFileStream(guiFileName),
                            guiFileName, "/jalrovan/httpdir/gui_files/" + guiFileName + ".gui", Integer.parseInt(parts[2]), 15101, Long.parseLong(parts[1]));

                } else {
                    //
                    // version 3+
                    //
                    int tdsnumber = Integer.parseInt(parts[3]);

                    // Version 3+ lines use name;time;index;type;path. Types other than these three
                    // are skipped and not counted in result.size(). A line with exactly four
                    // fields fails at parts[4], which makes the whole parse return null.
                    if (tdsnumber != 15101 && tdsnumber != 15102 && tdsnumber != 16020) {
                        continue;
                    }

                    description = new IsguiUploadDescription(openFileStream(parts[4]),
                            guiFileName, guiFileName, Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), Long.parseLong(parts[1]));
                }

                result.put(description.getProsoftId(), description);
            }

            if (!endofFile) {
                throw new NbtParseException("Invalid end of file");
            }
        } catch (NbtParseException n) {
            TDSMain.cu.log.critical("Failed to correctly parse configurations: " + n.getMessage());
            return null;
        } catch (IOException e0) {
            TDSMain.cu.log.critical("Failed to read configurations", e0);
            return null;
        } catch (RuntimeException e1) {
            TDSMain.cu.log.critical("Failed to correctly parse configurations", e1);
            return null;
        } finally {
            if (df != null) {
                try {
                    df.close();
                } catch (IOException e) {
                }
            }
        }

        return result;
    }

    /**
     * Gets the contents of an iSGUI
     */
    private InputStream openFileStream(String fullFilePath) throws FileNotFoundException {
        // The argument is passed on unchanged: the bare GUI name for version 1 and 2 lines, and
        // the path field for version 3+ lines.
        return TDSCentrale.openInputStream(fullFilePath);
    }

    /**
     * The JSON List containing all the iSGUI descriptors
     */
    private class IsguiDescriptionList extends JSonReadableList {
        @Override
        protected JSonReadableGenerator getJSonReadableGenerator() {
            return new JSonReadableGenerator() {
                @Override
                public JSonReadWritable generateInstance() {
                    return new IsguiUploadDescription();
                }
            };
        }

        @Override
        public URL getUrl() throws MalformedURLException {
            String url = CloudData.getInstance().getUrlHostName(true, baseHostname) + "configuration/";

            return new URL(url);
        }
    }
}
