/*
 * Collects the parts of one outgoing command, keyed by command code and zone/source number, and
 * returns their byte arrays in sorted part order. IPAudioDevice calls Sort after each add.
 */
package be.jalrovan.doip.audioip;

import java.util.ArrayList;
import java.util.Collections;

public class SendCode {

    int mLineID = 0;
    int mZoneSrcNr = 0;
	ArrayList SndPartList = new ArrayList();

    public SendCode(int lineID, int zonesrcnr) {
        mLineID = lineID;
        mZoneSrcNr = zonesrcnr;
    }

	public void AddSendCodePart(String[] lineValues){
		SendCodePart temp = new SendCodePart(lineValues);
		SndPartList.add(temp);
	}
	
	public void Sort(){
		Collections.sort(SndPartList);
	}
	
	public int GetSendCodeCount(){
		return SndPartList.size();
	}
	
	public byte[][] GetSendCodeBytes(){

		// Each row of the result refers to that part's own mCode array.
		byte[][] bytes = new byte[SndPartList.size()][];
        for (int i = 0; i < SndPartList.size(); i++) {
			SendCodePart temp = ((SendCodePart) SndPartList.get(i));
			bytes[i] = new byte[temp.mCode.length];
			bytes[i] = temp.mCode;
		}
		return bytes;
	}

}
