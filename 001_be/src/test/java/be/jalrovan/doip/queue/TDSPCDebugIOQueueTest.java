package be.jalrovan.doip.queue;

import be.jalrovan.TDSCentrale;
import be.jalrovan.TDSMain;
import be.jalrovan.doip.devices.TTInterfaceLogger;
import be.jalrovan.doip.devices.logger.TTLogger;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.util.TreeMap;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TDSPCDebugIOQueueTest {

    @Test
    public void writtenCommandReachesProcessCommandAfterEndOfInput() throws Exception {
        TDSMain.cu = new TDSCentrale();
        TDSMain.cu.log = new TTLogger(new TTInterfaceLogger(new TreeMap<>()));
        System.setIn(new ByteArrayInputStream("2PD\n".getBytes())); // one typed line, then end of input
        TDSPCDebugIOQueue queue = TDSPCDebugIOQueue.getInstance();
        Thread reader = new Thread(queue, "iocmd reader");
        reader.setDaemon(true);
        reader.start();

        // 2PD toggles debug, as on the board: typed, then written (as the SSH tunnel writes 3PIT)
        for (int i = 0; i < 500 && !TDSMain.cu.DEBUG; i++) {
            Thread.sleep(10);
        }
        assertTrue(TDSMain.cu.DEBUG);
        queue.writeToIOQueue("2PD");
        for (int i = 0; i < 500 && TDSMain.cu.DEBUG; i++) {
            Thread.sleep(10);
        }
        assertFalse(TDSMain.cu.DEBUG);

        // a kill command without a thread number is refused, and the reader goes on
        queue.writeToIOQueue("4PKT");
        queue.writeToIOQueue("3PKT");
        queue.writeToIOQueue("2PD");
        for (int i = 0; i < 500 && !TDSMain.cu.DEBUG; i++) {
            Thread.sleep(10);
        }
        assertTrue(TDSMain.cu.DEBUG);
    }
}
