/*
 * Reads status reports from the system bus and hands each report's error state to the listener of
 * the bus the report names. Only frames longer than 8 bytes with byte 2 equal to zero are parsed,
 * and every other frame is logged as not parsed. The loop ends on a stop request or end of stream.
 * An I/O error also ends it and closes the input.
 */
package be.jalrovan.doip.queue;

import be.jalrovan.TDSMain;
import be.jalrovan.javahelperclasses.UByte;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * <p>
 * <p>
 * Description: Listener specifically for the System Bus (handles all messages for all buses)</>
 */
public class TDSSystemBusListener extends TDSBusListener {

    TDSSystemBusListener(FileDescriptor fd, byte bnr) {
        super(fd, bnr);
    }

    /**
     * method to read the buses and go further
     */
    public void run() {
        byte[] rcvbfr = new byte[512];

        try {
            while (!needToStop) {
                // read from the bus.
                int cnt = inputStream.read(rcvbfr);
                if (cnt < 0)
                    break;
                if ((cnt > 8) && (rcvbfr[2] == 0)) { // check if it is something useful
                    // Byte 3 is zero-based, so a value of 0 selects bus 1. Busses above 4 are
                    // skipped with a warning.
                    short busNr = (short) (UByte.ByteToShort(rcvbfr[3]) + 1);
                    short interfaceNr = UByte.ByteToShort(rcvbfr[6]);
                    if (busNr > 4) {
                        TDSMain.cu.log.warn("Report for unsupported bus " + busNr);
                        continue;
                    }
                    // Negative codes are replaced by a fixed code before being passed on.
                    if (rcvbfr[8] < 0)
                        rcvbfr[8] = (byte) 0x71;
                    if ((TDSMain.cu.busses[busNr] != null) && (TDSMain.cu.busses[busNr].listener != null)) {
                        // When byte 7 is zero, code 1 clears the interface's error by passing 0,
                        // and any other code is set. When byte 7 is non-zero, the code is logged
                        // and always set.
                        if (rcvbfr[7] == 0)
                            if (rcvbfr[8] == 1) {
                                TDSMain.cu.busses[busNr].listener.clearOrSetError(interfaceNr, rcvbfr[4], (byte) 0);
                            } else
                                TDSMain.cu.busses[busNr].listener.clearOrSetError(interfaceNr, rcvbfr[4], rcvbfr[8]);
                        else {
                            TDSMain.cu.log.debug("Received ERROR for interface " + interfaceNr + " on bus " + busNr + " code " + rcvbfr[8]);
                            TDSMain.cu.busses[busNr].listener.clearOrSetError(interfaceNr, rcvbfr[4], rcvbfr[8]);
                        }
                    }
                    continue;
                }
                TDSMain.cu.log.warn("System message not parsed " + rcvbfr[2]);
            }
        } catch (IOException e) {
            TDSMain.cu.log.critical("BUS " + busNumber + ": read!", e);
            closeInputStream();
        }
    }

}
