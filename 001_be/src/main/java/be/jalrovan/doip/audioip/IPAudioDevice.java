/*
 * Holds one audio-over-IP device built from a SETUP line, together with the send and receive codes
 * from the lines that follow it. The loader calls the constructor, then AddSendCode or
 * AddReceiveCode for each later line, and finally PrepareCodes once. The getters give reliable
 * results only after that last step. PrepareCodes prepares every receive code, tracks the shortest
 * signature length for IPHEX encoding, and collects the byte arrays of the query send codes into
 * mQueryCodeParts.
 */
package be.jalrovan.doip.audioip;

import be.jalrovan.doip.constants.Actions;

import java.util.ArrayList;

public class IPAudioDevice{
	public String brandname = "", modelname = "";
	/**
	 * The minimum starts at Integer.MAX_VALUE so the first Math.min in PrepareCodes takes the
	 * first signature length. It stays at MAX_VALUE when no receive code has a signature.
	 */
	private int mMinimumCodeLength = Integer.MAX_VALUE, mDriverType = 0; 
	public byte mStartChar, mStopChar;
	public ArrayList ReceiveCodeList = new ArrayList();
	public ArrayList SendCodeList = new ArrayList();
	public ArrayList mQueryCodeParts = new ArrayList();
    String mEncoding;

	public IPAudioDevice(String[] lineValues){
		brandname = lineValues[IPconstants.BRANDNAME].trim();
		modelname = lineValues[IPconstants.MODELNAME].trim();
        mEncoding = lineValues[IPconstants.SETUP_CHARENCODING];
        // The driver type is read only for DEDICATED encoding; for any other encoding it stays 0.
        // An unparsable field falls back to DRIVER_DEFAULT.
        if (mEncoding.equals("DEDICATED")) {
            try{
                mDriverType = Integer.parseInt(lineValues[IPconstants.DRIVER_TYPE].trim());
            }catch (Exception e){
                mDriverType = IPconstants.DRIVER_DEFAULT;
            }
        }
        // Byte.parseByte accepts only decimal text from -128 to 127. Any other value throws
        // NumberFormatException out of the constructor, which ends the file read in readIrdb.
        mStartChar = Byte.parseByte(lineValues[IPconstants.STARTCHAR]);
        mStopChar = Byte.parseByte(lineValues[IPconstants.STOPCHAR]);

	}
    // find or create the send code for this line and add the line as a part
    public void AddSendCode(String[] lineValues) {
        int lineID = IPdeviceLib.ConvertLineToCommand(lineValues[IPconstants.LINEID], lineValues[IPconstants.DEVICETYPE]);
        int zoneSrcNr = Integer.parseInt(lineValues[IPconstants.ZONESRCNR]);
        SendCode tempSendCode = null;
        // The lookup key is the pair of command code and zone/source number. A later line with the
        // same pair adds a part to the existing SendCode instead of creating a new one.
        for (int i = 0; i < SendCodeList.size(); i++) {
            SendCode chkSendCode = (SendCode) SendCodeList.get(i);
            if (chkSendCode.mLineID == lineID && chkSendCode.mZoneSrcNr == zoneSrcNr) {
                tempSendCode = chkSendCode;
                break;
            }
        }
        if (tempSendCode == null) {
            tempSendCode = new SendCode(lineID, zoneSrcNr);
            SendCodeList.add(tempSendCode);
        }
        tempSendCode.AddSendCodePart(lineValues);
        // Sorting after every add keeps the parts in SendCodePart order at all times.
        tempSendCode.Sort();
    }

    public void AddReceiveCode(String[] lineValues, int lineID){
        int volgnr = Integer.parseInt(lineValues[IPconstants.VOLGNR]);

        // A STRING line starts a new receive code, and every other receive line attaches to the
        // newest one. If a device's first receive line is not STRING, the list is empty, so
        // get(-1) throws IndexOutOfBoundsException.
        if (lineID == IPconstants.STRING){ //new receive code
            ReceiveCodeList.add(new ReceiveCode(volgnr));
        }
        ((ReceiveCode) ReceiveCodeList.get(ReceiveCodeList.size()-1)).AddReceiveCodePart(lineValues);
    }

    public void PrepareCodes(){
        ReceiveCode rcv = null;
    	for (int j = 0; j < ReceiveCodeList.size(); j++){
    		rcv = ((ReceiveCode) ReceiveCodeList.get(j));
            rcv.Prepare();
            if (IsHexEncoding())
                mMinimumCodeLength = Math.min(rcv.GetMinimumCodeLength(), mMinimumCodeLength);
    	}
        SendCode snd = null;
        for (int j = 0; j < SendCodeList.size(); j++ ) {
            snd = (SendCode) SendCodeList.get(j);
            // QUERY1..QUERY5 line ids
            if ( snd.mLineID == Actions.AUDIO_QUERY1 || snd.mLineID == Actions.AUDIO_QUERY2 || snd.mLineID == Actions.AUDIO_QUERY3 || snd.mLineID == Actions.AUDIO_QUERY4 || snd.mLineID == Actions.AUDIO_QUERY5 ) {
                // Parts are flattened in list order and then part order, so GetQueryCodeBytes
                // counts single parts across all query codes. Example: QUERY1 with two parts and
                // QUERY2 with one part give indices 0, 1 and 2. A second call to PrepareCodes
                // would append them again.
                byte[][] partBytes = snd.GetSendCodeBytes();
                for ( int i = 0; i < partBytes.length; i++ ) {
                    mQueryCodeParts.add(partBytes[i]);
                }
            }
        }
    }

    private boolean IsHexEncoding() {
       return mEncoding.equals("IPHEX");
    }
	
	/**
	 * The zone/source number comes first, then the command code. Returns null when no send code
	 * matches both.
	 */
	public byte[][] GetSendCodeBytes(int ZoneSrcNr, int LineID){
        try {
            for (int i = 0; i < SendCodeList.size(); i++) {
                SendCode temp = ((SendCode) SendCodeList.get(i));
                if (temp.mLineID == LineID && temp.mZoneSrcNr == ZoneSrcNr){
                    return temp.GetSendCodeBytes();
                }
            }
        }
		catch (Exception e){
		}
		return null;
	}

    public byte[] GetQueryCodeBytes(int index) {
        try {
            // An index past the end gives null. A negative index makes get throw, and the catch
            // also returns null.
            if (mQueryCodeParts.size() <= index)
                return null;
            return (byte[]) mQueryCodeParts.get(index);
        } catch(Exception e){
            return null;
        }
    }

    public int GetDriverType(){
        return mDriverType;
    }

    /**
     * Returns 0 for any encoding other than IPHEX.
     */
    public int GetMinimumCodeLength() {
        if (IsHexEncoding())
            return mMinimumCodeLength;
        return 0;
    }
}
