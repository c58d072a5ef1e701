package be.jalrovan;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import be.jalrovan.DoipRun.Gui;

/**
 * Logic functions from the program's start (config jobs/logic): relays 1 to 8 at bus address 1,
 * relays 9 to 12 at 4, keys 1 to 5 of the input module at 3. Process 1 (on/off with its condition)
 * drives relay 1 while condition 1 (flag 1 and flag 2) holds; if/else 1 on flag 3 has relay 2 as
 * then and relay 3 as else; timer 1 holds relay 4 for 2 s. Key 1 steps relays 5 and 6, key 2
 * (long) transmits to relay 7, key 3 is a motion detector on relay 8 (1 s), key 4 the fan
 * function (light relay 9, fan relay 10, run-on 1 s), key 5 cycles the ventilation of relays 11
 * (low) and 12 (full).
 */
public class LogicJobsTest {
    private static DoipRun run;

    @BeforeClass
    public static void startProgram() throws Exception {
        run = DoipRun.start("logic");
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        if (run != null) run.close();
    }

    @Test
    public void flagsDriveProcessOnlyWhileItsConditionHolds() throws Exception {
        try (Gui gui = run.gui()) {
            gui.set(0, 3, 1, 0xFF); // process on
            run.bus.frames.clear();
            gui.set(0, 15, 1, 0xFF);
            assertNull(run.busFrame(DoipRun.relays(1, 0x01, 0x01), 1000));
            gui.set(0, 15, 2, 0xFF);
            run.awaitRelays(1, 0x01, 0x01, 5000);
            gui.set(0, 15, 1, 0);
            run.awaitRelays(1, 0x01, 0x00, 5000);
        }
    }

    @Test
    public void ifElseTakesItsElseBranch() throws Exception {
        try (Gui gui = run.gui()) {
            run.bus.frames.clear();
            gui.set(0, 4, 1, 0xFF);
            run.awaitRelays(1, 0x06, 0x04, 5000);
        }
    }

    @Test
    public void timedFunctionSwitchesOffAfterItsTime() throws Exception {
        try (Gui gui = run.gui()) {
            run.bus.frames.clear();
            gui.set(0, 5, 1, 0xFF);
            run.awaitRelays(1, 0x08, 0x08, 5000);
            long on = System.currentTimeMillis();
            run.awaitRelays(1, 0x08, 0x00, 5000);
            assertTrue(System.currentTimeMillis() - on > 1500);
        }
    }

    @Test
    public void inputsDriveTheirOutputsInOrder() throws Exception {
        run.bus.frames.clear();
        run.inject(0xFF, 3, 1, 0, 1); // step
        run.awaitRelays(1, 0x30, 0x10, 5000);
        run.inject(0xFF, 3, 1, 0, 1);
        run.awaitRelays(1, 0x30, 0x30, 5000);

        run.inject(0xFF, 3, 2, 0, 2); // transmission: press, release
        run.awaitRelays(1, 0x40, 0x40, 5000);
        run.inject(0xFF, 3, 3, 0, 2);
        run.awaitRelays(1, 0x40, 0x00, 5000);

        run.inject(0xFF, 3, 1, 0, 3); // motion
        run.awaitRelays(1, 0x80, 0x80, 5000);
        run.awaitRelays(1, 0x80, 0x00, 5000);

        run.inject(0xFF, 3, 1, 0, 4); // fan: light on, light off with the fan running on
        run.awaitRelays(4, 0x03, 0x01, 5000);
        run.inject(0xFF, 3, 1, 0, 4);
        run.awaitRelays(4, 0x03, 0x02, 5000);
        run.awaitRelays(4, 0x03, 0x00, 5000);

        run.inject(0xFF, 3, 1, 0, 5); // ventilation: low, then full
        run.awaitRelays(4, 0x0C, 0x04, 5000);
        run.inject(0xFF, 3, 1, 0, 5);
        run.awaitRelays(4, 0x0C, 0x08, 5000);
    }
}
