/*
 * Reloads licences from lics.ini into the given LicentieManager, clearing existing licences and
 * reading the counter file before parsing. Only lines starting with 'L' are used, each split on
 * ';' into a code and a signature. Parsing stops at the closing marker, after which
 * cloneiSGUItoAtmosLic runs.
 */
package be.jalrovan.doip.file;

import be.jalrovan.TDSCentrale;
import be.jalrovan.TDSMain;
import be.jalrovan.TTBufferedReader;
import be.jalrovan.doip.licenties.LicentieManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

public class LicenseReader {
    private static final String LICENSES_INI = "lics.ini";

    public static void readLicenses(LicentieManager mLicManager) {
        try {
            // Clearing first means a file that fails to open leaves the manager with no licences.
            mLicManager.clearLicenties();

            mLicManager.readCounterFile();

            InputStream inputStream = null;
            TTBufferedReader reader = null;
            String line;
            boolean endofFile = false;

            try {
                inputStream = TDSCentrale.openInputStream(LICENSES_INI);

                reader = new TTBufferedReader(inputStream, false);

                line = reader.readLine();

                // An empty file makes line null and this throws, which the catch below logs; a
                // wrong header is only logged and parsing goes on.
                if (line.equals("TTHIF")) {
                    TDSMain.cu.log.info("Parsing nbt-file: " + LICENSES_INI + " ...");
                } else {
                    TDSMain.cu.log.error("No nbt-file: " + LICENSES_INI + "!");
                }

                while ((line = reader.readLine()) != null) {
                    if (line.length() <= 0) {
                        continue;
                    }

                    if (!line.equals("TTHIF")) {
                        // Characters other than 'L' fall through the switch and the line is
                        // ignored.
                        switch (line.charAt(0)) {
                            case 'L': {
                                StringTokenizer tokenizer = new StringTokenizer(line, ";");
                                tokenizer.nextToken(); // Token L
                                String liccode = tokenizer.nextToken();
                                // A line with fewer than three fields throws here and abandons the
                                // rest of the file, including the clone step; licences already
                                // added stay.
                                String signature = tokenizer.nextToken();
                                mLicManager.addLicentie(liccode, signature);

                                break;
                            }
                        }
                    } else {
                        endofFile = true;

                        break;
                    }
                }

                // Runs whether or not the end marker was found, but not after an exception.
                mLicManager.cloneiSGUItoAtmosLic();

                if (!endofFile) {
                    TDSMain.cu.log.error("No lics.ini file format");
                }
            } catch (Exception ex) {
                TDSMain.cu.log.error(LICENSES_INI + " could not be read");
            }

            if (reader != null) {
                reader.close();
                inputStream.close();
            }
        } catch (IOException e) {
            TDSMain.cu.log.error("Error while reading " + LICENSES_INI);
        }
    }
}
