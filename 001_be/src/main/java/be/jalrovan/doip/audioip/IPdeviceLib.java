package be.jalrovan.doip.audioip;

import be.jalrovan.TDSCentrale;
import be.jalrovan.TDSMain;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

/**
 * Holds the REcieve and Send codes which read from the IP Audiodevice files
 */
public class IPdeviceLib {

	/**
	 * Rebuilt by each readIrdb call; devices appear in file order.
	 */
	public ArrayList mIPDeviceList = new ArrayList();
    private static final String CUSTOM_IRDB = "custom.irdb";

    /**
	 * Reads the custom.irdb-file and saves all audio IP device info in the
	 * mIPDeviceList.
	 */
	public void readIrdb() {
        // Cleared first so that reading again does not duplicate devices.
        mIPDeviceList.clear();
        String strLine;

        BufferedReader br = null;

        try {
            IPAudioDevice tempIPAudioDev = null;

            TDSMain.cu.log.info("Parsing irdb-file: AUDIO IP information");

            Reader reader = TDSCentrale.openInputStream("", CUSTOM_IRDB, "UTF-8");
            br = new BufferedReader(reader);

            while ((strLine = br.readLine()) != null) {
                // Split up a line along the semicolon seperators
                String[] LineValues = strLine.trim().split(";");

                //comment line
                if (LineValues[0].toString().startsWith("COMMENT") || (LineValues.length < 6)) {
                    continue;
                }

                // Lines are attached to the most recent SETUP line, so a device's SETUP line must
                // come before its codes.
                int val = ConvertLineID(LineValues[0]);
                switch (val) {
                    case IPconstants.SAMPLE:
                        break;
                    case IPconstants.SETUP:
                        tempIPAudioDev = new IPAudioDevice(
                                LineValues
                        );
                        mIPDeviceList.add(tempIPAudioDev);
                        break;
                    case IPconstants.STRING:
                    case IPconstants.ZONE:
                    case IPconstants.SRC:
                    case IPconstants.PWR:
                    case IPconstants.VOL:
                    case IPconstants.LINE1:
                    case IPconstants.LINE2:
                        if (tempIPAudioDev != null) {
                            tempIPAudioDev.AddReceiveCode(
                                    LineValues,
                                    val
                            );
                        } else {
                            TDSMain.cu.log.info("IPAudioLib: RCV line without SETUP line");
                        }
                        break;
                    // Any first field not matched by ConvertLineID (value 0) is a send line,
                    // including QUERY1..QUERY5 and command names.
                    default:
                        if (tempIPAudioDev != null) {
                            tempIPAudioDev.AddSendCode( LineValues );
                        } else {
                            TDSMain.cu.log.info("IPAudioLib: STRING line without SETUP line");
                        }
                        break;
                }
            }
        }
        catch (IOException e){
            TDSMain.cu.log.info("IO Error while reading " + IPdeviceLib.CUSTOM_IRDB);
        }
        catch (Exception e) {
            TDSMain.cu.log.info("Error while reading " + IPdeviceLib.CUSTOM_IRDB + ": " + e);
        }
        finally {
            // Runs on both the success and the error paths, so the reader is closed either way.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    TDSMain.cu.log.info("IO Error while closing " + IPdeviceLib.CUSTOM_IRDB);
                }
            }
        }

        // go trough the devicelist and prepare the codes (create arrays) for speed, also those of
        // the devices read before an error; a device whose codes fail is left out
        for (int i = mIPDeviceList.size() - 1; i >= 0; i--) {
            try {
                ((IPAudioDevice) mIPDeviceList.get(i)).PrepareCodes();
            } catch (Exception e) {
                TDSMain.cu.log.info("Error while preparing codes of " + IPdeviceLib.CUSTOM_IRDB + ": " + e);
                mIPDeviceList.remove(i);
            }
        }

	}

    /**
     * Exact, case-sensitive match; an unknown keyword returns 0. Because val starts at 0, each |=
     * acts as a plain assignment.
     */
    public static int ConvertLineID(String LineID) {
        int val = 0;
        if (LineID.equals("SETUP"))			val |= IPconstants.SETUP; else
            if (LineID.equals("STRING"))		val |= IPconstants.STRING; else
                if (LineID.equals("SAMPLE"))		val |= IPconstants.SAMPLE; else
                    if (LineID.equals("ZONE"))			val |= IPconstants.ZONE; else
                        if (LineID.equals("SRC"))			val |= IPconstants.SRC; else
                            if (LineID.equals("PWR"))			val |= IPconstants.PWR; else
                                if (LineID.equals("VOL"))			val |= IPconstants.VOL; else
                                    if (LineID.equals("LINE1"))			val |= IPconstants.LINE1; else
                                        if (LineID.equals("LINE2"))			val |= IPconstants.LINE2; else {}
        return val;
    }

    /**
     * Builds a command id from bit 0x4000 for AMP, bit 0x8000 for SRC and the command code in the
     * low byte. For VOLUME SET the level goes from bit 16 upward. Unknown names keep only the
     * AMP/SRC bit.
     */
    public static int ConvertLineToCommand(String LineID, String AmpSrc) {
        int val = 0;

        if (AmpSrc.equals("AMP"))			val |= 0x4000; else
            if (AmpSrc.equals("SRC"))			val |= 0x8000;
        // Every name is an exact match except VOLUME SET, which is a prefix match and is therefore
        // checked last.
        if (LineID.equals("SYSTEM OFF"))		val |= 0x25; else
            if (LineID.equals("SYSTEM ON"))		val |= 0x24; else
                if (LineID.equals("SELECT SRC1"))		val |= 0x26; else
                    if (LineID.equals("SELECT SRC2"))		val |= 0x27; else
                        if (LineID.equals("SELECT SRC3"))		val |= 0x28; else
                            if (LineID.equals("SELECT SRC4"))		val |= 0x29; else
                                if (LineID.equals("SELECT SRC5"))		val |= 0x2A; else
                                    if (LineID.equals("SELECT SRC6"))		val |= 0x47; else
                                        if (LineID.equals("SELECT SRC7"))		val |= 0x48; else
                                            if (LineID.equals("SELECT SRC8"))		val |= 0x49; else
                                                if (LineID.equals("VOLUME DOWN START"))	val |= 0x38; else
                                                    if (LineID.equals("VOLUME DOWN STOP"))	val |= 0x39; else
                                                        if (LineID.equals("VOLUME DOWN"))		val |= 0x21; else
                                                            if (LineID.equals("VOLUME UP START"))	val |= 0x36; else
                                                                if (LineID.equals("VOLUME UP STOP"))	val |= 0x37; else
                                                                    if (LineID.equals("VOLUME UP"))		val |= 0x20; else
                                                                        if (LineID.equals("MUTE"))			val |= 0x4D; else
                                                                            if (LineID.equals("PLAY"))			val |= 0x35; else
                                                                                if (LineID.equals("STOP"))			val |= 0x3A; else
                                                                                    if (LineID.equals("PRESET +"))		val |= 0x58; else
                                                                                        if (LineID.equals("PRESET -"))		val |= 0x59; else
                                                                                            if (LineID.equals("PRESET 0"))		val |= 0x4E; else
                                                                                                if (LineID.equals("PRESET 1"))		val |= 0x4F; else
                                                                                                    if (LineID.equals("PRESET 2"))		val |= 0x50; else
                                                                                                        if (LineID.equals("PRESET 3"))		val |= 0x51; else
                                                                                                            if (LineID.equals("PRESET 4"))		val |= 0x52; else
                                                                                                                if (LineID.equals("PRESET 5"))		val |= 0x53; else
                                                                                                                    if (LineID.equals("PRESET 6"))		val |= 0x54; else
                                                                                                                        if (LineID.equals("PRESET 7"))		val |= 0x55; else
                                                                                                                            if (LineID.equals("PRESET 8"))		val |= 0x56; else
                                                                                                                                if (LineID.equals("PRESET 9"))		val |= 0x57; else
                                                                                                                                    if (LineID.equals("EXTRA 1"))		val |= 0x12; else
                                                                                                                                        if (LineID.equals("EXTRA 2"))		val |= 0x13; else
                                                                                                                                            if (LineID.equals("EXTRA 3"))		val |= 0x14; else
                                                                                                                                                if (LineID.equals("EXTRA 4"))		val |= 0x15; else
                                                                                                                                                    if (LineID.equals("EXTRA 5"))		val |= 0x16; else
                                                                                                                                                        if (LineID.equals("EXTRA 6"))		val |= 0x17; else
                                                                                                                                                            if (LineID.equals("EXTRA 7"))		val |= 0x18; else
                                                                                                                                                                if (LineID.equals("EXTRA 8"))		val |= 0x19; else
                                                                                                                                                                    if (LineID.equals("EXTRA 9"))		val |= 0x1A; else
                                                                                                                                                                        if (LineID.equals("EXTRA 10"))		val |= 0x1B; else
                                                                                                                                                                            if (LineID.equals("QUERY1"))   val |= 0xFFFFFFF4; else // query
                                                                                                                                                                                if (LineID.equals("QUERY2"))   val |= 0xFFFFFFF5; else // query
                                                                                                                                                                                    if (LineID.equals("QUERY3"))   val |= 0xFFFFFFF6; else // query
                                                                                                                                                                                        if (LineID.equals("QUERY4"))   val |= 0xFFFFFFF7; else // query
                                                                                                                                                                                            if (LineID.equals("QUERY5"))   val |= 0xFFFFFFF8; else // query
                                                                                                                                                                                                if (LineID.startsWith("VOLUME SET"))	{
                                                                                                                                                                                                    val |= 0x3B;
                                                                                                                                                                                                    // "VOLUME SET " is 11 characters, so the level
                                                                                                                                                                                                    // starts at index 11. "VOLUME SET 40" on SRC gives
                                                                                                                                                                                                    // 0x8000 | 0x3B | (40 << 16) = 0x28803B. A missing
                                                                                                                                                                                                    // or non-numeric level throws out of this method.
                                                                                                                                                                                                    int lvl = Integer.parseInt(LineID.substring(11));
                                                                                                                                                                                                    val |= (lvl << 16);
                                                                                                                                                                                                } else val |= 0;
        return val;
    }

    /**
     * Reads a decimal 0..255 into a signed byte, so "200" gives (byte)0xC8 = -56. Larger values
     * keep only the low 8 bits, so "256" gives 0.
     */
    public static byte parseByteValue(String byteStr) {
        int intbb = Integer.parseInt(byteStr);
        return (byte)(intbb & 0xFF);
    }
}
