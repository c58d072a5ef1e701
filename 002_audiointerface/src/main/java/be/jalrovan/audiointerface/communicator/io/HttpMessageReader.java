/*
 * Subscribes to UPnP event endpoints on audio hosts, keeps those subscriptions alive and turns
 * incoming event notifications into a queue that readMessage drains. subscribeToPushNotifications
 * subscribes a host to the per-node endpoints and, while no control point is set, also to the
 * system endpoint. It stores each returned subscription ID in a map keyed by host, then starts the
 * renewal thread if none is running. The renewal thread wakes every 198 seconds and renews the
 * stored subscriptions. It drops hosts that fail with a UPnP error or whose retry count passes
 * two, and moves the system subscription to another host when the control point is gone. The
 * embedded subscription server calls back on its own thread, adding envelopes to the shared
 * messages list and waking readers; close stops the worker and releases any reader blocked in
 * readMessage.
 */
package be.jalrovan.audiointerface.communicator.io;

import be.jalrovan.audiointerface.communicator.exception.UpnpException;
import be.jalrovan.audiointerface.communicator.io.data.EventInputData;
import be.jalrovan.audiointerface.communicator.io.data.SubscriptionStoppedCallback;
import be.jalrovan.audiointerface.communicator.io.data.SubscriptionSuccessCallback;
import be.jalrovan.audiointerface.message.Message;
import be.jalrovan.audiointerface.util.Logger;
import be.jalrovan.simplehttpserver.ServerListener;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Http Subscription events handler. Takes care of the initial subscription, the renewal and of
 * queueing the result messages.
 */
public class HttpMessageReader implements MessageReader {

    /**
     * Holds one live subscription: the event path, host and port it was made on, and the ID the
     * host returned, which each renewal request must quote. retryCount counts consecutive failed
     * renewals; renewSubscription raises it on failure and sets it back to 0 on success.
     */
    private static class Subscription {
        String path, host, subscriptionID;
        int port;
        int retryCount = 0;

        Subscription(String path, String host, int port, String subscriptionID) {
            this.path = path;
            this.host = host;
            this.port = port;
            this.subscriptionID = subscriptionID;
        }

        void incrementRetryCount() {
            retryCount++;
        }

        int getRetryCount() {
            return retryCount;
        }

        void resetRetryCount() {
            retryCount = 0;
        }

        void decrementRetryCount() {
            retryCount--;
        }
    }

    /**
     * Called by the subscription server for each incoming event notification; builds an envelope
     * addressed to the sending host with the raw body as EventInputData, adds it under the
     * messages lock and wakes any thread waiting in readMessage.
     */
    private class SubscriptionListener implements ServerListener {
        @Override
        public void messageReceived(String host, String uri, String method, Properties header, byte[] data) {
            // Decoded with the platform default charset; this text is only used as the envelope's
            // string form.
            final String dataAsString = new String(data);
            final SerializedMessageEnvelope serializedMessageEnvelope = new SerializedMessageEnvelope(new Address(host), new EventInputData(data), Message.class, null, dataAsString);
            synchronized (messages) {
                messages.add(serializedMessageEnvelope);
                messages.notifyAll();
            }
        }
    }

    /**
     * Renewal worker, takes care of repeating subscriptions after the interval specified. Will also
     * check to see that at least one subscription receiver remains, otherwise it will get a new control point
     */
    private class SubscriptionRenewalRunner implements Runnable {
        SubscriptionRenewalRunner(long checkInterval) {

        }

        @Override
        public void run() {
            try {
                // Also set by startRenewalSubscriptionService before this thread starts, so no
                // second worker is started. It is cleared again in the finally block.
                subscriptionRenewalRunning = true;
                while (!stopped) {
                    // Wait for 198 seconds
                    try {
                        Thread.sleep(((99 * 2) * 1000L));
                    } catch (InterruptedException e) {
                        // do nothing
                    }
                    if (stopped) {
                        return;
                    }
                    // Renewal works on a snapshot, because removeSubscriptions and
                    // storeSubscription can change the map while renewal is iterating.
                    Map.Entry[] copy = getCopyOfSubscriptions();
                    renewSubscriptions(copy);
                    // Once every host has been dropped the worker ends; the finally block clears
                    // the control point and the running flag, so the next
                    // subscribeToPushNotifications call can start a new worker.
                    if (subscriptions.isEmpty()) {
                        return;
                    }
                    // Check to see if we have a valid control point
                    if (controlPointHost == null || !subscriptions.containsKey(controlPointHost)) {
                        // Reached when no control point was ever set or its host was removed
                        // during renewal; the system subscription is then retried on the remaining
                        // hosts in key order.
                        moveToNextValidControlPoint();
                    }
                }
            } catch (Exception ex) {
                // Any unexpected failure ends the worker; the finally block still resets its state
                // so a later subscription can start a new one.
                Logger.error("Unexpected problem occurred in the renewal worker", ex);
            } finally {
                controlPointHost = null;
                subscriptionRenewalRunning = false;
            }
        }
    }

