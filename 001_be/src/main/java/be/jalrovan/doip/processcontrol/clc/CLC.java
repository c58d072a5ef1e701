package be.jalrovan.doip.processcontrol.clc;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.processcontrol.ControlVariable;
import be.jalrovan.doip.processcontrol.ExtremesCompensatingControlVariable;
import be.jalrovan.doip.processcontrol.ProcessVariable;

/**
 * <p>
 * <b>The controlled/loop-compensated value</b>
 * </p>
 * 
 * <p>
 * The CLC implementation looks for the output value to set in order to achieve a specific target value. Without enough
 * measurements, a starter value is taken from the {@link ClcStarterCache}. Depending on how that output value affects the
 * process variable, the CLC implementation will try to adapt the output even further, to achieve better results.
 * </p>
 * 
 * <ol>
 * <li>Several modes of operation are available, see {@link Mode}.</li>
 * <li>When the process variable is below the target an inadequacy compensation is computed, when it is above the target a
 * superfluity compensation is computed.</li>
 * <li>A recent list of outputs and corresponding process variables is used. When enough of these points are available, a
 * linear slope Y=MX+B is fitted and the output for the target is extrapolated. When no usable fit is found, the output is
 * stepped by a fixed correction instead.</li>
 * </ol>
 */
public class CLC extends ExtremesCompensatingControlVariable {

	private ClcStarterCache clcStarterCache;
	private final Mode mode;



	public CLC(final double min, final double max, final ClcStarterCache clcStarterCache, final double target,
			final ProcessVariable processVariable, final boolean skipFirstPoint, final Mode mode) {
		super(min, max, target, processVariable, skipFirstPoint);
		this.clcStarterCache = clcStarterCache;
		this.mode = mode;
	}

	public CLC(final double min, final double max, final ClcStarterCache clcStarterCache, final double target,
			final ProcessVariable processVariable, final boolean skipFirstPoint, final Mode mode,
			final ControlVariable.ControlVariableMeasurement[] points) {
		super(min, max, target, processVariable, skipFirstPoint, points);
		this.clcStarterCache = clcStarterCache;
		this.mode = mode;
	}



	/**
	 * Proposes the next output while the measurement is below the target. Points are fitted as
	 * output against measurement, so evaluating the fit at the target gives the output expected to
	 * reach it. With fewer than two points, the starter cache supplies the value instead.
	 */
	@Override
	protected double nextInadequacyCompensation(final ControlVariable.ControlVariableMeasurement[] points,
			final ControlVariable.ControlVariableMeasurement lastPoint, final double target) {
		final int pointCount = points.length;
		final double[] xs = new double[pointCount];
		final double[] ys = new double[pointCount];
		for (int i = 0; i < pointCount; i++) {
			xs[i] = points[i].getMeasuredValue();
			ys[i] = points[i].getOutputValue();
		}
		if (pointCount >= 2) {
			double bestFit;
			try {
				bestFit = bestFit(xs, ys, target);
			} catch (final ArithmeticException ex) {
				// an integer division by zero in bestFit() means no usable fit
				bestFit = Double.NaN;
			}
			// Creep protection runs before the checks below and passes NaN through unchanged.
			bestFit = getCoercedValue(bestFit, false, target, lastPoint.getMeasuredValue(), max, min);
			if (Double.isNaN(bestFit)) {
				// A step up from max would go past it, so the output is held at max.
				if (lastPoint.getOutputValue() == max) {
					TDSMain.cu.log.warn("CLC cannot reach target " + target + " because the maximum output has been set");
					return max;
				}
				// no usable fit, step the output up
				final int correctionValue = getStuckCorrectionValue(mode.stuckStepUpCorrection, target, lastPoint.getMeasuredValue(), max, min);
				// The extra 1 makes the step at least 2. For NORMAL, a gap under 10 % gives 1 + 1
				// = 2, otherwise 100 + 1 = 101.
				return lastPoint.getOutputValue() + correctionValue + 1;
			} else {
				// A non-positive fit is treated like no fit. This includes the 0 that bestFit
				// returns when the measurements sum to 0.
				if (bestFit <= 0) {
					return lastPoint.getOutputValue() + getStuckCorrectionValue(mode.stuckStepUpCorrection, target, lastPoint.getMeasuredValue(), max, min) + 1;
				} else if (bestFit == lastPoint.getOutputValue()) {
					// the fit does not move the output, step it up
					final int correctionValue = getStuckCorrectionValue(mode.stuckStepUpCorrection, target, lastPoint.getMeasuredValue(), max, min);
					return lastPoint.getOutputValue() + correctionValue + 1;
				} else {
					return nonLinearCorrection(bestFit, lastPoint.getOutputValue(), lastPoint.getMeasuredValue(), target, mode);
				}
			}
		} else {
			// Math.round gives a long, and the cast narrows it to short, so the measurement must
			// lie within the short range.
			return clcStarterCache.getStarterValue((short) Math.round(lastPoint.getMeasuredValue()));
		}
	}

