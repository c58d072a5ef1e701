package be.jalrovan;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import be.jalrovan.DoipRun.Gui;

/**
 * Clocks from the program's start (config jobs/clocks) at Thursday 15/1/2026 11:59 (-time), a
 * workday: at 12:00 the clock lines of the continuous, workday and weekend lists switch relays 1, 2
 * and 3 (bus address 1) on.
 */
public class ClockJobsTest {
    private static DoipRun run;
    private static long started;

    @BeforeClass
    public static void startProgram() throws Exception {
        started = System.currentTimeMillis();
        run = DoipRun.start("clocks", "-time", "2026", "1", "15", "11", "59");
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        if (run != null) run.close();
    }

    @Test
    public void linesFireAtTheirMinuteInTheRegimeSetFromGui() throws Exception {
        try (Gui gui = run.gui()) {
            gui.set(0, 14, 2, 0xFF); // regime weekend
        }
        run.awaitRelays(1, 0x07, 0x05, 90000);
        assertTrue(System.currentTimeMillis() - started > 58000); // not before 12:00
    }
}
