/*
 * Loads the central-unit configuration from config.ini. It clears the known peer units, checks the
 * header line, then acts on each line by its first character and ignores lines with any other
 * first character. 'C' lines set this unit's number and 'M' lines register a peer central unit.
 * '+' lines create a bus (a mock one in PCDebug mode), start busses 0 to 4 and set a baud rate; on
 * G3 systems the bus name is first rewritten by rerouteToG3Bus. The bus start time is stamped only
 * after the whole file has been parsed.
 */
package be.jalrovan.doip.file;

import be.jalrovan.TDSCentrale;
import be.jalrovan.TDSMain;
import be.jalrovan.TTBufferedReader;
import be.jalrovan.TTOSVersion;
import be.jalrovan.doip.constants.BaudRate;
import be.jalrovan.doip.interfaces.Centrale;
import be.jalrovan.doip.queue.MockTDSBus;
import be.jalrovan.doip.queue.TDSBus;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

public class ConfigurationReader {
    private static final String CONFIG_INI = "config.ini";

    /**
     * Read only for '+' AUTOBUS lines in PCDebug mode: when non-null, such a bus becomes a
     * MockTDSBus opened on the configured bus name instead of input.txt.
     */
    public static String mockbusHost = null;

    public static void readConfig() {
        try {
            // Peer units are cleared first so each call rebuilds the list from the file alone; if
            // the file then fails to open or parse, the list stays empty or partial.
            TDSMain.cu.clearCentralUnits();

            InputStream inputStream = null;
            TTBufferedReader reader = null;
            String line;

            try {
                inputStream = TDSCentrale.openInputStream(CONFIG_INI);

                reader = new TTBufferedReader(inputStream, false);

                // An empty file ends here with only an error: no bus is created and the start time
                // is not stamped.
                if ((line = reader.readLine()) == null) {
                    TDSMain.cu.log.error("Empty config file: '" + CONFIG_INI + "'");
                } else {
                    // The first line must equal the header exactly; any other first line skips the
                    // whole file.
                    if (line.equals("TTCIF")) {
                        TDSMain.cu.log.info("Parsing centrale-config-file '" + CONFIG_INI + "' ...");

                        while ((line = reader.readLine()) != null) {
                            // Tokens are space separated, e.g. "C 3 x y" sets the unit number to
                            // 3. The two trailing tokens are read and ignored, but if they are
                            // missing the NoSuchElementException reaches the RuntimeException
                            // handler and all later lines are skipped.
                            if ((line.length() > 0) && (line.charAt(0) == 'C')) {
                                StringTokenizer tokenizer = new StringTokenizer(line, " ");
                                tokenizer.nextToken(); // Token C
                                // The cast wraps values outside -128..127, e.g. 130 becomes -126.
                                TDSMain.cu.setCpu((byte) Integer.parseInt(tokenizer.nextToken()));
                                TDSMain.cu.log.info(" -> Centrale-nummer is " + TDSMain.cu.getCpu());

                                tokenizer.nextToken(); // skipped
                                tokenizer.nextToken(); // skipped
                            }
                            else if ((line.length() > 0) && (line.charAt(0) == 'M')) {
                                // Unlike 'C' and '+' lines, a malformed 'M' line is caught here,
                                // so only that peer is lost and parsing goes on; Byte.parseByte
                                // rejects unit numbers above 127 instead of wrapping them.
                                try {
                                    StringTokenizer tokenizer = new StringTokenizer(line, " ");
                                    tokenizer.nextToken();
                                    // Expected token order: M, unit number, MAC address, serial
                                    // number, type, IP address, port; extra tokens are ignored.
                                    byte centralUnitNumber = Byte.parseByte(tokenizer.nextToken());

                                    String macAddress = tokenizer.nextToken();
                                    String serialNumber = tokenizer.nextToken();
                                    String tdsType = tokenizer.nextToken();
                                    String ipAddress = tokenizer.nextToken();
                                    int port = Integer.parseInt(tokenizer.nextToken());
                                    TDSMain.cu.addCentralUnit(new Centrale(centralUnitNumber, macAddress, serialNumber, tdsType, ipAddress, port));

                                } catch (Exception e) {
                                    TDSMain.cu.log.error("Failed to read IP info for peer central unit.");
                                }
                            }
                            else if ((line.length() > 0) && (line.charAt(0) == '+')) {

                                StringTokenizer tokenizer = new StringTokenizer(line, " ");
                                // At least four tokens are needed (+, number, type, name); shorter
                                // lines are silently ignored. A fifth token, if present, is the
                                // baud rate.
                                if (tokenizer.countTokens() > 3) {
                                    tokenizer.nextToken(); // +

                                    // busNumber indexes TDSMain.cu.busses directly; a number
                                    // outside the array is created but never stored or started.
                                    int busNumber = Integer.parseInt(tokenizer.nextToken());
                                    String busType = tokenizer.nextToken();
                                    String busName = tokenizer.nextToken();

                                    // Rerouting happens before the slot check, so the rewritten
                                    // name is the one the bus is opened with.
                                    if (TDSMain.cu.ttOSVersion.get() == TTOSVersion.Version.G3) {
                                        busName = rerouteToG3Bus(busName);
                                    }

                                    // A slot that is already filled is left untouched, so a
                                    // repeated '+' line for the same number does nothing.
                                    if (busNumber < 0 || busNumber >= TDSMain.cu.busses.length || TDSMain.cu.busses[busNumber] == null) {
                                        TDSMain.cu.log.info(" -> Adding " + busType + " " + busNumber + " " + busName);

                                        try {
                                            // An interrupt during either pause is swallowed and
                                            // parsing continues.
                                            Thread.sleep(100);
                                        } catch (InterruptedException ignored) {
                                        }

                                        TDSBus bus;

                                        // PCDebug replaces every bus with a MockTDSBus; only
                                        // AUTOBUS lines with mockbusHost set keep their own name,
                                        // all others read input.txt.
                                        if (TDSMain.cu.PCDebug && mockbusHost != null && busType.equals("AUTOBUS")) {
                                            bus = new MockTDSBus(busName, (byte) busNumber);
                                        } else if (TDSMain.cu.PCDebug) {
                                            bus = new MockTDSBus("input.txt", (byte) busNumber);
                                        } else {
                                            bus = new TDSBus(busName, (byte) busNumber);
                                        }

                                        // Only busses 0 to 4 are started here; other numbers are
                                        // created and get their baud rate but are not started by
                                        // this method.
                                        if ((busNumber >= 0) && (busNumber <= 4)) {
                                            TDSMain.cu.log.debug("Starting AUTOBUS " + busNumber);
                                            TDSBus.startBus(bus);
                                        }

                                        try {
                                            Thread.sleep(200);
                                        } catch (InterruptedException ignored) {
                                        }

                                        if (tokenizer.hasMoreTokens()) {
                                            int baud = Integer.parseInt(tokenizer.nextToken());
                                            TDSMain.cu.log.debug("setting baudrate " + baud);
                                            // With a system bus present the token is a key into
                                            // BAUD_RATE_TYPE_MAP and an unknown key leaves the
                                            // rate unchanged; without one the number itself is
                                            // passed as the rate. A non-numeric token throws and
                                            // ends parsing of the file.
                                            BaudRate baudRate = BaudRate.BAUD_RATE_TYPE_MAP.get(baud);
                                            if (TDSMain.cu.systemBus != null) {
                                                if (baudRate != null) {
                                                    bus.setBaudRate(baudRate.BAUD_RATE_SPEED);
                                                } else {
                                                    TDSMain.cu.log.error("Unknown baudrate " + baud + " for bus " + busNumber);
                                                }
                                            } else {
                                                bus.setBaudRate(baud);
                                            }
                                        } else {
                                            if ((busNumber == 0) && (TDSMain.cu.ttOSVersion.get() == TTOSVersion.Version.G3)) {
                                                // no baudrate given: bus 0 on G3 runs at the slow baudrate
                                                bus.setBaudRate(BaudRate.SLOW.BAUD_RATE_SPEED);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Reached only when the header matched and no RuntimeException interrupted
                        // the loop.
                        TDSMain.cu.mBusStartTimeOut = System.currentTimeMillis();
                        TDSMain.cu.log.debug("AUTOBUSSEN gestart");
                    } else {
                        TDSMain.cu.log.error("Parsing centrale-config-file '" + CONFIG_INI + "' Wrong FORMAT!");
                    }
                }
            } catch (RuntimeException e) {
                TDSMain.cu.log.error(CONFIG_INI + " could not be read");
            }

            if (reader != null) {
                reader.close();
                inputStream.close();
            }
        } catch (IOException e) {
            TDSMain.cu.log.error("Error while reading " + CONFIG_INI);
        } catch (Exception e) {
            TDSMain.cu.log.error("Error while reading " + CONFIG_INI);
        }
    }

    /**
     * Maps a G2 bus name to /var/run/jalrovan/autobusN, testing the digits 0 to 4 in that order;
     * "micros" also maps to autobus0. Example: a name containing both "1" and "0" maps to
     * autobus0. A name with no match is returned unchanged.
     */
    private static String rerouteToG3Bus(String busname) {
        String oldBusName = busname;
        String baseStr = "/var/run/jalrovan/";

        if (busname.contains("0") || busname.contains("micros")) {
            busname = baseStr + "autobus0";
        } else if (busname.contains("1")) {
            busname = baseStr + "autobus1";
        } else if (busname.contains("2")) {
            busname = baseStr + "autobus2";
        } else if (busname.contains("3")) {
            busname = baseStr + "autobus3";
        } else if (busname.contains("4")) {
            busname = baseStr + "autobus4";
        }

        // Logs only when a rewrite happened.
        if (!oldBusName.equals(busname)) {
            TDSMain.cu.log.debug("Rerouting G2 bus: " + oldBusName + " to G3 bus: " + busname);
        }

        return busname;
    }
}
