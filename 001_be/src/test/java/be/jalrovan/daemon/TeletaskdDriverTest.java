package be.jalrovan.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import be.jalrovan.TDSCentrale;
import be.jalrovan.TDSMain;
import be.jalrovan.doip.devices.TTInterfaceLogger;
import be.jalrovan.doip.devices.logger.TTLogger;
import stubs.daemon.BoardDaemon;

/**
 * The board daemon's events (the driver starts only on a G3 board, so it is driven here against
 * the daemon socket stand-in): an event split over two reads and an event after a blank line both
 * reach the message processor.
 */
public class TeletaskdDriverTest {

    @Test
    public void splitEventAndEventAfterBlankLineReachProcessor() throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        TDSMain.cu = new TDSCentrale();
        TDSMain.cu.log = new TTLogger(new TTInterfaceLogger(new TreeMap<>())) {
            @Override
            public void debug(String message) {
                if (message.startsWith("Teletaskd processing")) lines.add(message);
            }
        };
        TDSMain.cu.log.write = false; // the IP broadcast of a switch event fails on a PC and logs only
        Path dir = Files.createTempDirectory("daemon");
        TeletaskdDriver driver = null;
        try (BoardDaemon daemon = new BoardDaemon(dir.resolve("daemon.sock"))) {
            driver = new TeletaskdDriver("teletaskd", dir.resolve("daemon.sock").toString());
            driver.start();
            for (int i = 0; i < 100 && daemon.readers() == 0; i++) Thread.sleep(50);
            assertEquals(1, daemon.readers());

            daemon.write("E:SW1 sh");
            Thread.sleep(300); // read apart
            daemon.write("ort\n\nE:SW2 short\n");
            assertEquals("Teletaskd processing message: E:SW1 short", lines.poll(5, TimeUnit.SECONDS));
            assertEquals("Teletaskd processing message: E:SW2 short", lines.poll(5, TimeUnit.SECONDS));
        } finally {
            if (driver != null) driver.exit();
            Files.deleteIfExists(dir);
        }
    }
}
