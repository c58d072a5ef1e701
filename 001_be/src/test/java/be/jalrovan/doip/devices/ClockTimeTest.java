/*
 * Checks the project's own Calendar and GregorianCalendar as the clock code uses them: a start
 * reference that sets the clock and then keeps running, the summer time switch read from
 * Globals.AutoZomerTijd, raw field arithmetic with quarter rounding, and a clock line date written
 * to clocks.ini and read back. The start reference and the summer time flag are static and shared
 * by every test. The @After method therefore resets both, and each test that needs summer time
 * switches it on itself.
 */
package be.jalrovan.doip.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import be.jalrovan.Globals;
import be.jalrovan.TDSCentrale;
import be.jalrovan.TDSMain;
import be.jalrovan.doip.devices.functionset.OptFncSet;
import be.jalrovan.doip.devices.logger.TTLogger;
import be.jalrovan.doip.file.ClockReader;
import be.jalrovan.doip.file.ClockWriter;
import be.jalrovan.doip.timezone.Calendar;
import be.jalrovan.doip.timezone.GregorianCalendar;
import be.jalrovan.doip.util.TimeUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Test;

/**
 * The calendar layer as the clock, the clock lines and clocks.ini use it.
 */
public class ClockTimeTest {

    /**
     * Runs after every test, so a start reference or summer time set by one test cannot shift the
     * times seen by the next.
     */
    @After
    public void systemClockAndNoSummerTime() throws Exception {
        // startFields is private and static, so it is reached by reflection and set with a null
        // target; a null value lets later calendars read the system clock again.
        Field start = GregorianCalendar.class.getDeclaredField("startFields");
        start.setAccessible(true);
        start.set(null, null);
        Globals.AutoZomerTijd = false;
    }

    @Test
    public void startReferenceStartsTheClockThatThenRunsOn() throws Exception {
        // TDSMain -time 2024 7 1 12 0 comes before local.ini switches automatic summer time on
        GregorianCalendar.setStartReference(new GregorianCalendar(2024, 6, 1, 12, 0));
        Globals.AutoZomerTijd = true;

        // The calendar month argument 6 is zero-based and comes back as 7, the year is split into
        // 20 and 24, and 1 July 2024 was a Monday, giving weekday 1.
        byte[] busTime = new Clock().getMessageData((byte) 19, (byte) 0); // h, min, day, month, yy, yy, Mon=1
        assertEquals("[12, 0, 1, 7, 20, 24, 1]", java.util.Arrays.toString(java.util.Arrays.copyOfRange(busTime, 2, 9)));
        // Both ways of getting a calendar must start from the reference. A gap of at least 1100 ms
        // after sleeping 1100 ms shows the clock advances from it rather than staying frozen.
        long start = Calendar.getInstance().getTimeInMillis();
        Thread.sleep(1100);
        long later = new GregorianCalendar().getTimeInMillis();
        assertTrue(later - start >= 1100 && later - start < 5000);
    }