    /**
     * Endpoints subscribed on one host only, the control point, instead of on every host.
     */
    private static final String[] SINGLE_SUBSCRIPTION_ENDPOINTS = new String[]{
            "/ZoneGroupTopology/Event",
    };

    /**
     * Endpoints subscribed on every host passed to subscribeToPushNotifications.
     */
    private static final String[] PER_NODE_ENDPOINTS = new String[]{
            "/MediaRenderer/RenderingControl/Event",
            "/MediaRenderer/AVTransport/Event",
   };


    private final SubscriptionSuccessCallback subscriptionSuccessCallback;
    private final int remotePort;
    private final String myIp;
    /**
     * Received event envelopes in arrival order; also the monitor that readMessage waits on and
     * that the listener and close notify.
     */
    private final LinkedList messages;
    private UpnpSubscriptionServer upnpSubscriptionServer;
    /**
     * Host that holds the system subscription; null until one succeeds, and set back to null
     * whenever the renewal worker ends.
     */
    private String controlPointHost;
    /**
     * Maps host name to a list of its Subscription objects, sorted by host; writes happen while
     * synchronized on the map itself.
     */
    private final Map subscriptions;
    /**
     * Volatile because close sets it on the caller's thread while the renewal and reading threads
     * poll it.
     */
    private volatile boolean stopped;
    /**
     * True while a renewal worker exists; checked in the synchronized
     * startRenewalSubscriptionService so a second worker is not started while it is set.
     */
    private boolean subscriptionRenewalRunning;
    private SubscriptionStoppedCallback subscriptionStoppedCallback;
    private Thread renewalServiceThread;

    public HttpMessageReader(int localUpnpPort, int remotePort, String myIp, SubscriptionSuccessCallback subscriptionSuccessCallback, SubscriptionStoppedCallback subscriptionStoppedCallback) {
        Logger.disableApacheLogging();
        this.remotePort = remotePort;
        this.myIp = myIp;
        messages = new LinkedList();
        this.subscriptionStoppedCallback = subscriptionStoppedCallback;
        this.subscriptionSuccessCallback = subscriptionSuccessCallback;
        // Create the Upnp event server
        try {
            // Tries the requested local port first; if binding fails a random port is used, and if
            // that also fails the field stays null.
            this.upnpSubscriptionServer = new UpnpSubscriptionServer(localUpnpPort, new SubscriptionListener());
        } catch (IOException e) {
            Logger.warn("UPnP subscription server couldn't be sstarted, starting new one on random port", e);
            try {
                this.upnpSubscriptionServer = new UpnpSubscriptionServer(new SubscriptionListener());
            } catch (IOException e1) {
                Logger.error("Unexpected error binding UPnP subscription server to random port", e1);
            }
        }
        this.subscriptions = new TreeMap();
    }

    @Override
    public void close() {
        // Set before the interrupt so the renewal thread, woken early from its sleep, sees it and
        // returns.
        stopped = true;
        if (renewalServiceThread != null) {
            renewalServiceThread.interrupt();
        }
        if (upnpSubscriptionServer != null) {
            upnpSubscriptionServer.stop();
        }
        // Wake up the HttpMessageReader main thread
        synchronized (messages) {
            // A thread blocked in readMessage wakes, sees stopped and returns null.
            messages.notifyAll();
        }
    }

    /**
     * Copies the host entries while holding the lock so callers can iterate, and make network
     * calls, without holding it.
     */
    private Map.Entry[] getCopyOfSubscriptions() {
        Map.Entry[] copy;
        synchronized (subscriptions) {
            copy = new Map.Entry[subscriptions.size()];
            subscriptions.entrySet().toArray(copy);
        }
        return copy;
    }

    /**
     * Gives the system subscription to the first host, in sorted key order, that accepts it and
     * makes that host the control point; if none accepts, controlPointHost is left unchanged and
     * the next cycle tries again.
     */
    private void moveToNextValidControlPoint() {
        try {
            String[] hosts = new String[subscriptions.size()];
            synchronized (subscriptions) {
                subscriptions.keySet().toArray(hosts);
            }
            for (String host : hosts) {
                boolean systemSubscriptionResult = performSingleSubscriptions(host);
                if (systemSubscriptionResult) {
                    controlPointHost = host;
                    return;
                }
            }
        } catch (Exception ex) {
            Logger.error("Failed to move system subscriptions to next valid host", ex);
        }
    }

