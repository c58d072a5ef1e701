package be.jalrovan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import be.jalrovan.DoipRun.Gui;

/**
 * Access, bus audio and the signed GUI port from the program's start (DoipRun, config
 * jobs/access-audio): relays 1 and 2 at bus address 1; a tag reader (style 35, access results on)
 * at 5, where users.ini grants Alice's tag 0x123456 on every reader and switches relay 2; a bus
 * audio module (style 27) at 6 with zone 1 (zone parameter 1) on sources 1 (input 1) and 2 (input 2).
 */
public class AccessAudioRunTest {
    private static DoipRun run;

    @BeforeClass
    public static void startProgram() throws Exception {
        run = DoipRun.start("access-audio");
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        if (run != null) run.close();
    }

    /** Reads a tag on the reader; returns the reader's answer (15 info id2 id1 id0) and the GUI's access result. */
    private static byte[][] tag(int id) throws Exception {
        try (Gui gui = run.gui()) {
            gui.command(0x03, 0xCA, 1); // access results
            run.bus.frames.clear();
            run.inject(0xFF, 5, 0x0F, 0x80, 0, 0, id >> 16, id >> 8 & 0xFF, id & 0xFF);
            byte[] reader = Arrays.copyOfRange(run.busFrame(5, 15), 4, 8);
            return new byte[][] {reader, gui.await(r -> r[0] == 0x14)};
        }
    }

    @Test
    public void knownTagIsGranted() throws Exception {
        byte[][] r = tag(0x123456);
        assertArrayEquals(new byte[] {0x0A, 0x12, 0x34, 0x56}, r[0]);
        assertEquals(2, run.relayBits(1) & 2);
        assertEquals((byte) 0xFF, r[1][1]);
        assertEquals("Alice", new String(r[1], 15, r[1][14], StandardCharsets.UTF_8));
    }

    @Test
    public void unknownTagIsRefused() throws Exception {
        byte[][] r = tag(7);
        assertArrayEquals(new byte[] {0x0B, 0, 0, 7}, r[0]);
        assertEquals(3, r[1][1]);
    }

    @Test
    public void zoneSourceFromGuiAndBus() throws Exception {
        try (Gui gui = run.gui()) {
            gui.subscribe(1, 31, 1);
            run.bus.frames.clear();
            gui.set(1, 31, 1, 39); // source on input 2
            assertEquals(39, gui.report(1, 31, 1)[6]);
            assertArrayEquals(new byte[] {39, 1, 1, 0}, Arrays.copyOfRange(run.busFrame(6, 14), 4, 8));

            run.inject(0xFF, 6, 0x0E, 0, 1, 38); // the module reports zone 1 on input 1
            assertEquals(38, gui.report(1, 31, 1)[6]);
        }
    }

    @Test
    public void signedPortRefusesBadActivation() throws Exception {
        try (Gui gui = new Gui(55956)) {
            byte[] nr = gui.reply();
            assertEquals(5, nr.length);
            assertEquals(0x0D, nr[0]);
            byte[] sig = Base64.getEncoder().encode(new byte[128]);
            byte[] text = ("TDS15100/gui/PC0000001/0;" + new String(sig, StandardCharsets.US_ASCII)).getBytes(StandardCharsets.US_ASCII);
            int[] cmd = new int[text.length + 1];
            cmd[0] = 0x0D;
            for (int i = 0; i < text.length; i++) cmd[i + 1] = text[i];
            byte[] f = DoipRun.frame(cmd);
            for (int i = 2; i < f.length; i++) f[i] ^= nr[1] ^ nr[2] ^ nr[3] ^ nr[4]; // all after the header
            gui.socket.getOutputStream().write(f);
            assertArrayEquals(DoipRun.ACK, gui.reply());
            try {
                gui.reply();
                fail("connection left open after a bad signature");
            } catch (EOFException expected) {
            }
            assertTrue(run.waitForLog("Unvalid data for connection", 2000).contains("Unvalid data for connection"));
        }
    }
}
