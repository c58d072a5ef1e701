/*
 * Loads audio-over-IP device definitions from a semicolon-separated text file into a list of
 * IPAudioDevice objects. readIrdb reads the file line by line. A SETUP line starts a new device,
 * and receive lines (STRING, ZONE, SRC, PWR, VOL, LINE1, LINE2) go to that device's receive codes.
 * SAMPLE lines are ignored, and any other line id becomes a send code of the current device. Code
 * lines that arrive before any SETUP line are logged and dropped. After reading, every device
 * prepares its codes, and a device whose preparation throws is removed. The static helpers map
 * line-id text to IPconstants line types and command text to action codes.
 */
package be.jalrovan.doip.audioip;

import be.jalrovan.TDSCentrale;
import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.Actions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

/**
 * Holds the REcieve and Send codes which read from the IP Audiodevice files
 */
public class IPdeviceLib {

	/**
	 * Holds IPAudioDevice objects in file order. After readIrdb it contains only the devices whose
	 * PrepareCodes completed.
	 */
	public ArrayList mIPDeviceList = new ArrayList();
    private static final String CUSTOM_IRDB = "custom.irdb";

    /**
	 * Reads the custom.irdb-file and saves all audio IP device info in the
	 * mIPDeviceList.
	 */
	public void readIrdb() {
        // Clearing first makes every call a full reload rather than an append.
        mIPDeviceList.clear();
        String strLine;

        BufferedReader br = null;

        try {
            // The device from the most recent SETUP line. Each following code line attaches to it
            // until the next SETUP line replaces it.
            IPAudioDevice tempIPAudioDev = null;

            TDSMain.cu.log.info("Parsing irdb-file: AUDIO IP information");

            // The reader decodes the file as UTF-8, and the finally block closes it.
            Reader reader = TDSCentrale.openInputStream("", CUSTOM_IRDB, "UTF-8");
            br = new BufferedReader(reader);

            while ((strLine = br.readLine()) != null) {
                // Split up a line along the semicolon seperators
                String[] LineValues = strLine.trim().split(";");

                //comment line
                if (LineValues[IPconstants.LINEID].toString().startsWith("COMMENT") || (LineValues.length < 6)) {
                    // Lines whose first field starts with COMMENT, and lines with fewer than six
                    // fields, are skipped. A blank line splits into one empty field, so it is
                    // skipped too.
                    continue;
                }

                // Unknown ids convert to 0, which matches no case and lands in the default branch.
                int val = ConvertLineID(LineValues[IPconstants.LINEID]);
                switch (val) {
                    case IPconstants.SAMPLE:
                        break;
                    case IPconstants.SETUP:
                        // Any parse failure in the constructor propagates to the outer catch and
                        // stops the read. Devices added before it remain in the list.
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
                            // The line type is passed on so that AddReceiveCode can start a new
                            // receive code when it sees STRING.
                            tempIPAudioDev.AddReceiveCode(
                                    LineValues,
                                    val
                            );
                        } else {
                            TDSMain.cu.log.info("IPAudioLib: RCV line without SETUP line");
                        }
                        break;
                    default:
                        if (tempIPAudioDev != null) {
                            // Every line id outside the known line types arrives here, such as
                            // "SYSTEM ON" or "QUERY1". AddSendCode then turns the id into an
                            // action code with ConvertLineToCommand.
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
            // Any other exception, such as a NumberFormatException from a numeric field or an
            // index error from a short line, also ends the loop. No later lines are parsed, but
            // the devices read so far are still prepared below.
            TDSMain.cu.log.info("Error while reading " + IPdeviceLib.CUSTOM_IRDB + ": " + e);
        }
        finally {
            // br is still null when opening the file failed, and then there is nothing to close.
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
            // Walking the list backwards means remove(i) shifts only entries that have already
            // been prepared, so no device is skipped.
            try {
                ((IPAudioDevice) mIPDeviceList.get(i)).PrepareCodes();
            } catch (Exception e) {
                TDSMain.cu.log.info("Error while preparing codes of " + IPdeviceLib.CUSTOM_IRDB + ": " + e);
                mIPDeviceList.remove(i);
            }
        }

	}

    /**
     * Matches are exact and case-sensitive. val starts at 0, so each OR works as an assignment.
     * Any other text returns 0, and readIrdb treats that as a send line.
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
     * Builds a command code by ORing a device-type bit with an action from Actions. Example:
     * AmpSrc "AMP" and LineID "VOLUME SET 40" give 0x4000 | AUDIOVOL_SET | (40 << 16). Unmatched
     * text adds nothing, so the result holds only the device-type bit, or 0.
     */
    public static int ConvertLineToCommand(String LineID, String AmpSrc) {
        int val = 0;

        // "AMP" sets 0x4000, "SRC" sets 0x8000, and any other device type sets neither bit.
        if (AmpSrc.equals("AMP"))			val |= 0x4000; else
            if (AmpSrc.equals("SRC"))			val |= 0x8000;
        if (LineID.equals("SYSTEM OFF"))		val |= Actions.AUDIOOFF; else
            if (LineID.equals("SYSTEM ON"))		val |= Actions.AUDIOON; else
                if (LineID.equals("SELECT SRC1"))		val |= Actions.AUDIOSRC1_FM; else
                    if (LineID.equals("SELECT SRC2"))		val |= Actions.AUDIOSRC2_CD; else
                        if (LineID.equals("SELECT SRC3"))		val |= Actions.AUDIOSRC3_HDD; else
                            if (LineID.equals("SELECT SRC4"))		val |= Actions.AUDIOSRC4_MP3; else
                                if (LineID.equals("SELECT SRC5"))		val |= Actions.AUDIOSRC5_DVD; else
                                    if (LineID.equals("SELECT SRC6"))		val |= Actions.AUDIOSRC6_VID; else
                                        if (LineID.equals("SELECT SRC7"))		val |= Actions.AUDIOSRC7_SAT; else
                                            if (LineID.equals("SELECT SRC8"))		val |= Actions.AUDIOSRC8_AUX; else
                                                if (LineID.equals("VOLUME DOWN START"))	val |= Actions.AUDIOVOL_DOWNSTART; else
                                                    if (LineID.equals("VOLUME DOWN STOP"))	val |= Actions.AUDIOVOL_DOWNSTOP; else
                                                        if (LineID.equals("VOLUME DOWN"))		val |= Actions.AUDIOVOL_DOWN; else
                                                            if (LineID.equals("VOLUME UP START"))	val |= Actions.AUDIOVOL_UPSTART; else
                                                                if (LineID.equals("VOLUME UP STOP"))	val |= Actions.AUDIOVOL_UPSTOP; else
                                                                    if (LineID.equals("VOLUME UP"))		val |= Actions.AUDIOVOL_UP; else
                                                                        if (LineID.equals("MUTE"))			val |= Actions.AUDIOMUTE; else
                                                                            if (LineID.equals("PLAY"))			val |= Actions.AUDIOPLAY; else
                                                                                if (LineID.equals("STOP"))			val |= Actions.AUDIOSRC_STOP; else
                                                                                    if (LineID.equals("PRESET +"))		val |= Actions.AUDIONEXT; else
                                                                                        if (LineID.equals("PRESET -"))		val |= Actions.AUDIOPREV; else
                                                                                            if (LineID.equals("PRESET 0"))		val |= Actions.AUDIOKEY0; else
                                                                                                if (LineID.equals("PRESET 1"))		val |= Actions.AUDIOKEY1; else
                                                                                                    if (LineID.equals("PRESET 2"))		val |= Actions.AUDIOKEY2; else
                                                                                                        if (LineID.equals("PRESET 3"))		val |= Actions.AUDIOKEY3; else
                                                                                                            if (LineID.equals("PRESET 4"))		val |= Actions.AUDIOKEY4; else
                                                                                                                if (LineID.equals("PRESET 5"))		val |= Actions.AUDIOKEY5; else
                                                                                                                    if (LineID.equals("PRESET 6"))		val |= Actions.AUDIOKEY6; else
                                                                                                                        if (LineID.equals("PRESET 7"))		val |= Actions.AUDIOKEY7; else
                                                                                                                            if (LineID.equals("PRESET 8"))		val |= Actions.AUDIOKEY8; else
                                                                                                                                if (LineID.equals("PRESET 9"))		val |= Actions.AUDIOKEY9; else
                                                                                                                                    if (LineID.equals("EXTRA 1"))		val |= Actions.AUDIOEXTRA1; else
                                                                                                                                        if (LineID.equals("EXTRA 2"))		val |= Actions.AUDIOEXTRA2; else
                                                                                                                                            if (LineID.equals("EXTRA 3"))		val |= Actions.AUDIOEXTRA3; else
                                                                                                                                                if (LineID.equals("EXTRA 4"))		val |= Actions.AUDIOEXTRA4; else
                                                                                                                                                    if (LineID.equals("EXTRA 5"))		val |= Actions.AUDIOEXTRA5; else
                                                                                                                                                        if (LineID.equals("EXTRA 6"))		val |= Actions.AUDIOEXTRA6; else
                                                                                                                                                            if (LineID.equals("EXTRA 7"))		val |= Actions.AUDIOEXTRA7; else
                                                                                                                                                                if (LineID.equals("EXTRA 8"))		val |= Actions.AUDIOEXTRA8; else
                                                                                                                                                                    if (LineID.equals("EXTRA 9"))		val |= Actions.AUDIOEXTRA9; else
                                                                                                                                                                        if (LineID.equals("EXTRA 10"))		val |= Actions.AUDIOEXTRA10; else
                                                                                                                                                                            if (LineID.equals("QUERY1"))   val |= Actions.AUDIO_QUERY1; else // query
                                                                                                                                                                                if (LineID.equals("QUERY2"))   val |= Actions.AUDIO_QUERY2; else // query
                                                                                                                                                                                    if (LineID.equals("QUERY3"))   val |= Actions.AUDIO_QUERY3; else // query
                                                                                                                                                                                        if (LineID.equals("QUERY4"))   val |= Actions.AUDIO_QUERY4; else // query
                                                                                                                                                                                            if (LineID.equals("QUERY5"))   val |= Actions.AUDIO_QUERY5; else // query
                                                                                                                                                                                                if (LineID.startsWith("VOLUME SET"))	{
                                                                                                                                                                                                    // Only the last branch uses startsWith, so every
                                                                                                                                                                                                    // volume level shares one action and carries its
                                                                                                                                                                                                    // level in the upper bits.
                                                                                                                                                                                                    val |= Actions.AUDIOVOL_SET;
                                                                                                                                                                                                    // The offset 11 skips "VOLUME SET " (ten letters
                                                                                                                                                                                                    // plus the trailing space). A missing suffix throws
                                                                                                                                                                                                    // StringIndexOutOfBoundsException, and non-numeric
                                                                                                                                                                                                    // text throws NumberFormatException; both reach
                                                                                                                                                                                                    // readIrdb's catch.
                                                                                                                                                                                                    int lvl = Integer.parseInt(LineID.substring(11));
                                                                                                                                                                                                    // The level is shifted to start at bit 16, above the
                                                                                                                                                                                                    // 0x4000 and 0x8000 device-type bits. Example: level
                                                                                                                                                                                                    // 40 becomes 0x280000.
                                                                                                                                                                                                    val |= (lvl << 16);
                                                                                                                                                                                                } else val |= 0;
        return val;
    }

    /**
     * Keeps the low 8 bits of any decimal int, so unlike Byte.parseByte it accepts 128 to 255.
     * Examples: "200" gives 0xC8, "256" gives 0, and "-1" gives 0xFF. Non-numeric text throws
     * NumberFormatException.
     */
    public static byte parseByteValue(String byteStr) {
        int intbb = Integer.parseInt(byteStr);
        return (byte)(intbb & 0xFF);
    }
}
