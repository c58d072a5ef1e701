/*
 * Builds a received code record from a line already split into text fields, reading header values
 * from fixed positions and the remaining fields as payload bytes. ValuesList splits that payload
 * into length-prefixed values, and compareTo orders records by mVolgNr.
 */
package be.jalrovan.doip.audioip;

import java.util.ArrayList;

public class ReceiveCodePart implements Comparable
{
	int mLineID = 0;
	String mDisplayName = "";
	String mProtocol = "";
	String mDeviceType = "";
	String mDir = "";
	int mVolgNr = 0;
	int mZoneSrcNr = 0;
	String mDataEncoding = "";
	public int mPayloadEncoding = 0;
	int mPayloadLen = 0; // length of payload

	public byte[] mCode;
	
	public ReceiveCodePart(String[] lineValues)
	{
		mLineID = IPdeviceLib.ConvertLineID(lineValues[IPconstants.LINEID]);
		mDisplayName = lineValues[IPconstants.DISPLAYNAME];
		mProtocol = lineValues[2];
		mDeviceType = lineValues[IPconstants.DEVICETYPE];
		mDir = lineValues[IPconstants.DIRECTION];
		mVolgNr = Integer.parseInt(lineValues[IPconstants.VOLGNR]);
		mZoneSrcNr = Integer.parseInt(lineValues[IPconstants.ZONESRCNR]);
		mDataEncoding = lineValues[IPconstants.DATAENCODING];
		mPayloadEncoding = Integer.parseInt(lineValues[IPconstants.PAYLOADENCODING]);
		mPayloadLen = Integer.parseInt(lineValues[IPconstants.PAYLOADLEN]);
		// Sized by mPayloadLen, not by the field count: fewer byte fields leave trailing zeros,
		// more throw ArrayIndexOutOfBoundsException.
		mCode = new byte[mPayloadLen];
		for (int i = IPconstants.STARTPOS_CODEBYTES; i < lineValues.length; i++)
		{
			mCode[i-IPconstants.STARTPOS_CODEBYTES] = IPdeviceLib.parseByteValue(lineValues[i]);
		}
	}

	ArrayList ValuesList()
	{
		ArrayList list = new ArrayList();
		
		int offset = 10; // start of actual data
		int strlen;
		
		// Each value is one length byte followed by that many bytes; for example, 3,a,b,c,1,d from
		// offset 10 yields [a,b,c] and [d].
		while (offset < mCode.length)
		{
			strlen = mCode[offset]; // length of this value
			byte[] tempval = new byte[strlen];
			
			for (int i = 0; i < strlen; i++)
			{
				// Bytes past the end of mCode stay zero in a truncated last value.
				if ((offset+i+1) < mCode.length)
					tempval[i] = mCode[offset+i+1];
			}
			
			list.add(tempval);
			offset += strlen + 1; //+1 for the length byte
		}
		
		return list;
	}

	
	@Override
	public int compareTo(Object another)
	{
		if (another instanceof ReceiveCodePart)
		{
			ReceiveCodePart scp = (ReceiveCodePart) another;
			// For example, mVolgNr 2 against 5 gives -3, so this record sorts first.
			return mVolgNr - scp.mVolgNr;
		}
		// Any other argument type makes this record compare as smaller.
		return -1;
	}
}
