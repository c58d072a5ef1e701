package be.jalrovan.doip.processcontrol.clc;

/**
 * Caches the starter values that the CLC provides during its adjustments. The cache will store the starter values in 4
 * intervals.
 */
public class ClcStarterCache {

	public static final byte INTERVALS = 4;

	private static final short NOT_SET = -1;
	private short[] starterValueIntervals;
	private short maxTarget;
	private short maxOutput;



	/**
	 * Until setMaxTarget is called, every lookup returns maxOutput.
	 */
	public ClcStarterCache(final short maxOutput_p) {
		maxOutput = maxOutput_p;
		starterValueIntervals = new short[INTERVALS]; // contains zeros
		for (int i = 0; i < starterValueIntervals.length; i++) {
			starterValueIntervals[i] = NOT_SET;
		}
		maxTarget = NOT_SET;
	}

	/**
	 * Will always return a starter value: the cached value of the nearest set interval below the one of the measurement, or
	 * the maximum output when the measurement falls in the first interval, the maximum target is not set or no such value is
	 * cached.
	 */
	public short getStarterValue(final short measurement) {
		// Only intervals below the measurement's own interval are searched. For example, maxTarget
		// 1000 and measurement 600 give interval 2, so intervals 1 and then 0 are tried.
		final int interval = findIntervalFor(measurement);
		if (interval == 0) {
			return maxOutput;
		} else {
			int i = interval - 1;
			if (maxTarget != NOT_SET) {
				for (; i >= 0; i--) {
					if (starterValueIntervals[i] != NOT_SET) {
						break;
					}
				}
				if (i == -1) {
					// nothing cached below this interval, fall back to the maximum output
					return maxOutput;
				} else {
					// the nearest cached interval below the measurement
					return starterValueIntervals[i];
				}
			} else {
				return maxOutput;
			}
		}
	}

	/**
	 * A measurement at or above maxTarget maps to INTERVALS and is stored in the last interval. A
	 * stored -1 reads as unset.
	 */
	public void setStarterValue(final short measurement, final short starterValue) {
		int interval = findIntervalFor(measurement);
		if (interval >= INTERVALS) {
			interval = INTERVALS - 1;
		}
		starterValueIntervals[interval] = starterValue;
	}

	private int findIntervalFor(final short measurement) {
		// For example, maxTarget 1000 and measurement 250 give 1. maxTarget must not be 0. The
		// result is INTERVALS, one past the array, for measurements at or above maxTarget.
		final int intervalIndex = measurement * INTERVALS / maxTarget;
		if (intervalIndex < 0) {
			return 0;
		} else if (intervalIndex >= INTERVALS) {
			return INTERVALS;
		} else {
			return intervalIndex;
		}
	}

	/**
	 * Returns the backing array itself, so writes through it change the cache.
	 */
	public short[] getStarterValueIntervals() {
		return starterValueIntervals;
	}

	/**
	 * An array of any other length is ignored without notice. An array of the right length is kept
	 * by reference.
	 */
	public void setStarterValueIntervals(final short[] starterValueIntervals_p) {
		if (starterValueIntervals_p.length == INTERVALS) {
			starterValueIntervals = starterValueIntervals_p;
		}
	}

	public short getMaxTarget() {
		return maxTarget;
	}

	public void setMaxTarget(final short maxTarget_p) {
		maxTarget = maxTarget_p;
	}
}
