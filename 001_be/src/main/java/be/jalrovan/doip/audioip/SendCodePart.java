package be.jalrovan.doip.audioip;

/**
 * Orders parts by mVolgNr, ascending. Comparing with any other type returns -1.
 */
public class SendCodePart implements Comparable{
	int mLineID;
	int mVolgNr; 
	int mPayloadLen;
	byte[] mCode;
	String mDeviceType;

	public SendCodePart(String[] lineValues) {
		mLineID = 0;
		mDeviceType = "";
		mVolgNr = 0;
		mPayloadLen = 0;

		// lineValues needs at least 14 fields, with the numbers at index 5 and 13 readable by
		// parseInt, or construction throws.
		mLineID = IPdeviceLib.ConvertLineToCommand(lineValues[0], lineValues[3]);
		mDeviceType = lineValues[3];
		mVolgNr = Integer.parseInt(lineValues[5]);
		mPayloadLen = Integer.parseInt(lineValues[13]);

		mCode = new byte[mPayloadLen];
		// Payload bytes start at field 14. A field that fails to parse, or lies past mPayloadLen,
		// is skipped and leaves that byte zero.
		for (int i = 14; i < lineValues.length; i++) {
			try {
				mCode[(i-14)] = IPdeviceLib.parseByteValue(lineValues[i]);
			} catch(Exception e) {
			}
		}
	}

	public int compareTo(Object o) {

		if (o instanceof SendCodePart) {
			SendCodePart scp = (SendCodePart) o;
			return mVolgNr - scp.mVolgNr;
		}
		return -1;
	}
}
