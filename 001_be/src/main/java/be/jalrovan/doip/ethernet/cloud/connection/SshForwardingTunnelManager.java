/*
 * Keeps a reverse SSH tunnel from this unit to a server the Cloud assigns, held in one lazily
 * created instance. createSshForwardingTunnel takes a setup lock, closes any current tunnel, asks
 * the Cloud for a host and port, fetches server fingerprints, then starts the tunnel with a shell
 * script (or a local sshpass process in PC debug mode). When the G3 script reports output,
 * tunnelCreated sends the host and port to the Cloud with a PUT, and that step releases the setup
 * lock. A background KeepAliveTracker, fed through keepAliveReceived, closes the tunnel once
 * keep-alives stop arriving. The lock, its timestamp, the last setup time and the current host and
 * port are shared across these calls.
 */
package be.jalrovan.doip.ethernet.cloud.connection;

import be.jalrovan.TDSMain;
import be.jalrovan.TTOSVersion;
import be.jalrovan.cli.CommandRunner;
import be.jalrovan.doip.ethernet.cloud.TunnelProperties;
import be.jalrovan.doip.ethernet.cloud.connection.listeners.HttpJsonFingerprintsReplyMessageReceivedListener;
import be.jalrovan.doip.ethernet.cloud.connection.listeners.HttpJsonReplyMessageReceivedListener;
import be.jalrovan.doip.ethernet.cloud.connection.listeners.HttpReplyMessageReceivedListener;
import be.jalrovan.doip.ethernet.cloud.exceptions.CloudCryptoException;
import be.jalrovan.doip.ethernet.cloud.exceptions.CloudNetworkException;
import be.jalrovan.doip.queue.TDSPCDebugIOQueue;
import be.jalrovan.doipsecprotocol.DoIPSec;
import be.jalrovan.javahelperclasses.util.concurrent.Semaphore;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class SshForwardingTunnelManager {
    /**
     * The time to wait before assuming that the PROSOFT is lost.
     */
    private static final long KEEP_ALIVE_TIMEOUT = 5 * 60 * 1000;
    /**
     * The time after which a held setup lock may be taken over.
     */
    private static final long LOCK_TIMEOUT = 50 * 1000;
    private static final short HTTP_OK = 200;

    private boolean hasReceivedResponse = false;
    /**
     * Set in milliseconds by tunnelCreated; acquireLock refuses a new setup within 30000 ms of it.
     * It starts at 0, so the first setup is never held back by this check.
     */
    private long lastReverseTunnelSettedUp;
    private static SshForwardingTunnelManager instance = null;
    /**
     * Single-permit semaphore guarding the whole setup sequence; it is also the monitor for the
     * synchronized blocks, so the check-and-acquire in acquireLock and the release in
     * commitSshForwardingTunnel cannot interleave.
     */
    private final Semaphore setupLock;
    /**
     * Time the setup lock was last taken, used so a lock that is never released can be taken over
     * after LOCK_TIMEOUT.
     */
    private long timeOfLock;
    private HttpConnection httpConnection;
    /**
     * Stored by openSshForwardingTunnel before the tunnel starts, because tunnelCreated takes no
     * arguments and reads them back here.
     */
    private String host;
    private int port;

    /**
     * Null until the first successful tunnel-info request; closeTunnel(false) sets it back to
     * null.
     */
    private KeepAliveTracker keepAliveTracker;

    /**
     * Private; callers go through getInstance.
     */
    private SshForwardingTunnelManager(HttpConnection httpConnection) {
        this.httpConnection = httpConnection;
        setupLock = new Semaphore(1);
    }

    /**
     * Retrieves the tunnel info (host and port) to the server from the Cloud
     */
    public void createSshForwardingTunnel() {
        // False when another setup holds the lock for less than LOCK_TIMEOUT, or the last tunnel
        // was set up less than 30000 ms ago.
        final boolean gotLock = acquireLock();
        if (!gotLock) {
            return;
        }

        TDSMain.cu.log.info("Close current reverse tunnel if any");
        // Passing true keeps the tracker running and makes a failed Cloud delete wait 30000 ms, so
        // that delete cannot remove the tunnel created below.
        closeTunnel(true);

        final TunnelProperties tunnelProperties = new TunnelProperties();
        final String url = CloudData.getInstance().getUrlHostName(false, null) + "ssh_tunnel/next/";
        final LockObject lockObject = new LockObject();
        // The listener fills tunnelProperties from the JSON reply and signals lockObject when
        // done.
        final HttpJsonReplyMessageReceivedListener listener = new HttpJsonReplyMessageReceivedListener("Create remote service", tunnelProperties, lockObject);
        try {
            TDSMain.cu.log.info("Getting available tunnel info");
            httpConnection.sendHttpGet(new URL(url), listener);
            // Any exception here is only logged; whether the tunnel is opened is decided by
            // listener.getResult() below.
            lockObject.waitLock(30);
        } catch (final MalformedURLException e) {
            TDSMain.cu.log.error(url + " is not a valid URL, this could be a bug", e);
        } catch (final CloudCryptoException e) {
            TDSMain.cu.log.error("Unexpected exception while setting up remote service - check gateway", e);
        } catch (final IOException e) {
            TDSMain.cu.log.error("Unexpected exception while setting up remote service - check connection", e);
        } catch (final CloudNetworkException e) {
            TDSMain.cu.log.error("Unexpected exception while setting up remote service - check cloud", e);
        } catch (Exception e) {
            TDSMain.cu.log.warn("Exception while setting up remote service " + e.getMessage());
        }

        if (listener.getResult()) {
            TDSMain.cu.log.info("Tunnel port available at " + tunnelProperties.getHost() + " " + tunnelProperties.getPort());
            getAndCacheSshServerFingerprintsThenOpenTunnel(tunnelProperties.getHost(), tunnelProperties.getPort());
            // Created only once; closeTunnel(true) leaves it in place, so repeated setups reuse
            // the same tracker thread.
            if (keepAliveTracker == null) {
                keepAliveTracker = new KeepAliveTracker();
                new Thread(keepAliveTracker, "SSH forwarding keepalive tracker").start();
            }
        } else {
            TDSMain.cu.log.warn("Couldn't get available tunnel info, remote service won't work (" + listener.getErrorMessage());
        }
    }

    private boolean acquireLock() {
        synchronized (setupLock) {
            // The permit is taken, so either another setup is running or a previous one never
            // released it.
            if (!setupLock.isAcquirable()) {
                // if lock is in the way but it has been taken for too long, release it
                if (timeOfLock + LOCK_TIMEOUT > System.currentTimeMillis()) {
                    // Example: lock taken at t=1000 ms, new request at t=40000: 1000 + 50000 >
                    // 40000, so it is refused; at t=52000 the old permit is released and taken
                    // again.
                    TDSMain.cu.log.info("Second remote tunnel was requested while setup of the first hasn't finished yet");
                    return false;
                }
                try {
                    // Frees the stale permit so the acquire below can proceed.
                    setupLock.release(0);
                } catch (InterruptedException e) {
                    // Ignored
                }
            }

            // Example: tunnelCreated at t=100000 ms and a request at t=120000 gives 20000 < 30000,
            // so the request is refused.
            if (System.currentTimeMillis() - lastReverseTunnelSettedUp < 30000) {
                TDSMain.cu.log.warn("last reverse tunnel was setted up under 30 seconds ");
                return false;
            }
            try {
                // Taken inside the monitor after the permit was checked or freed above.
                setupLock.acquire();
                timeOfLock = System.currentTimeMillis();
            } catch (InterruptedException e) {
                // Ignored
            }
            return true;
        }
    }

    /**
     * Requests the server fingerprints from the Cloud and, when the listener reports success,
     * opens the tunnel to the given host and port.
     */
    private void getAndCacheSshServerFingerprintsThenOpenTunnel(String host, int port) {
        TDSMain.cu.log.info("Getting server fingerprints");
        final String url = CloudData.getInstance().getUrlHostName(false, null) + "ssh_tunnel/fingerprints/";
        final LockObject lockObject = new LockObject();
        HttpJsonFingerprintsReplyMessageReceivedListener listener = new HttpJsonFingerprintsReplyMessageReceivedListener("Remote service fingerprints", lockObject);
        try {
            httpConnection.sendHttpGet(new URL(url), listener);
            lockObject.waitLock(30);
        } catch (MalformedURLException e) {
            TDSMain.cu.log.error(url + " is not a valid URL, this could be a bug", e);
            // On a failed request the tunnel is still opened, without fingerprints.
            openSshForwardingTunnel(host, port);
        } catch (CloudCryptoException e) {
            TDSMain.cu.log.error("Unexpected exception while getting server fingerprint", e);
            openSshForwardingTunnel(host, port);
        } catch (IOException e) {
            TDSMain.cu.log.error("Unexpected exception while getting server fingerprint", e);
            openSshForwardingTunnel(host, port);
        } catch (CloudNetworkException e) {
            TDSMain.cu.log.error("Unexpected exception while getting server fingerprint", e);
            openSshForwardingTunnel(host, port);
        }
        if (listener.getResult()) {
            openSshForwardingTunnel(host, port);
        } else {
            TDSMain.cu.log.warn("Couldn't get available tunnel info, remote service won't work (" + listener.getErrorMessage());
        }
    }

    private void openSshForwardingTunnel(String host, int port) {
        // The host comes from the Cloud and is placed in a shell command line, so it must pass the
        // character whitelist first.
        if (!isValidHostName(host)) {
            TDSMain.cu.log.error("Received tunnel host is not a valid host name or address, remote service won't work");
            return;
        }
        this.host = host;
        this.port = port;
        // PC debug mode starts a local ssh through bash on its own thread instead of the unit's
        // script.
        if (TDSMain.cu.PCDebug) {
            TDSMain.cu.log.warn("Make sure you have an SSH server (e.g. docker or a VM) on port 55955 (with correct user cu_"+TDSMain.cu.mSerieNummer+" and the central unit's system and jprosoft files) and sshpass installed");
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Waits for the old client processes to be killed before starting the new
                        // one.
                        killAllSsh(true);
                        new ProcessBuilder("/bin/bash","-c", "sshpass -pCHANGE_ME ssh -N -R localhost:"+port+":127.0.0.1:55955 tunnel@"+host).start();
                    } catch (IOException e) {
                        TDSMain.cu.log.error("IO Exception occurred opening tunnel",e);
                    }
                }
            }, "SSH tunnel debug");
            thread.start();
            TDSPCDebugIOQueue.getInstance().writeToIOQueue("3PIT");
        } else {
            TDSMain.cu.log.info("Setting up remote service tunnel!");
            // Non-G3 passes host and port to the parser as one concatenated command string; G3
            // runs CommandRunner with them as separate arguments and checks its output.
            if (TDSMain.cu.ttOSVersion.get() != TTOSVersion.Version.G3) {
                TDSMain.cu.mParser.startScript("/jalrovan/system/open_ssh_forwarding_tunnel.sh " + host + " " + port);
            } else {
                CommandRunner openForwardSshTunnel = new CommandRunner("/jalrovan/system/open_ssh_forwarding_tunnel.sh", host, String.valueOf(port));
                String result = openForwardSshTunnel.execute();
                // Non-empty script output counts as a started tunnel. The other branches of this
                // method do not call tunnelCreated.
                if (result != null && !result.isEmpty()) {
                    TDSMain.cu.log.info("Setting up remote service tunnel started! ");
                    getInstance().tunnelCreated();
                } else {
                    TDSMain.cu.log.error("Setting up remote service tunnel script failed");
                }
            }
        }
    }

    private static boolean isValidHostName(String host) {
        if (host == null || host.isEmpty() || host.length() > 253 || host.charAt(0) == '-') {
            return false;
        }
        for (int i = 0; i < host.length(); i++) {
            final char c = host.charAt(i);
            final boolean allowed = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '-' || c == ':' || c == '_';
            if (!allowed) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sends the stored host and port to the Cloud, which also releases the setup lock, then
     * records the time used by the 30000 ms throttle in acquireLock.
     */
    public void tunnelCreated() {
        TDSMain.cu.log.info("Opened remote service tunnel to " + host + " on port " + port);
        commitSshForwardingTunnel(host, port);
        lastReverseTunnelSettedUp = System.currentTimeMillis();

    }

    /**
     * Sends the server (tunnel) information to the Cloud
     */
    private void commitSshForwardingTunnel(String host, int port) {
        // Same URL that deleteSshForwardingTunnel sends DELETE to; here a PUT carries
        // TunnelProperties(host, port).
        final String url = CloudData.getInstance().getUrlHostName(false, null) + "central_unit/ssh_tunnel/";
        final LockObject lockObject = new LockObject();
        final HttpReplyMessageReceivedListener listener = new HttpReplyMessageReceivedListener("Commit remote service", lockObject);
        try {
            httpConnection.sendJsonHttpData(new URL(url), DoIPSec.HTTP.method_PUT, new TunnelProperties(host, port), listener);
            lockObject.waitLock(30);
            // Reached whatever the listener result is, but only if no exception was thrown above;
            // otherwise the lock stays taken until LOCK_TIMEOUT lets acquireLock take it over.
            synchronized (setupLock) {
                try {
                    // Release the setup lock so the next tunnel setup can start
                    setupLock.release(0);
                } catch (InterruptedException e) {
                    // Ignored
                }
            }
        } catch (MalformedURLException e) {
            TDSMain.cu.log.error(url + " is not a valid URL, this could be a bug", e);
        } catch (CloudCryptoException e) {
            TDSMain.cu.log.error("Unexpected exception while committing tunnel info", e);
        } catch (IOException e) {
            TDSMain.cu.log.error("Unexpected exception while committing tunnel info", e);
        } catch (CloudNetworkException e) {
            TDSMain.cu.log.error("Unexpected exception while committing tunnel info", e);
        }
        if (!listener.getResult()) {
            TDSMain.cu.log.error("Failed to commit remote service tunnel info to Cloud (" + listener.getErrorMessage() + ")");
        }
    }

    /**
     * Called for each keep-alive; forwards it so the tracker restarts its timeout.
     */
    public void keepAliveReceived() {
        if (keepAliveTracker != null) {
            keepAliveTracker.keepAliveReceived();
        } else {
            TDSMain.cu.log.warn("Keep alive for PROSOFT tunnel received, but no tracker was available");
        }
    }

    /**
     * Close a reverse tunnel and clear it on the Cloud
     */
    public void closeTunnel(boolean isCreatingNewTunnel) {
        // The tracker is only stopped when no new tunnel follows. Waking it before a keep-alive
        // has set its flag makes it leave its loop through prosoftDisconnected.
        if (keepAliveTracker != null && !isCreatingNewTunnel) {
            synchronized (keepAliveTracker) {
                keepAliveTracker.notifyAll();  // Wake up the tracker
            }
            keepAliveTracker = null;
        }

        // Does not wait for the kill to finish.
        killAllSsh(false);
        deleteSshForwardingTunnel(isCreatingNewTunnel);
    }

    /**
     * Asks the Cloud to forget the tunnel; waitForCompletion is true only when a new tunnel is
     * about to be created.
     */
    private void deleteSshForwardingTunnel(boolean waitForCompletion) {
        final String url = CloudData.getInstance().getUrlHostName(false, null) + "central_unit/ssh_tunnel/";

        TDSMain.cu.log.info("Send delete reverse tunnel to the cloud");
        LockObject lockObject = new LockObject();
        HttpReplyMessageReceivedListener listener = new HttpReplyMessageReceivedListener("Delete remote service", lockObject);
        try {
            httpConnection.sendJsonHttpData(new URL(url), DoIPSec.HTTP.method_DELETE, null, listener);
            lockObject.waitLock(30);
        } catch (final MalformedURLException e) {
            TDSMain.cu.log.error(url + " is not a valid URL, this could be a bug", e);
        } catch (final CloudCryptoException e) {
            TDSMain.cu.log.warn("Unexpected exception while deleting old tunnel info from Cloud. This won't impede operations, but the next remote service request could take a few seconds longer", e);
        } catch (final IOException e) {
            TDSMain.cu.log.warn("Unexpected exception while deleting old tunnel info from Cloud. This won't impede operations, but the next remote service request could take a few seconds longer", e);
        } catch (final CloudNetworkException e) {
            TDSMain.cu.log.warn("Unexpected exception while deleting old tunnel info from Cloud. This won't impede operations, but the next remote service request could take a few seconds longer", e);
        }
        // A successful delete returns at once; the 30000 ms wait only follows a failed one.
        if (listener.getResult()) {
            // Check result is OK
            return;
        }
        TDSMain.cu.log.warn("Failed to remove remote service tunnel info from Cloud. This is no big problem, the next remote connection could simply take a few seconds longer. (" + listener.getErrorMessage() + ")");
        if (!waitForCompletion) return;
        try {
            TDSMain.cu.log.info("Start waiting for delete of reverse tunnel to finish");
            Thread.sleep(30000); // wait so that a newly made tunnel doesn't get deleted
        } catch (InterruptedException e) {
            // Ignored
        }
    }

    /**
     * PC debug kills putty.exe with Taskkill and waits only when asked; on the unit G3 kills ssh
     * and other versions kill dbclient, in both cases through the parser script without waiting.
     */
    private static void killAllSsh(boolean waitToFinish) {
        if (TDSMain.cu.PCDebug) {
            try {
                Process killAll = new ProcessBuilder("Taskkill", "/IM", "putty.exe", "/F").start();
                if (waitToFinish) killAll.waitFor();
            } catch (IOException e) {
                TDSMain.cu.log.error("IOException stopping tunnel",e);
            } catch (InterruptedException e) {
                TDSMain.cu.log.error("Interrupted stopping tunnel", e);
            } catch (Exception e) {
                TDSMain.cu.log.error("Exception stopping tunnel", e);
            }
        } else {
            if (TDSMain.cu.ttOSVersion.get() == TTOSVersion.Version.G3) {
                TDSMain.cu.mParser.startScript("killall ssh");
            } else {
                TDSMain.cu.mParser.startScript("killall dbclient");
            }
        }
    }

    /**
     * Created on first call with the connection from CloudConnectionFactory, then returned on
     * every later call.
     */
    public static SshForwardingTunnelManager getInstance() {
        if (SshForwardingTunnelManager.instance == null) {
            SshForwardingTunnelManager.instance = new SshForwardingTunnelManager(CloudConnectionFactory.getHttpConnection());
        }
        return SshForwardingTunnelManager.instance;
    }

    /**
     * Handles the detection of PROSOFT sessions that have stopped running
     */
    private class KeepAliveTracker implements Runnable {
        /**
         * Starts true so the first round waits a full period instead of disconnecting at once.
         */
        private boolean keepAliveReceived = true;

        KeepAliveTracker() {
        }

        public void run() {
            // Each round clears the flag and waits; a keep-alive sets it and wakes the wait early,
            // so the next round waits a fresh 300000 ms. If the flag is still false on the next
            // round, no keep-alive came during the wait and the session is treated as ended.
            while (true) {
                synchronized (this) {
                    if (keepAliveReceived) {
                        keepAliveReceived = false;
                        try {
                            this.wait(KEEP_ALIVE_TIMEOUT);
                        } catch (InterruptedException e) {
                            // Ignored, the flag is checked again
                        }
                        continue;
                    }
                }
                TDSMain.cu.log.info("No remote PROSOFT connections left");
                prosoftDisconnected();
                return;
            }
        }

        /**
         * Synchronized so the flag is set and notifyAll is called under the same monitor the run
         * loop waits on.
         */
        synchronized void keepAliveReceived() {
            keepAliveReceived = true;
            notifyAll();
        }

        /**
         * Same effect as a received keep-alive: sets the flag and starts a fresh timeout round.
         */
        void reset() {
            this.keepAliveReceived();
        }

        /**
         * Each step is guarded on its own, so a failure removing the log subscriptions still lets
         * the tunnel be closed.
         */
        private void prosoftDisconnected() {
            try {
                TDSMain.cu.mServerMan.getAmqpDevice().removeLogSubscriptions();
            } catch (Exception e) {
                TDSMain.cu.log.warn("Unexpected error while unsubscribing Cloud from logs", e);
            }
            try {
                closeTunnel(false);
            } catch (Exception e) {
                TDSMain.cu.log.warn("Unexpected error while closing remote tunnel", e);
            }
        }
    }
}
