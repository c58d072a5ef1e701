/*
 * Holds the central unit's cloud login identity and builds the host names and the secured gateway
 * connection used to reach the cloud. The user name combines the unit type, its serial number and
 * the installation id, and the password is a Base64 SHA-1 digest of the serial number, computed
 * once and then cached. Host names are a sub-domain plus the configured domain, resolved through
 * DnsLoadBalancingResolver, with separate sub-domains when the unit's DEBUG flag is set.
 * initializeGateWayConnection creates the GateWayConnection once, waits for its socket to connect
 * and keeps it only on success; close discards it so the next call builds a fresh one.
 */
package be.jalrovan.doip.ethernet.cloud.connection;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.ethernet.cloud.InstallationId;
import be.jalrovan.doip.ethernet.cloud.exceptions.CloudCryptoException;
import be.jalrovan.doip.ethernet.cloud.exceptions.CloudNetworkException;
import com.fasterxml.jackson.core.JsonGenerator;
import be.jalrovan.javahelperclasses.Base64;
import be.jalrovan.securedoipclient.communication.BrokerConnectionInfo;
import be.jalrovan.securedoipclient.communication.GateWayConnection;
import be.jalrovan.securedoipclient.event.SocketEvent;
import be.jalrovan.securedoipclient.event.listeners.SocketStatusChangedListener;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * User data used to log in to the cloud.
 */
public class CloudData {

    private static final String INSTALLATION_PROPERTY = "installation"
    ;

    private static final String GATEWAY = "cloud-gateway";
    private static final String BROKER = "cloud-broker";
    private static final String BACKEND = "cloud-backend";
    /**
     * The debug sub-domains start equal to the production ones, change only through the static
     * setters, and are read only when TDSMain.cu.DEBUG is true.
     */
    private static String debugGateway = GATEWAY;
    private static String debugBroker = BROKER;
    private static String debugBackend = BACKEND;
    private static CloudData instance = null;
    private GateWayConnection gateWayConnection = null;
    private String domain = ".vendor.example";
    private String password;
    /**
     * Zero until setInstallationId is called; the user name, the broker info and the installation
     * URLs all embed whatever value is held when they are built.
     */
    private long installationId = 0;
    private String publicIp;
    /**
     * Written by the socket listener installed in initializeGateWayConnection and read right after
     * the wait to decide whether to keep the connection.
     */
    private boolean cloudConnected = false;
    /**
     * 180000, handed to every GateWayConnection this class creates and exposed through getTimeout.
     */
    private int timeout = 180 * 1000;

    private CloudData() {
    }

    public String getUserName() {
        // substring(3) drops the first three characters of mType, so mType must have at least
        // three characters; with serial 1234 and installation id 42 the result is "cu_" + rest of
        // type + "_1234_42".
        String type = TDSMain.cu.mType.substring(3);
        return "cu_" + type + "_" + TDSMain.cu.mSerieNummer + "_" + this.installationId;
    }

    String getPassword() {
        // Once computed, the same password is returned for the rest of the object's life, even if
        // the serial number changes later.
        if (password != null) {
            return password;
        }
        try {
            MessageDigest messageDigest;
            messageDigest = MessageDigest.getInstance("SHA-1");
            // Appending "" turns the serial number into its text form whatever its type, and that
            // text is what gets hashed.
            messageDigest.update((TDSMain.cu.mSerieNummer + "").getBytes());
            byte[] hashBytesSHA;
            hashBytesSHA = messageDigest.digest();
            password = Base64.encodeBytes(hashBytesSHA);
        } catch (NoSuchAlgorithmException e) {
            password = "password";
        }
        return password;
    }

    /**
     * Sets the domain used for the cloud hosts; an invalid domain falls back to the default one.
     *
     * @param domain
     */
    public void setDomain(String domain) {
        // validate domain
        try {
            // Null, empty or all-blank input goes to the catch, which restores the default domain.
            if (domain == null || domain.trim().equals("")) {
                throw new MalformedURLException();
            }
            if (!domain.startsWith(".")) {
                domain = "." + domain;
            }
            // also validate that there is at least 2 parts, split by dot. the first part is empty
            if (!domain.substring(1).contains(".")) {
                // For example "example.org" becomes ".example.org" and is kept, while "localhost"
                // becomes ".localhost", whose remainder has no dot, so the default is restored.
                throw new MalformedURLException();
            }
            this.domain = domain;
        } catch (Exception e) {
            this.domain = ".vendor.example";
        }
    }

    /**
     * Each of the three host getters picks the debug or production sub-domain from the DEBUG flag
     * and passes it through getHost, so every call may consult the load-balancing resolver again.
     */
    private String getAmqpHost() {
        if (TDSMain.cu.DEBUG) {
            return getHost(debugBroker);
        } else {
            return getHost(BROKER);
        }
    }

    private String getGatewayHost() {
        if (TDSMain.cu.DEBUG) {
            return getHost(debugGateway);
        } else {
            return getHost(GATEWAY);
        }
    }

    public String getHttpHost() {
        if (TDSMain.cu.DEBUG) {
            return getHost(debugBackend);
        } else {
            return getHost(BACKEND);
        }
    }

    public String getUrlHostName(boolean includeInstallation, String baseHostname) {
        String url = "https://" + (baseHostname == null ? getHttpHost() : baseHostname) + ":8443/";
        if (includeInstallation) {
            url = url + "installation/" + getInstallationId() + "/";
        }
        return url;
    }

