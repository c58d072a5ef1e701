/*
 * Sends each servus .ini file found in /temp to the screen whose bus address is taken from its
 * file name, streaming it over that screen's bus in checksummed blocks of up to 255 data bytes.
 * For each file it sends a stop message and then a start message, and only when the start send
 * succeeds does it stream the blocks. Status goes to /temp/servussen/<name>.log, which is reopened
 * without append on every write, so it holds only the newest progress or error line. Files are
 * handled one after another with fixed sleeps between steps, and each processed file is deleted
 * afterwards. After the loop, "end" is written to servus1280.log.
 */
package be.jalrovan.doip.file;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.interfaces.BusAddress;
import be.jalrovan.doip.interfaces.Interface;
import be.jalrovan.doip.queue.TDSBus;
import be.jalrovan.doip.queue.TDSOutputMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.StringTokenizer;

public class ServusTransmitter {
    public static void transmitServus() {
        // Codes written to the error log line; 0 means success, and a non-zero value returned by
        // directSend can also end up in the log as it stands.
        final int SCREEN_NOT_DEFINED = 3;
        final int COULD_NOT_READ_FILE = 4;
        final int NO_SCREEN_CONNECTED = 5;
        final int COULD_NOT_TRANSMIT = 6;

        File f = new File("/temp");
        // A null list (for example when /temp is missing) ends the method before the final "end"
        // line is written.
        String[] filenames = f.list();

        if (filenames == null) {
            return;
        }

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }

        FileInputStream servusfile = null;
        int error = 0;
        Interface servus = null;
        int nr = 0;

