package be.jalrovan.doip.devices;

/* 
 * Anything that extends from TTDevice needs to have an ID.
 * Even if it's a user interface that is created during runtime (touchscreen, iguideviceConnection)
 * Otherwise it's impossible to have the separate communication between Objects and the GUI.
 * This ID can then also be recovered when editing touchscreens (during runtime)
 * 
 */
public interface IGuiDevice {
	public String getInterfaceTypeIdentifier();
}
