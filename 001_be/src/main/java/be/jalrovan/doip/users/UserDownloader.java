/*
 * Downloads one user's record from the cloud and stores it in the user table. The caller builds it
 * with the table and either the existing local user or null, in which case an empty User is filled
 * instead, and then calls downloadUser. That method records the cloud id before calling start(),
 * because getName and getUrl both read that id. run sends an HTTP GET whose JSON reply the
 * listener writes into mUser, waits on the shared lock, and then either hands mUser to
 * UserTable.updateUser or logs the failure.
 */
package be.jalrovan.doip.users;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.classes.JProsoftRunnableBase;
import be.jalrovan.doip.ethernet.cloud.connection.CloudConnectionFactory;
import be.jalrovan.doip.ethernet.cloud.connection.CloudData;
import be.jalrovan.doip.ethernet.cloud.connection.HttpConnection;
import be.jalrovan.doip.ethernet.cloud.connection.LockObject;
import be.jalrovan.doip.ethernet.cloud.connection.listeners.HttpJsonReplyMessageReceivedListener;
import be.jalrovan.doip.ethernet.cloud.exceptions.CloudCryptoException;
import be.jalrovan.doip.ethernet.cloud.exceptions.CloudNetworkException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class UserDownloader extends JProsoftRunnableBase {

    /**
     * Table that receives the downloaded user through its synchronized updateUser.
     */
    private UserTable mUserTable;
    private long mCloudUserId = 0;
    /**
     * Object the JSON reply is parsed into: the caller's existing user when one exists, so a
     * download updates that instance in place.
     */
    User mUser;

    public UserDownloader(UserTable userTable, User user) {
        mUserTable = userTable;
        if (user == null) {
            mUser = new User();
        } else {
            mUser = user;
        }
    }

    public void run() {
        LockObject lockObject = new LockObject();
        // The listener gets mUser as the object to fill and releases lockObject when the reply has
        // been handled.
        HttpJsonReplyMessageReceivedListener listener = new HttpJsonReplyMessageReceivedListener(getName(), mUser, lockObject);

        synchronized (this) {
            try {
                HttpConnection conn = CloudConnectionFactory.getHttpConnection();
                conn.sendHttpGet(getUrl(), listener);
                // Blocks until the listener releases the lock or the timeout of 30 runs out, so
                // the result check below runs only after a reply or the timeout.
                lockObject.waitLock(30);
            } catch (CloudNetworkException e) {
                TDSMain.cu.log.error("Cloud network exception while downloading user: " + e.getMessage());

            } catch (CloudCryptoException e) {
                TDSMain.cu.log.error("Crypto exception while downloading user: " + e.getMessage());

            } catch (IOException e) {
                TDSMain.cu.log.error("IO exception while downloading user: " + e.getMessage());
            }

        }

        // Network, crypto and IO exceptions above are only logged, so the listener's result alone
        // decides whether the table is updated.
        if (listener.getResult()) {
            mUserTable.updateUser(mUser);
        } else {
            TDSMain.cu.log.error("failed to download user data for: " + mCloudUserId + " (" + listener.getErrorMessage() + ")");
        }
    }

    private URL getUrl() throws MalformedURLException {
        String url = CloudData.getInstance().getUrlHostName(false, null);
        // For example, cloud id 42 gives the host name followed by "installation_user/42/".
        url += "installation_user/" + mCloudUserId + "/";

        return new URL(url);
    }

    protected String getName() {
        return "User downloader; " + mCloudUserId;
    }

    public void downloadUser(long cloudUserId) {
        mCloudUserId = cloudUserId;
        // The id must be set before start(), since run builds its URL and name from it.
        start();
    }
}
