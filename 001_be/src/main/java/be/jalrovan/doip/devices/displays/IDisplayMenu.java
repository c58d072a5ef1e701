/*
 * Contract for a display menu that takes bus actions and can be reset.
 */
package be.jalrovan.doip.devices.displays;

public interface IDisplayMenu
{
	public boolean deviceDo(int centralAddress, byte action, byte level, byte option, byte[] data);
	public void Reset();
}
