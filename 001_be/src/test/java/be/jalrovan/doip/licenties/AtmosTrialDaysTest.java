/*
 * Checks LicentieManager with no ATMOS licence, whose end date has passed, on its last trial day.
 * While the day counter is 1, checkOutLicentie grants the trial and returns 1.
 * removeDayFromTestLic then lowers the counter to 0, the counter line records 0 for the product,
 * and the next checkout returns 0.
 */
package be.jalrovan.doip.licenties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.TreeMap;

import org.junit.Test;

import be.jalrovan.TDSCentrale;
import be.jalrovan.TDSMain;
import be.jalrovan.doip.devices.TTInterfaceLogger;
import be.jalrovan.doip.devices.logger.TTLogger;
import be.jalrovan.doip.ethernet.ServerManager;

public class AtmosTrialDaysTest {

    @Test
    public void dailyRunTakesTheLastAtmosTrialDay() throws Exception {
        TDSMain.cu = new TDSCentrale();
        TDSMain.cu.log = new TTLogger(new TTInterfaceLogger(new TreeMap<>()));
        TDSMain.cu.mServerMan = new ServerManager();
        LicentieManager licences = TDSMain.cu.mLicManager = new LicentieManager(); // no licence: the ATMOS end date has passed
        // The day counter comes from /jalrovan/counter.ini, which PC debug does not read: set it here.
        Field days = LicentieManager.class.getDeclaredField("mAtmos");
        days.setAccessible(true);
        days.setInt(licences, 1);
        assertEquals(1, licences.checkOutLicentie("TDS15102")); // trial

        licences.removeDayFromTestLic("TDS15102");
        // The counter line starts with the product code and the remaining days, separated by
        // semicolons.
        assertTrue(licences.getAtmosCounterLine().startsWith("TDS15102;0;"));
        assertEquals(0, licences.checkOutLicentie("TDS15102"));
    }
}
