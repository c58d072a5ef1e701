/*
 * Holds one scheduled clock entry: a date, list number, repetition count and interval, a days mask
 * and one OptFncSet to run. Recalculate moves the date forward or back by one repetition; day,
 * week and default steps correct for daylight-saving offset changes. The state travels as a
 * 15-byte block built by getEthernetReport and parsed by Update(byte[]). getMessageData puts 3
 * address bytes in front of that block and can append the name. Lines sort by full date through
 * compareTo, and by time of day alone through CompareForThermostat. A CLOCKLINE_UPDATE in deviceDo
 * replaces the fields and raises the flag that getRecalNeeded reads.
 */
package be.jalrovan.doip.devices;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.constants.Actions;
import be.jalrovan.doip.constants.TTDevs;
import be.jalrovan.doip.devices.functionset.OptFncSet;
import be.jalrovan.doip.devices.sensors.TempSensor;
import be.jalrovan.doip.interfaces.Centrale;
import be.jalrovan.doip.timezone.Calendar;
import be.jalrovan.doip.timezone.Date;
import be.jalrovan.doip.timezone.GregorianCalendar;
import be.jalrovan.javahelperclasses.UByte;

import java.io.UnsupportedEncodingException;

public class ClockLine extends TTDevice implements Comparable
{

	Date	mDate;

	/**
	 * List number; values 1 and 2 are the ones IsThermostatClock accepts.
	 */
	byte	mLijst;
	byte	mRepCount;
	byte	mRepInt;
	boolean	mAllowUserChanges;
	/**
	 * Starts true, so the first getRecalNeeded call after construction returns true.
	 */
	private boolean mRecalNeeded = true;

	byte	mDays;
	OptFncSet mFncSet;

	public final static int		ReportLength	= 18;

	public boolean
		getRecalNeeded()
		{
		// Read-and-clear: returns true once after each raise, then false until deviceDo raises it
		// again.
		if (mRecalNeeded)
			{
			mRecalNeeded = false;
			return true;
			}
		else
			return false;
		} 

	public ClockLine(int jaar, int maand, int dag, int uur, int min, byte lijst, byte repC, byte repI, OptFncSet fs, byte cen, short nr, byte days, boolean allowUserChanges, String naam)
		{
		// Fields are filled through Update, which expects a 1-based maand.
		super(naam, new TTAddress(cen, TTDevs.CLKFNC, nr));
		mAllowUserChanges = allowUserChanges;
		Update(jaar, maand, dag, uur, min, lijst, repC, repI, fs, days);
		}

	@Override
  public boolean
		equals(Object o)
		{
		if (!(o instanceof ClockLine))
			{
			return false;
			} 
		// Equality uses only the address, so lines with the same address but different dates are
		// equal.
		return ((ClockLine) o).adr.equals(adr);
		}

	@Override
  public int
		hashCode()
		{
		return super.hashCode();
		} 

	public int
		Compare(Object o)
		{
		// Orders by mDate against another line or a bare Date; any other object gives -1.
		if (o instanceof ClockLine)
			{
			return mDate.compareTo(((ClockLine) o).mDate);
			}
		if (o instanceof Date)
			{
			return mDate.compareTo((Date) o); 
			}
		return -1;
		}

	@Override
	public int compareTo(Object o)
		{
		if (o instanceof ClockLine)
		  return mDate.compareTo(((ClockLine) o).mDate);
		if (o instanceof Date)
		  return mDate.compareTo(o);
		return -1;
		}

	/* Functie voor het sorteren: omdat de andere functie enkel op dag trought niet op uur,
	 * vandaar noodzaak van deze hulpfunctie
	 */
	public int
		CompareForThermostat(ClockLine line)
		{
		Calendar calThis;
		Calendar calLine;
		int thisMinutes,lineMinutes;
		// Only hour and minute count; the date is ignored. 08:30 against 07:45 gives 510 - 465 =
		// 45, and positive means this line is later in the day.
		calThis = Calendar.getInstance();
		calThis.setTime(mDate);
		thisMinutes = calThis.get(Calendar.HOUR_OF_DAY) * 60 + calThis.get(Calendar.MINUTE);
		calLine = Calendar.getInstance();
		calLine.setTime(line.mDate);

		lineMinutes = calLine.get(Calendar.HOUR_OF_DAY) * 60 + calLine.get(Calendar.MINUTE);
		return thisMinutes - lineMinutes;
		}

