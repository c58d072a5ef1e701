package be.jalrovan.doip.processcontrol;

import be.jalrovan.doip.processcontrol.clc.CircularBuffer;

/**
 * Keeps up to 6 measurement/output pairs and turns the subclass's next output into a rounded value
 * clamped to [min, max].
 */
public abstract class ControlVariable
{
	public static class ControlVariableMeasurement
	{
		private double measuredValue;
		private double outputValue;
		public ControlVariableMeasurement(double measuredValue, double outputValue)
		{
			this.measuredValue = measuredValue;
			this.outputValue = outputValue;
		}
		public double getMeasuredValue()
		{
			return measuredValue;
		}
		public double getOutputValue()
		{
			return outputValue;
		}
	}
	
	private static final byte CACHED_VALUES = 6;
	
	protected double min;
	protected double max;
	
	private double target;
	private ProcessVariable processVariable;
	private boolean skipFirstPoint = true;
	private boolean isFirstPoint = false;
	private boolean removeFirstTwoExtreemPoints = true;
	
	private CircularBuffer<ControlVariableMeasurement> measuredValues;
	
	protected double previousOutputValue;
	private boolean running;
	
	public void setPreviousOutputValue(double previousOutputValue)
	{
		// With skipFirstPoint, the next measurement after this call is not stored if points are
		// already present.
		isFirstPoint = true;
		this.previousOutputValue = previousOutputValue;
	}
	
	protected ControlVariable(double min, double max, double target, ProcessVariable processVariable, boolean skipFirstPoint)
	{
		this.min = min;
		this.max = max;
		this.target = target;
		this.skipFirstPoint = skipFirstPoint;
		this.processVariable = processVariable;
		measuredValues = new CircularBuffer<ControlVariableMeasurement>(CACHED_VALUES);
	}
	
	protected ControlVariable(double min, double max, double target, ProcessVariable processVariable, boolean skipFirstPoint, ControlVariableMeasurement[] points)
	{
		this.min = min;
		this.max = max;
		this.skipFirstPoint = skipFirstPoint;
		this.target = target;
		this.processVariable = processVariable;
		measuredValues = new CircularBuffer<ControlVariableMeasurement>(points, CACHED_VALUES);
	}
	
	/**
	 * Records the current measurement together with the given output value and
	 * computes the next output value, rounded and kept within [min, max].
	 * Once three points are collected, the first two are dropped.
	 *
	 * @param previousOutputValue the output value that led to the current measurement
	 * @return the next output value
	 */
	private double nextValue(double previousOutputValue)
	{
		if(!running)
			running = true;
		
		double measuredValue = processVariable.getMeasuredValue();
		// Negative readings are treated as 0.
		if(measuredValue < 0d)
		{
			measuredValue = 0;
		}
		
		ControlVariableMeasurement newPoint = new ControlVariableMeasurement(measuredValue, previousOutputValue);
		/**
		 * reset to remove the first 2 extreme points
		 */
		if(removeFirstTwoExtreemPoints && measuredValues.getNumerOfElements() == 3)
		{
			ControlVariableMeasurement[] initializeArray = new ControlVariableMeasurement[]
					{measuredValues.getLastElement(), newPoint};
			measuredValues = new CircularBuffer<ControlVariableMeasurement>(initializeArray, CACHED_VALUES);
			removeFirstTwoExtreemPoints = false;
		}
		else if(!skipFirstPoint)
		{
			/**
			 * just add because skipFirstPoint == false
			 */
			measuredValues.add(newPoint);
		}
		else if(!isFirstPoint || measuredValues.getNumerOfElements() == 0)
		{
			/**
			 * skip the point only if it is the first point and
			 * earlier points are already present
			 */
			measuredValues.add(newPoint);
		}
		
		isFirstPoint = false;
		
		int n = measuredValues.size();
		ControlVariableMeasurement[] pts = measuredValues.toArray(new ControlVariableMeasurement[n]);
		
		// newPoint is passed as the newest measurement even when it was not stored. With min 0 and
		// max 100, a raw 103.6 gives 100 and 42.5 gives 43.
		this.previousOutputValue = Math.round(verifyBounds(nextValue(pts, newPoint, target)));
	
		return this.previousOutputValue;
	}
	
	public double nextValue()
	{
		// Outputs are compared halved and truncated: going from 40 to 41 gives 20 both times, so
		// 41 is moved to 42 when the measurement is at or below the target. The moved value is
		// clamped to [min, max] again.
		int oldOutput = (int)(previousOutputValue/2);
		double nextValue = nextValue(previousOutputValue);
		int newOuptut = (int)(nextValue/2);
		
		// if the halved output did not change, move the value one step
		// in the direction of the target
		if(oldOutput == newOuptut)
		{
			if(target - processVariable.getMeasuredValue() >= 0d)
			{
				nextValue += 1d;
			}
			else
			{
				nextValue -= 1d;
			}
			nextValue = verifyBounds(nextValue);
			previousOutputValue = nextValue;
		}
		
		return nextValue;
	}
	
	public double currentValue()
	{
		return previousOutputValue;
	}
	
	public void reset()
	{
		// Target and the one-off trim flag are kept.
		measuredValues.clear();
		previousOutputValue = 0d;
		running = false;
	}
	
	private double verifyBounds(double value)
	{
		if(value > max) return max;
		if(value < min) return min;
		return value;
	}

	public abstract double nextValue(ControlVariableMeasurement[] values, ControlVariableMeasurement last, double target);

	public double getTarget()
	{
		return target;
	}
	public void setTarget(double target)
	{
		this.target = target;
	}
	
	public boolean isRunning()
	{
		return running;
	}
	
	public boolean isReset()
	{
		return measuredValues.isEmpty();
	}
}
