/*
 * Makes a button's state mirror the output of its short function set, or of its long one when no
 * short set exists, and copies that output's error. Parents are notified with 0x200 for a state
 * change and 0x01 for an error change, and the two bits combine to 0x201. With no function set,
 * both state and error fall back to 0.
 */
package be.jalrovan.doip.devices;

import be.jalrovan.doip.devices.functionset.TTFncSet;

public class FbButton extends Button
{
	public FbButton(byte cen, String dname, short dnbr, boolean key, boolean rem, boolean bis, boolean inv)
	{
		super(cen, dname, dnbr, key, rem, bis, inv, true);
		setState((byte)3);// active button with feedback
	}
	
	public void childChanged()
	{
		synchronized (this)
		{
			byte tempstate = 0, error=0;
			
			TTFncSet fs = getShort();
			if(fs==null)
				fs=getLong();
			if(fs != null)
			{
				if(fs.mOutp.isState(fs, true))
					tempstate = -1;
				else
					tempstate = 0;
					
					error = fs.mOutp.getError();
			}
	
			short toupdate = 0;
			if(getState() != tempstate)
			{
				setState(tempstate);
				toupdate = 0x200;//STATE
			}
			if(error != FeedBackError)
			{
				FeedBackError = error;
				toupdate |= 0x01;//ERROR
			}
			if(toupdate != 0)
				updateParents(toupdate);
		}
    }
}
