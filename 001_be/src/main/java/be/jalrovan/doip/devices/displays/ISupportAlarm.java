/*
 * Contract for displays that accept alarm messages to show and withdraw.
 */
package be.jalrovan.doip.devices.displays;

import be.jalrovan.doip.devices.Message;

public interface ISupportAlarm
{
	public void addAlarm(Message dev);
	public void removeAlarm(Message dev);
}