	/**
	 * Returns the step to use when the output is stuck: 1 when the distance between measurement and target, as a percentage
	 * of the range, is below the mode's creep correction threshold, otherwise the given correction value.
	 */
	private int getStuckCorrectionValue(final int correctionValue, final double target, final double currentMeasurment,
			final double maximum, final double minimum) {
		// The expression equals the distance from target to measurement. For example, range
		// 0..1000, target 500 and measured 440 give 6, which is under NORMAL's 10, so the step is
		// 1.
		final double gapPercentage = Math.abs(target - minimum - (currentMeasurment - minimum)) * 100 / (maximum-minimum);
		if (gapPercentage < mode.mixumCreepCorrectionThreshold) {
			return 1;
		} else {
			return correctionValue;
		}
	}

	/**
	 * Proposes the next output while the measurement is above the target. An output of 0 is
	 * returned unchanged. With fewer than two points, the output steps down rather than using the
	 * starter cache.
	 */
	@Override
	protected double nextSuperfluityCompensation(final ControlVariable.ControlVariableMeasurement[] points,
			final ControlVariable.ControlVariableMeasurement lastPoint, final double target) {
		final int pointCount = points.length;
		final double[] xs = new double[pointCount];
		final double[] ys = new double[pointCount];
		for (int i = 0; i < pointCount; i++) {
			xs[i] = points[i].getMeasuredValue();
			ys[i] = points[i].getOutputValue();
		}
		if (pointCount > 0 && lastPoint.getOutputValue() == 0) {
			return 0;
		} else if (pointCount >= 2) {
			double bestFit;
			try {
				bestFit = bestFit(xs, ys, target);
			} catch (final ArithmeticException ex) {
				// an integer division by zero in bestFit() means no usable fit
				bestFit = Double.NaN;
			}
			bestFit = getCoercedValue(bestFit, true, target, lastPoint.getMeasuredValue(), max, min);
			if (Double.isNaN(bestFit)) {
				TDSMain.cu.log.warn("CLC cannot reach target " + target + " because lowering the output does not result in any change");
				final int correctionValue = getStuckCorrectionValue(mode.stuckStepDownCorrection, target, lastPoint.getMeasuredValue(), max, min);
				final double newValue = lastPoint.getOutputValue() - correctionValue - 1;
				if (newValue - min < 15.0) {
					TDSMain.cu.log.warn("CLC cannot correct value to go down to " + target + " because lowering the output will create the risk of going to 0");
					return lastPoint.getOutputValue();
				} else {
				return newValue;
				}
			} else {
				if (bestFit == lastPoint.getOutputValue()) {
					// the fit does not move the output, step it down
					return lastPoint.getOutputValue() - getStuckCorrectionValue(mode.stuckStepDownCorrection, target, lastPoint.getMeasuredValue(),
							max, min) - 1;
				} else {
					return nonLinearCorrection(bestFit, lastPoint.getOutputValue(), lastPoint.getMeasuredValue(), target, mode);
				}
			}
		} else {
			return lastPoint.getOutputValue() - getStuckCorrectionValue(mode.stuckStepDownCorrection, target, lastPoint.getMeasuredValue(), max, min) - 1;
		}
	}

	private static String arrayToString(final double[] doubles) {
		final StringBuilder s = new StringBuilder();
		s.append('[').append((int) doubles[0]);
		for (int i = 1; i < doubles.length; i++) {
			s.append(", ").append((int) doubles[i]);
		}
		s.append(']');
		return s.toString();
	}

	// independent is the measurement which leads to the dependent as an output value

