/*
 * Applies a clock-set request on its own thread. Byte 0 picks thermostat or regime clocks, byte 2
 * gives the record count, and 18-byte records from offset 3 each delete, add or update one clock
 * line through SetClock. Deletes and adds are also forwarded to every central unit. After parsing,
 * clocks are recalculated and the clock file is written, even when the type is not recognised.
 */
package be.jalrovan.doip.clocks;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.Actions;
import be.jalrovan.doip.devices.ClockLine;
import be.jalrovan.doip.devices.TTAddress;
import be.jalrovan.doip.interfaces.Centrale;
import be.jalrovan.javahelperclasses.UByte;

import java.io.UnsupportedEncodingException;

public class ClockSetHandler extends Thread
{
	private byte[] mData;

	public ClockSetHandler(byte[] data)
	{
		mData = data;
		setName("Clock set handler");
	}

	public void run()
	{
		try
		{
			switch (mData[0])
			{
			case ClockRequestHandler.TYPE_THERMOSTAAT:
				SetThermostatClocks();
				break;
			case ClockRequestHandler.TYPE_REGIME:
				SetRegimeClocks();
				break;
			}

			// alles herladen
			TDSMain.cu.mClock.RecalClocks();
			TDSMain.cu.mSettingWriter.writeClockFile();
		}
		catch (Exception e)
		{
			TDSMain.cu.log.error("Error while Setting clocks", e);
		}
	}

	private void SetRegimeClocks()
	{
		int toProcess = mData[2];
		int teller = 3;
		for (int i = 0; i < toProcess; i++)
		{
			ClockLine cl = SetClock(teller);
			// With the first record at offset 3 filling bytes 3-20, byte 21 is skipped, byte 22
			// holds the name length and the UTF-16LE name starts at 23. The next record therefore
			// begins at 23 plus that length.
			teller += 18;
			teller++; // lengte
			// Stops quietly when the data ends before the length byte.
			if (mData.length <= teller) return;
			int lengte = mData[teller] & 0xFF;
			teller++;
			if (lengte > 0)
				try
				{
					if (cl != null)
						cl.setName(new String(copyOfRange(mData, teller, teller + lengte), "UTF-16LE"));
				}
				catch (UnsupportedEncodingException e)
				{
				}
			teller += lengte;
		}
	}

	/**
	 * Unlike Arrays.copyOfRange, this throws rather than padding when end runs past the array.
	 */
	private byte[] copyOfRange(byte[] from, int start, int end)
	{
		int length = end - start;
		byte[] result = new byte[length];
		System.arraycopy(from, start, result, 0, length);
		return result;
	}

	private void SetThermostatClocks()
	{
		int toProcess = mData[2];
		for (int i = 0; i < toProcess; i++)
			SetClock(3 + i * 18);
	}

	private ClockLine SetClock(int i)
	{
		byte[] data = new byte[18];
		System.arraycopy(mData, i, data, 0, 18);

		// Bytes 0-1 are the clock number and byte 2 goes into the address. Byte 8 equal to -1
		// (0xFF) marks a delete, and clock number 0 marks a new clock.
		short clkNr = UByte.BytesToShort(data[0], data[1]);
		TTAddress clkadr = new TTAddress(data[2], clkNr);
		// verwijderen?
		if (data[8] == -1)
		{
			TDSMain.cu.mClock.RemoveClockLine(clkadr);
			for (Centrale c : TDSMain.cu.getCentralUnits())
			{
				c.sendClockLine(data);
			}
			return null;
		}
		else
			// if new
		if (clkNr == 0)
		{
			short nr = TDSMain.cu.mClock.GetNextClockNr();
			if (nr == 0)
			{
				TDSMain.cu.log.error("Failed to add clock line, no more clock lines available");
				return null;
			}

			TTAddress outpAdr = new TTAddress(data[13], UByte.BytesToShort(data[14], data[15]));
			byte cen = outpAdr.centrale;
			// An output address on centrale 0 makes the new clock belong to this unit's CPU.
			if (cen == 0) cen = TDSMain.cu.getCpu();
			clkadr = new TTAddress(cen, data[2], nr);

			// stuur naar de centrales
			byte[] clkAdrBytes = clkadr.getAddresBytes();
			// Rewrites bytes 0-2 with the new address, taking getAddresBytes in the order 1, 2, 0.
			// This happens before the record goes to the central units and to
			// ProcessClockLineChange.
			data[0] = clkAdrBytes[1];
			data[1] = clkAdrBytes[2];
			data[2] = clkAdrBytes[0];

			for (Centrale c : TDSMain.cu.getCentralUnits())
			{
				c.sendClockLine(data);
			}

			return TDSMain.cu.mClock.ProcessClockLineChange(data);
		}
		else
		{
			ClockLine cl = TDSMain.cu.mClock.GetClock(clkadr);
			if (cl != null)
			{
				// verwijder adres
				byte[] dataNoClkAdr = new byte[15];
				// Passes the 15 bytes after the 3-byte address, with action CLOCKLINE_UPDATE.
				System.arraycopy(mData, i + 3, dataNoClkAdr, 0, dataNoClkAdr.length);

				cl.deviceDo(255, Actions.CLOCKLINE_UPDATE, (byte) 0, (byte) 0, dataNoClkAdr);
			}
			else
				TDSMain.cu.log.info("failed to find clock nr = " + clkNr);
			return cl;
		}
	}
}
