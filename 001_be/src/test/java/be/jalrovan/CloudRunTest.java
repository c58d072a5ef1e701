package be.jalrovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.Test;

import stubs.gateway.CloudGateway;

/**
 * The cloud job from the program's start (DoipRun, configuration jobs/cloud: installation 4711, an
 * e-mail Message whose SMTP host is the cloud notify host) against the gateway stand-in on 9443. The
 * gateway's name ends in the cloud domain and reaches 127.0.0.1 through the JVM's own hosts file
 * (jobs/cloud/hosts); the JVM trusts the stand-in's certificate through a trust store it writes.
 */
public class CloudRunTest {
    private static final String INST = "4711";

    @Test
    public void logsInUploadsTakesRemoteControlAndSendsCloudMail() throws Exception {
        // the unit's cloud account: cu_<type without TDS>_<serial>_<installation>, Base64(SHA-1(serial))
        String user = "cu_10012_PC0000001_" + INST;
        String password = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-1").digest("PC0000001".getBytes(StandardCharsets.UTF_8)));
        try (CloudGateway gw = new CloudGateway(9443, user, password)) {
            File trust = File.createTempFile("gateway", ".jks");
            trust.deleteOnExit();
            gw.writeTrustStore(trust.getPath());
            String hosts = Paths.get(getClass().getClassLoader().getResource("jobs/cloud/hosts").toURI()).toString();
            try (DoipRun run = DoipRun.start(List.of("-Djdk.net.hosts.file=" + hosts, "-Djavax.net.ssl.trustStore=" + trust),
                    "cloud", "-gw", "cloud-gateway.vendor.example", "-broker", "cloud-broker.vendor.example",
                    "-backend", "cloud-backend.vendor.example")) {
                await(() -> gw.setup.contains("CONSUME Q." + user + ";") ? "" : null);
                assertTrue(gw.setup.contains("QUEUE_BIND Q." + user + ";X." + INST + ".IN;" + INST + ".1.#;"));
                byte[] version = await(() -> gw.resources.get("/central_unit/version/"));
                assertTrue(new String(version, StandardCharsets.UTF_8).startsWith("{\"jprosoftVersion\":"));

                // GUI frames on <inst>.<cpu>.doip: subscribe to relay 1 (the state comes back), then relay 1 ON
                assertTrue(gw.deliver("X." + INST + ".IN", INST + ".1.doip", DoipRun.frame(0x03, 1, 1, 0, 1, 1)));
                assertEquals(published(0x00), gw.published.poll(10, TimeUnit.SECONDS));
                run.bus.frames.clear();
                assertTrue(gw.deliver("X." + INST + ".IN", INST + ".1.doip", DoipRun.frame(0x07, 1, 1, 0, 1, 0xFF)));
                assertEquals(1, run.relayBits(1) & 1);
                assertEquals(published(0xFF), gw.published.poll(10, TimeUnit.SECONDS));

                // the e-mail Message (function 54, number 1) ON: its mail goes to the backend
                assertTrue(gw.deliver("X." + INST + ".IN", INST + ".1.doip", DoipRun.frame(0x07, 0, 0x36, 0, 1, 0xFF)));
                String mail = new String(await(() -> gw.resources.get("/notification/mail/")), StandardCharsets.UTF_8);
                assertTrue(mail, mail.startsWith("{\"to\":[\"owner@example.test\",\"installer@example.test\"],\"subject\":\"Door open\""));
            }
        }
    }

    /** The state report of relay 1 (central 1) as the stand-in records its publish to X.<inst>.OUT. */
    private static String published(int state) {
        return "X." + INST + ".OUT " + INST + ".1.1.1 "
                + new String(DoipRun.frame(0x10, 1, 1, 0, 1, 0, state), StandardCharsets.ISO_8859_1);
    }

    /** The value once it is there; fails when it did not come within 20 s. */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        T v = value.get();
        for (long end = System.currentTimeMillis() + 20000; v == null && System.currentTimeMillis() < end; v = value.get()) {
            Thread.sleep(200);
        }
        assertNotNull("not within 20 s", v);
        return v;
    }
}
