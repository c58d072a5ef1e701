/*
 * Drives a bus cover motor whose slats are turned by pulsing, which means short on periods
 * separated by off periods counted in fragments of this class's PULSE_TIME_FRAGMENT. For actions
 * 9, 10 and 17, calculateActionPulseTime uses equal on and off times of one twentieth of the total
 * slat time. For action 12 it picks on and off times that run the requested slat change in whole
 * pulses, then sets the direction, the interface runtime and the new slat position in advance.
 * When pulsing ends, pulsingHasStopped estimates the pulses run from the elapsed time and splits
 * their runtime into slat rotation and vertical travel. setOverHeat switches the motor off with
 * error 4, and calculateRuntimesAndFunction clears that error once the motor is on again.
 */
package be.jalrovan.doip.devices.motors;

import Main.TDSMain;
import Main.UByte;

import be.jalrovan.doip.classes.timeinterval.MillisInterval;
import be.jalrovan.doip.classes.timeinterval.TimeFragmentsInterval;
import be.jalrovan.doip.classes.timeinterval.TimeInterval;
import be.jalrovan.doip.devices.motors.message.BusMotorBaseMessageBuilder;

public class BusMotor extends BusMotorBase {

	/**
	 * Hides BusMotorBase.PULSE_TIME_FRAGMENT, so pulse times in this class use 20 while
	 * mTotalSlatTime, built in the base constructor, keeps the base value of 50.
	 */
	public final static byte PULSE_TIME_FRAGMENT = 20;
	public final static TimeInterval PULSE_TIME_DEFAULT = new TimeFragmentsInterval(5, PULSE_TIME_FRAGMENT);
	/**
	 * The search in getSmallestSlatOffTime starts at this off time and returns it when no off time
	 * fits.
	 */
	public final static TimeInterval MINIMAL_SLAT_OFF_TIME = new TimeFragmentsInterval(3, PULSE_TIME_FRAGMENT);
	/**
	 * Added to the on time in pulsingHasStopped to estimate each off period.
	 */
	private static final TimeInterval OFF_TIME_CORRECTION = new MillisInterval(60);

	public BusMotor(byte cen, String dname, short motorNumber, byte index) {
		super(dname, motorNumber, cen, index);
	}

	@Override
	protected void initializeMotorMessageBuilder(byte feedbackLevel) {
		motorMessageBuilder = new BusMotorBaseMessageBuilder(this, feedbackLevel);
	}

	@Override
	protected byte calculateRuntimesAndFunction(int command, byte action, byte level) {
		// clear the overheat error once the motor is running again
		if (isOn() && getError() == 4)
			setError((byte) 0);
		return super.calculateRuntimesAndFunction(command, action, level);
	}

