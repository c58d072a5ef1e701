/*
 * Picks one of two compensation strategies by comparing the newest measurement with the target,
 * then hands the points and the target unchanged to the abstract method that subclasses implement
 * for that side.
 */
package be.jalrovan.doip.processcontrol;

public abstract class ExtremesCompensatingControlVariable extends ControlVariable
{
	public ExtremesCompensatingControlVariable(double min, double max, double target, ProcessVariable processVariable, boolean skipFirstPoint)
	{
		super(min, max, target, processVariable, skipFirstPoint);
	}
	
	public ExtremesCompensatingControlVariable(double min, double max, double target, ProcessVariable processVariable, boolean skipFirstPoint, ControlVariableMeasurement[] points)
	{
		super(min, max, target, processVariable, skipFirstPoint, points);
	}

	@Override
	public double nextValue(ControlVariableMeasurement[] points, ControlVariableMeasurement last, double target)
	{
		// When the measurement equals the target, the difference is 0, so inadequacy compensation
		// is chosen; for example, target 50 and measured 50.
		if(target - last.getMeasuredValue() >= 0d)
		{
			return nextInadequacyCompensation(points, last, target);
		}
		else
		{
			return nextSuperfluityCompensation(points, last, target);
		}
	}
	
	protected abstract double nextInadequacyCompensation(ControlVariableMeasurement[] points, ControlVariableMeasurement last, double target);
	
	protected abstract double nextSuperfluityCompensation(ControlVariableMeasurement[] points, ControlVariableMeasurement last, double target);
}
