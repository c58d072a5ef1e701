package be.jalrovan.doip.devices.motors;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.classes.timeinterval.MillisInterval;
import be.jalrovan.doip.classes.timeinterval.TimeFragmentsInterval;
import be.jalrovan.doip.classes.timeinterval.TimeInterval;
import be.jalrovan.doip.constants.Errors;
import be.jalrovan.doip.devices.motors.message.MotorOnAutobusLegacyMessageBuilder;
import be.jalrovan.javahelperclasses.UByte;

/**
 * This class represents a non-autonomous motor on the Autobus
 */
public class MotorOnAutobusLegacy extends MotorOnAutobus {

    // The fragment to use for run time calculations
    public static final byte PULSE_TIME_FRAGMENT = 20; // pulse fragment 20 ms
    /**
     * 5 × 20 = 100 ms.
     */
    public static final TimeInterval PULSE_TIME_DEFAULT = new TimeFragmentsInterval(5, PULSE_TIME_FRAGMENT);
    /**
     * 3 × 20 = 60 ms, the shortest off time tried.
     */
    public static final TimeInterval MINIMAL_SLAT_OFF_TIME = new TimeFragmentsInterval(3, PULSE_TIME_FRAGMENT);
    
	/**
	 * 3 × 20 = 60 ms added to every pulse period.
	 */
	private static final TimeFragmentsInterval _offTimeFragmentCorrection = new TimeFragmentsInterval(3, PULSE_TIME_FRAGMENT);


    /**
     * Constructor
     *
     * @param cen    the CentralUnit
     * @param dname  the name of this motor
     * @param number the number that identifies this motor
     * @param idx    the index that identifies this motor's button
     */
    public MotorOnAutobusLegacy(byte cen, String dname, short number, byte idx) {
        super(dname, number, cen, idx);
    }

    @Override
    protected void initializeMotorMessageBuilder(byte feedbackLevel){
        this.motorMessageBuilder = new MotorOnAutobusLegacyMessageBuilder(this, feedbackLevel);
    }

    @Override
    protected byte calculateRuntimesAndFunction(int command, byte action, byte level) {
    	if (isOn()) {
        	// Error 4 is set by setOverHeat and cleared only when a command arrives while the
        	// motor is on.
        	if (getError() == Errors.ERROR_DEV_OVERHEAT) {
        		setError((byte) 0); // clear the overheat error
        	}
        }
        return super.calculateRuntimesAndFunction(command, action, level);
    }

    

    /**
     * Gets the on/off timing byte used by the AutobusLegacy interpreter.
     * This method will be called if off, dim, close, open or jog (diming consists of a open or close pulse)
     * to set the pulse timing
     *
     * @param totalSlatTime Interval of an complete open or close action
     * @param action      the action
     * @param level       the level, as a percent of the total runtime or the slat position
     * @param pulseFunction the function to use for pulsed actions
     * @return the position difference caused by a slat move
     */
    @Override
    protected short calculateActionPulseTime(TimeInterval totalSlatTime, byte action, byte level, byte pulseFunction) {
        TimeFragmentsInterval on = new TimeFragmentsInterval(0, PULSE_TIME_FRAGMENT);
        TimeFragmentsInterval off = new TimeFragmentsInterval(0, PULSE_TIME_FRAGMENT);
        long newPosition = 0;

        switch (action) {
            // Falls through to the pulse setup below after setting the run time from the
            // percentage in level.
            case 13: // close dimmed
                // calculate TIM time for motor based on relative percentage specified 
                runtimeForMotorInterface.setIntervalSizeInMillis((level * getTotalRuntime(mUp).getIntervalAsMillis()) / 100);
            case 9: // open up or close down det lights 
            case 10: // close down det lights 
            case 17: // open full determined
                // The start time lets pulsingHasStopped derive how far the slats moved.
                long millis = calculatePulseHighTime(totalSlatTime).getIntervalAsMillis();
                on.setIntervalSizeInMillis(millis);
                off.setIntervalSizeInMillis(millis);
                Fnc = pulseFunction;
                pulsingStartTimeInMillis = System.currentTimeMillis();
                break;
            case 0x0c: // Move to a position
                // for the legacy motor calculate the position relative to the position of the slats.
                TimeInterval slatRuntime = totalSlatTime.times((level - getSlatPosition()) / 100.0);
                if (slatRuntime.getIntervalAsMillis() < 0) {
                    slatRuntime = slatRuntime.times(-1.0);
                    Fnc = MOTOR_PULSE_UP;  // move up
                    mUp = true;
                } else {
                    Fnc = MOTOR_PULSE_DOWN;  // move down
                    mUp = false;
                }

                // round to a whole number of pulse fragments
                slatRuntime.setIntervalSizeInMillis(Math.round(slatRuntime.getIntervalAsMillis() / (double)PULSE_TIME_FRAGMENT) * PULSE_TIME_FRAGMENT);

                on.setIntervalSizeInMillis(getLargestSlatOnTime(slatRuntime).getIntervalAsMillis());
                off.setIntervalSizeInMillis(getSmallestSlatOffTime(slatRuntime, on).getIntervalAsMillis());
                // Percent of the full runtime, e.g. 480 ms of 24000 ms gives 2.
                newPosition = 100 * slatRuntime.getIntervalAsMillis() / getTotalRuntime(mUp).getIntervalAsMillis();

                // the motor interface runs for every on pulse including its off time and correction
                double periodCount = (double) slatRuntime.getIntervalAsMillis() / on.getIntervalAsMillis();
                double totalRun = periodCount * (on.getIntervalAsMillis() + off.getIntervalAsMillis()
                        + _offTimeFragmentCorrection.getIntervalAsMillis());
                runtimeForMotorInterface.setIntervalSize(new MillisInterval((long) totalRun));
              
                setSlatPosition(level);
                // Zero makes pulsingHasStopped skip this move, since the slat position is already
                // set.
                pulsingStartTimeInMillis = 0;
                break;
            default:
                TDSMain.cu.log.warn("Motor Calculated PulseTime for non pulsed action: " + action);
                break;
        }
        if (on.getIntervalAsMillis() == 0) {
            // keep it safe for division by zero
            on.setFragments(1);
        }
        // Off and on fragment counts share one byte, a nibble each, so both must stay within
        // 0..15; every path above keeps them at 15 or below.
        actionPulsetime = UByte.getByteFromNibbles((byte) off.getFragments(), (byte) on.getFragments());
        return (short) newPosition;
    }
    /**
     * Calculate the total on time of pulses with the given on and off times
     * @param on time
     * @param off time
     * @param dur time
     * @return the summed on time of the pulses within dur
     */
    long CalcPulsRunTime(long on, long off, long dur) {
        // Walks dur in steps of on then off, adding each on span cut to what remains; e.g. on 100,
        // off 50, dur 320 gives 100 + 100 + 20 = 220.
        long t = 0;
        for (long i = dur; i >= 0; i -= off) {
            if (i > on) {
                t += on;
            } else {
                t += i;
            }
            i -= on;
            if (i < 0) {
                break;
            }
        }
        return t;
    }

