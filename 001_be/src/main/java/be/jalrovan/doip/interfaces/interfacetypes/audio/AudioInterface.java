/*
 * Generic audio interface that builds plain zones, sources and serial devices bound to its own
 * centrale, and maps its style code to a TDS number. Styles without a mapping fall back to the
 * base class for both the TDS number and programming.
 */
package be.jalrovan.doip.interfaces.interfacetypes.audio;

import be.jalrovan.doip.devices.SerialDevice;
import be.jalrovan.doip.devices.audio.AudSource;
import be.jalrovan.doip.devices.audio.AudioZone;
import be.jalrovan.doip.interfaces.BusAddress;
import be.jalrovan.doip.interfaces.Interface;

import java.util.StringTokenizer;

public class AudioInterface extends Interface implements IAudioInterface {

	public AudioInterface(short istyle, String iname, BusAddress ba) {
		super(istyle, iname , ba);
	}
	
	@Override
	public AudioZone CreateZone(String dname, short number, byte kind, byte param, StringTokenizer tok)
	{
		return new AudioZone(getAddress().mCentrale, dname, number, kind,param);
	}
	
	@Override
	public AudSource createSource(String name, short number, byte param, byte outputIndex, boolean controlled, String brand, String modell)
	{
		// outputIndex, brand and modell are accepted to satisfy the interface contract but are not
		// passed on.
		return new AudSource(getAddress().mCentrale, name, number, param, controlled);
	}
	
	@Override
	public SerialDevice createOther(String name, short number, byte param)
	{
		return new SerialDevice(getAddress().mCentrale, name, number, param);
	}
	
	@Override
	public short getTDS()
	{
		// Styles 40 and 41 share 14036.
		switch (style)
		{
			case 14: return 14010;
			case 15: return 14040;
			case 22: return 14030;
			case 27: return 14035;
			case 36: return 14041;
			case 37: return 14045;
			case 40: return 14036;
			case 41: return 14036;
			case 46: return 14042;
		}
		return super.getTDS();
	}
	
	@Override
	protected boolean programInterfaceInternal(boolean startup) {
		// Styles 27, 40, 41 and 46 report success without sending any programming; every other
		// style uses the base procedure.
		switch (style) {
			case 27:
				return true;
			case 40:
			case 41:
				return true;
			case 46:
				return true;
		}
		return super.programInterfaceInternal(startup);
	}
}
