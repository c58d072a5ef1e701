/*
 * Holds a pair of shorts, min and max, built directly or read from four bytes at an offset, min
 * first and each pair joined by UByte.BytesToShort. GetValuesAsByteArray writes them back in the
 * same order with UByte.ShortToByteArray.
 */
package be.jalrovan.doip.charts;

import be.jalrovan.javahelperclasses.UByte;

public class SensorMinMaxValue 
{
	private short mMin;
	private short mMax;
	
	public SensorMinMaxValue(short pmin, short pmax)
	{
		mMin = pmin;
		mMax = pmax;
	}
		
	public SensorMinMaxValue(byte[] pbyData, int pidx) 
	{
		mMin = UByte.BytesToShort(pbyData[pidx], pbyData[pidx + 1]);
		mMax = UByte.BytesToShort(pbyData[pidx + 2], pbyData[pidx + 3]);
	}
	
	public short getMin()
	{
		return mMin;
	}

	public short getMax()
	{
		return mMax;
	}
	
	/**
	 * A pmode of 0 selects max and any other value selects min.
	 */
	public int GetValueAsInt(int pmode)
	{
		short sVal = mMax;
		 
		if (pmode != 0)
			sVal = mMin; 
		
		if (sVal == -1)
			return -1;
		
		return sVal;
	}
	        
         public byte[] GetValuesAsByteArray()
         {
              byte[] byData = new byte[4];
              byte[] byMin = UByte.ShortToByteArray(mMin);
              byte[] byMax = UByte.ShortToByteArray(mMax);
              byData[0] = byMin[0];
              byData[1] = byMin[1]; 
              byData[2] = byMax[0]; 
              byData[3] = byMax[1]; 
               
              return byData;
         }
         
         /**
          * True only when both min and max lie in the inclusive range; e.g. mintemp 0 and maxtemp
          * 50 reject a min of -1.
          */
         public boolean CheckFromBackUpData(int mintemp, int maxtemp)
         {
        	 return ((mMin >= mintemp && mMin <= maxtemp) && (mMax >= mintemp && mMax <= maxtemp));
         }
}
