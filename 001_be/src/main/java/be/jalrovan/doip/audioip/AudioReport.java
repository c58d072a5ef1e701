/*
 * Holds the parsed values of one audio status report; every field starts null, and toString prints
 * unset ones as "null".
 */
package be.jalrovan.doip.audioip;

public class AudioReport {
    Integer mZoneNr = null;
    Integer mSrcNr = null;
    Integer mPwrStat = null;
    Integer mVolStat = null;
    String mLine1 = null;
    String mLine2 = null;

    @Override
    public String toString() {
        return "zoneNr:" + mZoneNr + ", ScrNr:" + mSrcNr + ", Pwr:" + mPwrStat + " Volume:" + mVolStat + ", line1:" + mLine1 + ", Line2:" + mLine2;
    }


}
