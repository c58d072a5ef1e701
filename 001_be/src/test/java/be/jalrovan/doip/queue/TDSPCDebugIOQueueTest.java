package be.jalrovan.doip.queue;

import be.jalrovan.TDSCentrale;
import be.jalrovan.TDSMain;
import be.jalrovan.doip.devices.TTInterfaceLogger;
import be.jalrovan.doip.devices.logger.TTLogger;
import org.junit.Test;

import java.util.TreeMap;

import static org.junit.Assert.assertTrue;

public class TDSPCDebugIOQueueTest {

    @Test
    public void writtenCommandReachesProcessCommand() throws Exception {
        TDSMain.cu = new TDSCentrale();
        TDSMain.cu.log = new TTLogger(new TTInterfaceLogger(new TreeMap<>()));
        TDSPCDebugIOQueue queue = TDSPCDebugIOQueue.getInstance();
        Thread reader = new Thread(queue, "iocmd reader");
        reader.setDaemon(true);
        reader.start();

        queue.writeToIOQueue("2PD"); // toggles debug, as on the board
        for (int i = 0; i < 500 && !TDSMain.cu.DEBUG; i++) {
            Thread.sleep(10);
        }
        assertTrue(TDSMain.cu.DEBUG);
    }
}