    /**
     * Subscribes the host to each per-node endpoint in order and stores each result, all or
     * nothing: on any failure the host's stored entries are removed and false is returned. A host
     * already in the map gets no request and false.
     */
    private boolean performPerNodeSubscriptions(String host) {
        if (subscriptions.containsKey(host)) {
            // Subscription exists for this host, the renewal worker keeps it alive
            Logger.warn("Already found active subscription for host " + host);
            return false;
        }
        for (String endpoint : PER_NODE_ENDPOINTS) {
            String subscriptionID = null;
            try {
                subscriptionID = upnpSubscriptionServer.sendSubscribeRequest(endpoint, endpoint, host, remotePort, myIp, upnpSubscriptionServer.getPort());
            } catch (Exception ex) {
                // Connection error occurred
                Logger.error("Failed to subscribe to host " + host + " on endpoint " + endpoint);
                // Endpoints stored before the failing one are discarded, so the host can be retried.
                discardSubscriptions(host);
                return false;
            }
            if (!storeSubscription(subscriptionID, endpoint, host, remotePort)) {
                discardSubscriptions(host);
                return false;
            }
            Logger.info("Subscribed to node endpoint " + endpoint + " for host " + host);
        }
        return true;
    }

    /**
     * Drops the host's list without calling subscriptionStoppedCallback, unlike
     * removeSubscriptions.
     */
    private void discardSubscriptions(String host) {
        synchronized (subscriptions) {
            subscriptions.remove(host);
        }
    }

    /**
     * Stores the system subscriptions in the same host's list, so they are renewed and removed
     * together with its per-node ones. Unlike the per-node case, entries stored before a failing
     * endpoint are kept.
     */
    private boolean performSingleSubscriptions(String host) {
        for (String endpoint : SINGLE_SUBSCRIPTION_ENDPOINTS) {
            String subscriptionID;
            try {
                subscriptionID = upnpSubscriptionServer.sendSubscribeRequest(endpoint, endpoint, host, remotePort, myIp, upnpSubscriptionServer.getPort());
            } catch (Exception ex) {
                // Connection error occurred
                Logger.error("Failed to subscribe to control point " + host + " on endpoint " + endpoint);
                return false;
            }
            if (!storeSubscription(subscriptionID, endpoint, host, remotePort)) {
                return false;
            }
            Logger.info("Subscribed to system endpoint" + endpoint + " for host " + host);
        }
        return true;
    }

    @Override
    public SerializedMessageEnvelope readMessage() {
        // Blocks until an event is queued or close is called and returns events oldest first; once
        // stopped it returns null even if events are still queued.
        synchronized (messages) {
            // Skip if we have no new subscription events
            while (messages.isEmpty() && !stopped) {
                try {
                    messages.wait();
                } catch (InterruptedException e) {
                    // Do nothing, catch the thread being stopped
                }
            }
            if (!stopped) {
                return (SerializedMessageEnvelope) messages.remove(0);
            }
        }
        return null;
    }

    /**
     * Renews host by host; a host whose renewal throws unexpectedly is removed and reported, and
     * the loop goes on with the next host.
     */
    private void renewSubscriptions(Map.Entry[] copy) {
        for (Map.Entry e : copy) {
            try {
                renewSubscriptionsForHost(e);
            } catch (Exception ex) {
                Logger.error("Unexpected error occurred to renew subscription for host " + e.getKey());
                removeSubscriptions((String) e.getKey());
            }
        }
    }

    private boolean renewSingleSubscriptionWithRetry(Subscription s) throws UpnpException {
        boolean subscriptionRenewed = renewSubscription(s);
        // If the renewal was a success
        if (s.getRetryCount() == 0) {
            return subscriptionRenewed;
        }
        // Else the retry mechanism will kick in
        try {
            Thread.sleep(3000L);
        } catch (InterruptedException e) {
            // Do nothing
        }
        if (stopped) {
            // We are stopping the server, don't bother renewing the subscriptions
            return false;
        }
        subscriptionRenewed = renewSubscription(s);
        if (s.getRetryCount() != 0) {
            s.decrementRetryCount();
        }
        return subscriptionRenewed;
    }