	public boolean
		Recalculate(boolean positive) // positive :true: future
		{
		int f = 1;
		// f is the sign: true steps into the future and false steps back by the same amount.
		if (positive == false)
			f = -1;

		GregorianCalendar cal = new GregorianCalendar();
		GregorianCalendar prvcal = new GregorianCalendar();
		int daylighthours, newdaylight;

		cal.setTime(mDate);

		switch (mRepInt)
			{
			case Clock.RP_ONCE: // 0 = No Repetition
				// A one-off line is never moved and reports false; every other interval updates
				// mDate and returns true.
				return false; // we moeten enkel andere mapping zetten bij het parsen van de data.. geen recalc,
							// gewoon oud datum overnemen maar andere activatie

			case Clock.RP_MIN: // Minutes
				cal.add(Calendar.MINUTE, mRepCount * f);
				break;
			case Clock.RP_HOUR: // Hours
				cal.add(Calendar.HOUR_OF_DAY, mRepCount * f);
				break;
			case Clock.RP_DAY: // Days
				prvcal.setTime(mDate);
				// Offsets are compared before and after the step. If the offset was 3600000 ms and
				// becomes 0, then 3600000 ms is added.
				daylighthours = prvcal.get(Calendar.DST_OFFSET);
				cal.add(Calendar.DAY_OF_MONTH, mRepCount * f);
				newdaylight = cal.get(Calendar.DST_OFFSET);
				if (daylighthours != newdaylight)
					cal.add(Calendar.MILLISECOND, daylighthours - newdaylight);
				break;
			case Clock.RP_WEEK: // Weeks
				prvcal.setTime(mDate);
				daylighthours = prvcal.get(Calendar.DST_OFFSET);
				cal.add(Calendar.WEEK_OF_YEAR, mRepCount * f);
				newdaylight = cal.get(Calendar.DST_OFFSET);
				if (daylighthours != newdaylight)
					cal.add(Calendar.MILLISECOND, daylighthours - newdaylight);
				break;
			case Clock.RP_MONTH: // Month
				cal.add(Calendar.MONTH, mRepCount * f);
				break;
			case Clock.RP_YEAR: // Years
				// A year step is 12 months per count.
				cal.add(Calendar.MONTH, 12 * mRepCount * f); // Zelfde months
				break;

			default:
				// Unknown intervals move exactly one day, whatever mRepCount is, with the same
				// offset correction.
				prvcal.setTime(mDate);
				daylighthours = prvcal.get(Calendar.DST_OFFSET);
				cal.add(Calendar.DAY_OF_MONTH, 1 * f);
				newdaylight = cal.get(Calendar.DST_OFFSET);
				if (daylighthours != newdaylight)
					cal.add(Calendar.MILLISECOND, daylighthours - newdaylight);
				break;
			}

		mDate = cal.getTime();
		return true;
		}

	@Override
  public String
		toString()
		{
		// If formatting fails, the date field stays empty. Any exception while building the line,
		// such as a missing output, makes the method return "".
		String temp = "";
		try
			{
			temp = mDate.SimpleDateFormat();
			}
		catch (Exception e)
			{
			TDSMain.cu.log.error("Can not convert " + mDate);
			}
		try
			{
			return adr.centrale + ";" + adr.number + ";" + temp + ";" + mLijst + ";" + mRepCount + ";" + mRepInt + ";" + UByte.ByteToShort(mFncSet.mOutp.adr.function) + ";" + mFncSet.mOutp.adr.centrale + ";" + mFncSet.mOutp.adr.number + ";" + UByte.ByteToShort(mFncSet.mAct) + ";" + UByte.ByteToShort(mFncSet.mLvl) + ";" + UByte.ByteToShort(mFncSet.mOpt) + ";" + mDays + ";" + mAllowUserChanges + ";" + getName();
			}
		catch (Exception e)
			{
			TDSMain.cu.log.warn("Clockline has no output: " + temp);
			return "";
			}
		}

	/** info 1: enkel de ReportLength bytes; anders wordt de naam (UTF-16LE) erachter gezet
	 * @return adres + ethernet data, null voor een ander commando */
	@Override
  public byte[] getMessageData(byte cmd, byte info)
		{
		// Only commands -14, -121 and 32 produce data; others get null.
		if ((cmd == -14) || (cmd == -121) || (cmd == 32))
			{
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(mDate);
			byte[] mess;
			// With info 1 there are 18 bytes; otherwise a length byte, a spare byte and the
			// UTF-16LE name follow. A 3-character name gives 18 + 2 + 6 = 26 bytes.
			if (info == 1)
				mess = new byte[ReportLength];
			else
				mess = new byte[ReportLength + 2 + (getName().length()) * 2];

			// Centrale goes in the high nibble and the number's high byte is OR-ed in below it.
			// Centrale 1 with number 0x0105 gives mess[0]=0x11 and mess[1]=0x05.
			mess[0] = (byte) ((adr.centrale << 4) | ((adr.number & 0xFF00) >> 8)); // Centrale nr en eerste byte nr
			mess[1] = (byte) (adr.number & 0x00FF); // Low byte
			mess[2] = adr.function;
			byte[] data = getEthernetReport();
			System.arraycopy(data, 0, mess, 3, data.length); //data bevat 15 elementen
			// dus totaal 3+15 = 18 OK

			if (info == 1)
				return mess;
			else // de nieuwe hd
				{
				try
					{
					mess[ReportLength] = 0; // in te vullen wekdag mStart, altijd 0 hier
					// Two bytes per name character is the UTF-16LE size for most names. Encoding
					// errors are swallowed, and the array is still returned with the name bytes
					// left zero.
					mess[ReportLength + 1] = (byte) ((getName().length()) * 2);
					System.arraycopy((getName()).getBytes("UTF-16LE"), 0, mess, ReportLength + 2, mess[ReportLength + 1] & 0xFF);
					}
				catch (UnsupportedEncodingException ex)
					{
					}
				catch (Exception e)
					{
					}
				return mess;
				}
			}
		else
			return null; //niets ernaast
		}

