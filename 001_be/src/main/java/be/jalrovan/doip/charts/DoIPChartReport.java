/*
 * Pairs a screen address with an optional chart payload and flattens them into one byte array: the
 * address bytes first, then the payload.
 */
package be.jalrovan.doip.charts;

import be.jalrovan.doip.devices.TTAddress;

public class DoIPChartReport {
	TTAddress mScreenAdres;
	byte[] mData;
	public DoIPChartReport(TTAddress screenAdr, byte[] data)
	{
		this.mScreenAdres = screenAdr;
		this.mData = data;
	}
	
	public byte[] GetReportData()
	{
		byte[] adr = mScreenAdres.getAddresBytes();
		
		// With no payload, only the address bytes from getAddresBytes are returned.
		if (this.mData == null) {
			return adr;
		}
		else { //data is there
			byte[] data = new byte[this.mData.length + adr.length];
			System.arraycopy(adr, 0, data, 0, adr.length);
			System.arraycopy(this.mData, 0, data, adr.length, this.mData.length);
			return data;
		}		
	}
}
