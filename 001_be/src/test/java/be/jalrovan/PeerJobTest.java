package be.jalrovan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Central-to-central from the program's start (DoipRun), configuration jobs/peer: this is unit 1
 * with relays 1 and 2 at bus address 1 and a touch screen at 4; config.ini names unit 2 at
 * 127.0.0.1, which the test plays by dialling in to port 55958.
 * Frames both ways: 02 type lenH lenL src dst payload... 00, the length counting every byte.
 */
public class PeerJobTest {
    private static DoipRun run;
    private static Socket peer;
    private static DataInputStream in;

    @BeforeClass
    public static void startProgramAndDialIn() throws Exception {
        run = DoipRun.start("peer");
        peer = new Socket("127.0.0.1", 55958);
        peer.setSoTimeout(5000);
        in = new DataInputStream(peer.getInputStream());
        frame(5); // the program sends its state (UPDATE) to the unit that dialled in
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        if (peer != null) peer.close();
        if (run != null) run.close();
    }

    /** The next frame of the type from the program; fails on the read timeout. */
    private static byte[] frame(int type) throws IOException {
        byte[] f;
        do {
            f = new byte[4];
            in.readFully(f);
            f = Arrays.copyOf(f, (f[2] & 0xFF) << 8 | f[3] & 0xFF);
            in.readFully(f, 4, f.length - 4);
        } while (f[1] != type);
        return f;
    }

    /** A SET frame from unit 2 to unit dst: function, number, command, action, level, option. */
    private static void set(int dst, int fnc, int nr, int cmd, int act, int lvl, int opt) throws IOException {
        peer.getOutputStream().write(new byte[]{2, 1, 0, 14, 2, (byte) dst, (byte) fnc, (byte) (nr >> 8), (byte) nr,
                (byte) cmd, (byte) act, (byte) lvl, (byte) opt, 0});
    }

    @Test
    public void setFromThePeerSwitchesARelayAndIsReportedButNotForAnotherUnit() throws Exception {
        run.bus.frames.clear();
        set(3, 1, 1, 0xFF, 0, 0xFF, 0); // relay 1 ON, addressed to unit 3
        assertTrue(run.waitForLog("The Destination adres (3) is not this central unit", 5000).contains("(3) is not this"));
        assertNull(run.busFrame(f -> f[0] == 1 && (f[2] & 0x1F) == 16, 500));

        set(1, 1, 1, 0xFF, 0, 0xFF, 0);
        assertEquals(1, run.relayBits(1) & 1);
        // REPORT from 1 to 2: function 1, one device from number 1: error 0, state FF; end of list
        assertArrayEquals(new byte[]{1, 2, 1, 1, 0, 1, 0, (byte) 0xFF, 0}, Arrays.copyOfRange(frame(2), 4, 13));
    }

    @Test
    public void aNewClockLineFromATouchScreenReachesThePeer() throws Exception {
        // clock set (bus command 33) of the touch screen at 4: thermostat type, one 18-byte line
        // numbered 0 (new) at 12:00 on 1/1/2030 switching relay 1 (function 1, unit 1, number 1)
        run.inject(0xFF, 4, 0x1F, 33, 0, 21, 1, 0, 1, 0, 0, 0x45, 30, 1, 1, 12, 0, 1, 0, 0xFF, 0, 0x7F, 1, 0x10, 1, 0, 0);
        byte[] clock = frame(9);
        assertEquals(25, clock.length);
        // the line as numbered by this unit: unit 1, number 1, function 0x45, then the rest as sent
        assertArrayEquals(new byte[]{0x10, 1, 0x45, 30, 1, 1, 12, 0, 1, 0, (byte) 0xFF, 0, 0x7F, 1, 0x10, 1, 0, 0},
                Arrays.copyOfRange(clock, 6, 24));
    }
}
