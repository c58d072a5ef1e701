/*
 * Identifies an interface by bus number, address byte and central unit number. Bus and address are
 * packed into one int that serves as its value and hash code, and the three fields are written as
 * JSON numbers.
 */
package be.jalrovan.doip.interfaces;

import be.jalrovan.doip.json.JSonReadWritable;
import be.jalrovan.doip.json.exceptions.UnexpectedTokenException;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import be.jalrovan.javahelperclasses.UByte;

import java.io.IOException;

public class BusAddress extends JSonReadWritable
{
	public byte bus;
	public byte address;
	public byte mCentrale;
	public static final int ETHERNET_BUS = 5;	

	public BusAddress(byte busnr, byte adr, byte cen)
	{
		bus = busnr;
		address = adr;
		mCentrale = cen;
	}
	
	/**
	 * Decodes a packed code: bits 8 to 11 give the bus and the low byte gives the address, while
	 * mCentrale stays 0. For example, 0x5A3 gives bus 5 and address 0xA3.
	 */
	public BusAddress(int code)
	{
		bus = (byte)((code & 0xF00)/256);
		address = (byte)(code & 0xFF);
	}
	
	public int valueOf()
	{
		return bus << 8 | UByte.ByteToShort(address);
	}
	
	public int hashCode()
	{
		return bus << 8 | UByte.ByteToShort(address);
	}
	
	public int getValue()
	{
		return bus << 8 | UByte.ByteToShort(address);
	}

	public boolean equals(BusAddress a)
	{
		if(a == null)
			return false;
		// Only bus and address are compared, matching hashCode, so the same pair on different
		// central units counts as equal.
		return bus == a.bus && address == a.address ;
	}

	public boolean equals(Object o)
	{
		if(o == null || !(o instanceof BusAddress))
			return false;
		BusAddress a = (BusAddress)o;
		return bus == a.bus && address == a.address ;
	}

	public String GetLogString() { return mCentrale + "," + bus + "," + UByte.ByteToShort(address); }
	public String toString() { return GetLogString(); }

	public String typeName()
	{
		return isEthernetBus() ? "Ethernet" : "Bus " + bus;
	}
	
	public boolean isEthernetBus() 
	{
		return bus == ETHERNET_BUS;
	}

	@Override
	public void readFieldFromJsonParser(String fieldName, JsonParser jp)
			throws IOException, UnexpectedTokenException 
	{
		
	}

	@Override
	protected void writeFieldsToJson(JsonGenerator jg)
			throws JsonGenerationException, IOException 
	{
		// Keys are b for bus, c for central unit and a for address.
		jg.writeNumberField("b", UByte.ByteToShort(bus));
		jg.writeNumberField("c", UByte.ByteToShort(mCentrale));
		jg.writeNumberField("a", UByte.ByteToShort(address));
	}
}
