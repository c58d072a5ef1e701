package be.jalrovan;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import be.jalrovan.DoipRun.Gui;

/**
 * The motor job from the program's start (DoipRun, config jobs/motors): motor function 6 nr 2 on
 * relays (up on relay 1, down on relay 2 of the relay module at bus address 1) and motor 1 on the
 * autonomous motor module at address 4, both with 60 s runtimes. GUI settings 2 down, 3 stop,
 * 11 + level go to position. A motor report is 10 cen 06 nrH nrL err dir on sunWind position...,
 * for bus motors too, so a GUI subscribes to function 6.
 */
public class MotorRunTest {
    private static DoipRun run;

    @BeforeClass
    public static void startProgram() throws Exception {
        run = DoipRun.start("motors");
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        if (run != null) run.close();
    }

    /** Next report of motor nr whose power byte is on (FF running, 00 stopped). */
    private static byte[] motor(Gui gui, int nr, int on) throws IOException {
        return gui.await(r -> r.length >= 10 && r[0] == 0x10 && r[2] == 6 && r[4] == nr && r[7] == (byte) on);
    }

    @Test
    public void motorOnRelays() throws Exception {
        try (Gui gui = run.gui()) {
            gui.subscribe(1, 6, 2);
            run.bus.frames.clear();
            gui.set(1, 6, 2, 2);
            byte[] down = motor(gui, 2, 0xFF);
            assertEquals(2, down[6]);
            assertEquals(100, down[9]);
            run.awaitRelays(1, 0xFF, 2, 5000);

            run.bus.frames.clear();
            gui.set(1, 6, 2, 3);
            motor(gui, 2, 0);
            run.awaitRelays(1, 0xFF, 0, 5000);

            run.bus.frames.clear();
            gui.set(1, 6, 2, 11, 50);
            assertEquals(50, motor(gui, 2, 0xFF)[9]);
            run.awaitRelays(1, 0xFF, 2, 5000);
        }
    }

    @Test
    public void busMotor() throws Exception {
        try (Gui gui = run.gui()) {
            gui.subscribe(1, 6, 1);
            run.bus.frames.clear();
            gui.set(1, 103, 1, 2);
            assertEquals(100, motor(gui, 1, 0xFF)[9]);
            byte[] f = run.busFrame(4, 17); // motor 0: function 4 (go to) 100 %
            assertEquals(0x04, f[4]);
            assertEquals(100, f[5]);

            gui.set(1, 103, 1, 3);
            motor(gui, 1, 0);
            assertEquals(0x03, run.busFrame(4, 17)[4]);

            gui.set(1, 103, 1, 11, 50);
            assertEquals(50, motor(gui, 1, 0xFF)[9]);
            f = run.busFrame(4, 17);
            assertEquals(0x04, f[4]);
            assertEquals(50, f[5]);

            run.inject(0xFF, 4, 0x11, 0, 0xD0, 40); // the module reports motor 0 at 40 %
            assertEquals(40, gui.report(1, 6, 1)[9]);
        }
    }
}
