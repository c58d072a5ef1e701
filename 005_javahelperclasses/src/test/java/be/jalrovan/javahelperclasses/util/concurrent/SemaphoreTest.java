package be.jalrovan.javahelperclasses.util.concurrent;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The one-permit setup lock of the cloud's SSH tunnel, which is given back with a timeout of 0.
 */
public class SemaphoreTest {

    @Test(timeout = 5000)
    public void timedCallsTellWhetherTheyGotThroughAndATimeoutOfZeroDoesNotWait() throws Exception {
        Semaphore lock = new Semaphore(1);
        assertFalse(lock.release(0));
        lock.acquire();
        assertFalse(lock.acquire(50));
        assertTrue(lock.release(0));
        assertTrue(lock.acquire(50));
    }
}
