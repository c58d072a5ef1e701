/*
 * Holds a chart request: the source device address, the target screen address, the chart height
 * and the period. equals compares all four fields, and GetRequestData packs them into a fixed
 * 9-byte message.
 */
package be.jalrovan.doip.charts;

import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.javahelperclasses.UByte;

public class DoIPChartRequest {
	TTAddress mDevAdres;
	TTAddress mScreenAdres;
	short mHeight;
	byte mPeriod;

	public DoIPChartRequest(TTAddress devAdres, TTAddress screenAdres,
			short height, byte period) {
		mDevAdres = devAdres;
		mScreenAdres = screenAdres;
		mHeight = height;
		mPeriod = period;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DoIPChartRequest))
			return false;

		// An instance with a null address equals nothing, not even itself.
		if (mDevAdres == null || mScreenAdres == null)
			return false;
		
		DoIPChartRequest ot = (DoIPChartRequest) o;

		if (mPeriod != ot.mPeriod)
			return false;

		if (mHeight != ot.mHeight)
			return false;

		if (!mDevAdres.equals(ot.mDevAdres))
			return false;

		if (!mScreenAdres.equals(ot.mScreenAdres))
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Only height and period feed the hash; requests that are equal share both, so they also
		// share a hash.
		return 31 * mHeight + mPeriod;
	}
	
	public byte[] GetRequestData() {
		// The layout is device address in bytes 0 to 2, screen address in 3 to 5, height in 6 and
		// 7 in the order UByte.ShortToByteArray returns, and the period in 8. Only the first three
		// bytes of each address are copied.
		byte[] data = new byte[9];
		byte[] devData = mDevAdres.getAddresBytes();
		byte[] screenData = mScreenAdres.getAddresBytes();
		
		System.arraycopy(devData, 0, data, 0, 3);
		System.arraycopy(screenData, 0, data, 3, 3);
		
		byte[] heightData = UByte.ShortToByteArray(mHeight);
		data[6] = heightData[0];
		data[7] = heightData[1];
		
		data[8] = mPeriod;
		
		return data;

	}
}
