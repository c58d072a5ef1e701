/*
 * Contract for interfaces that can build audio zones, audio sources and other serial devices; both
 * AudioInterface and IR_Cookie_AV implement it.
 */
package be.jalrovan.doip.interfaces.interfacetypes.audio;

import be.jalrovan.doip.devices.SerialDevice;
import be.jalrovan.doip.devices.audio.AudSource;
import be.jalrovan.doip.devices.audio.AudioZone;

import java.util.StringTokenizer;

public interface IAudioInterface {
	AudioZone CreateZone(String deviceName, short number, byte kind, byte param, StringTokenizer tok);

	AudSource createSource(String name, short number, byte param, byte outputIndex, boolean controlled, String brand, String modell);

	SerialDevice createOther(String name, short number, byte param);
}
