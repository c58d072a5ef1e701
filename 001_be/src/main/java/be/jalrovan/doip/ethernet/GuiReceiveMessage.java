/*
 * Collects a GUI frame byte by byte and reports on its layout. Byte 0 is the start byte, byte 1
 * the length and byte 2 the command. When byte 1 is 0xFF, the length is two big-endian bytes at 2
 * and 3, and the command is at 4. The frame is complete once the byte count exceeds the length,
 * and its last byte is 0x03 or a checksum. Reads past the end return 0.
 */
package be.jalrovan.doip.ethernet;

import be.jalrovan.TDSMain;
import be.jalrovan.javahelperclasses.UByte;

import java.util.ArrayList;

public class GuiReceiveMessage
{
	ArrayList RecBuff = new ArrayList();
	
	public GuiReceiveMessage()
	{	
	}
	
	public GuiReceiveMessage(byte[] data)
	{
		for(int i=0;i<data.length;i++)
			add(data[i]);
	}
	
	boolean getHeaderReceived()
	{
		if(RecBuff.size() < 2)
			return false;
		if(isLongMessage())
		{
			if(RecBuff.size() < 4)
				return false;
		}
		return true;
	}
	
	boolean getFirstDataByteReceived()
	{
		//test if header was received
		if(!getHeaderReceived())
			return false;
		if(isLongMessage())
		{
			if(RecBuff.size() <= 5)
				return false;
		}
		else
		{
			if(RecBuff.size() <= 2)
				return false;
		}
		return true;
	}
	
	boolean getMessageReceivedCompletely()
	{
		if(RecBuff.size() <= 2)
			return false;
		if(!getHeaderReceived())
			return false;
		if(RecBuff.size() <= getMessageLength())
			return false;
		return true;
	}
	
	private byte getByteAtIndex(int index)
	{
		if (RecBuff.size() <= index) 
			return 0x00;
		else
			return ((Byte)RecBuff.get(index)).byteValue();
	}
	
	/**
	 * Long example: 02 FF 01 2C gives length 0x012C = 300, so the frame completes at 301 bytes.
	 * Short example: 02 05 gives length 5 and completes at 6 bytes.
	 */
	private int getMessageLength()
	{
		if(isLongMessage())
		{
			int value = 0;
			value = value | ((getByteAtIndex(2) &0xFF) << 8);
			value = value | (getByteAtIndex(3) &0xFF);
			return value;
		}
		else
			return UByte.ByteToShort(getByteAtIndex(1));
	}
	
	public byte getTdsPortCommand()
	{
		if (isLongMessage())
			return getByteAtIndex(4);
		else 
			return getByteAtIndex(2);
	}
		
	private boolean isLongMessage()
	{
		if(RecBuff.size() < 2)
			return false;
		return getByteAtIndex(1) == (byte)0xFF;
	}
	
	void add(int value)
	{
		RecBuff.add(new Byte((byte)value));
	}
	
	/**
	 * Skips the header, and the command unless includeCommand is set, and always drops the last
	 * byte. A 6-byte short frame with includeCommand false returns bytes 3 and 4.
	 */
	byte[] getData(boolean includeCommand)
	{
		int start = 0;
		byte[] data = null;
		if(this.isLongMessage())
		{
			if(includeCommand)
				start = 4;
			else 
				start = 5;
		}
		else
		{
			if(includeCommand)
				start = 2;
			else
				start = 3;
		}
		
		if(RecBuff.size() < (start+1))
		{
			TDSMain.cu.log.warn("Wrong GUI message, header corrupt, size: " + RecBuff.size());
			data = new byte[0];
		}
		else
			data = new byte[RecBuff.size() - (start+1)];
		for(int i=0;i<data.length;i++)
			data[i] = getByteAtIndex(i + start);
		return data;
	}

	/**
	 * A trailing 0x03 is accepted as is. Otherwise the last byte must equal the wrapping byte sum
	 * of all earlier bytes; for example, 02 03 10 15 passes because 2+3+16 = 0x15.
	 */
	boolean ChSum() 
	{
		if(getByteAtIndex(RecBuff.size()-1) == 0x03)
			return true;
		else
		{
			byte sum = 0;
			for(int i=0;i<RecBuff.size()-1;i++)
				sum+=getByteAtIndex(i);
			if(sum == getByteAtIndex(RecBuff.size()-1))
				return true;
			return false;
		}
	}
	
	private byte[] getRecBuffAsArray()
	{
		byte[] b = new byte[RecBuff.size()];
		for(int i=0; i< b.length; i++)
			b[i] = getByteAtIndex(i);
		return b;
	}
}
