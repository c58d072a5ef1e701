/*
 * Declares the two string keys that a GUI-facing interface supplies.
 */
package be.jalrovan.doip.interfaces;

public interface IGuiInterface
{
	public String getGuiKey();
	public String getInterfaceTypeIdentifier();
}
