/*
 * Runs a timed sequence of function sets on its own thread. Each added function set is paired by
 * index with a delay in seconds, and run() sleeps that delay and then activates the set at level
 * 255, looping again if repeat is set. deviceOn starts the thread under this CPU's lock, or, if
 * the sequence is already running, flags a reset that restarts it from the first entry. deviceOff
 * and stop clear the state so the loop exits, and interrupt its sleep. The state doubles as the
 * run flag and is checked under the object monitor before and after every delay.
 */
package be.jalrovan.doip.devices;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.interfaces.Centrale;

import java.util.Vector;

public class TLM extends TTDevice implements Runnable {
    Thread tlmThread;
    /**
     * When true, run() starts over after the last action instead of ending.
     */
    boolean mRepeat;
    /**
     * Set by deviceOn while running and consumed by run(), which then skips the pending activation
     * and restarts at index 0.
     */
    boolean mReset = false;
    Vector mActions = new Vector();
    /**
     * Delays in seconds, parallel to mActions by index.
     */
    Vector mDelays = new Vector();

    public TLM(String dname, short nr, boolean repeat) {
        super(dname, new TTAddress((byte) 0, TTDevs.TLM, nr));
        mRepeat = repeat;
        // A new TLM starts in state 0, which is off.
        setState((byte) 0);
        setError((byte) 0);
    }

    public boolean addFncSet(TTFncSet fs) {
        mActions.add(fs);
        return true;
    }

    /**
     * Delay i applies before action i, so calls must interleave with addFncSet to keep both lists
     * aligned.
     */
    public void AddDla(int dla) {
        mDelays.add(new Integer(dla));
    }

    protected boolean deviceOn(int cmd, byte act, byte lvl, byte opt, byte[] data) {
        synchronized (this) {
            if (getState() == -1) {
                // if running, set reset
                mReset = true;
                // The interrupt wakes a sleeping run() so the reset takes effect at once; the
                // thread never interrupts itself.
                if (tlmThread != null && tlmThread.isAlive() && tlmThread != Thread.currentThread()) {
                    tlmThread.interrupt();
                }
                return true;
            } else {
                // if locked by someone else, return false
                if (mLock != 0 && mLock != TDSMain.cu.getCpu())
                    return false;
                // lock it
                lockThis();
                // start it up again
                setState((byte) 255);
                tlmThread = null;
                tlmThread = new Thread(this, "TLM thread: " + getName());
                tlmThread.start();
                return true;
            }
        }
    }

    public boolean deviceOff(int cmd, byte act, byte lvl, byte opt, byte[] data) {
        if (getState() == 0) // if off, don't bother
        {
            return true;
        }
        // kill thread
        setState((byte) 0);
        // Clearing the state first makes run() leave its loop after the interrupt; join waits at
        // most 1.5 s, and the outputs below are reset even if the thread is still alive.
        if (tlmThread != null && tlmThread.isAlive() && Thread.currentThread() != tlmThread) {
            try {
                tlmThread.interrupt();
                tlmThread.join(1500);
                if (tlmThread.isAlive()) {
                    TDSMain.cu.log.error("TLM Off Can't stop: " + getName());
                }
            } catch (Exception e) {
                TDSMain.cu.log.warn("Problem TLM Off Can't stop: " + getName());
            }
        }
        // stop all outputs
        synchronized (this) {
            for (int i = 0; i < mActions.size(); i++) {
                TTFncSet fs = (TTFncSet) mActions.elementAt(i);
                if (fs != null) {
                    TDSMain.cu.log.tds("A;" + adr.getLogString() + ";" + fs.mOutp.adr.getLogString() + ";" + 0 + ";" + fs.getFunctionSetActionLogString());
                    // Level 0 switches every output of the sequence off.
                    fs.Activate(0);
                }
            }
        }
        return true;
    }

    @Override
    protected boolean deviceToggle(byte act, byte lvl, byte opt, byte[] data) {
        boolean tempstate = false;
        synchronized (this) {
            // act overrides the current state: act -1 always turns on, which restarts a running
            // sequence, and act 0 always turns off. With any other act, a TLM in state 0 turns on
            // and one in any other state turns off.
            if (getState() == 0)
                tempstate = true;
            if (act == -1)
                tempstate = true;
            if (act == 0)
                tempstate = false;
        }

        if (tempstate)
            return deviceOn(0xFF, act, lvl, opt, data);
        else
            return deviceOff(0, act, lvl, opt, data);
    }