	private static double bestFit(final double[] independent, final double[] dependent, final double target) {
		// Y = m*X + b;
		final double independentSum = sum(independent);

		// Returns 0 without fitting when the measurements sum to 0.
		if (independentSum == 0) {
			return 0;
		}

		final double dependentSum = sum(dependent);
		final double xy = sumOfProducts(independent, dependent);
		final double xSquare = sumOfSquares(independent);

		// slopeNumerator and slopeDenominator are the numerator and denominator of the least-squares
		// slope, m = slopeNumerator / slopeDenominator.
		final double slopeNumerator = (independent.length * xy) - (independentSum * dependentSum);
		// Identical measurements make slopeDenominator 0. Any slopeDenominator below 1 in magnitude
		// truncates to a long 0, and the division then throws ArithmeticException, which the callers
		// map to NaN.
		final double slopeDenominator = (independent.length * xSquare) - (independentSum * independentSum);

		// slope and intercept in integer fixed point, scaled by 10000
		final int m = (int) (((long) (slopeNumerator)) * 10000 / (long) (slopeDenominator));

		// A slope below 1/10000 in magnitude truncates to 0 and counts as no usable fit.
		if (m == 0) {
			return Double.NaN;
		}

		// The intercept is scaled by 10000, like m.
		final int b = ((int) (dependentSum) * 10000 - m * (int) (independentSum)) / independent.length;

		// Integer division gives a whole number, and adding 5000 rounds non-negative results. For
		// example, points (100, 50) and (200, 100) give slopeNumerator 5000, slopeDenominator 10000,
		// m 5000 (slope 0.5) and b 0, so target 300 yields (1500000 + 5000) / 10000 = 150.
		return (m * (int) target + b + 5000) / 10000;
	}

	private static double sum(final double[] values) {
		double sum = 0;
		for (int i = 0; i < values.length; i++) {
			sum += values[i];
		}
		return sum;
	}

	private static double sumOfProducts(final double[] values, final double[] otherValues) {
		double sum = 0;
		for (int i = 0; i < values.length; i++) {
			sum += values[i] * otherValues[i];
		}
		return sum;
	}

	private static double sumOfSquares(final double[] values) {
		double sum = 0;
		for (int i = 0; i < values.length; i++) {
			sum += Math.pow(values[i], 2);
		}
		return sum;
	}



	/**
	 * A proposal that moves away from the target is replaced by a safeguard step toward it.
	 * Otherwise a delta beyond the mode's cap is cut to the cap, and a delta within the cap is
	 * scaled by the mode's factor. Because the caps bound the delta before scaling, AGGRESSIVE can
	 * still rise by 1.25 * 200 = 250. For NORMAL, last 100 and proposed 400 give 300.
	 */
	static double nonLinearCorrection(final double proposedOutput, final double lastOutput, final double measured, final double target, final Mode mode) {
		final double delta = proposedOutput - lastOutput;
		if (measured < target && delta < 0) {
			return lastOutput + mode.safeGuardDelta;
		}
		if (measured > target && delta > 0) {
			return lastOutput - mode.safeGuardDelta;
		}
		if (delta < -mode.maxOutputDeltaGoingDown) {
			return lastOutput - mode.maxOutputDeltaGoingDown;
		}
		if (delta > mode.maxOutputDeltaGoingUp) {
			return lastOutput + mode.maxOutputDeltaGoingUp;
		}
		double correction;
		if (delta > 0) {
			correction = mode.inadequacyCorrectionFactor;
		} else if (delta < 0) {
			correction = mode.superfluityCorrectionFactor;
		} else {
			correction = 1;
		}
		return lastOutput + correction * delta;
	}

	public Mode getMode() {
		return mode;
	}




	private double getCoercedValue(final double bestFit_p, final boolean goingDown, final double target, final double currentMeasurment, final double maximum, final double minimum) {
		return getCoercedValueForCreepProtection(bestFit_p, goingDown, target, currentMeasurment, maximum, minimum);
	}

	/**
	 * A fit within 2 of previousOutputValue is pushed by the mode's creep value in the direction
	 * of travel, unless the gap to the target is under the creep threshold. For example, NORMAL
	 * with range 0..1000, target 500, measured 300 (20 %), a fit of 101 and a previous output of
	 * 100 gives 105 going up.
	 */
	private double getCoercedValueForCreepProtection(final double bestFit_p, final boolean goingDown, final double target, final double currentMeasurment, final double maximum, final double minimum) {
		final double bestFit = bestFit_p;
		if (Double.isNaN(bestFit)) {
			return bestFit;
		}
		// only fits close to the previous output are pushed further
		if (Math.abs(previousOutputValue - bestFit) > 2) {
			return bestFit;
		}
		final double gapPercentage = Math.abs(target - minimum - (currentMeasurment - minimum)) * 100 / (maximum-minimum);
		if (gapPercentage < mode.mixumCreepCorrectionThreshold) {
			return bestFit;
		} else if (goingDown) {
			return bestFit - mode.mixumCreepCorrectionValue;
		} else {
			return bestFit + mode.mixumCreepCorrectionValue;
		}
	}

}
