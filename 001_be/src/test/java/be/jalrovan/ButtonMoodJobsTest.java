package be.jalrovan;

import static be.jalrovan.DoipRun.report;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import be.jalrovan.DoipRun.Gui;

/**
 * Buttons, moods and messages from the program's start (config jobs/moods): relays 1 to 7 at bus
 * address 1, keys 1 to 3 of the input module at 3. Key 1 toggles relay 1 (short) and relay 2
 * (long); key 2 switches the local mood 1 (relay 3 on, relay 4 off); key 3 the alarm 1 ("Fire",
 * "Kitchen", 2 beeps). The general mood 1 of central 1 switches relay 5 on; the sequence 1 switches
 * relay 6 and, a second later, relay 7. Its config.ini names a bus 6, outside the buses, before
 * bus 1, which must still be created.
 */
public class ButtonMoodJobsTest {
    private static DoipRun run;

    @BeforeClass
    public static void startProgram() throws Exception {
        run = DoipRun.start("moods");
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        if (run != null) run.close();
    }

    @Test
    public void shortAndLongPressRunTheirSets() throws Exception {
        run.bus.frames.clear();
        run.inject(0xFF, 3, 1, 0, 1); // pulse: short set only
        run.awaitRelays(1, 0x03, 0x01, 5000);
        run.inject(0xFF, 3, 2, 0, 1); // press, long with DlaLong 2: long set only
        run.inject(0xFF, 3, 3, 0, 1);
        run.awaitRelays(1, 0x03, 0x03, 5000);
    }

    @Test
    public void moodsSwitchTheirOutputsAndReport() throws Exception {
        try (Gui gui = run.gui()) {
            gui.subscribe(0, 8, 1);
            gui.subscribe(1, 10, 1);
            run.bus.frames.clear();
            gui.set(1, 1, 4, 0xFF);
            run.awaitRelays(1, 0x0C, 0x08, 5000);

            run.inject(0xFF, 3, 1, 0, 2); // key 2: local mood
            run.awaitRelays(1, 0x0C, 0x04, 5000);
            gui.await(report(0, 8, 1, 0xFF));

            gui.set(1, 10, 1, 0xFF); // general mood
            run.awaitRelays(1, 0x10, 0x10, 5000);
            gui.await(report(1, 10, 1, 0xFF));
        }
    }

    @Test
    public void timedSequenceStepsItsOutputs() throws Exception {
        try (Gui gui = run.gui()) {
            run.bus.frames.clear();
            gui.set(0, 9, 1, 0xFF);
            run.awaitRelays(1, 0x60, 0x20, 5000);
            long first = System.currentTimeMillis();
            run.awaitRelays(1, 0x60, 0x60, 5000);
            assertTrue(System.currentTimeMillis() - first > 700);
        }
    }

    @Test
    public void alarmReachesSubscribedGuiWithItsTexts() throws Exception {
        try (Gui gui = run.gui()) {
            gui.subscribe(0, 54, 1);
            run.inject(0xFF, 3, 1, 0, 3); // key 3
            byte[] r = gui.await(report(0, 54, 1, 0xFF));
            assertArrayEquals(new byte[] {0x10, 0, 54, 0, 1, 0, -1, 1, 2, 2, 4, 'F', 'i', 'r', 'e', 7, 'K', 'i', 't',
                    'c', 'h', 'e', 'n'}, r);
        }
    }
}
