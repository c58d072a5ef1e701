/*
 * A button with an OLED label. When a child changes, it tells its interface which output its short
 * function set drives, falling back to the long set. Its actions first go to touch-screen handling
 * and only then to normal activation.
 */
package be.jalrovan.doip.devices;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.devices.displays.DisplayBase;
import be.jalrovan.doip.devices.functionset.TTFncSet;
import be.jalrovan.doip.interfaces.Interface;

public class OledButton extends FbButton
{
public OledButton(byte cen, String dname, short dnbr, boolean key, boolean rem, boolean narrow, boolean inverted)
{
	super(cen, dname, dnbr, key, rem, narrow, inverted);
	setState((byte)3);
}

public void childChanged()
{
	super.childChanged();
	synchronized(this)
	{
	TTFncSet BtnFnc = getShort();
	if (BtnFnc == null)
		BtnFnc = getLong();

	if (!(BtnFnc == null) && !(BtnFnc.mOutp instanceof DisplayBase))
	{
// find position within group of 8!
		Interface oledint = getInterface();
		int startbtn = oledint.getStartButtonIndex();
		Button btn;

		// Scans the interface's group of 8 buttons from the start index. The -121 message is sent
		// only if this button is in that group, with flag 1 for a Clock output with action 5.
		for (int i = startbtn;i < startbtn + 8;i++)
		{
			btn = (Button)oledint.mButtons.get(new Byte((byte)i));
			if (btn == this)
			{
				if ((BtnFnc.mOutp instanceof Clock) && (BtnFnc.mAct == 5))
					sendMessage((byte)-121, BtnFnc.mOutp, (byte)0x01);
				else
					sendMessage((byte)-121, BtnFnc.mOutp, (byte)0x00);
			}
		}
	}
	}
}

protected void activateFncSet(TTFncSet fncSet, int setCommand)
{
	if (fncSet == null)
		return;
	TDSMain.cu.log.tds("A;" + adr.getLogString() + ";" +
		fncSet.mOutp.adr.getLogString() + ";" +
		setCommand + ";" +
		fncSet.getFunctionSetActionLogString());
	// An output that consumes the command as touch-screen input is not activated.
	if (fncSet.mOutp.tryProcessTouchScreenInput(setCommand, fncSet.mAct, fncSet.mLvl))
		return;

	fncSet.Activate(setCommand);
}
}
