/*
 * Drives TimedWindow instances on their own threads; each reports expiry by calling the owner's
 * call with itself as the source. The calls land in a blocking queue, so each test waits for a
 * call with a timeout and can prove no call came within a span. With 0 as third argument a window
 * re-arms suspended after calling back; with 1 it calls back once and ends.
 */
package be.jalrovan.doip.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The windows in the order ClcFunctionMotion drives them.
 */
public class TimedWindowTest {
    /**
     * A thread-safe queue, because call runs on each window's own thread while the test polls from
     * its own thread.
     */
    private final LinkedBlockingQueue<Object> calls = new LinkedBlockingQueue<Object>();
    private final Callable owner = new Callable() {
        @Override
        public void call(Object source) {
            calls.add(source);
        }
    };

    private TimedWindow start(TimedWindow window) {
        new Thread(window).start();
        return window;
    }

    /**
     * Returns null when no call arrives within ms, so assertNull proves nothing was reported in
     * that span.
     */
    private Object nextCall(long ms) throws InterruptedException {
        return calls.poll(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void motionWindowHoldsWhileMotionLastsAndStaysArmedUntilCancelled() throws Exception {
        TimedWindow motion = start(new TimedWindow(owner, 200, 0, true)); // motion ended
        assertSame(motion, nextCall(2000));
        // expired: armed again but suspended, so a safety window may end safety mode
        assertTrue(motion.isRunning() && motion.isSuspended());

        // After reset the window stays suspended, so no call comes for 600 ms even though the new
        // delay is 300 ms.
        motion.reset(300); // new motion: the delay waits for the motion to end
        assertNull(nextCall(600));
        motion.continueWith(); // motion ended
        assertFalse(motion.isSuspended());
        // The 300 ms delay counts from continueWith: nothing after 150 ms, but a call within 2000
        // ms.
        assertNull(nextCall(150));
        assertSame(motion, nextCall(2000));

        motion.reset();
        motion.continueWith();
        // Cancel after resuming stops the window before its delay runs out, so it never calls
        // back.
        motion.cancel(); // the CLC stops: no call back
        assertFalse(motion.isRunning());
        assertNull(nextCall(600));
    }

    @Test
    public void oneShotWindowsCallBackOnceAndEnd() throws Exception {
        TimedWindow walkthrough = start(new TimedWindow(owner, 100, 1, false));
        TimedWindow safety = start(new TimedWindow(owner, 150, 1, true));
        assertSame(walkthrough, nextCall(2000));
        assertSame(safety, nextCall(2000));
        assertTrue(walkthrough.isCompleted());
        assertFalse(walkthrough.isRunning() || safety.isRunning());
        // Neither one-shot window calls a second time.
        assertNull(nextCall(300));

        TimedWindow cancelled = start(new TimedWindow(owner, 100, 1, true));
        // Cancelled before its 100 ms delay, the window neither calls back nor counts as
        // completed.
        cancelled.cancel();
        assertNull(nextCall(400));
        assertFalse(cancelled.isCompleted());
    }
}