        for (int i = 0; i < filenames.length; i++) {
            error = 0;

            // Both substrings may appear anywhere in the name, so only files matching both are
            // sent; the rest are left untouched and not deleted.
            if (!filenames[i].contains(".ini") || !filenames[i].contains("servus")) {
                continue;
            }
            String name = "";

            nr = 0;
            try {
                StringTokenizer tok = new StringTokenizer(filenames[i], ".");
                name = tok.nextToken();
                // Drops the first six characters of the part before the first dot, e.g.
                // "servus42.ini" gives "servus42", then "42" and nr 42; a parse failure leaves nr
                // at 0, so no transfer is tried.
                nr = Integer.parseInt(name.substring(6));

            } catch (NumberFormatException e) {
                TDSMain.cu.log.warn("Could not get address from servus file name: " + filenames[i]);
            }

            if (nr != 0) {
                File directory = new File("/temp/servussen");

                if (!directory.exists()) {
                    directory.mkdir();
                }

                // The interfaces map is keyed by BusAddress; a miss sets error 3, and the error
                // line then rebuilds bus and address from nr.
                servus = (Interface) TDSMain.cu.interfaces.get(new BusAddress(nr));

                if (servus == null) {
                    TDSMain.cu.log.warn(" Servus not defined on adres " + nr);
                    error = SCREEN_NOT_DEFINED;
                } else {
                    // stop eventuele vorige programmas
                    TDSOutputMessage m = new TDSOutputMessage(null, (byte) 24, (byte) 0);
                    // Built without a target interface and sent twice on the screen's bus,
                    // followed by a one-second pause before the addressed start message.
                    byte[] sendbfr = m.CreateMsg();
                    TDSBus servAB = TDSMain.cu.busses[servus.getAddress().bus];
                    servAB.directSend(sendbfr);
                    servAB.directSend(sendbfr);

                    try {
                        Thread.sleep(1000);
                    } catch (Exception e1) {
                    }
                    m = new TDSOutputMessage(servus, (byte) 18, (byte) 0);
                    sendbfr = m.CreateMsg();

                    // The start message's send result decides whether the download runs; any
                    // non-zero value skips it and is logged as is.
                    error = servAB.directSend(sendbfr);

                    try {
                        java.io.FileWriter servuslog = new java.io.FileWriter("/temp/servussen/" + name + ".log", false);
                        // Progress is set to 1 before any data block is sent.
                        servuslog.write("log;" + servus.getAddress().bus + ";" + servus.getAddress().address + ";" + 1 + ";");

                        servuslog.flush();
                        servuslog.close();

                    } catch (IOException ioe) {
                    }

                    try {
                        Thread.sleep(800);
                    } catch (Exception e1) {
                    }

                    if (servus.style == 33) {
                        try {
                            Thread.sleep(800);
                        } catch (Exception e) {
                        }
                    }
                    int downloadlength = 0;
                    int bytesSend = 0;
                    int percentage = 0;

                    if (error == 0) {

                        servusfile = null;

                        try {
                            servusfile = new FileInputStream("/temp/" + filenames[i]);
                            // available() is taken as the file size and is the divisor for the
                            // progress percentage.
                            downloadlength = servusfile.available();
                        } catch (Exception e) {
                            TDSMain.cu.log.error(" SERVUS Download file " + filenames[i] + " error " + e.getMessage() + " on " + servus.name);
                            error = COULD_NOT_READ_FILE;
                        }

                        byte[] bfr = new byte[255];
                        int len;
                        int seq = 1;
                        byte chsum;

                        // Loops until a send fails, a read fails or a short block marks the end of
                        // the file.
                        for (; error == 0; ) {
                            try {
                                len = servusfile.read(bfr);
                            } catch (Exception e) {
                                len = 0;
                                error = COULD_NOT_READ_FILE;
                                TDSMain.cu.log.error(" SERVUS Download read error " + e.getMessage() + " on " + servus.name);
                                break;
                            }
                            // read returns -1 at end of file; treating it as 0 sends an empty
                            // final block, which happens when the file length is an exact multiple
                            // of 255.
                            if (len < 0) {
                                len = 0;
                            }
                            // blok: 0xfe, volgnummer, lengte, data, 0, checksum
                            sendbfr = new byte[len + 5];
                            sendbfr[0] = (byte) 0xfe;
                            // The checksum is seq plus len plus every data byte, kept in a byte,
                            // e.g. seq 1, len 2, data 0x10 and 0x20 give 1+2+16+32=51.
                            chsum = (byte) seq;
                            sendbfr[1] = (byte) seq;
                            chsum += len;
                            sendbfr[2] = (byte) len;
                            for (int c = 0; c < len; c++) {
                                chsum += bfr[c];
                                sendbfr[3 + c] = bfr[c];
                            }
                            sendbfr[len + 3] = 0;
                            sendbfr[len + 4] = chsum;

                            error = servAB.directSend(sendbfr);
                            if (error != 0) {
                                // bytesSend only counts full blocks already accepted, so a failure
                                // on the first block reads as no screen connected (5) and a later
                                // one as a broken transfer (6).
                                if (bytesSend != 0)
                                    error = COULD_NOT_TRANSMIT;
                                else
                                    error = NO_SCREEN_CONNECTED;
                                break;
                            }

                            // A block shorter than 255 bytes is the last one, so 100 is logged and
                            // the loop stops.
                            if (len < 255) {
                                try {
                                    java.io.FileWriter servuslog = new java.io.FileWriter("/temp/servussen/" + name + ".log", false);
                                    servuslog.write("log;" + servus.getAddress().bus + ";" + servus.getAddress().address + ";" + 100 + ";");

                                    servuslog.flush();
                                    servuslog.close();

                                } catch (IOException ioe) {
                                }

                                break;
                            } else {
                                bytesSend += len;
                                // Progress is written only when the integer percentage rises, e.g.
                                // 255 of 1000 bytes gives 25.
                                if (bytesSend * 100 / downloadlength > percentage) {
                                    try {
                                        java.io.FileWriter servuslog = new java.io.FileWriter("/temp/servussen/" + name + ".log", false);
                                        percentage = bytesSend * 100 / downloadlength;
                                        servuslog.write("log;" + servus.getAddress().bus + ";" + servus.getAddress().address + ";" + percentage + ";");

                                        servuslog.flush();
                                        servuslog.close();

                                    } catch (IOException ioe) {
                                    }
                                }
                                // seq is kept to byte values, so after 127 it becomes -128, which
                                // still goes out as the byte 0x80.
                                seq = (byte) (seq + 1);
                            }
                        }

                    }
                }
                if (servusfile != null) {
                    try {
                        servusfile.close();
                    } catch (IOException ioe) {
                    }
                }
            }
            // opruimen

            File serfile = new File("/temp/" + filenames[i]);
            // The source file is removed whatever the outcome, including files whose name gave no
            // address, followed by a 1.5-second pause.
            serfile.delete();
            try {
                Thread.sleep(1500);
            } catch (Exception e) {
            }
            // An error overwrites the progress line with "error;bus;address;code;".
            if (error != 0) {
                try {

                    java.io.FileWriter servuslog = new java.io.FileWriter("/temp/servussen/" + name + ".log", false);
                    if (servus != null) {
                        servuslog.write("error;" + servus.getAddress().bus + ";" + servus.getAddress().address + ";" + error + ";");
                    } else {
                        BusAddress ba = new BusAddress(nr);
                        servuslog.write("error;" + ba.bus + ";" + ba.address + ";" + error + ";");
                    }


                    servuslog.flush();
                    servuslog.close();

                } catch (IOException ioe) {
                    TDSMain.cu.log.warn("Problem writing end to servus.log");
                }
            }
        }
        try {

            int adr = 1280;


            java.io.FileWriter servuslog = new java.io.FileWriter("/temp/servussen/servus" + adr + ".log", false);
            servuslog.write("end");

            servuslog.flush();
            servuslog.close();

        } catch (IOException ioe) {
        }
    }
}
