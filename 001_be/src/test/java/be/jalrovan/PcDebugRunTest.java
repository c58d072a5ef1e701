package be.jalrovan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.net.SocketTimeoutException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import be.jalrovan.DoipRun.Gui;

/**
 * The relay job from the program's start (DoipRun): the test resources' active/ folder (relays 1
 * and 2 at bus address 1, a dimmer at 2, button 1 at 3 toggling relay 1), a GUI on port 55957.
 */
public class PcDebugRunTest {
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
    public void guiAndButtonSwitchRelay() throws Exception {
        try (Gui gui = run.gui()) {
            assertEquals(0, gui.subscribe(1, 1, 1)[6]);

            run.bus.frames.clear();
            gui.set(1, 1, 1, 0xFF); // relay 1 ON
            assertEquals((byte) 0xFF, gui.report(1, 1, 1)[6]);
            assertEquals(1, run.relayBits(1) & 1);

            run.bus.frames.clear();
            run.inject(0xFF, 3, 1, 0, 1); // key 1 pulse on the input module
            assertEquals(0, gui.report(1, 1, 1)[6]);
            assertEquals(0, run.relayBits(1) & 1);
        }
    }

    @Test
    public void frameWithWrongChecksumIsDropped() throws Exception {
        try (Gui gui = run.gui()) {
            run.bus.frames.clear();
            gui.socket.setSoTimeout(1500);
            byte[] on = DoipRun.frame(0x07, 1, 1, 0, 2, 0xFF); // relay 2 ON
            on[on.length - 1]++; // checksum one off, and not 0x03
            gui.socket.getOutputStream().write(on);
            try {
                gui.reply();
                fail("frame with a wrong checksum was acknowledged");
            } catch (SocketTimeoutException expected) {
            }
            assertNull(run.busFrame(f -> f[0] == 1 && (f[2] & 0x1F) == 16, 500));

            gui.socket.setSoTimeout(5000);
            on[on.length - 1]--;
            gui.socket.getOutputStream().write(on);
            assertArrayEquals(DoipRun.ACK, gui.reply());
            assertEquals(2, run.relayBits(1) & 2);
        }
    }
}