    /**
     * Renews the host's subscriptions in list order. A failed renewal ends this host's turn for
     * the cycle and leaves later entries for the next cycle; a retry count above 2 removes the
     * whole host. Example: three cycles in a row failing on one endpoint take its count to 1, 2,
     * 3, and the third removes the host; any success in between resets it to 0.
     */
    private void renewSubscriptionsForHost(Map.Entry e) {
        try {
            Subscription s = null;
            for (Iterator i = ((List) (e.getValue())).iterator(); i.hasNext(); ) {
                s = (Subscription) i.next();
                if (stopped) {
                    // We are stopping the server, don't bother renewing the subscriptions
                    return;
                }
                boolean subscriptionSuccess = renewSubscription(s);
                if (s.retryCount > 2) {
                    removeSubscriptions((String) e.getKey());
                    return;
                }
                if (!subscriptionSuccess) {
                    Logger.warn("Subscriptions to renew for host " + e.getKey() + " failed on endpoint " + s.path + ". retry count =  " + s.retryCount);
                    return;
                }
            }
        } catch (UpnpException stex) {
            Logger.error("Player returned with a upnp exception. errorcode = " + stex.getErrorCode());
            // This subscription for this player is toast. Disable it.
            removeSubscriptions((String) e.getKey());
        }
    }

    /**
     * Sends a renewal for the stored ID. A null reply or any non-UPnP exception counts as a
     * failure and raises the retry count; a UpnpException goes to the caller, which removes the
     * host.
     */
    private boolean renewSubscription(Subscription s) throws UpnpException {
        try {
            String subscriptionID = upnpSubscriptionServer.sendSubscribeRenewalRequest(s.path, s.host, s.port, s.subscriptionID);
            if (subscriptionID == null) {
                Logger.warn("Renewal subscription " + s.subscriptionID + " failed for host " + s.host + " for event source " + s.path + " on retry count " + s.getRetryCount());
                s.incrementRetryCount();
                return false;
            }
            s.resetRetryCount();
        } catch (UpnpException e) {
            throw e;
        } catch (Exception e) {
            Logger.warn("Renewal subscription " + s.subscriptionID + " failed for host " + s.host + " for event source " + s.path + " on retry count " + s.getRetryCount());
            s.incrementRetryCount();
            return false;
        }
        return true;
    }

    /**
     * Removes all of the host's subscriptions, including a system one, and tells
     * subscriptionStoppedCallback, all while holding the map lock.
     */
    private void removeSubscriptions(String host) {
        synchronized (subscriptions) {
            subscriptions.remove(host);
            subscriptionStoppedCallback.onSubscriptionStopped(host);
            Logger.warn("Removing all subscriptions for host " + host);
        }
    }

    /**
     * Starts the renewal thread only when none is running and at least one subscription exists;
     * the flag is set before start so two quick calls cannot both start a thread.
     */
    private synchronized void startRenewalSubscriptionService() {
        if (subscriptionRenewalRunning) return;
        if (subscriptions.isEmpty()) {
            return;
        }
        SubscriptionRenewalRunner subscriptionRenewalRunner = new SubscriptionRenewalRunner(600000);
        subscriptionRenewalRunning = true;
        renewalServiceThread = new Thread(subscriptionRenewalRunner, "Audio subscription renewal");
        renewalServiceThread.start();
    }

    /**
     * Appends a subscription to the host's list, creating the list on first use; a null ID means
     * the host gave no subscription, so nothing is stored and false is returned.
     */
    private boolean storeSubscription(String subscriptionID, String endpoint, String host, int remotePort) {
        if (subscriptionID == null) {
            return false;
        }
        synchronized (subscriptions) {
            List subscriptionlist = (List) subscriptions.get(host);
            if (subscriptionlist == null) {
                subscriptionlist = new LinkedList();
                subscriptions.put(host, subscriptionlist);
            }
            subscriptionlist.add(new Subscription(endpoint, host, remotePort, subscriptionID));
        }
        return true;
    }

    /**
     * Example: for a first host A, two per-node subscriptions and one system subscription are
     * stored (count 3) and A becomes the control point; a later host B gets only its two per-node
     * subscriptions (count 2).
     */
    public void subscribeToPushNotifications(String host) {
        try {
            boolean nodeSubscriptionSuccessfull = performPerNodeSubscriptions(host);
            if (!nodeSubscriptionSuccessfull) {
                return;
            }
            // Fires once the per-node subscriptions are in place, whether or not this host also
            // takes the system subscription.
            if (subscriptionSuccessCallback != null) {
                subscriptionSuccessCallback.onSubscribed(host);
            }
            // Check to see if we already have a valid controlpoint to handle the system subscription
            if (controlPointHost != null) {
                return;
            }
            boolean systemSubscriptionResult = performSingleSubscriptions(host);
            if (!systemSubscriptionResult) {
                return;
            }
            controlPointHost = host;
        } finally {
            // Runs on every path, early returns included, so a renewal worker is started whenever
            // any host holds subscriptions.
            startRenewalSubscriptionService();
            List subscriptionlist = (List) subscriptions.get(host);
            if (subscriptionlist == null || subscriptionlist.isEmpty()) {
                Logger.info("No subscriptions for host " + host);
            } else {
                Logger.info("Subscription count: " + subscriptionlist.size() + " for host " + host);
            }
        }
    }
}
