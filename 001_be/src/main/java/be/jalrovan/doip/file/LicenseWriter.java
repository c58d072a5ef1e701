package be.jalrovan.doip.file;

import be.jalrovan.TDSMain;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Rewrites the counter file that LicentieManager.readCounterFile reads.
 */
public class LicenseWriter {
    static final String COUNTER_INI = "/jalrovan/counter.ini";

    /**
     * With removeDay (the daily run) every test day counter (TDS15132, TDS15200, TDS15240, and
     * the ATMOS counter TDS15102) that is still positive loses one day. The ATMOS line is replaced
     * or added with the current ATMOS state; all other lines are copied unchanged. Nothing is
     * written in PC debug.
     */
    public static void WriteLicenses(boolean removeDay) {
        if (TDSMain.cu.PCDebug) {
            return;
        }
        try {
            Path file = Paths.get(COUNTER_INI);
            List<String> lines = new ArrayList<String>();
            String atmos = TDSMain.cu.mLicManager.getAtmosCounterLine();
            boolean atmosWritten = false;

            if (Files.exists(file)) {
                for (String line : Files.readAllLines(file, StandardCharsets.ISO_8859_1)) {
                    String type = line.split(";")[0];
                    if (type.equals("TDS15102")) {
                        if (removeDay && Integer.parseInt(line.split(";")[1]) > 0) {
                            TDSMain.cu.removeDayFromTestLic(type);
                            atmos = TDSMain.cu.mLicManager.getAtmosCounterLine();
                        }
                        line = atmos;
                        atmosWritten = true;
                    } else if (removeDay && (type.equals("TDS15132") || type.equals("TDS15200") || type.equals("TDS15240"))) {
                        int days = Integer.parseInt(line.substring(9));
                        if (days > 0) {
                            TDSMain.cu.removeDayFromTestLic(type);
                            line = type + ";" + (days - 1);
                        }
                    }
                    lines.add(line);
                }
            }
            if (!atmosWritten) {
                lines.add(atmos);
            }

            Path temp = Paths.get(COUNTER_INI + ".tmp");
            Files.write(temp, lines, StandardCharsets.ISO_8859_1);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            TDSMain.cu.log.error("Maintenance: failed to write " + COUNTER_INI, e);
        }
    }
}
