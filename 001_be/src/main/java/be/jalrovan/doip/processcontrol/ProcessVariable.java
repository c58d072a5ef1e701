/*
 * Supplies the measured value that a control variable reads each step.
 */
package be.jalrovan.doip.processcontrol;

import be.jalrovan.doip.devices.Errorable;
import be.jalrovan.doip.devices.TTAddressable;

public interface ProcessVariable extends TTAddressable, Errorable
{
	public double getMeasuredValue();
}