	@Override
	protected byte calculateActionPulseTime(TimeInterval totalSlatTime, byte action, byte level, byte function) {
		// Both counts start at zero, so an action other than 9, 10, 12 or 17 yields zero off
		// fragments and, through the check below, one on fragment.
		TimeFragmentsInterval offTime = new TimeFragmentsInterval(0, PULSE_TIME_FRAGMENT);
		TimeFragmentsInterval onTime = new TimeFragmentsInterval(0, PULSE_TIME_FRAGMENT);
		switch (action) {
			case 9:
			case 10:
			case 17:
				onTime.setIntervalSize(calculatePulseHighTime(totalSlatTime));
				offTime.setIntervalSize(onTime);
				Fnc = function;
				break;
			case 12:
				// The signed fraction of the slat travel times the total slat time: for a total of
				// 2000 ms with slats at 0 and level 50, this gives 1000 ms downward.
				TimeInterval actionRuntime = totalSlatTime.times((level - getSlatPosition()) / 100.0);
				// A negative runtime means the slats must turn up, so it is made positive and the
				// up function 5 is chosen, otherwise function 6 runs down.
				if (actionRuntime.getIntervalAsMillis() < 0) {
					actionRuntime = actionRuntime.times(-1.0);
					Fnc = 5;
					mUp = true;
				} else {
					Fnc = 6;
					mUp = false;
				}

				// Rounds to the nearest 100 ms, for example 1234 ms becomes 1200 ms.
				actionRuntime.setIntervalSizeInMillis(Math.round(actionRuntime.getIntervalAsMillis() / 100.0) * 100L);

				// For 1000 ms the on time is 10 fragments (200 ms), and the off search then also
				// returns 10 fragments.
				onTime.setIntervalSize(getLargestSlatOnTime(actionRuntime));
				offTime.setIntervalSize(getSmallestSlatOffTime(actionRuntime, onTime));

				// runtime / on time is the pulse count, times one on+off period: 1000 / 200 * 400
				// gives 2000 ms of interface runtime.
				runtimeForMotorInterface.setIntervalSize(new MillisInterval(
						(long) (actionRuntime.getIntervalAsMillis() / (double) onTime.getIntervalAsMillis() * (onTime.getIntervalAsMillis() + offTime.getIntervalAsMillis()))));

				setSlatPosition(level);
				break;
		}
		// Keeps the packed byte from ever carrying a zero on count.
		if (onTime.getIntervalAsMillis() == 0)
			onTime.setFragments(1);

		// Packs the off and on fragment counts as the two nibbles of the returned pulse byte.
		return UByte.getByteFromNibbles((byte) offTime.getFragments(), (byte) onTime.getFragments());
	}

	private TimeInterval calculatePulseHighTime(TimeInterval totalSlatTime) {
		return mTotalSlatTime.divideBy(20.0);
	}

	private static TimeInterval getLargestSlatOnTime(TimeInterval runtime) {
		// Demands enough pulses to keep each on time within PULSE_FRAGMENTS_MAX, and for runtimes
		// under 1000 ms at least one pulse per 300 ms missing from a second: 50 fragments give
		// max(0, 4) = 4.
		byte minPulseAmount = (byte) Math.max(Math.ceil((1000 - runtime.getIntervalAsMillis()) / (double) 300), Math.ceil(runtime.getIntervalAsTimeFragments(PULSE_TIME_FRAGMENT) / (double) PULSE_FRAGMENTS_MAX));
		byte maxPulse = (byte) Math.min(runtime.getIntervalAsTimeFragments(PULSE_TIME_FRAGMENT) / minPulseAmount, PULSE_FRAGMENTS_MAX);
		// Takes the longest pulse that divides the runtime exactly: 50 / 4 caps at 12, and 10 is
		// the first divisor found. A runtime of 0 gives a cap of 0, so the loop is skipped and the
		// default is returned.
		for (byte pulse = maxPulse; pulse > 0; pulse--) {
			if (runtime.getIntervalAsTimeFragments(PULSE_TIME_FRAGMENT) % pulse == 0) {
				return new TimeFragmentsInterval(pulse, PULSE_TIME_FRAGMENT);
			}
		}
		return PULSE_TIME_DEFAULT;
	}

	private static TimeInterval getSmallestSlatOffTime(TimeInterval slatTime, TimeInterval onTime) {
		// The number of on pulses, truncated: 1000 ms over 200 ms gives 5.
		short pulses = (short) (slatTime.getIntervalAsMillis() / (double) onTime.getIntervalAsMillis());
		short divisor = 50;
		byte onFragments = (byte) onTime.getIntervalAsTimeFragments(PULSE_TIME_FRAGMENT);

		// search the shortest off time for which the pulsed run fits the divisor
		for (byte offTime = (byte) MINIMAL_SLAT_OFF_TIME.getIntervalAsTimeFragments(PULSE_TIME_FRAGMENT); offTime <= PULSE_FRAGMENTS_MAX; offTime++) {
			short periods = (short) (((onFragments + offTime) * pulses));
			// Accepts an off time when the whole run is a multiple of 50 fragments, or when the
			// last such multiple falls inside the final off period. For 10 on fragments and 5
			// pulses, this first holds at 10 off fragments (100 fragments).
			if (periods % divisor == 0)
				return new TimeFragmentsInterval(offTime, PULSE_TIME_FRAGMENT);
			else if ((short) (periods / divisor) == (periods - offTime) / divisor + 1)
				return new TimeFragmentsInterval(offTime, PULSE_TIME_FRAGMENT);
		}
		// Level 3 log when every off time up to PULSE_FRAGMENTS_MAX fails.
		TDSMain.cu.log.Log(3, "No possible off time, we will cut during a run!");
		return MINIMAL_SLAT_OFF_TIME;
	}

