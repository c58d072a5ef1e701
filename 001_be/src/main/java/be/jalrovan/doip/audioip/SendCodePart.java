/*
 * Parses one split text line into a line id, a device type, a sequence number and a byte payload
 * of the declared length; compareTo orders parts by sequence number.
 */
package be.jalrovan.doip.audioip;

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

		mLineID = IPdeviceLib.ConvertLineToCommand(lineValues[IPconstants.LINEID], lineValues[IPconstants.DEVICETYPE]);
		mDeviceType = lineValues[IPconstants.DEVICETYPE];
		mVolgNr = Integer.parseInt(lineValues[IPconstants.VOLGNR]);
		mPayloadLen = Integer.parseInt(lineValues[IPconstants.PAYLOADLEN]);

		mCode = new byte[mPayloadLen];
		// Values that fail to parse, or that fall past mPayloadLen, are dropped by the empty
		// catch, so their payload bytes stay zero.
		for (int i = IPconstants.STARTPOS_CODEBYTES; i < lineValues.length; i++) {
			try {
				mCode[(i-IPconstants.STARTPOS_CODEBYTES)] = IPdeviceLib.parseByteValue(lineValues[i]);
			} catch(Exception e) {
			}
		}
	}

	public int compareTo(Object o) {

		if (o instanceof SendCodePart) {
			SendCodePart scp = (SendCodePart) o;
			// Sequence numbers 3 and 7 give -4, so 3 sorts first; any object that is not a
			// SendCodePart compares as smaller.
			return mVolgNr - scp.mVolgNr;
		}
		return -1;
	}
}
