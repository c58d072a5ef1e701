package be.jalrovan.doip.airco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import be.jalrovan.DoipRun;
import be.jalrovan.DoipRun.Gui;
import stubs.airco.CoolMasterNet;
import stubs.airco.DaikinInterface;
import stubs.airco.MitsubishiController;

/**
 * The airco job over IP from the program's start (DoipRun, config jobs/airco): a Daikin interface
 * (sensors 1 and 2, zones 1 and 2) on 127.0.0.1:8045, a Mitsubishi controller (sensors 3 and 4,
 * groups 1 and 2) on 8049 and a CoolMasterNet (sensors 5 and 6, units L1.001 and L1.002) on 8256,
 * all on central 1. Sensor k starts at room temperature 17.5 + k and set point 20 + k, heating.
 * The tests run in name order: polls, then GUI changes, then the CoolMasterNet restart.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AircoJobTest {
    private static DaikinInterface daikin;
    private static MitsubishiController mitsubishi;
    private static CoolMasterNet coolMaster;
    private static DoipRun run;

    @BeforeClass
    public static void startProgram() throws Exception {
        daikin = new DaikinInterface(8045, 1, 2);
        mitsubishi = new MitsubishiController(8049, 1, 2);
        coolMaster = new CoolMasterNet(8256, "L1.001", "L1.002");
        for (int i = 1; i <= 2; i++) {
            daikin.units.get(i).room = 17.5f + i;
            daikin.units.get(i).target = 20 + i;
            mitsubishi.groups.get(i).put("InletTemp", String.valueOf(19.5f + i));
            mitsubishi.groups.get(i).put("SetTemp", String.valueOf(22 + i));
            mitsubishi.groups.get(i).put("AirDirection", "SWING");
            coolMaster.units.get("L1.00" + i).room = 21.5f + i;
            coolMaster.units.get("L1.00" + i).target = 24 + i;
        }
        run = DoipRun.start("airco");
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        if (run != null) run.close();
        daikin.close();
        mitsubishi.close();
        coolMaster.close();
    }

    @Test
    public void a_polledTemperatureAndSetPointReachGui() throws Exception {
        for (int k = 1; k <= 6; k++) {
            int room = 2730 + 175 + 10 * k, target = 2730 + 200 + 10 * k;
            byte[] r = state(k, s -> level(s, 6) == room && level(s, 8) == target);
            assertEquals("room temperature of sensor " + k, room, level(r, 6));
            assertEquals("set point of sensor " + k, target, level(r, 8));
        }
    }

    @Test
    public void b_guiSetPointAndModeReachUnits() throws Exception {
        try (Gui gui = run.gui()) {
            gui.set(1, 20, 2, 96); // Daikin zone 2 to cool, and 0.3 s later the set point of zone 1
            Thread.sleep(300);
            gui.set(1, 20, 1, 87, 0x0B, 0xB8);
            for (int k = 1; k <= 5; k += 2) {
                gui.set(1, 20, k, 96); // mode cool
                gui.set(1, 20, k, 87, 0x0B, 0xB8); // set point 3000: 27.0 C
            }
        }
        DaikinInterface.Unit d = daikin.units.get(1);
        waitFor(() -> d.mode == 4 && d.target == 27.0f);
        waitFor(() -> daikin.units.get(2).mode == 4);
        waitFor(() -> mitsubishi.groups.get(1).get("Mode").equals("COOL") && mitsubishi.groups.get(1).get("SetTemp").equals("27"));
        assertEquals("swing kept", "SWING", mitsubishi.groups.get(1).get("AirDirection"));
        CoolMasterNet.Unit c = coolMaster.units.get("L1.001");
        waitFor(() -> c.mode.equals("Cool") && c.target == 27.0f);
    }

    @Test
    public void c_coolMasterNetReconnectsAfterRestart() throws Exception {
        coolMaster.close();
        assertEquals("room temperature while away", 32767, level(state(5, s -> level(s, 6) == 32767), 6));
        coolMaster = new CoolMasterNet(8256, "L1.001", "L1.002");
        coolMaster.units.get("L1.001").room = 22.5f; // unchanged
        assertEquals("room temperature after the restart", 2955, level(state(5, s -> level(s, 6) == 2955), 6));
    }

    /** The state report of sensor nr (central 1) that fits, to a GUI subscribed to it; the last one when 40 s pass without a report. */
    private static byte[] state(int nr, Predicate<byte[]> fits) throws IOException {
        try (Gui gui = run.gui()) {
            gui.socket.setSoTimeout(40000);
            byte[] r = gui.subscribe(1, 20, nr);
            try {
                while (!fits.test(r)) r = gui.report(1, 20, nr);
            } catch (SocketTimeoutException none) {
            }
            return r;
        }
    }

    /** Value (tenths of a kelvin) at offset i of a sensor report: 6 room temperature, 8 set point. */
    private static int level(byte[] report, int i) {
        return (report[i] & 0xFF) << 8 | report[i + 1] & 0xFF;
    }

    private static void waitFor(BooleanSupplier unitState) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !unitState.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
        }
        assertTrue("unit state not reached", unitState.getAsBoolean());
    }
}
