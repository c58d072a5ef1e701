/*
 * Drives an output function set from motion triggers, gated by an optional extra condition and a
 * light condition, and leaves switching off to the TimerFunction timer. Two background threads
 * adjust the light test. After a trigger while the output is off, the start calculator runs for 5
 * minutes (2 in DEBUG), treating light as met, and then stores a threshold derived from the sensor
 * reading. The stop calculator runs for 2 minutes after the output switches off. While the output
 * is on or that stop window is open, the light condition is checked against the adjusted threshold
 * instead of its configured level.
 */
package be.jalrovan.doip.devices;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.Actions;
import be.jalrovan.doip.constants.SetCommands;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.functionset.ExtFncSet;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.devices.sensors.LichtSensor;
import be.jalrovan.doip.devices.sensors.Sensor;
import be.jalrovan.javahelperclasses.UByte;

public class MotionDetector extends TimerFunction
{
    /**
     * Set by an on trigger and cleared by command 3 once no parent Button is pressed; while it is
     * false, command 3 does nothing.
     */
    private boolean outputActivated = false;

    /**
     * Filled by addFncSet with types 'c' and 'l'; a set without a device counts as met in
     * checkCondition(fs).
     */
    private TTFncSet extraCondition, lightCondition;
    private SmartLightLevelStartCalculator smartCalc = new SmartLightLevelStartCalculator();
    private SmartLightLevelStopCalculator smartStopCalc = new SmartLightLevelStopCalculator();
    protected boolean enabled = true;

    public MotionDetector(String dname, short dnbr)
    {
        this(dname, TTDevs.MOTION, (byte) 0, dnbr);
    }

    protected MotionDetector(String dname, byte fnc, byte centrale, short dnbr)
    {
        super(dname, new TTAddress(centrale, fnc, dnbr), SetCommands.MOTION_OFF);
    }

    /**
     * Returns false for the two condition types and defers every other type to the superclass.
     */
    public boolean addFncSet(TTFncSet fs, char type)
    {
        if (type == 'c')
            extraCondition = fs;
        else if (type == 'l')
            lightCondition = fs;
        else
            return super.addFncSet(fs);
        return false;
    }

    public boolean deviceDo(int cmd, byte act, byte lvl, byte dly, byte[] data)
    {
        if (lockRequired())
        {
            if (checkDeviceLocked(cmd, act, lvl, dly, data))
                return (getState() == lvl);
            else
                lockThis();
        }

        synchronized (this)
        {
            if (mFncSet == null)
            {
                TDSMain.cu.log.warn("Motion detector '" + getName() + "' has no output!");
                return false;
            }

            switch (cmd)
            {
            case 1:
            case 2:
            case 5:
            case 7:
            case 255:
	            // Triggers that are refused, because the detector is disabled or a condition is
	            // not met, still return true.
	            if (!enabled)
	                return true;
                if (!checkCondition())
                    return true;
                outputActivated = true;
	            byte tempstate = getState();
                // A trigger inside the stop window does not restart the start calculator, so the
                // threshold from the previous run stays in use.
                if (!smartStopCalc.isRunning())
        	        smartCalc.start();
	        TDSMain.cu.log.tds("A;" + adr.getLogString() + ";" +
			    mFncSet.mOutp.adr.getLogString() + ";" +
			    7 + ";" + mFncSet.getFunctionSetActionLogString());
                boolean result = mFncSet.Activate(SetCommands.MOTION_ON);
                setState(result);
		        // Command 2 activates without arming the off timer, while the other on commands
		        // start it; parents are updated only when the state actually changed.
		        if (cmd != 2)
                    startTimer();
		        else
		            stopWithoutWait();
		        if (getState() != tempstate)
		            updateParents((short)1);
                return result;

            case 3:
                // On release, the timer restarts only if no Button parent is still pressed; the
                // return value says whether the detector is still active (-1).
                if (outputActivated)
                {
                    boolean all = true;
                    for (int i = 0;i < parents.size();i++)
                        if (parents.get(i) instanceof Button)
                            if (((Button)parents.get(i)).mPressed)
                            {
                                all = false;
                                break;
                            }
                    if (all)
                    {
                    	outputActivated = false;
                        startTimer();
                    }
                    if (getState() == (byte)-1)
                        return true;
                    else
                        return false;	// not activated
                }
                else
                	return false;
                
            default:
                return false;
            }
        }
    }

    public boolean isState(TTFncSet functionSet, boolean manOverride)
    {
        // True only for the on/off action, when its level is -1 while enabled or 0 while disabled.
        if (functionSet.mAct == Actions.MOTION_DETECTOR_ON_OFF)
        {
            if (enabled)
                return functionSet.mLvl == (byte)-1;
            else
                return functionSet.mLvl == 0;
        }
        else
            return false;
    }

    protected void SwitchOutputOff()
    {
        super.SwitchOutputOff();
        // Opens the 2-minute window during which retriggers use the adjusted light threshold.
        smartStopCalc.start();
    }