	@Override
	protected boolean goToPosition(byte position) {
		if (super.goToPosition(position))
			return true;
		// After the base has updated the slat position, selects function 1 for up or 2 for down,
		// as initialize does.
		if (mUp)
			Fnc = 1;
		else
			Fnc = 2;
		return false;
	}

	@Override
	protected int getRelayTimeCorrection() {
		// A correction is returned only for upward runs.
		if (mUp)
			return 300;
		else
			return 0;
	}

	/**
	 * It is not working you must use the pulsing ways to address the slat position.
	 */
	@Override
	protected void goToSlatPosition(byte position) {
	}

	@Override
	protected void sendCalibrationMessage() {
	}

	@Override
	protected void pulsingHasStopped() {
		// Nothing to recompute without a slat time or when no pulsing start was recorded.
		if (mTotalSlatTime.getIntervalAsMillis() == 0 || pulsingStartTimeInMillis == 0) {
			return;
		}
		long timeDifference = System.currentTimeMillis() - pulsingStartTimeInMillis;
		// Clearing the start ends the frozen state in calculateCurrentState and makes a repeated
		// call return early.
		pulsingStartTimeInMillis = 0;
		TimeInterval onTime = calculatePulseHighTime(mTotalSlatTime);
		TimeInterval offTime = onTime.add(OFF_TIME_CORRECTION);
		// Example with a total slat time of 2000 ms: on 100 ms and off 160 ms; 1000 ms elapsed
		// gives ceil(3.85) = 4 pulses and 400 ms of active runtime.
		byte pulses = (byte) Math.ceil((double) timeDifference / (onTime.getIntervalAsMillis() + offTime.getIntervalAsMillis()));
		TimeInterval activeRuntime = onTime.times(pulses);
		byte previousSlatPosition = getSlatPosition();
		setSlatPosition(calculateSlatPosition(activeRuntime, mUp));
		// Converts the slat change back to time. Turning 0 to 20 with 2000 ms costs 400 ms, so in
		// the example no vertical runtime is left.
		TimeInterval slatRotationTime = new MillisInterval((long) (Math.abs(getSlatPosition() - previousSlatPosition) * mTotalSlatTime.getIntervalAsMillis() / 100.0));
		TimeInterval verticalRuntime = activeRuntime.subtract(slatRotationTime);
		setState((byte) verifyPositionBoundariesForInt(getState() + calculatePositionDifferenceFromRuntimeFragment(verticalRuntime, mUp)));
	}

	private byte calculatePositionDifferenceFromRuntimeFragment(TimeInterval runtimeFragment, boolean up) {
		// At an end position the runtime first absorbs the stored end correction before moving the
		// position.
		if (getState() == 0)
			runtimeFragment = runtimeFragment.subtract(correctionZero);
		else if (getState() == 100)
			runtimeFragment = runtimeFragment.subtract(correctionHundred);

		// The percentage of the direction's total runtime, bounded: 1.5 s of a 30 s run gives 5.
		// It is negated for up because positions fall toward 0 going up.
		byte difference = (byte) verifyPositionBoundariesForInt((int) (runtimeFragment.getIntervalAsSeconds() * 100.0 / getTotalRuntime(up).getIntervalAsSeconds()));
		if (up)
			return (byte) -difference;
		return difference;
	}

	/**
	 * Error 4 set here stays until calculateRuntimesAndFunction finds the motor on again.
	 */
	public void setOverHeat() {
		setOff();
		setError((byte) 4);
	}

}