    public void run() {
        try {
            int i = 0;
            // loop for any actions to be done
            int slaaptijd;
            boolean cont = true;

            slaaptijd = 0;

            while (cont) {
                for (i = 0; i < mActions.size(); i++) {
                    // The state is checked before each delay, so a deviceOff takes effect before
                    // the next action fires.
                    synchronized (this) {
                        if (getState() != -1) {
                            cont = false;
                            break;
                        }
                    }
                    try {
                        // get sleeptime
                        int st = 1000 * ((Integer) mDelays.get(i)).intValue();

                        // A delay of 3 gives st = 3000 ms. If mDelays has no entry for i, the
                        // exception is swallowed and the action fires without delay; an interrupt
                        // also just ends the sleep early.
                        if (st > 0) {
                            // This counts the delays of the current pass, so a pass with no
                            // waiting at all can be detected.
                            slaaptijd += st; // store it 
                            Thread.sleep(st);
                        }
                    } catch (Exception e) {
                    }
                    // if turned off, stop
                    synchronized (this) {
                        if (getState() != -1) {
                            cont = false;
                            break;
                        }
                    }

                    if (!mReset) {
                        TTFncSet fs = (TTFncSet) mActions.elementAt(i);
                        if (fs != null) {
                            TDSMain.cu.log.tds("A;" + adr.getLogString() + ";" + fs.mOutp.adr.getLogString() + ";" + 0xFF + ";" + fs.getFunctionSetActionLogString());
                            fs.Activate(255);
                        }
                    }
                    synchronized (this) {
                        if (mReset) {
                            mReset = false;
                            // Setting i to -1 lets the loop increment bring it to 0, the first
                            // action.
                            i = -1;
                            // If every delay so far was 0, a restart would otherwise spin; the 500
                            // ms pause bounds it.
                            if (slaaptijd == 0) {
                                // avoid CPU hogging at all costs
                                DoSafeTySleep();
                            }
                            slaaptijd = 0;
                            continue;
                        }
                    }
                }// no actions left
                if (cont == true) {
                    if (mRepeat == false)
                        break;
                    // With repeat on and all delays 0, each pass still waits 500 ms.
                    if (slaaptijd == 0) {
                        // avoid CPU hogging at all costs
                        DoSafeTySleep();
                    }

                    // reset sleepitme 
                    slaaptijd = 0;
                }


            }
            // This is reached when the state changed or a non-repeating pass ended; it marks the
            // TLM off, notifies parents and releases the lock.
            setState((byte) 0);
            this.updateParents((short) 1);
            // unlock this device
            lockThis((byte) 0);
        } catch (Exception e) {
            TDSMain.cu.log.error("TLM stopped with running : " + getName(), e);
        }
    }

    private void DoSafeTySleep() {
        TDSMain.cu.log.warn("TLM restarting without sleep, sleeping for 0.5s");
        try {
            Thread.sleep(500);
        } catch (InterruptedException ie) {
        }
    }

    /**
     * Stop this TLM thread when running
     */
    public void stop() {
        // Unlike deviceOff, this leaves the outputs and the lock untouched and does nothing if no
        // thread is alive.
        if (tlmThread != null && tlmThread.isAlive()) {
            setState((byte) 0);
            // wait for the thread to stop and kill it
            try {
                tlmThread.interrupt();
                tlmThread.join(1500);
                if (tlmThread.isAlive()) {
                    TDSMain.cu.log.error("TLM Stop Can't stop: " + getName());
                }
            } catch (Exception e) {
                TDSMain.cu.log.warn("Problem TLM Stop Can't stop: " + getName());
            }
        }
    }

    protected void forceReleaseLock(byte cpu) {
        // turn off the TLM (set running flag 0 and wait for it to stop)
        stop();
        // and let superclass handle releasing lock
        super.forceReleaseLock(cpu);
    }

    protected void updateCentralUnits() {
        // only report to the central units when this CPU holds the lock
        if (mLock == TDSMain.cu.getCpu()) {
            for (Centrale cp : TDSMain.cu.getCentralUnits()) {
                cp.report(adr);
            }
        }
    }
}
