/*
 * Drives a GateWayConnection against a CloudGateway running on loopback and checks what crosses
 * it. That covers the login, the broker setup commands the gateway records, an HTTP request and
 * its reply, AMQP messages both ways, and disconnection. Listeners registered in connect turn
 * every callback into a short string on the events queue. Each step polls that queue with a
 * ten-second limit, because results arrive on other threads. The second test chains two gateways
 * to follow a redirect and then tries a wrong password.
 */
package be.jalrovan.securedoipclient.communication;

import be.jalrovan.jprosoftloggerinterface.JProsoftLogger;
import be.jalrovan.securedoipclient.data.http.HttpBodyData;
import be.jalrovan.securedoipclient.event.SocketEvent;
import be.jalrovan.securedoipclient.event.listeners.SocketStatusChangedListener;
import org.junit.Test;
import stubs.gateway.CloudGateway;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Runs against the cloud gateway stand-in on 127.0.0.1:9443 (GateWayChannel's fixed TLS port). */
public class GateWayConnectionTest {

    /**
     * Stays silent below warn and prints warn, error and critical to standard error, so failures
     * show up in the test output.
     */
    private static final JProsoftLogger LOG = new JProsoftLogger() {
        public boolean isInDebugging() { return false; }
        public void debug(String m) { }
        public void debug(String m, Exception e) { }
        public void info(String m) { }
        public void tds(String m) { }
        public void warn(String m) { System.err.println("WARN " + m); }
        public void warn(String m, Exception e) { System.err.println("WARN " + m + " " + e); }
        public void error(String m) { System.err.println("ERROR " + m); }
        public void error(String m, Exception e) { System.err.println("ERROR " + m + " " + e); }
        public void critical(String m) { System.err.println("CRITICAL " + m); }
        public void critical(String m, Exception e) { System.err.println("CRITICAL " + m + " " + e); }
    };

    /**
     * JUnit makes a new instance per test, so each test starts with an empty queue.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    private GateWayConnection connect(CloudGateway gw, String password) throws Exception {
        // The iterator's 0 and 1 reappear as the 42.0.# and 42.1.# bindings in the expected setup
        // below.
        GateWayConnection con = new GateWayConnection(new BrokerConnectionInfo("broker", "42", Arrays.asList(0, 1).iterator()),
                "127.0.0.1", "cu7", password, gw.clientContext(), LOG, 10000);
        con.addSocketStatusChangedListener(new SocketStatusChangedListener() {
            public void socketConnected(SocketEvent e) { events.add("connected"); }
            public void socketDisConnected(SocketEvent e) { events.add("disconnected"); }
        });
        // Formats an AMQP delivery as exchange, routing key and payload text separated by spaces.
        con.addAmqpResultListener(e -> events.add(e.getData().getExchangeName() + " " + e.getData().getRoutingKey()
                + " " + new String(e.getData().getData())));
        con.connect();
        return con;
    }

    @Test
    public void logsInThenCarriesHttpAndAmqpThroughTheGateway() throws Exception {
        try (CloudGateway gw = new CloudGateway(9443, "cu7", "pw")) {
            GateWayConnection con = connect(gw, "pw");
            assertEquals("connected", events.poll(10, SECONDS));
            // The list is compared element by element, so the order counts: from the broker login
            // through exchanges, queue and bindings to consuming.
            assertEquals(Arrays.asList("CONNECT broker;5671;root;cu7;pw;", "EXCHANGE_DECLARE X.42.OUT;topic;",
                    "QUEUE_DECLARE Q.cu7;false;", "EXCHANGE_DECLARE X.42.IN;topic;", "QUEUE_BIND Q.cu7;X.42.IN;42.handshake.#;",
                    "QUEUE_BIND Q.cu7;X.42.IN;42.0.#;", "QUEUE_BIND Q.cu7;X.42.IN;42.1.#;", "QUEUE_BIND Q.cu7;X.42.IN;42.sync.#;",
                    "CONSUME Q.cu7;"), gw.setup);

            con.sendHttpRequest("https://backend.vendor.example:8443/api/users/7", (byte) 1, "cu7", "pw",
                    new HttpBodyData("{\"n\":7}".getBytes()) {
                        public String getContentType() { return "application/json"; }
                    }, e -> events.add(e.getData().getStatusCode() + " " + e.getData().getData()));
            // The reply echoes the body sent, and the gateway keeps that body under the request
            // path.
            assertEquals("200 {\"n\":7}", events.poll(10, SECONDS));
            assertArrayEquals("{\"n\":7}".getBytes(), gw.resources.get("/api/users/7"));

            // An empty payload still arrives, leaving a trailing space after the routing key.
            assertTrue(gw.deliver("X.42.IN", "42.1.mood", new byte[0]));
            assertEquals("X.42.IN 42.1.mood ", events.poll(10, SECONDS));
            assertTrue(gw.deliver("X.42.IN", "42.1.mood", "on".getBytes()));
            assertEquals("X.42.IN 42.1.mood on", events.poll(10, SECONDS));

            con.sendAmqpRequestToExchangeOut("state".getBytes(), "42.out.1");
            assertEquals("X.42.OUT 42.out.1 state", gw.published.poll(10, SECONDS));

            con.disconnect();
            assertEquals("disconnected", events.poll(10, SECONDS));
        }
    }

    @Test
    public void resetRedirectsTheLoginAndWrongCredentialsAreRefused() throws Exception {
        // Port 0 lets the second gateway take a free port, which tlsPort then reports for the
        // redirect.
        try (CloudGateway first = new CloudGateway(9443, "cu7", "pw"); CloudGateway second = new CloudGateway(0, "cu7", "pw")) {
            first.redirectTo("127.0.0.1", second.tlsPort());
            GateWayConnection con = connect(first, "pw");
            assertEquals("connected", events.poll(10, SECONDS));
            // The login after the redirect is recorded by the second gateway.
            assertEquals(Arrays.asList("cu7"), second.logins);
            con.disconnect();
            assertEquals("disconnected", events.poll(10, SECONDS));

            // With a wrong password the next event is disconnected, with no connected before it.
            connect(first, "wrong");
            assertEquals("disconnected", events.poll(10, SECONDS));
            assertEquals(Arrays.asList("cu7"), first.logins);
        }
    }
}
