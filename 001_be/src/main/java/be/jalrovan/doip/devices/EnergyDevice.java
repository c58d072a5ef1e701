/*
 * Combines pulse-sensor readings from producer and consumer child devices into totals, current
 * values and a derived cost and profit, and packs them into a 31-byte extended report. setOptions
 * fills the producer and consumer lists, or else reads currency, price and maximum settings.
 * childChanged recomputes the four cached sums and notifies parents only when one of them differs.
 * getMessageData encodes whatever childChanged last cached and scales each pair of values to a
 * shared number of decimals.
 */
package be.jalrovan.doip.devices;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.sensors.PulseSensor;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class EnergyDevice extends TTDevice
{
	// MEMBERS
	Vector mProducers = new Vector();
	Vector mConsumers = new Vector();
	/**
	 * Written by childChanged and read by getMessageData; the current values are the sensor
	 * realtime display values divided by 1000.
	 */
	double mTotalProduction, mTotalConsumption, mCurrentProduction, mCurrentConsumption;
	double mProductionPrice, mConsumptionPrice;
	short mMaxProduction;
	short mMaxConsumption;
	String mCurrency;
	boolean mCurrencyBeforeValue;

	public EnergyDevice(byte cen, String dname, short dnbr) 
	{
		super(dname, new TTAddress(cen, TTDevs.ENERGY, dnbr));
		setError((byte)0);
	}

	public void setOptions(StringTokenizer tok) 
	{
		String optionType;
		// "p" adds a producer and "c" adds a consumer; any other first token makes the next six
		// tokens be read in fixed order as currency, currency-before-value flag, production price,
		// consumption price, max production and max consumption.
		optionType = tok.nextToken();
		if(optionType.equals("p"))
			mProducers.add(GetChildDevice(tok));
		else if(optionType.equals("c"))
			mConsumers.add(GetChildDevice(tok));
		else
		{
			mCurrency = tok.nextToken();
			mCurrencyBeforeValue = Boolean.parseBoolean(tok.nextToken());
			mProductionPrice = Double.parseDouble(tok.nextToken());
			mConsumptionPrice = Double.parseDouble(tok.nextToken());
			mMaxProduction = Short.parseShort(tok.nextToken());
			mMaxConsumption = Short.parseShort(tok.nextToken());
		}
	}
	
	private TTDevice GetChildDevice(StringTokenizer tok)
	{
		TTDevice dev=null;
		// The remaining tokens form the address; a failed lookup still returns null, which is
		// added to the list and later skipped by CalculateValue.
		dev = TDSMain.cu.getDevice(new TTAddress(tok));
		if(dev != null)
			dev.addParent(this);
		return dev;
	}

	public void childChanged()
	{
		boolean update = false;
		double val;
		
		val = CalculateValue(mProducers,false);
		if(val != mTotalProduction)
		{
			mTotalProduction = val;
			update = true;
		}
		val = CalculateValue(mConsumers,false);
		if(val != mTotalConsumption)
		{
			mTotalConsumption = val;
			update = true;
		}
		// Realtime readings are divided by 1000 but totals are not; a realtime sum of 2500 is
		// stored as 2.5.
		val = CalculateValue(mConsumers,true)/1000.0;
		if(val != mCurrentConsumption)
		{
			mCurrentConsumption = val;
			update = true;
		}
		val = CalculateValue(mProducers,true)/1000.0;
		if(val != mCurrentProduction)
		{
			mCurrentProduction = val;
			update = true;
		}
		
		// 512 is the 0x200 flag that FbButton also passes to updateParents for a state change.
		if(update)
			updateParents((short)512);
	}

	private double CalculateValue(Vector sensors, boolean realtime) 
	{
		double val = 0.0;
		Enumeration e = sensors.elements();
		while(e.hasMoreElements())
		{
			// A null entry, a non-PulseSensor entry or a failing read adds nothing to the sum
			// instead of aborting it.
			try
			{
				PulseSensor s = (PulseSensor)e.nextElement();
				val += s.GetDisplayValue(realtime);
			}
			catch(Exception ex) {}
		}
		return val;
	}
	
	/* 0-2:	address
	 * 3:	error
	 * 4:	decimals, 5-8 total consumption, 9-12 total production
	 * 13:	decimals, 14-17 current consumption, 18-21 current production
	 * 22:	decimals, 23-26 current cost, 27-30 current profit
	 */
	public byte[] getMessageData(byte cmd, byte info) 
	{
		// Only commands 0xf2 and 0x87 produce a report; any other command is logged and returns
		// null.
		if(cmd != (byte) 0xf2 && cmd != (byte) 0x87)
		{
			TDSMain.cu.log.warn("Only extended reports are alowed for: " + getName());
			return null;
		}
		
		byte[] mess = new byte[31];
		
		System.arraycopy(adr.getAddresBytes(), 0, mess, 0, 3);
		mess[3] = getError();
		// ENERGY VALUES
		// TOTAL
		mess[4] = CalculateDecimals(mTotalConsumption, mTotalProduction);
		AddDoubleValueAsFixedPoint(mTotalConsumption, mess[4], mess, 5);
		AddDoubleValueAsFixedPoint(mTotalProduction, mess[4], mess, 9);
		// CURRENT
		mess[13] = CalculateDecimals(mCurrentConsumption, mCurrentProduction);
		AddDoubleValueAsFixedPoint(mCurrentConsumption, mess[13], mess, 14);
		AddDoubleValueAsFixedPoint(mCurrentProduction, mess[13], mess, 18);
		// PRICE
		double CurrentCost = mCurrentConsumption * mConsumptionPrice;
		double CurrentProfit = mCurrentProduction * mProductionPrice;
		mess[22] = CalculateDecimals(CurrentCost, CurrentProfit);
		AddDoubleValueAsFixedPoint(CurrentCost, mess[22], mess, 23);
		AddDoubleValueAsFixedPoint(CurrentProfit, mess[22], mess, 27);
		
		return mess;
	}

	private void AddDoubleValueAsFixedPoint(double val, byte decimalen, byte[] data, int index) 
	{
		// Scales by ten to the power of the decimals, truncates toward zero and writes four bytes
		// big-endian; 3.456 with 2 decimals gives 345, which is written as 00 00 01 59.
		int intVal = (int)(val*Math.pow(10.0, decimalen));
		data[index+0] = (byte)((intVal & 0xFF000000)>>24);
		data[index+1] = (byte)((intVal & 0x00FF0000)>>16);
		data[index+2] = (byte)((intVal & 0x0000FF00)>>8);
		data[index+3] = (byte)((intVal & 0x000000FF));
	}

	private byte CalculateDecimals(double nr1, double nr2) 
	{
		// The smaller value of the pair decides: 0.8 and 50 give 2 decimals, 5 and 50 give 1, and
		// 12 and 50 give 0; negative values also give 2.
		if(nr1<1.0 || nr2<1.0)
			return 2;
		if(nr1<10.0 || nr2<10.0)
			return 1;
		return 0;
	}
}
