/*
 * Checks how TDSCentrale keeps its list of other central units. It shows this with units added
 * both before and after setCpu sets this unit's own number. The own number never appears as a
 * peer, a number added twice keeps only the later object, numbers come back in ascending order,
 * and clearCentralUnits empties the list.
 */
package be.jalrovan.doip.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import be.jalrovan.TDSCentrale;
import be.jalrovan.TDSMain;
import be.jalrovan.doip.devices.TTInterfaceLogger;
import be.jalrovan.doip.devices.logger.TTLogger;
import be.jalrovan.doip.interfaces.Centrale;

import java.util.TreeMap;

import org.junit.Test;

public class CentraleListTest {

    /**
     * The number fills the unit number, the last MAC digit and the serial; a single MAC digit
     * holds only numbers 0 to 9.
     */
    private static Centrale unit(int number) {
        return new Centrale((byte) number, "00:00:00:00:00:0" + number, "SN" + number, "TDS", "127.0.0.1", 55958);
    }

    @Test
    public void peersNeverIncludeThisUnitWhateverTheLineOrder() {
        TDSCentrale cu = TDSMain.cu = new TDSCentrale();
        cu.log = new TTLogger(new TTInterfaceLogger(new TreeMap<>()));
        // config.ini: 'M' lines before and after the 'C' line
        cu.addCentralUnit(unit(3));
        cu.addCentralUnit(unit(2));
        cu.setCpu((byte) 2);
        cu.addCentralUnit(unit(1));
        Centrale replaced = unit(3);
        cu.addCentralUnit(replaced);

        // Order 3, 2, cpu 2, 1, 3: unit 2 drops out once it is this unit's number, and 3 counts
        // once, leaving peers 1 and 3 in ascending order.
        assertEquals(2, cu.getCentralUnitCount());
        assertArrayEquals(new byte[] {1, 3}, cu.getCentralUnitNumbers());
        assertEquals(1, cu.getCentralUnits()[0].centralUnitNumber);
        // The second unit 3 replaced the first, so the same object comes back.
        assertSame(replaced, cu.getCentralUnit((byte) 3));
        assertFalse(cu.centralUnitExists((byte) 2));
        assertNull(cu.getCentralUnit((byte) 2));

        cu.clearCentralUnits(); // configuration reread
        assertEquals(0, cu.getCentralUnits().length);
    }
}