    @Test
    public void dailyClockLineKeepsItsTimeOverTheSummerTimeChange() {
        Globals.AutoZomerTijd = true;
        // Here the month argument is one-based: 3 is March. Recalculate(true) moves the daily line
        // to the next day, across the night summer time starts, and must keep 07:30 on the wall
        // clock.
        ClockLine line = new ClockLine(2024, 3, 30, 7, 30, (byte) 0, (byte) 1, (byte) 3, null, (byte) 1, (short) 1, (byte) 127, true, "");
        assertFalse(new GregorianCalendar().getTimeZone().inDaylightTime(line.mDate));
        line.Recalculate(true);
        assertEquals("31/03/2024 07:30", line.mDate.SimpleDateFormat());
        assertTrue(new GregorianCalendar().getTimeZone().inDaylightTime(line.mDate));
        // 01:30 plus one hour on 31 March gives 03:00, because the 02:00 hour is skipped.
        GregorianCalendar night = new GregorianCalendar(2024, 2, 31, 1, 30);
        night.add(Calendar.HOUR_OF_DAY, 1);
        assertEquals(3, night.get(Calendar.HOUR_OF_DAY));

        // automatic summer time off: standard time all year
        Globals.AutoZomerTijd = false;
        // The same instant now reads 06:30 because the flag is read at each call. With no daylight
        // time, 07:30 summer time is 06:30 standard time.
        assertEquals("31/03/2024 06:30", line.mDate.SimpleDateFormat());
        assertFalse(night.getTimeZone().inDaylightTime(line.mDate));
        night = new GregorianCalendar(2024, 2, 31, 1, 30);
        night.add(Calendar.HOUR_OF_DAY, 1);
        // Without summer time the 02:00 hour exists, so 01:30 plus one hour is 02:00.
        assertEquals(2, night.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void fieldArithmeticAndQuarterTimestamps() {
        // the raw field numbers of PulseSensor: 1 year, 2 month, 5 day, 10 hour (0-11), 12 minute
        GregorianCalendar t = new GregorianCalendar(2024, 0, 31, 15, 53);
        // Field 10 is the 12-hour hour, so 15:53 gives 3.
        assertEquals(3, t.get(10));
        // One month added to 31 January clamps to 29 February in the leap year 2024; field 2 is
        // zero-based, so February reads 1.
        t.add(2, 1);
        assertEquals("2024 1 29 29", t.get(1) + " " + t.get(2) + " " + t.get(5) + " " + t.getActualMaximum(Calendar.DAY_OF_MONTH));
        // 1440 minutes move 29 February to 1 March 2024, a Friday, which is 6 when Sunday is 1.
        t.add(12, 24 * 60);
        assertEquals(6, t.get(Calendar.DAY_OF_WEEK)); // Friday 1/3, Sunday = 1

        // 15:53 and 16:07 share the 16:00 quarter; 15:52 belongs to 15:45
        GregorianCalendar quarter = TimeUtil.getNearbyQuarterTimestamp(t);
        assertEquals(new GregorianCalendar(2024, 2, 1, 16, 0), quarter);
        assertEquals(quarter, TimeUtil.getNearbyQuarterTimestamp(new GregorianCalendar(2024, 2, 1, 16, 7)));
        assertEquals(new GregorianCalendar(2024, 2, 1, 15, 45), TimeUtil.getNearbyQuarterTimestamp(new GregorianCalendar(2024, 2, 1, 15, 52)));
        // The rounding leaves its argument at 15:53.
        assertEquals(53, t.get(Calendar.MINUTE));
    }

    @Test
    public void clocksIniDateIsReadBack() throws Exception {
        // ClockWriter and ClockReader work on the static TDSMain.cu and its mClock, so a central
        // unit with PC debug, a logger and a clock is set up first.
        TDSMain.cu = new TDSCentrale();
        TDSMain.cu.PCDebug = true;
        TDSMain.cu.log = new TTLogger(new TTInterfaceLogger(new TreeMap<>()));
        TDSMain.cu.mClock = new Clock();
        // clocks.ini is placed in the same resource folder as active/config.ini.
        File ini = new File(new File(TDSCentrale.class.getClassLoader().getResource("active/config.ini").toURI()).getParentFile(), "clocks.ini");
        try {
            ini.createNewFile(); // PC debug writes over an existing resource only
            ClockLine line = new ClockLine(2024, 3, 5, 7, 30, (byte) 0, (byte) 1, (byte) 3,
                    new OptFncSet(TDSMain.cu.mClock, (byte) 1, (byte) 0, (byte) 0), (byte) 0, (short) 4, (byte) 127, true, "wake");
            TDSMain.cu.mClock.AddClockLine(line);
            new ClockWriter().writeClocks();
            // The writer stores the date as dd/MM/yyyy HH:mm between semicolons.
            assertTrue(new String(Files.readAllBytes(ini.toPath()), "UTF-8").contains(";05/03/2024 07:30;"));

            // Removing the line first means GetClock can only return the line the reader built
            // from the file.
            TDSMain.cu.mClock.RemoveClockLine(line);
            ClockReader.readClocks();
            ClockLine read = TDSMain.cu.mClock.GetClock(line.adr);
            assertEquals(line.mDate.getTime(), read.mDate.getTime());
        } finally {
            // The file is deleted even when an assertion fails, so the next run starts without it.
            ini.delete();
        }
    }
}
