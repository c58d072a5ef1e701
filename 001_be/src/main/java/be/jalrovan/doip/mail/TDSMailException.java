/*
 * A mail failure that can carry an expected and a received SMTP reply code; -1 marks a code as not
 * given, and getMessage appends whichever codes are set to the text.
 */
package be.jalrovan.doip.mail;

@SuppressWarnings("serial")
public class TDSMailException extends Exception
{
	private int mCodeReceived = -1;
	private int mCodeExpected = -1;
	String mMessage;
	
	public TDSMailException(int rec, int exp, String mes)
	{
		this(exp, mes);
		mCodeReceived = rec;
	}

	public TDSMailException(int exp, String mes)
	{
		this(mes);
		mCodeExpected = exp;
		mMessage = mes;
	}

	public TDSMailException(String mes)
	{
		mMessage = mes;
	}

	@Override
	public String getMessage()
	{
		if (mCodeExpected == -1)
		{
			return mMessage;
		}
		if (mCodeReceived == -1)
		{
			return mMessage + "Expected code " + mCodeExpected + ", Received no answer";
		}
		return  mMessage + "Expected code " + mCodeExpected + ", Received code " + mCodeReceived;
	}
}
