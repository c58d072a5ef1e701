/*
 * Groups the parts of one receive code and keeps them sorted in RcvPartList. A STRING part holds
 * the signature bytes, and optional ZONE, SRC, PWR, VOL, LINE1 and LINE2 parts describe the
 * values. Once all parts are added, Prepare splits the signature into Identifiers at each
 * IDENTIFIER_VAR_POS byte. It then calls SetValues, which fills the zone, source, power, volume
 * and line fields from the other parts. Every part lookup goes through GetPart, which returns the
 * first part in sorted order with the requested line type.
 */
package be.jalrovan.doip.audioip;

import be.jalrovan.TDSMain;
import be.jalrovan.javahelperclasses.UByte;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;

public class ReceiveCode {
	
	int mVolgNr = 0;
	public ArrayList Identifiers = new ArrayList();
	public ArrayList ZoneValues, SrcValues, PwrValues;
	/**
	 * Index 0 holds the minimum volume, index 1 the maximum and index 2 their difference.
	 */
	public float[] VolValues = new float[3];
	byte[] Line1Values, Line2Values;
	ArrayList RcvPartList = new ArrayList();

	public ReceiveCode(int volgnr){
		mVolgNr = volgnr;
	}
	
	public String toString(){
		try{
			// Without a STRING part GetStringPart returns null, and the resulting exception is
			// caught so that the fallback text is returned.
			return GetStringPart().mDisplayName;
		}
		catch(Exception e){
		}
		return "RECEIVE CODE ?";
	}
	
	public void AddReceiveCodePart(String[] lineValues){
        ReceiveCodePart temp = new ReceiveCodePart(lineValues);
		RcvPartList.add(temp);
		Sort();
	}
	
	public void Sort(){
		Collections.sort(RcvPartList);
	}

	public void Prepare() {
        try {
            byte[] sig = GetSignaturePartBytes();
            // With no STRING part, Prepare returns before SetValues, so the zone, source, power
            // and line fields stay null.
            if (sig == null)
                return;
            int lastend = 0;
            byte[] tempsig;
            int i;
            // Example: signature 41 42 FE FE 43 FF FF gives identifiers [41 42] and [43 FF FF].
            // The second FE follows the first directly, so i equals lastend and no empty
            // identifier is added.
            for (i = 0; i < sig.length; i++) {
                if (UByte.ByteToShort(sig[i]) == IPconstants.IDENTIFIER_VAR_POS) {
                    if (i > lastend) {
                        //add this identifier
                        tempsig = new byte[i - lastend];
                        System.arraycopy(sig, lastend, tempsig, 0, i - lastend);
                        Identifiers.add(tempsig);
                    }
                    // lastend moves past the marker, so the marker byte never becomes part of an
                    // identifier.
                    lastend = i + 1;
                }
            }
            // Bytes after the last marker, or the whole signature when it has no marker, form the
            // final identifier.
            if (i > lastend) {
                tempsig = new byte[i - lastend];
                System.arraycopy(sig, lastend, tempsig, 0, i - lastend);
                Identifiers.add(tempsig);
            }
        }
        catch (Exception e){
            TDSMain.cu.log.error("Exception preparing AudioIP receive code", e);
        }

        //when the last identifier contains trailing DONT_CARE characters: remove them
        if (!Identifiers.isEmpty()) {
        byte[] tempId = (byte[])Identifiers.get(Identifiers.size() - 1);
        int i = 0;
        // The scan walks back over trailing 0xFF bytes. Example: [43 FF FF] stops at i = 0 and is
        // trimmed to [43]. An all-0xFF identifier ends at i = -1 and is removed. Without a
        // trailing 0xFF, i stays at length - 1 and nothing changes.
        for (i = tempId.length - 1; i >= 0 && UByte.ByteToShort(tempId[i]) == IPconstants.DONT_CARE_CHAR; i--);
        if (i != tempId.length - 1 && i >= 0) {
            byte[] newId = new byte[i + 1];
            Identifiers.remove(Identifiers.size() - 1);
            System.arraycopy(tempId, 0, newId, 0, i+1);
            Identifiers.add(newId);
        } else if (i < 0) {
            Identifiers.remove(Identifiers.size() - 1);
        }
        }
        SetValues();
    }
	
	public int GetRcvCodeCount(){
		return RcvPartList.size();
	}
	
	public byte[] GetRcvCodePartBytes(int lineID){
		ReceiveCodePart temp = GetPart(lineID);
		if (temp != null)
			return temp.mCode;
		return null;
	}

	public byte[] GetSignaturePartBytes(){
		ReceiveCodePart temp = GetPart(IPconstants.STRING);
		if (temp != null)
			return temp.mCode;
		return null;
	}
	
	public ReceiveCodePart GetStringPart(){
		return GetPart(IPconstants.STRING);
	} 
	public ReceiveCodePart GetZonePart(){
		return GetPart(IPconstants.ZONE);
	} 
	public ReceiveCodePart GetSrcPart(){
		return GetPart(IPconstants.SRC);
	} 
	public ReceiveCodePart GetPwrPart(){
		return GetPart(IPconstants.PWR);
	} 
	public ReceiveCodePart GetVolPart(){
		return GetPart(IPconstants.VOL);
	} 
	public ReceiveCodePart GetLine1Part(){
		return GetPart(IPconstants.LINE1);
	} 
	public ReceiveCodePart GetLine2Part(){
		return GetPart(IPconstants.LINE2);
	} 
	public ReceiveCodePart GetPart(int id){
		try{
			for (int i = 0; i < RcvPartList.size(); i++){
				ReceiveCodePart temp = (ReceiveCodePart)RcvPartList.get(i);
				if (temp.mLineID == id)
					return temp;
			}
		}catch (Exception e){
            TDSMain.cu.log.error("Exception GetPart AudioIP receive code", e);
        }
		return null;
	}

