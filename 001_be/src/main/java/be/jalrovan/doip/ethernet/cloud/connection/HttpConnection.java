/*
 * Defines the HTTP transport that the cloud sync code talks through, and the shared sync sequence
 * built on it. Subclasses supply the three send methods; each hands its reply to a listener
 * callback instead of returning it. uploadHttpData drives one sync pass: optionally the user
 * table, optionally the GUI configurations, then always the JProsoft version and the cloud
 * subscriptions. It passes itself and a LockObject to the uploaders, so they can send requests and
 * wait for the asynchronous replies. Logging and the user, license and table objects all come from
 * the global TDSMain.cu.
 */
package be.jalrovan.doip.ethernet.cloud.connection;

import be.jalrovan.ApplicationProperties;
import be.jalrovan.TDSMain;
import be.jalrovan.doip.ethernet.cloud.connection.listeners.HttpReplyMessageReceivedListener;
import be.jalrovan.doip.ethernet.cloud.exceptions.CloudCryptoException;
import be.jalrovan.doip.ethernet.cloud.exceptions.CloudNetworkException;
import be.jalrovan.doip.json.JSonReadWritable;
import be.jalrovan.doip.json.exceptions.UnexpectedTokenException;
import be.jalrovan.doipsecprotocol.DoIPSec;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import be.jalrovan.securedoipclient.event.HttpMessageEvent;
import be.jalrovan.securedoipclient.event.listeners.HttpMessageReceivedListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public abstract class HttpConnection {

    /**
     * The method byte is one of the DoIPSec.HTTP method constants, as method_PUT is used below;
     * the reply reaches the caller only through the listener.
     */
    abstract public void sendJsonHttpData(URL url, byte method, JSonReadWritable readableBody, HttpMessageReceivedListener listener) throws CloudCryptoException, IOException, CloudNetworkException;

    abstract public void putBinaryData(URL url, byte[] data, HttpReplyMessageReceivedListener listener) throws CloudCryptoException, IOException, CloudNetworkException;

    abstract public void sendHttpGet(URL url, HttpMessageReceivedListener listener) throws CloudCryptoException, IOException, CloudNetworkException;

    /**
     * An exception from the user or GUI step propagates and skips the version and subscription
     * steps; with both flags false only those last two steps run.
     */
    void uploadHttpData(LockObject lockObject, boolean syncUsers, boolean syncGuis) throws CloudCryptoException, MalformedURLException, IOException {


        if (syncUsers) {
            TDSMain.cu.log.info("Syncing users to Cloud");
            TDSMain.cu.userTable.getUserTableUploader().uploadUserTable(this, lockObject);
        }

        if (syncGuis) {
            TDSMain.cu.log.info("Syncing GUIs to Cloud");
            // The list file name is fixed here; IsguiUploader reads it from the gui_files
            // directory.
            IsguiUploader isguiUploader = new IsguiUploader("iSGUI_V3.txt");
            isguiUploader.uploadIsguiData(this, lockObject);
        }

        TDSMain.cu.log.info("Syncing JProsoft version to cloud");
        putCurrentJProsoftVersionToCloud();
        TDSMain.cu.mLicManager.getCloudSubscriptions();
    }

    /**
     * Puts the JProsoft version to the cloud
     */
    public void putCurrentJProsoftVersionToCloud() throws CloudCryptoException, IOException {
        URL url;
        try {
            // The host comes from getUrlHostName(false, null). A malformed URL is logged and
            // nothing is sent.
            url = new URL(CloudData.getInstance().getUrlHostName(false, null) + "central_unit/version/");
        } catch (MalformedURLException e) {
            TDSMain.cu.log.error("Couldn't get location to put Prosoft version to Cloud", e);
            return;
        }
        try {
            // The request body is a JSON object holding only the jprosoftVersion field. The read
            // hook stays empty because no reply data is parsed into this object.
            HttpConnection.this.sendJsonHttpData(url, DoIPSec.HTTP.method_PUT, new JSonReadWritable() {
                @Override
                protected void writeFieldsToJson(JsonGenerator jg) throws JsonGenerationException, IOException {
                    jg.writeStringField("jprosoftVersion", ApplicationProperties.version);
                }

                @Override
                public void readFieldFromJsonParser(String name, JsonParser jp) throws IOException, UnexpectedTokenException {
                }
            }, new HttpMessageReceivedListener() {
                @Override
                public void httpMessageReceived(HttpMessageEvent httpMessageEvent) {
                    // Only status 200 counts as success; any other code is logged together with
                    // the reply body.
                    if (httpMessageEvent.getData().getStatusCode() != 200) {
                        TDSMain.cu.log.error("Couldn't put Prosoft version to Cloud: " + httpMessageEvent.getData().getStatusCode() + ", " + httpMessageEvent.getData().getData());
                    } else {
                        TDSMain.cu.log.info("JProsoft version " + ApplicationProperties.version + " has been uploaded to the cloud");
                    }
                }
            });

        } catch (CloudNetworkException e) {
            TDSMain.cu.log.error("Couldn't put Prosoft version to Cloud (" + e.getMessage() + ")");
        }
    }

    /**
     * Returns the public IP address of the current Router.
     */
    public String getPublicIp() {
        BufferedReader in = null;
        String ip = null;

        try {
            URL checkIp = new URL("http://checkip.example");
            URLConnection conn = checkIp.openConnection();
            in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            // Only the first line of the reply is taken as the address.
            ip = in.readLine(); //you get the IP as a String
            in.close();
            TDSMain.cu.log.info("Router has public IP " + ip);
            return ip;
        } catch (MalformedURLException e) {
            TDSMain.cu.log.error("Failed to get public IP");
        } catch (IOException e) {
            TDSMain.cu.log.error("Failed to get public IP");
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // Ignore.
                }
            }

        }

        // Reached only after a caught failure, so ip is still null here.
        return ip;
    }
}