    /**
     * The higher time = the longer the slats stand still = the lesser visible "Air Hammer" effect is
     *
     * @param totalSlatTime the total slat time
     * @return the pulse high time, at most 300 ms
     */
    private TimeInterval calculatePulseHighTime(TimeInterval totalSlatTime) {
        // Taken from mTotalSlatTime: a twentieth of it, capped at 300 ms, e.g. 4000 ms gives 200
        // ms, 8000 ms gives 300 ms.
        if (mTotalSlatTime.divideBy(20.0).getIntervalAsMillis() > 300) {
            return new MillisInterval(300);
        }
        return mTotalSlatTime.divideBy(20.0);
    }

    /**
     * Calculates the largest slat on time that divides the slat run time
     * in a whole number of pulses.
     * @param stime the slat run time
     * @return the on time of a slat pulse
     */
    private static TimeInterval getLargestSlatOnTime(TimeInterval stime) {
        // E.g. 480 ms is 24 fragments, at least 2 pulses, and 12 divides 24, giving 240 ms.
        long runFragments = stime.getIntervalAsTimeFragments(PULSE_TIME_FRAGMENT);
        // The first count spreads runs under 1000 ms over pulses of at most 300 ms, the second
        // keeps each pulse within 15 fragments; a zero run finds no divisor and falls back to
        // PULSE_TIME_DEFAULT.
        double pulseCount1 = Math.ceil((1000L - stime.getIntervalAsMillis()) / 300.0);
        double pulseCount2 = Math.ceil(runFragments / 15.0);
        byte minPulseAmount = (byte) Math.max(pulseCount1, pulseCount2);
        byte maxPulseFragments = (byte) Math.min(runFragments / minPulseAmount, 15L);
        for (byte opt = maxPulseFragments; opt > 0; opt--) {
            if (runFragments % opt == 0) {
                return new TimeFragmentsInterval(opt, PULSE_TIME_FRAGMENT);
            }
        }
        return PULSE_TIME_DEFAULT;
    }

