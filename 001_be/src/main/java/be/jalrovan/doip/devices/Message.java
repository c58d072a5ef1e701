/*
 * Models a configured text message, alarm or e-mail as a bus device whose state is -1 when active
 * and 0 when cleared. Switch commands arrive through deviceDo, or from other units through
 * procesEthernetMessage. Both paths end in MessageOn or MessageOff. These send the mail, or add or
 * remove the alarm on local LCDs, then propagate the change through updateParents and push the
 * device to the backup queue. When this unit's CPU owns the device, the constructor reloads the
 * last saved state from the backup store. The two text lines and the beep count are serialized for
 * CCT reports and for command 25 message data.
 */
package be.jalrovan.doip.devices;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.devices.displays.ISupportAlarm;
import be.jalrovan.doip.interfaces.Centrale;
import be.jalrovan.doip.mail.EmailAddress;
import be.jalrovan.doip.mail.MailMessage;
import be.jalrovan.doip.queue.TDSBackupQueue;
import be.jalrovan.doip.queue.TDSOutputMessage;
import be.jalrovan.doip.queue.TDSUpdateQueue;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class Message extends TTDevice
{
    /**
     * These values are stored in mMessageType; only an ALARM can be switched off, while the other
     * kinds stay at state -1.
     */
    public static final byte MESSAGE=0;
    public static final byte ALARM=1;
    public static final byte EMAIL=2;

    String mText1 = "", mText2="";
    public byte mBeeps;

    ArrayList mLcds = new ArrayList();
    ArrayList mRecipients = new ArrayList();

    public ArrayList mGuis = new ArrayList();
    public byte mMessageType;

public Message(String dname, byte cen, short dnbr, byte mess)
{
    // The address always uses centrale 0 and function 54; the cen argument only decides whether
    // the backed-up state is restored.
    super(dname, new TTAddress((byte)0, (byte)54, dnbr));

    mMessageType = mess;
    if (cen == TDSMain.cu.getCpu())
    {
// restore previous state within queue
	byte[] temp = TDSMain.cu.mBackUp.get(adr);
	// Only the first saved byte is used, as the state; with no backup entry the state is not set
	// here.
	if (temp != null)
		setState(temp[0]);
	// initialize re-raises an active alarm only when mLock equals this unit's CPU.
	lockThis();
    }
    else
	setState((byte)0);
    setError((byte)0);
    // Non-alarm kinds always start active (-1), overriding any restored state.
    if (mMessageType != ALARM)
	setState((byte)-1);
}

public void SetText(String text, int number)
{
	if (number == 1)
		mText1 = text;
	else
		mText2 = text;
}

public void SetBeeps(int beeps)
{
	mBeeps = (byte)beeps;
}

public void AddLcd(ISupportAlarm lcd)
{
    if (((TTDevice)lcd).adr.centrale == TDSMain.cu.getCpu())
    {
	mLcds.add(lcd);
    }
}

public void AddMailRecipient(String adr)
{
	mRecipients.add(adr);
}

public void AddGui(int adr)
{
	mGuis.add(new Integer(adr));
}
/**
 * When another unit holds the lock, this only reports whether the state already equals the
 * requested level. Commands 0, 6 and 8 switch off; 5, 7 and 255 switch on; 1 and 2 toggle; 3 and 9
 * are refused.
 */
public boolean deviceDo(int cmd, byte act,
						byte lvl, byte dly, byte[] dta)
{
    if (checkDeviceLocked(cmd, act, lvl, dly, dta))
	return (getState() == lvl);
    else
    	lockThis();

    boolean result = false;
    switch (cmd)
    {
    case 0:
    case 6:
    case 8:
    	result = deviceOff(cmd, act, lvl, dly, dta);
	break;
    case 5:
    case 7:
    case 255:
	// A zero level turns an on command into an off, which is passed on as command 0.
	if (lvl != 0)
	    result = deviceOn(cmd, act, lvl, dly, dta);
	else
	    result = deviceOff(0, act, lvl, dly, dta);
	break;

    case 3:
	return false;

    case 1:
    case 2:
        result = deviceToggle(act, lvl, dly, dta);
        break;

    case 9:
    	return false;

    default:
        TDSMain.cu.log.error("Device " + getName()  + "Wrong command: " + cmd);
        return false;
    }
    return result;
}

protected boolean deviceOn(int cmd, byte act, byte lvl, byte dly, byte[] data)
{
	return MessageOn((short)1);
}

public boolean deviceOff(int cmd, byte act, byte lvl, byte dly, byte[] data)
{
	return MessageOff((short)1);
}

protected boolean deviceToggle(byte act, byte lvl, byte dly, byte[] data)
{
synchronized(this)
{

	// Non-alarm kinds have no off state, so a toggle always re-sends them; an alarm toggles
	// between 0 and -1.
	if ((mMessageType != ALARM) || (getState() == 0))
		return deviceOn(255, act, lvl, dly, data);
	else
		return deviceOff(0, act, lvl, dly, data);
}
}

/**
 * Sets the state to active. For EMAIL it mails subject mText1 and body mText2 to every recipient,
 * with the first as the primary address; with no recipients only the state changes. Other kinds
 * update listeners and show the alarm on each local LCD.
 */
private boolean MessageOn(short set)
{
synchronized (this)
{
	setState((byte)-1);
	if (mMessageType == EMAIL)
	{
		if (mRecipients.size() > 0)
		{ // send mail!
			MailMessage msg = new MailMessage(new EmailAddress(mRecipients.get(0).toString()));
			for (int i = 1;i < mRecipients.size();i++)
			msg.addRecipient(new EmailAddress(mRecipients.get(i).toString()));
			msg.setSubject(mText1);
			msg.setBody(mText2);
			TDSMain.cu.sendMail(msg);
		}
	}
	else
	{
		updateParents(set);
	
		for (int i = 0;i < mLcds.size(); i++)
			((ISupportAlarm)mLcds.get(i)).addAlarm(this);
	}
	TDSBackupQueue.push(this);
}
	return true;
}
private boolean MessageOff(short set)
{
synchronized (this)
{
	// Only an active alarm is cleared; for other kinds, or an alarm already at 0, only the backup
	// push runs.
	if ((mMessageType == ALARM) && (getState() == -1)) {
		setState((byte)0);
		for (int i = 0;i < mLcds.size();i++)
			((ISupportAlarm)mLcds.get(i)).removeAlarm(this);
		updateParents(set);
	}

	TDSBackupQueue.push(this);
}
	return true;
}
public String getLine(byte number)
{
	if (number == 1)
		return mText1;
	else
		return mText2;
}
public byte LineCount()
{
	return 2;
}
public void updateParents(short Set)
{
    // Both 0x80 and -128 (sign-extended to 0xFFFFFF80) have this bit set, so they skip the log
    // line and the central-unit reports but still refresh GUIs, touch screens and the update
    // queue; 1 reports fully.
    if ((Set & 0x80) != 0x80)
    {
	TDSMain.cu.log.tds("S;" + adr.getLogString() + ";" + getState());
	updateCentralUnits();
    }
    updateGUIs();
    if (mMessageType != EMAIL)
    	updateTouchScreens(Set);
    TDSUpdateQueue.push(this);
}

/**
 * For each bus key, sends a status-change frame (code -14) to the listed screens when needed, and
 * a code 0 frame when an alarm is not active.
 */
protected void updateTouchScreens(short oorzaak)
{
	Hashtable screens = getTouchScreensToUpdate();
	for (Enumeration e = screens.keys(); e.hasMoreElements();) 
	{
		Integer key = (Integer)e.nextElement();
		if (key != null)
		{
			ArrayList busScreens = (ArrayList)screens.get(key);

			if (needReportForScreens(busScreens, true))
			{
				// message status change
				TDSOutputMessage omsg = new TDSOutputMessage((byte)-14, this, (byte)1, busScreens);
				TDSMain.cu.sendMessageToBus(omsg, key);
			}
			if (needReportForScreens(busScreens, false))
			{
				if ((getState() != -1) && (mMessageType == ALARM))
				{
					TDSOutputMessage omsg = new TDSOutputMessage((byte)0, this, (byte)1);
					TDSMain.cu.sendMessageToBus(omsg, key);
				}
			}
		}
	}
}

protected void updateCentralUnits()
{
	for (Centrale centralUnit : TDSMain.cu.getCentralUnits())
		centralUnit.report(adr);
}
public byte[] getEthernetReport()
{
    return new byte[]{getState()};
}
/**
 * Consumes one state byte at buff[start] and returns start + 1. The state is applied when it
 * differs from the current one, when the error byte is -128, or, for non-alarm kinds, whenever
 * mess is 2. Passing -128 keeps the change from being reported back to the central units.
 */
public int procesEthernetMessage(byte[] buff, int start, byte mess)
{
    if (((mMessageType != ALARM) &&
	 (mess == 2)) ||
        (getState() != buff[start]) ||
	(getError() == -128))
    {
	setError((byte)0);
	if (buff[start] == (byte)-1)
	    MessageOn((short)-128);
	else
	    MessageOff((short)-128);
    }
    return start + 1;
}
public void initialize(boolean system)
{
    // an active alarm owned by this unit is shown again
    if ((mMessageType == ALARM) && (getState() == -1) &&
    	(mLock == TDSMain.cu.getCpu()))
    {
		MessageOn((short)1);
    }
    // 0x80 refreshes GUIs, touch screens and the update queue without reporting to central units.
    updateParents((short)0x80);
}
/**
 * An active message with option 0 yields 12 bytes plus both UTF-8 texts: 16, four address bytes,
 * error, state, kind, beeps, line count, then each text preceded by its one-byte length. For
 * example, texts "Hi" and "" give 14 bytes. Any other case gives only the first 7 bytes.
 */
public byte[] getCCTOutputReport(byte option)
{
	byte[] mess = null;

    try {
	if ((getState() == -1) && (option == 0))
	{
		byte[] tekst1 = mText1.getBytes("UTF-8");
		byte[] tekst2 = mText2.getBytes("UTF-8");

		mess = new byte[tekst1.length + tekst2.length + 12];
		mess[0] = 16;
        mess[1] = adr.centrale;
        mess[2] = adr.function;
        mess[3] = (byte)((adr.number & 0xff00) >> 8);
        mess[4] = (byte)(adr.number & 0xff);
		mess[5] = getError();
		mess[6] = getState();
		mess[7] = mMessageType;
		mess[8] = mBeeps;
		mess[9] = LineCount();
		mess[10] = (byte)tekst1.length;
		System.arraycopy(tekst1, 0, mess, 11, tekst1.length);
		int ptr = 11 + tekst1.length;
		mess[ptr] = (byte)tekst2.length;
		System.arraycopy(tekst2, 0, mess, ptr + 1, tekst2.length);
	}
	else
	{
		mess = new byte[7];

		mess[0] = 16;
        mess[1] = adr.centrale;
        mess[2] = adr.function;
        mess[3] = (byte)((adr.number & 0xff00) >> 8);
        mess[4] = (byte)(adr.number & 0xff);
        mess[5] = getError();
        mess[6] = getState();
	}
    }
    catch (Exception e)
    {
    }
	return mess;
}

public byte[] getMessageData(byte command, byte option)
{
	if (command == 25)
	{
		byte[] databfr = null;
		if ((option != 0) && (option != -16)) {
			// option is the line number: 1 selects mText1 and any other value selects mText2. The
			// strip below always keeps at least one character.
			String temp = getLine(option);
			// strip off the spaces at the end
			while ((temp.length() > 1) && (temp.charAt(temp.length() - 1) <= ' '))
				temp = temp.substring(0, temp.length() - 1); 

			// Each char is split into a little-endian byte pair; the text is flagged unicode when
			// a char's high byte is positive or its low byte has the top bit set.
			boolean unicode = false;
			byte[] int_array = new byte[temp.length()*2];
        	for (int i = 0;i < temp.length();i++)
			{
				char tempc = temp.charAt(i);

                                int_array[2 * i + 1] =  (byte)((tempc & 0xff00) >> 8);
                                int_array[2 * i] =  (byte)(tempc & 0xff);
				if ((int_array[2 * i + 1] > 0) || (int_array[2 * i] < 0))
					unicode = true;
			}
			int ut = 0;
			// Unicode text is sent as 2 bytes per char with flag 1 in byte 3, while plain text
			// keeps only the low byte of each char with flag 0. For example, "Hi" becomes option,
			// number high, number low, 0, 'H', 'i'.
			if (unicode)
			{
				databfr = new byte[int_array.length + 4];
				databfr[3] = 1;
				System.arraycopy(int_array, 0, databfr, 4, databfr.length - 4);
			}
			else
			{
				databfr = new byte[temp.length() + 4];
				databfr[3] = 0;
				while (2 * ut + 1 < int_array.length && ut < databfr.length)
				{
					databfr[ut + 4] = int_array[2 * ut];
					ut++;
				}
			}
        	databfr[0] = option;
        	databfr[1] = (byte)(adr.number >> 8);
        	databfr[2] = (byte)(adr.number & 0xff);
		}
		else {
	        // Option 0 or -16 returns a 7-byte header: 0, two number bytes, beeps (0 for -16), 0
	        // for MESSAGE or 1 for the other kinds, the line count and a trailing 0.
	        databfr = new byte[7];
			databfr[0] = 0;
			databfr[1] = (byte)(adr.number >> 8);
			databfr[2] = (byte)(adr.number & 0xff);
			if (option == -16)
				databfr[3] = 0;
			else
				databfr[3] = mBeeps;
			if (mMessageType == MESSAGE)
				databfr[4] = 0;
			else
				databfr[4] = 1;
			databfr[5] = LineCount();
			databfr[6] = 0;
		}
		return databfr;
	}
	else
		return super.getMessageData(command, option);
}
}
