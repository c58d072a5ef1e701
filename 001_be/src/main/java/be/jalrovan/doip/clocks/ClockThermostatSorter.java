/*
 * Orders ClockLine objects for sorting by delegating to their CompareForThermostat method.
 */
package be.jalrovan.doip.clocks;

import be.jalrovan.doip.devices.ClockLine;

import java.util.Comparator;

public class ClockThermostatSorter implements Comparator<ClockLine>
{
	@Override
	public int compare(ClockLine arg0, ClockLine arg1)
	{
		return arg0.CompareForThermostat(arg1);
	}
}
