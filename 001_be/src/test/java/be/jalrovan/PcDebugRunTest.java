package be.jalrovan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.bus.BusBridge;

/**
 * Starts the program the way it runs on a PC: its own JVM with -pcdebug, the configuration of the
 * test resources' active/ folder (relays 1 and 2 at bus address 1, a dimmer at 2, button 1 at 3
 * toggling relay 1), and bus 1 over -mockbus to the BusBridge stand-in. A GUI client then works on
 * the open port 55957.
 */
public class PcDebugRunTest {
    private static final byte[] ACK = {0x0A};
    private static BusBridge bus;
    private static Process doip;
    private static File dir;

    @BeforeClass
    public static void startProgram() throws Exception {
        dir = Files.createTempDirectory("doip").toFile();
        bus = new BusBridge(55000);
        File out = new File(dir, "doip.out");
        doip = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "--add-exports", "java.base/sun.security.util=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path"),
                "be.jalrovan.TDSMain", "-pcdebug", "-mockbus", "127.0.0.1")
                .directory(dir).redirectErrorStream(true).redirectOutput(out).start();
        String log = "";
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && doip.isAlive()
                && !log.contains("Jalrovan DoIP running"); Thread.sleep(200)) {
            log = new String(Files.readAllBytes(out.toPath()));
        }
        String tail = log.substring(Math.max(0, log.length() - 4000));
        assertTrue("not running:\n" + tail, log.contains("Jalrovan DoIP running"));
        assertFalse("exception at start-up:\n" + tail, log.contains("Exception"));
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        if (doip != null) {
            doip.destroy();
            if (!doip.waitFor(10, TimeUnit.SECONDS)) doip.destroyForcibly();
        }
        if (bus != null) bus.close();
        for (File f : dir.listFiles()) f.delete(); // backupram.bin, doip.out
        dir.delete();
    }

    @Test
    public void guiAndButtonSwitchRelay() throws Exception {
        try (Socket gui = new Socket("127.0.0.1", 55957)) {
            gui.setSoTimeout(5000);
            send(gui, 0x03, 1, 1, 0, 1, 1); // subscribe to relay 1 of central 1
            assertArrayEquals(ACK, reply(gui));
            assertEquals(0, relayReport(gui, 1)[6]);

            bus.frames.clear();
            send(gui, 0x07, 1, 1, 0, 1, 0xFF); // relay 1 ON
            assertArrayEquals(ACK, reply(gui));
            assertEquals((byte) 0xFF, relayReport(gui, 1)[6]);
            assertEquals(1, relayBits() & 1);

            bus.frames.clear();
            bus.inject((byte) 0xFF, (byte) 3, (byte) 1, (byte) 0, (byte) 1); // key 1 pulse on the input module
            assertEquals(0, relayReport(gui, 1)[6]);
            assertEquals(0, relayBits() & 1);
        }
    }

    @Test
    public void frameWithWrongChecksumIsDropped() throws Exception {
        try (Socket gui = new Socket("127.0.0.1", 55957)) {
            bus.frames.clear();
            gui.setSoTimeout(1500);
            byte[] on = frame(0x07, 1, 1, 0, 2, 0xFF); // relay 2 ON
            on[on.length - 1]++; // checksum one off, and not 0x03
            gui.getOutputStream().write(on);
            try {
                reply(gui);
                fail("frame with a wrong checksum was acknowledged");
            } catch (SocketTimeoutException expected) {
            }
            assertNull(relayFrame(500));

            gui.setSoTimeout(5000);
            on[on.length - 1]--;
            gui.getOutputStream().write(on);
            assertArrayEquals(ACK, reply(gui));
            assertEquals(2, relayBits() & 2);
        }
    }

    private static void send(Socket gui, int... cmdAndData) throws IOException {
        gui.getOutputStream().write(frame(cmdAndData));
    }

    /** 02 LEN CMD DATA CK; CK is the low byte of the sum of the bytes before it. */
    private static byte[] frame(int... cmdAndData) {
        byte[] f = new byte[cmdAndData.length + 3];
        f[0] = 2;
        f[1] = (byte) (cmdAndData.length + 2);
        for (int i = 0; i < cmdAndData.length; i++) f[i + 2] = (byte) cmdAndData[i];
        for (int i = 0; i < f.length - 1; i++) f[f.length - 1] += f[i];
        return f;
    }

    /** Next thing received: the one-byte ack, or CMD DATA of a framed message. */
    private static byte[] reply(Socket gui) throws IOException {
        DataInputStream in = new DataInputStream(gui.getInputStream());
        int b = in.readUnsignedByte();
        if (b == 0x0A) return ACK;
        assertEquals(2, b);
        byte[] f = new byte[in.readUnsignedByte() - 1];
        in.readFully(f);
        return Arrays.copyOf(f, f.length - 1);
    }

    /** Waits for the state report 10 cen fnc nrH nrL err state of the given relay. */
    private static byte[] relayReport(Socket gui, int relay) throws IOException {
        byte[] r;
        do {
            r = reply(gui);
        } while (r.length < 7 || r[0] != 0x10 || r[2] != 1 || r[4] != relay);
        return r;
    }

    /** Relay bits of the next relay frame to the relay interface. */
    private static byte relayBits() throws InterruptedException {
        byte[] f = relayFrame(5000);
        assertNotNull("no relay frame on the bus", f);
        return f[4];
    }

    /** Next relay frame to the relay interface: 01 FF (10|seq) 02 bits wait CK, or null. */
    private static byte[] relayFrame(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            byte[] f = bus.frames.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (f != null && f[0] == 1 && (f[2] & 0x1F) == 16) return f;
        }
        return null;
    }
}
