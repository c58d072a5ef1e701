package be.jalrovan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Predicate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import be.jalrovan.DoipRun.Gui;

/**
 * Service jobs from the program's start (DoipRun, the test resources' active/ folder): an iocmd
 * reload typed on standard input, the interface log (bus command 36) on a GUI's log stream, an
 * active interface search from a GUI.
 */
public class ServiceJobsRunTest {
    private static DoipRun run;

    @BeforeClass
    public static void startProgram() throws Exception {
        run = DoipRun.start(null);
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        if (run != null) run.close();
    }

    @Test
    public void reloadTypedOnStandardInputTakesNewRelay() throws Exception {
        run.reload("+;1;1;2;Relay 2\r\n", "+;1;1;2;Relay 2\r\n+;2;1;3;Relay 3\r\n");
        try (Gui gui = run.gui()) {
            run.bus.frames.clear();
            gui.set(1, 1, 3, 0xFF); // relay 3 ON
            run.awaitRelays(1, 4, 4, 5000); // relay 3
        }
    }

    @Test
    public void interfaceLogReachesGuiLogStream() throws Exception {
        try (Gui gui = run.gui()) {
            gui.send(0x03, 0xFF, 1); // log lines
            gui.subscribe(1, 1, 1); // its state report comes after the log subscription is taken
            // interface 3 (TDS 12002), level INFO, definition 1, argument offsets 0 and 1, ";;", values 5 and "on"
            run.inject(0xFF, 3, 0x1F, 36, 0, 12, 1, 0x2E, 0xE2, 0, 1, 0, 1, ';', ';', 5, 'o', 'n');
            String line = "1,1,3-12002 - input 5 is on";
            assertNotNull("no log line " + line,
                    await(gui, r -> r[0] == 0x0C && new String(r, StandardCharsets.US_ASCII).endsWith(";INFO;" + line)));
        }
    }

    @Test
    public void activeSearchCarriesInterfaceAnswer() throws Exception {
        try (Gui gui = run.gui()) {
            run.bus.frames.clear();
            gui.send(0x05, 1, 1, 3, 1);
            assertNotNull("no search frame", run.busFrame(f -> f[0] == 3 && (f[2] & 0x1F) == 4 && f[3] == 1, 5000));
            Thread.sleep(120); // the interface answers: ready with TDS 12002
            run.inject(0xFF, 3, 5, 0, 0xC1, 0x2E, 0xE2, 1, 1, 7);
            byte[] reply = await(gui, r -> r[0] == 5 && r[3] == 3);
            assertNotNull("no search reply", reply);
            assertArrayEquals(new byte[] {0, 0x2E, (byte) 0xE2}, Arrays.copyOfRange(reply, 4, 7));
        }
    }

    /** The first message that fits within about 5 s (the log stream keeps the connection busy), or null. */
    private static byte[] await(Gui gui, Predicate<byte[]> fits) throws Exception {
        try {
            for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
                byte[] r = gui.reply();
                if (r != DoipRun.ACK && fits.test(r)) return r;
            }
        } catch (SocketTimeoutException quiet) {
        }
        return null;
    }
}
