/*
 * An HTTP server subclass that also sends UPnP event SUBSCRIBE requests to remote hosts, both to
 * start a subscription and to renew one. Each request is wrapped in a Work object and run through
 * the TimeoutWorker, and both Work types share the one HttpClient and executeSubscriptionMethod,
 * which returns the SID response header. Network failures give null, while an HTTP status other
 * than 200 throws UpnpException. Both constructors call init() right after the superclass
 * constructor, so the client and the worker exist before any send method is used.
 */
package be.jalrovan.audiointerface.communicator.io;

import be.jalrovan.audiointerface.communicator.exception.UpnpException;
import be.jalrovan.audiointerface.util.Logger;
import be.jalrovan.audiointerface.util.http.SubscribeMethod;
import be.jalrovan.javahelperclasses.util.concurrent.worker.TimeoutWorker;
import be.jalrovan.javahelperclasses.util.concurrent.worker.Work;
import be.jalrovan.simplehttpserver.ServerListener;
import be.jalrovan.simplehttpserver.SimpleHttpServer;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.params.HttpClientParams;

class UpnpSubscriptionServer extends SimpleHttpServer {

    /**
     * Used both as the HttpClient socket read timeout and as the timeout given to the
     * TimeoutWorker.
     */
    private static final int HTTP_TIMEOUT_MILLIS = 6000;
    private static final int MAXIMUM_THREADS = 4;

    /**
     * Sent as the TIMEOUT header value "Second-600" in both start and renewal requests.
     */
    static final int SUBSCRIPTION_TIMEOUT_SECONDS = 600;

    private HttpClient httpClient;
    private TimeoutWorker timeoutWorker;

    UpnpSubscriptionServer(int port, ServerListener serverListener) throws IOException {
        super(port, serverListener);
        init();
    }

    UpnpSubscriptionServer(ServerListener serverListener) throws IOException {
        super(serverListener);
        init();
    }

    /**
     * The multi-threaded connection manager lets the single HttpClient be shared by the worker
     * threads, which may run requests at the same time.
     */
    private void init() {
        HttpClientParams httpClientParams = new HttpClientParams();
        httpClientParams.setSoTimeout(HTTP_TIMEOUT_MILLIS);
        httpClient = new HttpClient(httpClientParams, new MultiThreadedHttpConnectionManager());
        timeoutWorker = new TimeoutWorker(HTTP_TIMEOUT_MILLIS, MAXIMUM_THREADS);
    }


    /**
     * Returns the new subscription ID, or null if the host did not answer or sent no SID. An
     * UpnpException for a non-200 status, or any exception from the worker, reaches the caller.
     */
    String sendSubscribeRequest(String path, String localPath, String remoteHost, int remotePort, String localHost, int localPort) throws Exception {
        Work subscriptionWork = new SubscriptionStartWork(remoteHost, remotePort, path, localHost, localPort, localPath);

        Object result = timeoutWorker.blockOrTimeout(subscriptionWork);
        return result != null ? (String)result : null;
    }

    /**
     * Renews by sending the existing subscription ID. It returns the ID from the response, or null
     * in the same cases as a new subscription.
     */
    String sendSubscribeRenewalRequest(String path, String remoteHost, int remotePort, String subscriptionID) throws Exception {
        SubscriptionRenewalWork subscriptionWork = new SubscriptionRenewalWork(remoteHost, remotePort, path, subscriptionID);

        Object result = timeoutWorker.blockOrTimeout(subscriptionWork);
        return result == null ? null : (String)result;
    }

    private static SubscribeMethod subscribeMethod(String remoteHost, int remotePort, String path) {
        return new SubscribeMethod("http://" + remoteHost + ":" + remotePort + path);
    }