    private boolean checkCondition()
    {
        boolean extra = checkCondition(extraCondition);
        boolean light;

        // Precedence: while the start calculator runs, light counts as met; if the output is on or
        // the stop window is open, the adjusted threshold applies; otherwise the configured
        // condition applies.
        if (smartCalc.isRunning())
            light = true;
        else if (mFncSet.mOutp.isState(mFncSet, false))
            light = checkCondition(getAdjustedLightCondition());
        else if (smartStopCalc.isRunning())
        	light = checkCondition(getAdjustedLightCondition());
        else
            light = checkCondition(lightCondition);
        return extra && light;
    }

    private boolean checkCondition(TTFncSet fs)
    {
        if (!fncSetHasDevice(fs))
            return true;

        return fs.mOutp.getCondition(fs);
    }

    private TTFncSet getAdjustedLightCondition()
    {
        if (!fncSetHasDevice(lightCondition))
            return null;

        // A copy of the light condition whose level is replaced by getAdjust, which reports the
        // sensor maximum until a calculation has stored a value.
        return new ExtFncSet(lightCondition.mOutp, lightCondition.mAct,
            (byte)smartCalc.getAdjust(), (byte)0, new byte[]{lightCondition.GetCondition()});
    }

    protected void checkState()
    {
        super.checkState();

        // Once the state is back at 0, a pending start calculation is abandoned.
        if (getState() == 0)
            smartCalc.stop();
    }

    public void stop()
    {
        super.stop();
        smartCalc.stop();
        smartStopCalc.stop();
    }

    protected boolean lockRequired()
    {
        return true;
    }

    protected boolean isEnabled()
    {
        return enabled;
    }

    private class SmartLightLevelStopCalculator extends SmartLightLevelCalculator
    {
        private boolean mReset = false;

	    /**
	     * A second start while the window is open sets mReset and interrupts the sleep, so run
	     * loops and sleeps a fresh 2 minutes.
	     */
	    public void start()
	    {
            if (!isRunning())
    	        super.start();
		    else
		    {
			    // restart the running wait
			    setReset(true);
			    stop();
		    }
        }

        public void run()
        {
            setStarting(false);
            do
            {
                setReset(false);
                sleepForNumberOfMinutes(2);
		    }
            while (mReset);
        }
        
        private void setReset(boolean val)
        {
            synchronized (this) {
                mReset = val;
            }
        	
        }
    }

    private class SmartLightLevelStartCalculator extends SmartLightLevelCalculator
    {
        private short mAdjust;

        /**
         * Starts only when not already running, when a light sensor is configured and when the
         * output is off.
         */
        protected boolean shouldStartThread()
        {
            if (isRunning())
                return false;

            if (!fncSetHasDevice(lightCondition))
                return false;

            if (mFncSet.mOutp.isState(mFncSet, false))
                return false;

            return true;
        }
	    public void stop()
        {
            super.stop();
        }

        public void run()
        {
            setStarting(false);
	        setAdjust((short)0);
	        int minutes = 5;
	        if (TDSMain.cu.DEBUG)
		        minutes = 2;
            // An interrupted sleep leaves mAdjust at 0, which getAdjust turns into the sensor
            // maximum.
            if (sleepForNumberOfMinutes(minutes))
	        {
                // The threshold is the reading plus 12, capped at the sensor maximum, unless the
                // unsigned configured level is higher, in which case that level is used. For
                // example, a configured 40 with a reading of 50 gives 62.
                short lvl = (short)(((Sensor)lightCondition.mOutp).getNiveau() + 12);

                if (UByte.ByteToShort(lightCondition.mLvl) > lvl)
                    setAdjust(lightCondition.mLvl);
                else if (lvl > LichtSensor.getMaximumLevel())
                    setAdjust(LichtSensor.getMaximumLevel());
                else
                    setAdjust(lvl);
	        }
        }

        private short getAdjust()
        {
            synchronized (this) {
                if (mAdjust == 0)
                    return LichtSensor.getMaximumLevel();
                return mAdjust;
            }
        }
    
        private void setAdjust(short val)
        {
            synchronized (this) {
            	mAdjust = val;
            }
        }
    }

    private abstract class SmartLightLevelCalculator implements Runnable
    {
        private Thread mThread;
        private boolean mStarting;

    	    public void start()
	        {
            if (!shouldStartThread())
                return;

	        // mStarting makes isRunning true before the new thread is alive, so a concurrent start
	        // is refused.
	        setStarting(true);
	        mThread = new Thread(this, "Motion detector");
	        mThread.start();
	    }

        protected boolean shouldStartThread()
        {
            return !isRunning();
        }

        /**
         * Returns false when interrupted, which is how stop ends a wait early.
         */
        boolean sleepForNumberOfMinutes(int minutes)
        {
            try
            {
                Thread.sleep(1000 * 60 * minutes);
                return true;
            }
            catch (InterruptedException e)
            {
                return false;
            }
        }

	    void stop()
        {
            if (!isRunning())
                return;

            try
            {
                mThread.interrupt();
            }
            catch (Exception e) { }
        }

        boolean isRunning()
        {
            synchronized (this) {
               	return mThread != null && (mThread.isAlive() || mStarting);
            }
        }

        void setStarting(boolean val)
        {
            synchronized (this) {
            	mStarting = val;
            }
        }
    }
}