    /**
     * Gets the slat off time.
     * The time between the slat pulses. This to prevent the slat from bouncing
     *
     *
     * @param slatrunTime
     * @param on
     * @return the slat off time
     */
    private static TimeInterval getSmallestSlatOffTime(TimeInterval slatrunTime, TimeInterval on) {
        // Number of on pulses in the run, e.g. 480 / 240 gives 2.
        short pulseCount = (short) (slatrunTime.getIntervalAsMillis() / (double) on.getIntervalAsMillis());
        short r;
        short stim200 = 50;
        byte ontim20 = (byte) on.getIntervalAsTimeFragments(PULSE_TIME_FRAGMENT);
        final long top = 15;
        // Tries off times of 3 to 15 fragments; the first whose whole run is a multiple of 50
        // fragments, or whose off span crosses such a multiple, wins. With on 12 and 2 pulses, off
        // 10 gives (12 + 10 + 3) × 2 = 50.
        for (byte off = (byte) MINIMAL_SLAT_OFF_TIME.getIntervalAsTimeFragments(PULSE_TIME_FRAGMENT); off <= top; off++) {
            // check if an integer period length is usable to drive the slats to a specific position
            if (((r = (short) ((ontim20 + off + _offTimeFragmentCorrection.getFragments()) * pulseCount)) % stim200) == 0) {
                return new TimeFragmentsInterval(off, PULSE_TIME_FRAGMENT);
            }// look for the smallest off time minimal error to the requested position
            else if ((short) (r / stim200) == (short) ((r - (off + _offTimeFragmentCorrection.getFragments())) / stim200 + 1)) {
                return new TimeFragmentsInterval(off, PULSE_TIME_FRAGMENT);
            }
        }
        TDSMain.cu.log.critical("No possible off time, we will cut during a run!");
        return MINIMAL_SLAT_OFF_TIME;
    }

    @Override
    protected boolean goToPosition(byte newValue) {
        if (super.goToPosition(newValue)) {
            // all is well
            return true;
        }
        // we are outside the range of interpolation
        if (mUp) {
            // Outside the interpolation range: function 1 when moving up, 2 when moving down.
            Fnc = MOTOR_UP;
        } else {
            Fnc = MOTOR_DOWN;
        }
        return false;
    }

    @Override
    protected int getRelayTimeCorrection() {
        if (mUp) {
            // 300 ms of relay correction for up moves only.
            return 300;
        }
        return 0;
    }

    @Override
    protected void goToSlatPosition(byte newValue) {
        // do nothing
    }

    @Override
    protected void sendCalibrationMessage() {
        // nothing to send for this motor
    }

    @Override
    protected void pulsingHasStopped() {
        // Acts only after a pulsed action recorded its start and when a slat time is configured.
        if (mTotalSlatTime.getIntervalAsMillis() != 0 && pulsingStartTimeInMillis != 0) {
            long runTimeInMillis = System.currentTimeMillis() - pulsingStartTimeInMillis;

            pulsingStartTimeInMillis = 0;
            TimeInterval pulseTime = calculatePulseHighTime(mTotalSlatTime);
            TimeInterval slatPulseDuration = pulseTime.add(_offTimeFragmentCorrection);
            // E.g. pulse 200 ms and 1500 ms elapsed: the long division 1500 / 460 gives 3 pulses,
            // 600 ms active.
            byte nrOfPulses = (byte) Math.ceil(runTimeInMillis / (pulseTime.getIntervalAsMillis() + slatPulseDuration.getIntervalAsMillis()));
            TimeInterval activeRuntime = pulseTime.times(nrOfPulses);
            byte oldPosition = getSlatPosition();
            setSlatPosition(calculateSlatPosition(activeRuntime, mUp));
            // The share used by the slats is taken off; only the rest changes the state.
            TimeInterval slatRuntime = new MillisInterval((long) (Math.abs(getSlatPosition() - oldPosition) * mTotalSlatTime.getIntervalAsMillis() / 100.0));
            activeRuntime = activeRuntime.subtract(slatRuntime);
            setState((byte) verifyPositionBoundariesForInt(getState() + calculatePositionDifferenceFromRuntimeFragment(activeRuntime, mUp)));
        }
    }

    /**
     * Calculate the position difference after using runtimeFragment in specified direction.
     * Corrections are subtracted when the current position is 0% or 100%.
     *
     * @param runtimeFragment the fraction of time the motor has run
     * @param up              true if motor runs up, false for down
     * @return the position difference, negative when running up
     */
    private byte calculatePositionDifferenceFromRuntimeFragment(TimeInterval runtimeFragment, boolean up) {
        if (getState() == 0) {
            runtimeFragment = runtimeFragment.subtract(correctionZero);
        } else if (getState() == 100) {
            runtimeFragment = runtimeFragment.subtract(correctionHundred);
        }

        // Percent of the runtime in this direction, clamped by verifyPositionBoundariesForInt,
        // then negated for up.
        byte result = (byte) verifyPositionBoundariesForInt((int) (runtimeFragment.getIntervalAsSeconds() * 100.0 / getTotalRuntime(up).getIntervalAsSeconds()));
        return up ? (byte) -result : result;
    }

	public void setOverHeat() {
		setOff();
		setError(Errors.ERROR_DEV_OVERHEAT);
	}

}
