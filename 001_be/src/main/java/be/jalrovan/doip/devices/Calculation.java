/*
 * Computes the difference between the calculation values of exactly two function sets, with the
 * first minus the second. childChanged recomputes the difference when a child changes. Any failure
 * in a child sets error -3, and parents are told through bit 0x100 for an error change and 0x200
 * for a result change. getCondition compares the stored result against a level taken from the
 * first set's output device, and the CCT report sends the result as raw double bits.
 */
package be.jalrovan.doip.devices;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.classes.INbtReadable;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.exceptions.NbtParseException;
import be.jalrovan.doip.exceptions.ValueErrorException;
import be.jalrovan.javahelperclasses.UByte;

import java.util.StringTokenizer;
import java.util.Vector;

public class Calculation extends TTDevice implements INbtReadable
{
	/**
	 * Function sets in the order they were added; index 0 is the minuend, and only a size of
	 * exactly two is valid.
	 */
	Vector mActions = new Vector(1);
	/**
	 * Last computed difference; it is left unchanged when either value throws.
	 */
	double mResult;

	public Calculation(String name, short number)
	{
		super(name, new TTAddress((byte) 0, TTDevs.CALCULATION, number));
		setError((byte) 0); // Will be updated once the other devices have been constructed
	}

	@Override
	public void processNbtLine(char type, StringTokenizer toktok) throws NbtParseException
	{
	}

	@Override
	public boolean addFncSet(TTFncSet fs)
	{
		mActions.add(fs);
		return true;
	}

	@Override
	public void childChanged()
	{
		// Snapshots are taken for change detection. With values 21.5 and 20.0, mResult becomes
		// 1.5. If the error also went from -3 to 0, toupdate becomes 0x100|0x200 = 0x300.
		byte oldError = getError();
		double oldResult = mResult;
		if (mActions.size() == 2)
		{
			try
			{
				mResult = (((TTFncSet) mActions.get(0)).getCalculationValue() - ((TTFncSet) mActions.get(1)).getCalculationValue());
				// Reached only when both values were read, so a successful computation clears any
				// earlier error.
				setError((byte) 0); // Error state might change
			}
			catch (UnsupportedOperationException e)
			{
				handleUnsupportedOperationException(e);
			}
			catch (ValueErrorException e)
			{
				handeValeuErrorException(e);
			}
			short toupdate = 0;
			if (oldError != getError())
				toupdate = 256;
			if (mResult != oldResult)
				toupdate |= 0x200;
			if (toupdate != 0)
				updateParents(toupdate);
		}
		else
		{
			// Any count other than two marks error -3 and tells no parents.
			setError((byte) -3);
		}
	}

	private void handeValeuErrorException(ValueErrorException e)
	{
		TDSMain.cu.log.warn("Calculation set to error because device is in error");
		setError((byte) -3);
	}

	private void handleUnsupportedOperationException(UnsupportedOperationException e)
	{
		TDSMain.cu.log.critical("Calculation error: " + e.getMessage());
		setError((byte) -3);
	}

	@Override
	public boolean getCondition(TTFncSet fs)
	{
		// Returns false without two sets or while in error. Otherwise the level comes from the
		// first set's output device, and the three-argument getCondition compares it with mResult
		// using fs's operator.
		if (mActions.size() != 2)
			return false;
		if (getError() != 0)
			return false;
		try
		{
			TTDevice dev = ((TTFncSet) mActions.get(0)).mOutp;

			double level = dev.getCalculationValue(dev.getConditionLvl(fs));

			return getCondition(mResult, level, fs.GetCondition());
		}
		catch (UnsupportedOperationException e)
		{
			handleUnsupportedOperationException(e);
		}
		catch (ValueErrorException e)
		{
			handeValeuErrorException(e);
		}
		return false;
	}

	@Override
	public byte[] getCCTOutputReport(byte info)
	{
		// 6 header bytes followed by the 8 bytes UByte.LongToByteArray makes from mResult's IEEE
		// bits, 14 bytes in all.
		byte[] mess = new byte[14];

		mess[0] = 16;
		mess[1] = adr.centrale;
		mess[2] = TTDevs.CALCULATION;
		mess[3] = (byte) ((adr.number & 0xFF00) >> 8); // High byte
		mess[4] = (byte) (adr.number & 0x00FF); // Low byte
		mess[5] = getError();
		byte[] result = UByte.LongToByteArray(Double.doubleToLongBits(mResult));
		System.arraycopy(result, 0, mess, 6, result.length);

		return mess;
	}

}
