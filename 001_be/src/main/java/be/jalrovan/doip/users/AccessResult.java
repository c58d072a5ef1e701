/*
 * Records one access attempt at a reader: result code, proximity id, reader bus address,
 * millisecond timestamp and a user name that is looked up only when needed. It converts to three
 * forms: a fixed 20-byte backup record that the byte-array constructor reads back, a
 * length-prefixed report from getCCTReport, and a semicolon-separated mail line. User and reader
 * names are resolved through TDSMain.cu when a report, mail line or equality check needs them.
 */
package be.jalrovan.doip.users;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.interfaces.BusAddress;
import be.jalrovan.doip.timezone.GregorianCalendar;
import be.jalrovan.javahelperclasses.UByte;

import java.io.UnsupportedEncodingException;

public class AccessResult
{
	private byte	mResult;
	private String	mUserName;
	private BusAddress	mReaderAddress;
	private long mTimeStamp;	//The timestamp is in milliseconds from 1970. So can be converted to java.util.Date
	private int mProximityId;

	public AccessResult(byte result, String user, int id, BusAddress address)
	{
		// Stamps the result with the current time; getCurrentTime falls back to 0 if reading the
		// clock throws.
		this(result, user, id, address, getCurrentTime());
	}

	public AccessResult(byte result, String user, int id, BusAddress address, long timestamp)
	{
		mResult=result;
		mUserName=user;
		mReaderAddress=address;
		mProximityId=id;
		mTimeStamp=timestamp;
	}

	/**
	 * Reads the layout written by getBackUpBytes: bytes 0-7 timestamp, 8 result, 9-12 proximity
	 * id, 13 central, 14 bus, 15-16 address. The array must hold at least 17 bytes. The user name
	 * is not stored, so it is resolved again from the proximity id on first use.
	 */
	public AccessResult(byte[] backupBytes)
	{
		mTimeStamp=UByte.ByteArrayToLong(backupBytes,0);
		mResult=backupBytes[8];
		mProximityId=UByte.ByteArrayToInt(backupBytes, 9);
		short adr=UByte.BytesToShort(backupBytes[15],backupBytes[16]);
		// The two-byte address is narrowed back to a byte, and the arguments go in the order bus,
		// address, central, which mirrors indices 14, 15-16 and 13.
		mReaderAddress=new BusAddress(backupBytes[14],(byte)adr,backupBytes[13]);
	}

	public byte[] getBackUpBytes()
	{
		// Only indices 0 to 16 are written, so the last three bytes stay zero.
		byte[] b=new byte[20];
		System.arraycopy(UByte.LongToByteArray(mTimeStamp), 0, b, 0, 8);
		b[8]=mResult;
		System.arraycopy(UByte.IntToByteArray(mProximityId), 0, b, 9, 4);
		b[13]=mReaderAddress.mCentrale;
		b[14]=mReaderAddress.bus;
		System.arraycopy(UByte.ShortToByteArray(UByte.ByteToShort(mReaderAddress.address)), 0, b, 15, 2);
		return b;
	}

	private static long getCurrentTime()
	{
		try
		{
			return (System.currentTimeMillis());
		}
		catch(Exception e)
		{
		}
		return(0);
	}

	public String getDateTime()
	{
		GregorianCalendar c=(GregorianCalendar)GregorianCalendar.getInstance();
		c.setTimeInMillis(mTimeStamp);
		return(c.toHumanString());
	}

	@Override
	public int hashCode()
	{
		return super.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{

		if(obj==null)
			return(false);
		if(obj instanceof AccessResult)
		{
			AccessResult a=(AccessResult)obj;
			if(mTimeStamp!=a.mTimeStamp)
				return(false);
			if(mResult!=a.mResult)
				return(false);
			if(mProximityId!=a.mProximityId)
				return(false);
			// Going through getUserName resolves a still-null name from the user table before the
			// names are compared.
			String n=getUserName();
			if(n==null ? a.getUserName()!=null : !n.equals(a.getUserName()))
				return(false);
			return(mReaderAddress.equals(a.mReaderAddress));
		}
		return(false);
	}

	/**
	 * Report layout: marker 0x14, result, 4-byte id at 2, 8-byte timestamp at 6, then the
	 * user-name length and bytes, then the reader-name length and bytes. For example, user "Ann"
	 * (3 bytes) and reader "Door" (4 bytes) give a 24-byte array, with the user length at index 14
	 * and the reader length at index 18.
	 */
	public byte[] getCCTReport()
	{
		String n=getUserName();
		byte[] u=getStringBytes(n==null ? "" : n);
		byte[] r=getStringBytes(getReaderName());
		byte[] result=new byte[17+r.length+u.length];
		result[0]=(byte)0x14;
		result[1]=mResult;
		System.arraycopy(UByte.IntToByteArray(mProximityId), 0, result, 2, 4);
		System.arraycopy(UByte.LongToByteArray(mTimeStamp), 0, result, 6, 8);
		result[14]=(byte)u.length;
		System.arraycopy(u, 0, result, 15, u.length);
		result[15+u.length]=(byte)r.length;
		System.arraycopy(r, 0, result, 16+u.length, r.length);
		return(result);
	}

	/**
	 * Drops one character at a time from the end until the UTF-8 form is at most 100 bytes, so
	 * that its length fits the single length byte in getCCTReport. For example, 101 ASCII
	 * characters lose one. If the encoding is unsupported, an empty array is returned.
	 */
	private byte[] getStringBytes(String s)
	{
		byte[] bytes;
		int i=1;
		try
		{
			bytes = s.getBytes("UTF-8");
			while(bytes.length>100)
			{
				bytes=(s.substring(0, s.length()-(i++)).getBytes("UTF-8"));
			}
			return(bytes);
		}
		catch(UnsupportedEncodingException e)
		{
			return(new byte[0]);
		}
	}

	public boolean isAfter(long timestamp)
	{
		return(mTimeStamp>timestamp);
	}

	/**
	 * Overwrites the time of the caller's calendar, which lets one calendar be reused across many
	 * results. A null user name is appended as "null".
	 */
	public StringBuilder getMailMessage(GregorianCalendar c)
	{
		StringBuilder sb=new StringBuilder();
		sb.append(mResult);
		sb.append(";");
		sb.append(mProximityId);
		sb.append(";");
		c.setTimeInMillis(mTimeStamp);
		sb.append(c.toHumanString());
		sb.append(";");
		sb.append(getUserName());
		sb.append(";");
		sb.append(getReaderName());
		sb.append("\r\n");
		return(sb);
	}

	/**
	 * A null anywhere in the lookup, for example when no interface exists for the address, falls
	 * back to a label built from the address log string.
	 */
	private String getReaderName()
	{
		try
		{
			return TDSMain.cu.getInterface(mReaderAddress).name;
		}
		catch(NullPointerException e)
		{
			return "unknown reader: "+mReaderAddress.GetLogString();
		}
	}

	public long getTimeStamp()
	{
		return(mTimeStamp);
	}

	/**
	 * Caches the looked-up name. A null result leaves the field null, so the lookup repeats on the
	 * next call.
	 */
	private String getUserName()
	{
		if(mUserName==null)
			mUserName=TDSMain.cu.userTable.getUserNameForProximityId(mProximityId);
		return mUserName;
	}
}
