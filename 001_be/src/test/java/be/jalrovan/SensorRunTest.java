package be.jalrovan;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import be.jalrovan.DoipRun.Gui;

/**
 * The sensor job from the program's start (DoipRun, config jobs/sensors): temperature sensor 1 on
 * input 0 of the interface at address 4, day set point 2930 in sensors.ini, heating on relay 2
 * (address 1).
 */
public class SensorRunTest {
    private static DoipRun run;

    @BeforeClass
    public static void startProgram() throws Exception {
        run = DoipRun.start("sensors");
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        if (run != null) run.close();
    }

    @Test
    public void temperatureSwitchesHeating() throws Exception {
        run.bus.frames.clear();
        run.inject(0xFF, 4, 15, 0, 1, 2880 >> 8, 2880 & 0xFF); // below the day set point
        run.awaitRelays(1, 2, 2, 5000); // heating on
        run.inject(0xFF, 4, 15, 0, 1, 2980 >> 8, 2980 & 0xFF); // above it
        run.awaitRelays(1, 2, 0, 5000); // heating off
    }

    @Test
    public void setPointFromGuiWrittenToSensorsIniAlsoAfterReload() throws Exception {
        int day = Integer.parseInt(sensorsIni().split("S;4097;")[1].split(";")[0]);
        try (Gui gui = run.gui()) {
            gui.set(1, 20, 1, 71, 1); // day set point one step up
        }
        assertSensorsIni("S;4097;" + (day + 5) + ";");

        run.reload("2;255;255;0;0\r\n", "2;255;255;0;0\r\n+;1;20;2;Kitchen;1\r\n");
        try (Gui gui = run.gui()) {
            gui.set(1, 20, 1, 71, 1);
        }
        assertSensorsIni("S;4097;" + (day + 10) + ";");
        assertSensorsIni("S;4098;");
    }

    private static String sensorsIni() throws Exception {
        return new String(Files.readAllBytes(new File(run.active, "sensors.ini").toPath()), StandardCharsets.UTF_8);
    }

    /** Waits up to 5 s for sensors.ini to hold the text. */
    private static void assertSensorsIni(String text) throws Exception {
        String ini = sensorsIni();
        for (long end = System.currentTimeMillis() + 5000; !ini.contains(text) && System.currentTimeMillis() < end; ini = sensorsIni()) {
            Thread.sleep(100);
        }
        assertTrue("sensors.ini without " + text + ":\n" + ini, ini.contains(text));
    }
}