	public boolean SetValues(){
		try{
			for (int i = 0; i < RcvPartList.size(); i++){
				ReceiveCodePart temp = (ReceiveCodePart)RcvPartList.get(i);
				// A part without code bytes stops the loop, so later parts leave their fields
				// unset and the method returns false. Prepare ignores that result.
				if (temp.mCode == null){
					return false;
				}
				if (temp.mLineID == IPconstants.ZONE){
					// A FIX payload becomes a one-element list holding the raw code. Every other
					// encoding takes the part's ValuesList().
					if (temp.mPayloadEncoding == IPconstants.PAYLOAD_ENCODING_FIX)
					{
						ZoneValues = new ArrayList();
						ZoneValues.add(temp.mCode);
					}
					else													ZoneValues = temp.ValuesList();
				} else
				if (temp.mLineID == IPconstants.SRC){
					if (temp.mPayloadEncoding == IPconstants.PAYLOAD_ENCODING_FIX)
					{
						SrcValues = new ArrayList();
						SrcValues.add(temp.mCode);
					}
					else													SrcValues = temp.ValuesList();
				} else
                if (temp.mLineID == IPconstants.PWR){
                    if (temp.mPayloadEncoding == IPconstants.PAYLOAD_ENCODING_FIX)
                    {
                        PwrValues = new ArrayList();
                        PwrValues.add(temp.mCode);
                    }
                    else													PwrValues = temp.ValuesList();
                } else
				if (temp.mLineID == IPconstants.VOL){
					// Bolero Report
					// 0x11 - ‘>’ 75 3F 11-FF FF FF FF FF 00 00 C8 40 19 “1” ‘%’ “cr” “nl” –
					// Float(4 bytes) : 0xFF FF FF 100%
					// 0x11 zone byte - 0xFF 4 bytes float - 0x00 00 C8 40 200%
					// <translation/> - <padchar/> - <startpos= + <len=
					// 0x   00-        C8 - 40 19
					float Minim, Maxim;

                    // A payload length of up to 10 uses a default range of 0 to 100, which gives a
                    // range of 100.
                    if ( temp.mPayloadLen <= 10) {
						Minim=0;
						Maxim=100;
					} else {
						// minimum and maximum volume as two little-endian floats starting at byte 11
						ByteBuffer b = ByteBuffer.wrap(temp.mCode, 9 + 2, 8);
						b.order(ByteOrder.LITTLE_ENDIAN);
						Minim = b.getFloat();
						Maxim = b.getFloat();
					}

					float range = Maxim-Minim;
					VolValues[0]=Minim;
					VolValues[1]=Maxim;
					VolValues[2]=range;

                } else
				if (temp.mLineID == IPconstants.LINE1){
					Line1Values = GetLineParameters(temp);
				} else
				if (temp.mLineID == IPconstants.LINE2){
					Line2Values = GetLineParameters(temp);
				}
			}
		}catch (Exception e){
            TDSMain.cu.log.error("Exception SetValues AudioIP receive code", e);
            return false;
        }
		return true;
	}

    private byte[] GetLineParameters(ReceiveCodePart recevieCodePart) {
        // VALUESTRINGS (0xFC) yields null.
        if (recevieCodePart.mPayloadEncoding == IPconstants.PAYLOAD_ENCODING_VALUESTRINGS)
            return null; // please see saved ValuesList() in ReceiveCodePart
        // Encodings from 2 to 0xFB return 0xFF followed by the first code byte. Example: encoding
        // 5 with code 07 … gives [FF 07]. Encodings 0, 1 and 0xFD–0xFF return the code unchanged.
        if ( recevieCodePart.mPayloadEncoding > 1 && recevieCodePart.mPayloadEncoding < IPconstants.PAYLOAD_ENCODING_VALUESTRINGS) {
            return new byte[] {(byte)0xFF, recevieCodePart.mCode[0]};
        }
        return recevieCodePart.mCode;
    }

    public void PrintParts() {
        // Logs only when the DEBUG flag is set.
        if (!TDSMain.cu.DEBUG) {
            return;
        }
        try {
            for (int i = 0; i < RcvPartList.size(); i++){
                ReceiveCodePart temp = (ReceiveCodePart)RcvPartList.get(i);
                TDSMain.cu.log.debug( "" + temp.mDisplayName + ", " + temp.mLineID);
            }
        }catch (Exception e){
            TDSMain.cu.log.error("Exception PrintParts AudioIP receive code", e);
        }
    }
	public int GetMinimumCodeLength() {
		// A missing signature gives Integer.MAX_VALUE, so the Math.min in IPAudioDevice leaves the
		// device minimum unchanged.
		byte[] sig = GetSignaturePartBytes();
		if (sig == null)
			return Integer.MAX_VALUE;
		return sig.length;
	}
}