	public byte
		GetRegime()
		{
		return mLijst;
		}

	/*
	 * FncSet is thermostaatdevice
	 * en commando gaat over temperatuurzones (van kerschema)
	 */
	public boolean
		IsThermostatClock()
		{
		// True only when all three hold: list 1 or 2, a TempSensor output, and one of the four
		// temperature actions.
		if (mLijst == 2 || mLijst == 1)
			{
			// komt uit kerschema of regime schema
			} 
		else
			return false;
		if (!(mFncSet.mOutp instanceof TempSensor))
			return false;
		switch (mFncSet.mAct)
			{
			case Actions.TEMPNACHT:
			case Actions.TEMPDAG:
			case Actions.TEMPMANUAL_TARGET:
			case Actions.TEMPSTANDBY:
				return true;
			default:
				return false;
			} 
		}

	@Override
  public boolean
		deviceDo(int command, byte action, byte level, byte option, byte[] data)
		{
		// When another central unit handles the command, nothing changes here.
		if (transferDoToOtherCentralUnit(command, action, level, option, data))
			return true;

		// Only CLOCKLINE_UPDATE changes this line; every other action still returns true.
		if (action == Actions.CLOCKLINE_UPDATE)
			{
			Update(data);
			mRecalNeeded = true;
			}
		return true;
		} 
	/** uit ethernet data (jaar zonder 2000)
	 * @param data
	 */
	private void
		Update(byte[] data)
		{
		// data uses the getEthernetReport layout. Bytes 10-12 give the output address, bytes 6-8
		// give action, level and option, and the year byte counts from 2000.
		TTAddress outpAdr = new TTAddress(data[10], UByte.BytesToShort(data[11], data[12]));
		OptFncSet fs = new OptFncSet(TDSMain.cu.getDevice(outpAdr), data[6], data[7], data[8]);
		Update(data[0] + 2000, data[1], data[2], data[3], data[4], data[5], data[13], data[14], fs, data[9]);
		}

	private void
		Update(int jaar, int maand, int dag, int uur, int min, byte lijst, byte repC, byte repI, OptFncSet fs, byte days)
		{
		// The month is made zero-based before Date.parse, the inverse of the +1 in
		// getEthernetReport.
		mDate = new Date(Date.parse(jaar, maand - 1, dag, uur, min));
		mLijst = lijst;
		mRepCount = repC;
		mRepInt = repI;
		mFncSet = fs;
		mDays = days;
		}

	@Override
  protected void
		updateCentralUnits()
		{
		// Only the owning unit reports, and it reports to every central unit.
		if (adr.centrale != TDSMain.cu.getCpu())
			return;

		for (Centrale centralUnit : TDSMain.cu.getCentralUnits())
			centralUnit.report(adr);
		}

	@Override
  public byte[]
		getEthernetReport()
		{
		// 0:jaar(2000 weg) 1:maand 2:day 3:Hour 4:minute 5:prgrnr
		// 6:ActAction 7: ActLevel 8:ActOption 9:daysOfWeek
		// 10-12: adres van het output device
		// 13: Repetition Count
		// 14: Repetition Interval
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(mDate);
		byte[] data = new byte[15];

		// Keeps two year digits; Update adds 2000 back.
		data[0] = (byte) (cal.get(Calendar.YEAR) % 100);
		data[1] = (byte) (cal.get(Calendar.MONTH) + 1);
		data[2] = (byte) cal.get(Calendar.DAY_OF_MONTH);
		data[3] = (byte) cal.get(Calendar.HOUR_OF_DAY);
		data[4] = (byte) cal.get(Calendar.MINUTE);
		data[5] = mLijst;

		data[6] = mFncSet.mAct;
		data[7] = mFncSet.mLvl;
		data[8] = mFncSet.mOpt;
		data[9] = mDays;
		System.arraycopy(mFncSet.mOutp.adr.getAddresBytes(), 0, data, 10, 3); 
		data[13] = mRepCount;
		data[14] = mRepInt;
		return data;
		}

	@Override
  public int
		procesEthernetMessage(byte buff[], int start, byte report)
		{
		byte[] data = new byte[15];
		// Copies exactly 15 bytes from start and returns the index just past them.
		System.arraycopy(buff, start, data, 0, data.length);
		Update(data);
		return start + 15;
		}

	public boolean
		getAllowUserChanges()
		{
		return mAllowUserChanges;
		} 
	}
