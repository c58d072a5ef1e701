package be.jalrovan.doip.queue;

import be.jalrovan.TDSMain;
import be.jalrovan.TTOSVersion;
import be.jalrovan.doip.keepalive.KeepAlive;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * <p>
 * <p>
 * Description: System bus handling</>
 * - Keep-alive with the watchdog
 * - LED patterns for boot and run
 */
public class TDSSystemBus extends TDSBus {

    private Thread keepAliveThread;
    private KeepAlive keepAlive;

    /**
     * The keep-alive thread starts as soon as the bus is constructed, before run is called.
     */
    public TDSSystemBus(String devs, byte busnumber) {
        super(devs, busnumber);
        keepAlive = new KeepAlive(this);
        keepAliveThread = new Thread(keepAlive, "keepAliveThread");
        keepAliveThread.start();
    }

    /**
     * The LED frames in this class are sent only on G3. Each one is four bytes: 0x0B, a port, and
     * two value bytes.
     */
    public void sendBootPattern() {
        if (TDSMain.cu.ttOSVersion.get() == TTOSVersion.Version.G3) {
            byte[] bootPatternMessage = new byte[4];

            bootPatternMessage[0] = (byte) 0x0B; //Start transmission, port value, data
            bootPatternMessage[1] = (byte) 0x00; //Port 000 (Red, Green, Orange)
            bootPatternMessage[2] = (byte) 0xCC; //0xCC is boot pattern
            bootPatternMessage[3] = (byte) 0xCC; //0xCC is boot pattern
            directSend(bootPatternMessage);
        }
    }

    public void sendRunPattern() {
        if (TDSMain.cu.ttOSVersion.get() == TTOSVersion.Version.G3) {
            byte[] runPatternMessage = new byte[4];
            runPatternMessage[0] = (byte) 0x0B; //Start transmission, port value, data
            runPatternMessage[1] = (byte) 0x00; //Port 000 ((Red, Green, Orange))
            runPatternMessage[2] = (byte) 0xFF; //0xFF is run pattern
            runPatternMessage[3] = (byte) 0x00; //not used
            directSend(runPatternMessage);
        }
    }

    public void disableLed1() {
        if (TDSMain.cu.ttOSVersion.get() == TTOSVersion.Version.G3) {
            byte[] disableLed1 = new byte[4];
            disableLed1[0] = (byte) 0x0B; //Start transmission, port value, data
            disableLed1[1] = (byte) 0x01; //Port 001 ((Green))
            disableLed1[2] = (byte) 0x00; //0x00 is led disabled
            disableLed1[3] = (byte) 0x00; //not used
            directSend(disableLed1);
        }
    }

    public void disableLed2() {
        if (TDSMain.cu.ttOSVersion.get() == TTOSVersion.Version.G3) {
            byte[] disableLed2 = new byte[4];
            disableLed2[0] = (byte) 0x0B; //Start transmission, port value, data
            disableLed2[1] = (byte) 0x02; //Port 002 ((Orange))
            disableLed2[2] = (byte) 0x00; //0x00 is led disabled
            disableLed2[3] = (byte) 0x00; //not used
            directSend(disableLed2);
        }
    }

    /**
     * The keep-alive is stopped first, then the bus itself.
     */
    protected void stop() {
        if (keepAlive != null)
            keepAlive.stop();
        super.stop();
    }

    /**
     * Dispatch messages from the bus to the actual handlers
     */
    public void run() {
        // listener stays null if setupG3 failed, and the loop then runs without a reader.
        if (listener != null)
            listener.start();

        try {
            Thread.sleep(200);
        } catch (Exception e) {
        }

        long startTime = System.currentTimeMillis();

        while (!needToStop) {
            long endTime = System.currentTimeMillis();
            long timeBetweenPings = endTime - startTime;
            if (timeBetweenPings > 20000) { //every 20 seconds
                startTime = endTime;
            }
            process();
        }
        stop();
    }

    //keepAlive

    /**
     * method to send keep-alive request to watchdog
     */
    public void sendKeepAlive() {
        // Two-byte watchdog request, written with directSend like the LED frames.
        directSend(new byte[]{0x0A, 0x00});
    }

    /**
     * On failure the error is logged and no listener is created. Streams are closed only when both
     * were opened.
     */
    protected void setupG3() {
        RandomAccessFile busFile = null;
        try {
            Thread.sleep(500);
            busFile = new RandomAccessFile(filename, "rw");
            // Writer and listener share busFile's descriptor, so reads and writes go through one
            // open file.
            outputStream = new FileOutputStream(busFile.getFD());
            try {
                Thread.sleep(300);
            } catch (Exception e) {
            }
            listener = new TDSSystemBusListener(busFile.getFD(), busNumber);
        } catch (Exception e) {
            TDSMain.cu.log.debug("Exception: " + e.getClass().getSimpleName() + " file =" + filename + " msg = " + e.getMessage());
            TDSMain.cu.log.critical("BUS " + busNumber + ": unable to open for writing");

            if (busFile != null && outputStream != null) {
                try {
                    busFile.close();
                    outputStream.close();
                } catch (IOException e1) {
                    TDSMain.cu.log.critical("BUS " + busNumber + ": could not successfully close", e1);
                }
            }
        }
    }
}
