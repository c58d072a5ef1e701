package be.jalrovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import be.jalrovan.DoipRun.Gui;
import be.jalrovan.doip.devices.dimmers.Dimmer;

/**
 * Dimmers, groups, RGB, tunable white, CLC and the sun-light curve from the program's start
 * (DoipRun), configuration jobs/light: eight dimmers at bus address 2 (outputs 0-1 in dimmer group
 * 13/1, 2-4 the RGB function -39/1, 5-6 warm and cold white of the tunable white -36/1 in group
 * 42/2, 7 the CLC 25/1 output), the CLC's light sensor 20/1 at input 1 of the module at address 3,
 * and a sun-light curve 26/1 (4000 K at midnight to 5000 K at noon) driving the tunable white.
 */
public class LightJobTest {
    private static DoipRun run;

    @BeforeClass
    public static void startProgram() throws Exception {
        run = DoipRun.start("light");
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        if (run != null) run.close();
    }

    /** Levels (0-255) that the next dimmer frames (02 FF 14 LEN (idx|fade<<4) level ... CK) give the outputs idx. */
    private static int[] dimLevels(int... idx) throws InterruptedException {
        int[] level = new int[idx.length];
        Arrays.fill(level, -1);
        while (Arrays.stream(level).anyMatch(l -> l < 0)) {
            byte[] f = run.busFrame(2, 20);
            for (int i = 4; i < f.length - 2; i += 2)
                for (int k = 0; k < idx.length; k++)
                    if ((f[i] & 0x0F) == idx[k]) level[k] = f[i + 1] & 0xFF;
        }
        return level;
    }

    @Test
    public void groupLevelDimsEveryMember() throws Exception {
        try (Gui gui = run.gui()) {
            gui.subscribe(0, 13, 1);
            run.bus.frames.clear();
            gui.set(0, 13, 1, 50);
            gui.await(r -> r[0] == 0x10 && r[2] == 13 && r[6] == 50);
            int level = Dimmer.PercTo255[50];
            assertEquals(Arrays.toString(new int[]{level, level}), Arrays.toString(dimLevels(0, 1)));
        }
    }

    @Test
    public void aLevelReportOfTheDimmerModuleIsScaledBeforeItIsCompared() throws Exception {
        try (Gui gui = run.gui()) {
            gui.subscribe(1, 2, 1);
            gui.set(1, 2, 1, 50);
            gui.await(DoipRun.report(1, 2, 1, 50));
            run.inject(0xFF, 2, 0x14, 0, 0, 50); // output 0 reports level 50 of 255
            gui.await(DoipRun.report(1, 2, 1, 20));
        }
    }

    @Test
    public void rgbColourSetsItsThreeChannels() throws Exception {
        try (Gui gui = run.gui()) {
            run.bus.frames.clear();
            gui.set(1, 0xD9, 1, 0xE7, 0xFF, 0x00, 0xFF); // RGB level: red and blue full, no green
            assertEquals("[255, 0, 255]", Arrays.toString(dimLevels(2, 3, 4)));
        }
    }

    @Test
    public void tunableWhiteTakesTheSunCurveColourUntilOneIsSet() throws Exception {
        try (Gui gui = run.gui()) {
            byte[] curve = gui.subscribe(1, 0x1A, 1);
            int kelvin = (curve[7] & 0xFF) << 8 | curve[8] & 0xFF;
            assertTrue("curve at " + kelvin + " K", kelvin >= 4000 && kelvin <= 5000);
            gui.subscribe(1, 0xDC, 1);

            run.bus.frames.clear();
            gui.set(0, 0x2A, 2, 0x29); // toggle the group: 07 00 2A 00 02 29, no colour bytes
            byte[] on = gui.await(r -> r[0] == 0x10 && r[2] == (byte) 0xDC && r[12] == 100);
            assertEquals(kelvin, (on[10] & 0xFF) << 8 | on[11] & 0xFF);
            int[] white = dimLevels(5, 6);
            assertTrue(Arrays.toString(white), white[0] > 0 && white[1] > 0);

            gui.set(1, 0xDC, 1, 0xE6, 0x0F, 0xA0, 50); // 4000 K at 50 %
            byte[] set = gui.await(r -> r[0] == 0x10 && r[2] == (byte) 0xDC && r[12] == 50);
            assertEquals(4000, (set[10] & 0xFF) << 8 | set[11] & 0xFF);
            int[] warmer = dimLevels(5, 6);
            assertTrue(Arrays.toString(warmer), warmer[0] > warmer[1] && warmer[1] > 0);

            run.bus.frames.clear();
            gui.set(1, 0xDC, 1, 0xE6, 0); // off, no colour bytes: 07 01 DC 00 01 E6 00
            assertEquals("[0, 0]", Arrays.toString(dimLevels(5, 6)));
            gui.set(1, 0xDC, 1, 0x2B); // on by action 43, no colour bytes
            int[] back = dimLevels(5, 6);
            assertTrue(Arrays.toString(back), back[0] > 0 && back[1] > 0);
            byte[] lit = gui.await(r -> r[0] == 0x10 && r[2] == (byte) 0xDC && r[12] > 0);
            gui.set(1, 0xDC, 1, 0xE6, 12); // 12 %, no colour bytes: the colour stays
            byte[] dim = gui.await(r -> r[0] == 0x10 && r[2] == (byte) 0xDC && r[12] == 12);
            assertEquals((lit[10] & 0xFF) << 8 | lit[11] & 0xFF, (dim[10] & 0xFF) << 8 | dim[11] & 0xFF);
        }
    }

    @Test
    public void clcFollowsTheLightValueAndATargetFromTheGui() throws Exception {
        try (Gui gui = run.gui()) {
            run.bus.frames.clear();
            gui.set(1, 2, 8, 20); // the CLC's dimmer by hand to 20 %
            assertEquals(Dimmer.PercTo255[20], dimLevels(7)[0]);

            gui.subscribe(1, 25, 1);
            gui.set(1, 25, 1, 0xFF, 0xF1, 0xFF); // switch the CLC on
            gui.await(r -> r[0] == 0x10 && r[2] == 25 && r[6] == 2);

            run.inject(0xFF, 3, 0x0F, 0, 1, 110); // light value 110, above the target 100
            assertEquals(Dimmer.PercTo255[19], dimLevels(7)[0]);

            gui.set(1, 25, 1, 0xFF, 0xF0, 60); // target 60, further below the light value
            gui.await(r -> r[0] == 0x10 && r[2] == 25 && r[8] == 60);
            // the same light value gives no fit, so the output steps down by the mode's correction,
            // to 13 % and then to 8 %, where a further step would come near the minimum; a bus frame
            // takes the level when it is sent, so the 13 % may not show
            int level = dimLevels(7)[0];
            if (level == Dimmer.PercTo255[13]) level = dimLevels(7)[0];
            assertEquals(Dimmer.PercTo255[8], level);
        }
    }
}
