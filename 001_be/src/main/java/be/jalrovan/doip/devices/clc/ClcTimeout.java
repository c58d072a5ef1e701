/*
 * Runs a worker loop that decides when to call the owning ClcFunction with command 6 after light
 * changes. A controller change opens a window of up to two minutes. Inside it, sensor events are
 * counted and acted on only once the SkipModeInterface's skip count is reached or an event is
 * forced. If the window runs out, the call happens anyway. Other threads feed the loop through the
 * synchronized trigger, sensor and stop methods, and the device call runs outside the lock.
 */
package be.jalrovan.doip.devices.clc;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.devices.clc.ClcTimeoutSkip.SkipModeInterface;

class ClcTimeout implements Runnable {

    /**
     * Two minutes, 120000 ms, counted from startingDimChangeTime and not restarted by each sensor
     * event.
     */
    private static final long EVENT_TIMEOUT_GUARD = 2 * 60 * 1000;

    private long startingDimChangeTime;

    private boolean stopped;
    private boolean changedByController;

    private byte changeDelta = 0;

    private final SkipModeInterface skipProvider;
    private int sensorValuesToSkip = 0;
    private boolean sensorChangeReceived = false;
    private boolean forceDo = false;
    private boolean updateSkipCount = true;
    private final ClcFunction clcFunction;
    private byte sensorEventsCounter;

    public ClcTimeout(ClcFunction clcFunction, SkipModeInterface skipProvider) {
        this.clcFunction = clcFunction;
        this.skipProvider = skipProvider;
    }

    @Override
    public void run() {
        while (!stopped) {
            if (updateSkipCount) {
                setSensorValuesToSkipCount();
            }
            boolean doClc;
            synchronized (this) {
                // start waiting
                if (changedByController) {
                    sensorChangeReceived = false;
                    long waitTimeLeft = EVENT_TIMEOUT_GUARD;
                    // After the first counted event the wait shrinks to what is left of the
                    // window: 30 s after the change, 90000 ms remain. If nothing remains, no wait
                    // happens and the cleared sensor flag forces the call.
                    if (sensorEventsCounter > 0) {
                        waitTimeLeft = EVENT_TIMEOUT_GUARD -
                                (System.currentTimeMillis() - startingDimChangeTime);
                    }
                    try {
                        if (waitTimeLeft > 0) {
                            wait(waitTimeLeft);
                        }
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                    }
                    // A new controller trigger or stop also ends the wait without setting the
                    // sensor flag, so they take this branch too.
                    if (!sensorChangeReceived) {
                        //Timeout occured.
                        doClc = true;
                    } else {
                        // With a skip count of 2, events seeing counters 0 and 1 are ignored and
                        // the third acts. updateSkipCount stays false so the count is not
                        // recomputed mid-window.
                        doClc = ((sensorEventsCounter >= sensorValuesToSkip) || forceDo);
                        sensorEventsCounter++;
                        updateSkipCount = false;
                    }
                } else {
                    try {
                        if (!sensorChangeReceived) {
                            wait();
                        }
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                    }
                    if (!changedByController) {
                        doClc = true;
                    } else {
                        // A controller change arrived instead, so the loop goes round again to
                        // recompute the skip count and take the timed branch.
                        continue;
                    }
                }
                if (doClc) {
                    changedByController = false;
                    sensorChangeReceived = false;
                }
            }
            if (stopped) {
                return;
            }

            if (doClc) {
                updateSkipCount = true;
                forceDo = false;
                try {
                    clcFunction.deviceDo(6, (byte) 28, (byte) 0);
                } catch (Exception ex) {
                    TDSMain.cu.log.error("Exception occurred in the event handler for handling the sensor change", ex);
                }
            }
        }
    }

    private void setSensorValuesToSkipCount() {
        if (changedByController) {
            sensorValuesToSkip = skipProvider.getChangesToSkip(changeDelta);
        } else {
            sensorValuesToSkip = 0;
        }
    }

    synchronized void doClcControllerTriggeredChange(byte changeDelta) {
        changedByController = true;
        this.changeDelta = changeDelta;
        startingDimChangeTime = System.currentTimeMillis();
        sensorEventsCounter = 0;
        notifyAll();
    }

    synchronized void sensorEventReceived(boolean forceDo) {
        this.forceDo = forceDo;
        sensorChangeReceived = true;
        notifyAll();
    }

    synchronized void stop() {
        stopped = true;
        notifyAll();
    }

    public boolean isRunning() {
        return !stopped;
    }
}
