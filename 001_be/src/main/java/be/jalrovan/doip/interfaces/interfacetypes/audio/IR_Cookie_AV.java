/*
 * IR cookie interface fixed to style 0x3c that builds the IR-cookie variants of audio zones,
 * sources and serial devices. Program checksum handling and downloading come unchanged from
 * IR_Cookie.
 */
package be.jalrovan.doip.interfaces.interfacetypes.audio;

import be.jalrovan.doip.devices.IrCookieSerialDevice;
import be.jalrovan.doip.devices.SerialDevice;
import be.jalrovan.doip.devices.audio.AudSource;
import be.jalrovan.doip.devices.audio.AudioZone;
import be.jalrovan.doip.devices.audio.IrCookieAudioSource;
import be.jalrovan.doip.devices.audio.IrCookieAudioZone;
import be.jalrovan.doip.interfaces.BusAddress;
import be.jalrovan.doip.interfaces.interfacetypes.IR_Cookie;

import java.util.StringTokenizer;

//0x3c is IR_Cookie_AV
public class IR_Cookie_AV extends IR_Cookie implements IAudioInterface  {
	
	public IR_Cookie_AV(String interfaceName, BusAddress busAddress) {
		super((short) 0x3c, interfaceName, busAddress);
	}
	
	/**
	 * The tokenizer is ignored; the zone needs only the centrale, name, number, kind and param.
	 */
	public AudioZone CreateZone(String deviceName, short number, byte kind, byte param, StringTokenizer tok) {
			return new IrCookieAudioZone(getAddress().mCentrale, deviceName, number, kind, param);
	}

	@Override
	public AudSource createSource(String name, short number, byte param, byte outputIndex, boolean controlled, String brand, String modell) {
		return new IrCookieAudioSource(getAddress().mCentrale, name, number, param, controlled);
	}

	@Override
	public SerialDevice createOther(String name, short number, byte param) {
		return new IrCookieSerialDevice(getAddress().mCentrale, name, number, param);
	}
}