    private String getHost(String subDomain) {
        try {
            // The resolver returns sub-domains ending in "vendor.example" or starting with
            // "192.168" unchanged; otherwise it looks up subDomain + domain and returns a numbered
            // host, such as "cloud-gateway2" + domain when it picks the second address.
            return DnsLoadBalancingResolver.getInstance().getResolvedHostForSubDomain(subDomain, domain);
        } catch (MalformedURLException e) {
            // Bad names or failed lookups fall back to the plain unnumbered host, for example
            // "cloud-broker" + ".vendor.example".
            return subDomain + domain;
        }
    }

    public void setInstallationId(long id) {
        this.installationId = id;

    }

    public long getInstallationId() {
        return this.installationId;
    }

    public String getInstallationIdString() {
        // No separator is added, so id 42 gives "installation42".
        return INSTALLATION_PROPERTY + getInstallationId();
    }

    /**
     * Returns the initialized gateway connection.
     *
     * @return the gateway connection
     * @throws CloudNetworkException when no gateway connection has been initialized
     */
    public GateWayConnection getGatewayConnection() throws CloudNetworkException {
        if (gateWayConnection == null) {
            throw new CloudNetworkException("No gateway connection available", null);
        }
        return gateWayConnection;
    }

    /**
     * Initialize secured gateway connection.
     *
     * @throws CloudCryptoException on general cloud crypto error
     */
    public GateWayConnection initializeGateWayConnection(final LockObject lockObject) throws CloudCryptoException {
        // A connection cached by an earlier successful call is returned at once and lockObject is
        // not used.
        if (gateWayConnection != null)
            return gateWayConnection;

        // Reset first so a true value left from an earlier connection cannot make a failed attempt
        // look successful.
        cloudConnected = false;
        BrokerConnectionInfo info = new BrokerConnectionInfo(getAmqpHost(), Long.toString(installationId), getCentralUnitNumbers());
        final GateWayConnection tempGateWayConnection = new GateWayConnection(info,
                getGatewayHost(),
                getUserName(),
                getPassword(),
                CloudSslContextProvider.getSslContext(), TDSMain.cu.log, timeout);

        // Both callbacks record the outcome and release the lock, so the wait below ends early on
        // either a connect or a disconnect.
        SocketStatusChangedListener tempListener = new SocketStatusChangedListener() {
            @Override
            public void socketDisConnected(SocketEvent event) {
                cloudConnected = false;
                lockObject.releaseLock();
            }

            @Override
            public void socketConnected(SocketEvent event) {
                cloudConnected = true;
                lockObject.releaseLock();
            }
        };
        tempGateWayConnection.addSocketStatusChangedListener(tempListener);

        // connect and the wait, bounded by 600 as LockObject interprets it, run while holding this
        // object's monitor, so concurrent callers serialise here; if neither event arrives in
        // time, cloudConnected stays false.
        synchronized (this) {
            tempGateWayConnection.connect();
            lockObject.waitLock(600);
        }

        if (cloudConnected) {
            // On success the temporary listener is removed before caching, so later socket events
            // no longer update cloudConnected.
            tempGateWayConnection.removeSocketStatusChangedListerner(tempListener);
            gateWayConnection = tempGateWayConnection;
            return gateWayConnection;
        } else {
            TDSMain.cu.log.debug("gateway connection is not ready yet");
            // On failure the attempted connection is torn down and null is returned, so callers
            // must check for null rather than expect an exception.
            tempGateWayConnection.disconnect();
            return null;
        }
    }

    /**
     * Builds the unit numbers handed to BrokerConnectionInfo: CPU 1 yields [0, 1], any other CPU n
     * yields just [n].
     */
    private Iterator getCentralUnitNumbers() {
        ArrayList list = new ArrayList();
        // cpu 1 is also registered as unit number 0
        if (TDSMain.cu.getCpu() == 1) {
            list.add(0);
        }
        list.add((int) TDSMain.cu.getCpu());
        return list.iterator();
    }

    public void writeInstallatationIdToJson(JsonGenerator jg) throws IOException {
        // Writes the field name "installation" and lets InstallationId write the value, so the
        // generator must be positioned inside a JSON object.
        jg.writeFieldName("installation");
        new InstallationId(getInstallationId()).writeToJsonGenerator(jg);
    }

    public void prepareRestart() {
        close();
    }

    private void close() {
        TDSMain.cu.log.info("Closing gateway connection");
        // Dropping the reference after disconnecting makes the next initializeGateWayConnection
        // build and connect a new gateway connection.
        if (gateWayConnection != null) {
            gateWayConnection.disconnect();
        }
        gateWayConnection = null;
    }

    public static void setDebugGateway(String gateway) {
        debugGateway = gateway;
        System.out.println("debugGateway =" + debugGateway);
    }

    public static void setDebugBroker(String broker) {
        debugBroker = broker;
        System.out.println("debugBroker =" + debugBroker);
    }

    public static void setDebugBackend(String backend) {
        debugBackend = backend;
        System.out.println("debugBackend =" + debugBackend);
    }

    /**
     * A base of "test" sets the debug hosts to "test-gateway", "test-broker" and "test-backend";
     * they take effect only in DEBUG mode.
     */
    public static void setDebugBase(String base) {
        System.out.println("DEBUG_CLOUD =" + base);
        setDebugGateway(base + "-gateway");
        setDebugBroker(base + "-broker");
        setDebugBackend(base + "-backend");
    }

    public String getPublicIp() {
        return publicIp;
    }

    public void setPublicIp(String publicIp) {
        this.publicIp = publicIp;
    }

    public int getTimeout() {
        return timeout;
    }

    public boolean isCloudConnected() {
        return cloudConnected;
    }

    /**
     * Be aware of concurrency issue when calling this function
     */
    public static CloudData getInstance() {
        if (instance == null) {
            instance = new CloudData();
        }
        return instance;
    }

    /**
     * Be aware of concurrency issue when calling this function
     */
    public static boolean hasInstance() {
        return instance != null;
    }
}
