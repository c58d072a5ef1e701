/*
 * Brings the cloud's groups and then its users in line with the local tables. For each kind it
 * fetches the remote list over HTTP and waits on the shared LockObject for the reply. Local
 * entries found remotely are evaluated for update, and missing ones are posted. Remote entries
 * absent locally are marked for delete. Matching relies on an entry's hashCode being the key under
 * which its table holds it.
 */
package be.jalrovan.doip.users;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.ethernet.cloud.connection.CloudData;
import be.jalrovan.doip.ethernet.cloud.connection.HttpConnection;
import be.jalrovan.doip.ethernet.cloud.connection.LockObject;
import be.jalrovan.doip.ethernet.cloud.connection.listeners.HttpJsonReplyMessageReceivedListener;
import be.jalrovan.doip.ethernet.cloud.exceptions.CloudCryptoException;
import be.jalrovan.doip.ethernet.cloud.exceptions.CloudNetworkException;
import be.jalrovan.doip.json.JSonReadWritable;
import be.jalrovan.doip.json.JSonReadableGenerator;
import be.jalrovan.doip.json.JSonReadableList;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Synchronizes the groups and users of the user table with the cloud, keyed by their prosoft id.
 */
public class UserTableUploader {

    private final Hashtable<Integer, Group> groups;
    private final Hashtable<Integer, User> users;
    /**
     * Taken once at construction and used for every URL built here, including the list fetch.
     */
    private final String baseHostname;

    UserTableUploader(Hashtable<Integer, Group> groups, Hashtable<Integer, User> users) {
        this.groups = groups;
        this.users = users;
        baseHostname = CloudData.getInstance().getHttpHost();
    }

    /**
     * Groups go first, because users refer to them. Matching remote entries are updated when they
     * differ, missing ones are posted, and remote entries with no local id are marked for delete.
     */
    public void uploadUserTable(HttpConnection httpConnection, LockObject lockObject) throws CloudCryptoException, MalformedURLException, IOException {
        // A CloudNetworkException from the group pass ends the run before the user pass, and it is
        // only logged. Crypto and IO errors reach the caller.
        try {
            synchronize(httpConnection, lockObject, groups, Group.URL_GROUP_PATH);
            synchronize(httpConnection, lockObject, users, User.URL_USER_PATH);
        } catch (CloudNetworkException e) {
            TDSMain.cu.log.error("Error while synchronizing users with cloud." + e.getMessage());
        }
    }

    private void synchronize(HttpConnection httpConnection, LockObject lockObject, Hashtable<Integer, ? extends UserGroupBase> local, String path) throws CloudCryptoException, CloudNetworkException, IOException {
        UserGroupList remoteList = new UserGroupList(path);
        HttpJsonReplyMessageReceivedListener listener = new HttpJsonReplyMessageReceivedListener("getting remote " + path, remoteList, lockObject);
        // Sending and waiting happen under this object's monitor, so concurrent calls on one
        // uploader take turns on the shared lockObject.
        synchronized (this) {
            httpConnection.sendHttpGet(remoteList.getUrl(), listener);
            lockObject.waitLock(30);
        }
        // A false result throws before any local entry is touched, so nothing is posted or deleted
        // on a failed fetch.
        if (!listener.getResult()) {
            throw new CloudNetworkException("Error while getting remote " + path + ": " + listener.getErrorMessage(), null);
        }
        Hashtable remote = remoteList.getHashtable();

        for (Enumeration<? extends UserGroupBase> i = local.elements(); i.hasMoreElements(); ) {
            UserGroupBase localEntry = i.nextElement();
            // A local entry with hashCode 12 is matched to the remote entry stored under key 12.
            UserGroupBase remoteEntry = (UserGroupBase) remote.get(new Integer(localEntry.hashCode()));
            if (remoteEntry != null) {
                localEntry.evaluateUpdate(httpConnection, baseHostname, lockObject, remoteEntry);
            } else {
                localEntry.postUserGroupBase(httpConnection, baseHostname, lockObject);
            }
        }
        // Entries just posted are not in this remote snapshot, so this pass cannot mark them for
        // delete.
        for (Enumeration i = remote.elements(); i.hasMoreElements(); ) {
            UserGroupBase remoteEntry = (UserGroupBase) i.nextElement();
            // This checks the local table's keys, not its entries' hashCodes, so both must agree
            // for the two passes to pair the same entries.
            if (!local.containsKey(new Integer(remoteEntry.hashCode()))) {
                remoteEntry.markForDelete(httpConnection, baseHostname, lockObject);
            }
        }
    }

    /**
     * The JSON list of the users or groups in the cloud
     */
    private class UserGroupList extends JSonReadableList {
        /**
         * Selects both the element type created while parsing and the URL fetched.
         */
        private final String path;

        UserGroupList(String path) {
            this.path = path;
        }

        @Override
        protected JSonReadableGenerator getJSonReadableGenerator() {
            return new JSonReadableGenerator() {
                @Override
                public JSonReadWritable generateInstance() {
                    // Any path other than User.URL_USER_PATH, including the group path, yields
                    // Group instances.
                    return path.equals(User.URL_USER_PATH) ? new User() : new Group();
                }
            };
        }

        @Override
        public URL getUrl() throws MalformedURLException {
            // Built on each call from the host for baseHostname followed by the path, for example
            // the host followed by Group.URL_GROUP_PATH.
            return new URL(CloudData.getInstance().getUrlHostName(true, baseHostname) + path);
        }
    }
}