    /**
     * Runs the request and maps its outcome to a subscription ID. The timeout and connection
     * catches must stay ahead of the IOException catch because both are subclasses of it.
     */
    private String executeSubscriptionMethod(HttpClient httpClient, SubscribeMethod subscribeMethod, String host) throws UpnpException {
        try {
            httpClient.executeMethod(subscribeMethod);
        } catch (SocketTimeoutException e) {
            Logger.warn("Host did not respond to audio event subscription (A)", e);
            return null;

        } catch (ConnectException e) {
            Logger.warn("Host did not respond to audio event subscription (B)", e);
            return null;

        } catch (IOException e) {
            Logger.warn("Error subscribing to remote audio player @ " + host, e);
            return null;

        } catch (Exception e) {
            Logger.warn("Unexpected error subscribing to remote audio player @ " + host, e);
            return null;
        }

        // Any status other than 200, for example 412, is logged and thrown as an UpnpException
        // carrying the status text and code.
        if (subscribeMethod.getStatusCode() != 200) {
            Logger.error("HTTP error " + subscribeMethod.getStatusCode() + " subscribing to remote audio player @ " + host + ": " + subscribeMethod.getStatusText());
            throw new UpnpException(subscribeMethod.getStatusText(), subscribeMethod.getStatusCode());
        }

        // The SID header carries the subscription ID that a renewal must send back.
        Header subscriptionIDHeader = subscribeMethod.getResponseHeader("SID");
        if (subscriptionIDHeader == null) {
            Logger.error("UPnP event subscription renewal failed - UPnP feedback no longer available for host " + host);
            return null;
        }

        String subscriptionID = subscriptionIDHeader.getValue();

        subscribeMethod.releaseConnection();

        return subscriptionID;
    }

    /**
     * Holds the remote host, port and event path that both kinds of request need to build their
     * URL and HOST header.
     */
    private abstract class SubscriptionWork extends Work {

        String remoteHost;
        int remotePort;
        String path;

        SubscriptionWork(String remoteHost, int remotePort, String path) {

            this.remoteHost  = remoteHost;
            this.remotePort  = remotePort;
            this.path  = path;
        }
    }

    private class SubscriptionStartWork extends SubscriptionWork {

        private String localHost;
        private final int localPort;
        private final String localPath;

        SubscriptionStartWork(String remoteHost, int remotePort, String path, String localHost, int localPort, String localPath) {
            super(remoteHost, remotePort, path);
            this.localHost = localHost;
            this.localPort = localPort;
            this.localPath = localPath;
        }

        public Object performWork() throws Exception {
            SubscribeMethod subscribeMethod = subscribeMethod(remoteHost, remotePort, path);
            subscribeMethod.setRequestHeader("HOST", remoteHost + ":" + remotePort);
            subscribeMethod.setRequestHeader("CALLBACK", "<http://" + localHost + ":" + localPort + localPath + ">");
            // NT "upnp:event" marks this as a new subscription. A renewal sends SID instead,
            // together with the TIMEOUT header.
            subscribeMethod.setRequestHeader("NT", "upnp:event");
            subscribeMethod.setRequestHeader("TIMEOUT", "Second-" + SUBSCRIPTION_TIMEOUT_SECONDS);

            try {
                return executeSubscriptionMethod(httpClient, subscribeMethod, remoteHost);
            } finally {
                // The finally block releases the connection on every path, including when
                // executeSubscriptionMethod throws.
                subscribeMethod.releaseConnection();
            }
        }
    }

    private class SubscriptionRenewalWork extends SubscriptionWork {
        private String subscriptionID;

        SubscriptionRenewalWork(String remoteHost, int remotePort, String path, String subscriptionID) {
            super(remoteHost, remotePort, path);
            this.subscriptionID = subscriptionID;
        }

        @Override
        protected Object performWork() throws Exception {
            SubscribeMethod subscribeMethod = subscribeMethod(remoteHost, remotePort, path);

            subscribeMethod.setRequestHeader("HOST", remoteHost + ":" + remotePort);
            subscribeMethod.setRequestHeader("SID", subscriptionID);
            subscribeMethod.setRequestHeader("TIMEOUT", "Second-" + SUBSCRIPTION_TIMEOUT_SECONDS);

            try {
                return executeSubscriptionMethod(httpClient, subscribeMethod, remoteHost);
            } finally {
                subscribeMethod.releaseConnection();
            }
        }
    }
}
