/*
 * Base for IR cookie interfaces whose program is checked by checksum. The expected checksum is
 * read from the options. When a ready message reports a different value, a new InterfDownloader is
 * created for the stored checksum; otherwise the bus's interface info gets memory progress status
 * 2.
 */
package be.jalrovan.doip.interfaces.interfacetypes;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.interfaces.BusAddress;
import be.jalrovan.doip.interfaces.InterfDownloader;
import be.jalrovan.doip.interfaces.Interface;
import be.jalrovan.doip.interfaces.InterfaceInfo;
import be.jalrovan.doip.queue.TDSInputMessage;

import java.util.StringTokenizer;

public abstract class IR_Cookie extends Interface {

	private int mFletcherSum;
	
	public IR_Cookie(short istyle, String iname, BusAddress ba) {
		super(istyle, iname, ba);
	}
	
	@Override
	public short getTDS() {
		return 0x36f1;
	}

	@Override
	public void setOptions(StringTokenizer toktok) {
		// Options are read in order: two skipped tokens, then the checksum as a decimal integer;
		// fewer tokens or a non-number throw.
		toktok.nextToken(); //Boot
		toktok.nextToken(); //version
		mFletcherSum = Integer.parseInt(toktok.nextToken());
	}
	
	@Override
	protected boolean programInterfaceInternal(boolean startup) {
		// Startup sends command 5; a later reprogramming sends command 11 with 5; both report
		// success.
		if(startup) {
			sendMessage((byte)5, (byte)0);
		} else {
			sendMessage((byte)11, (byte)5);
		}
	    return true;
	}
	
	@Override
	protected byte[] getBusProgramData(byte info, InterfaceInfo ai) {
		return new byte[] {info, 0};
	}
	
	@Override
	protected void processReady(TDSInputMessage m) {
		super.processReady(m);
		
		int chsum = getCheckSumFromReady(m.data);
	
	    // download the program again when the reported checksum differs from the stored one
	    if (chsum != mFletcherSum) {
	    	mDownload = new InterfDownloader(this, mFletcherSum);
	    } else {
	    	TDSMain.cu.busses[busadr.bus].getInterfaceInfo(busadr.address).setMemoryProgressStatus((byte)2);	
	    }
	}
	
	@Override
	protected int getProgramMemoryPacketSize() {
		return 256;
	}

}
