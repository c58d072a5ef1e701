package be.jalrovan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

import be.jalrovan.DoipRun.Gui;

/**
 * The chart job from the program's start (jobs/sensor-chart): temperature sensor 1 at bus address
 * 4 keeps chart 1, logged by the clock at minute 2 of each quarter; the program runs on a set
 * clock (-time). A GUI on port 55957 asks for the chart with command 0x13.
 */
public class SensorChartJobTest {
    private static final byte[] SENSOR = {0x14, 0x10, 0x01}; // fnc 20, central 1, number 1

    @Test
    public void chartReachesGuiAndAnErrorValueIsNoMaxOrMin() throws Exception {
        DoipRun run = DoipRun.start("sensor-chart", "-time", "2026", "1", "15", "22", "1");
        try {
            try (Gui gui = run.gui()) {
                run.inject(0xFF, 4, 0x0F, 0, 0, 120); // 20.0 °C
                assertEquals(2930, level(gui.subscribe(1, 20, 1)));
                // the value is in the day chart once the clock has logged it at 22:02
                byte[][] day;
                long end = System.currentTimeMillis() + 90000;
                do {
                    Thread.sleep(2000);
                    day = chart(gui, 1, 1);
                } while (last(day[1]) == -1 && System.currentTimeMillis() < end);
                assertArrayEquals(SENSOR, new byte[] {day[0][1], day[0][2], day[0][3]});
                assertEquals(1, day[1][4]); // line 1
                assertNotEquals(-1, last(day[1]));
            }

            // an hour later the sensor reports its error code: the day's max and min stay 20.0 °C
            run = run.restart("-time", "2026", "1", "15", "23", "1");
            try (Gui gui = run.gui()) {
                run.inject(0xFF, 4, 0x0F, 0, 0, 0xFF);
                assertEquals(32767, level(gui.subscribe(1, 20, 1)));
                assertTrue(run.waitForLog("for queue Day_Line", 90000).contains("for queue Day_Line")); // logged at 23:02
                byte[][] month = chart(gui, 3, 2);
                assertNotEquals(-1, last(month[1]));
                assertEquals(last(month[1]), last(month[2]));
            }
        } finally {
            run.close();
        }
    }

    /** Chart of sensor 1 (13 cen fnc nrH nrL heightH heightL period): the description, then one packet per line. */
    private static byte[][] chart(Gui gui, int period, int lines) throws IOException {
        gui.send(0x13, 1, 20, 0, 1, 0, 100, period);
        byte[][] packets = new byte[lines + 1][];
        for (int i = 0; i <= lines; i++) {
            packets[i] = gui.await(r -> r[0] == 0x13);
        }
        return packets;
    }

    /** The newest point of a line packet (13 adr adr adr line period y m d h m countH countL points...). */
    private static byte last(byte[] line) {
        return line[line.length - 1];
    }

    private static int level(byte[] report) {
        return (report[6] & 0xFF) << 8 | (report[7] & 0xFF);
    }
}
