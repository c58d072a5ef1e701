/*
 * Drives a paged display. Pages 0 to 3 each stand for eight buttons of the first parent interface,
 * page 4 shows a message and page 5 a menu. SetPage and setActiveDevice keep the page number and
 * active device in step. UpdateLCD and UpdateParents refresh the display and queue the shown
 * page's buttons for update. Pending alarms override the page asked for.
 */
package be.jalrovan.doip.devices;

import be.jalrovan.doip.constants.Actions;
import be.jalrovan.doip.interfaces.Interface;
import be.jalrovan.doip.queue.TDSUpdateQueue;

public class Oled extends LCD
{
	public short  		mImgNumbers[];
	public int			mPageSums[] = new int[8];
	public int			mImgSums[];
	public int			mTextSum;
	
	public Oled()
	{
		super();
		mError = 0;
	}
	// builds a oled
	public Oled(byte cen,String dname,short dnbr)
	{
		name=dname;
		adr=new TTAddress(cen,(byte)30,dnbr);
		mError = 0;
		mMenuStruct = new OLEDMENU(this);
	}

	public void Initialize()
	{	
		
	}
	
	// updates the lcd screen
	protected void UpdateLCD(boolean beep)
	{
		// These flags let the sensor refresh and the audio refresh go out at most once per call,
		// even when several of the page's buttons ask for one.
		boolean UpdateSens=true,UpdateAud=true;
		if (mPageNr == 4)
		{
			if (mActDev != null && (mActDev instanceof Message))
			{
				if (beep)
					SendMsg((byte)25, (byte)0);
				else
					SendMsg((byte)25, (byte)0xF0);
					
				for(byte i=1;i<=((Message)mActDev).LineCount();i++)
				{
					SendMsg((byte)25, i);
				}	
			}
		}
		else
		{
			Interface i = (Interface)parents.get(0);
			if (i == null)
				return;
			// Page n covers button indices n*8 to n*8+7, so page 2 covers 16 to 23.
			int startbtn = mPageNr*8;
			Button btn;
			for(int cnt=startbtn;cnt<startbtn+8;cnt++)
			{
				btn = (Button)i.mButtons.get(new Byte((byte)cnt));
				if (btn != null && (btn.mKort != null && btn.mKort.mOutp == this))
				{
					if (Actions.isSensorAction(btn.mKort.mAct))
					{
						if (UpdateSens && mActSens != null)
						{
							UpdateSens = false;
							
							SendMsg((byte)0x87,(byte)28,true);
							SendMsg((byte)0x87,(byte)20,true);
						}
					}
					else if (Actions.isAudioAction(btn.mKort.mAct))
					{
						if (UpdateAud && mActAud != null)
						{
							UpdateAud = false;
							
							SendMsg((byte)0x87,(byte)31,true);
							SendMsg((byte)0x87,(byte)36,true);
						}
					
					}
				}
			}				
		}
	}
	
	public void ChildChanged()
	{
		if (mActDev != null && (mActDev instanceof Message))
		{
			SetPage((byte)4,false);
			UpdateAll(true,false);
		}
		else
		{
			// With both an active sensor and an active audio zone, the page's buttons are queued
			// twice.
			if (mActSens!= null)
				UpdateParents((short)1);
			if (mActAud != null)				
				UpdateParents((short)1);
			UpdateAll(true,false);
		}
		
	}
	
	protected void setActiveDevice(TTDevice dev)
	{
		super.setActiveDevice(dev);
		// Keeps the page in step with the new device: no device moves pages 4 and 5 back to page
		// 0, a message shows page 4 and a menu shows page 5.
		if (mActDev == null)
		{
			if (mPageNr > 3) 
				SetPage((byte)0,false);
		}
		else if (mActDev instanceof Message)
		{		
			if (mPageNr != 4) 
				SetPage((byte)4,false);
		}
		else if (mActDev instanceof OLEDMENU)
		{			
			if (mPageNr != 5) 
				SetPage((byte)5,false);
		}			
	}
	
	public void UpdateParents(short Set)
	{
		Interface i;		
		int startbtn = mPageNr*8;		
		Button btn;	

		// Without a parent interface nothing is queued; otherwise each existing button on the
		// current page is pushed straight onto the update queue, and Set is not read.
		if (parents.size() <= 0)
			return;
		i = (Interface)parents.get(0);
		if (i == null)
			return;
		for(int cnt=startbtn;cnt<startbtn+8;cnt++)
		{
			btn = (Button)i.mButtons.get(new Byte((byte)cnt));
			if (btn != null)
				TDSUpdateQueue.pushDirect(btn);				
		}
		return;		
	}		
	
	public void SetPage(byte pg, boolean sleep)
	{
		boolean setupzone = false;
		Interface i;
		// Pending alarms with an active device other than the menu force the message page and keep
		// the display awake.
		if (mAlarms.size() > 0 && mActDev != null && !(mActDev instanceof OLEDMENU))
		{
			mPageNr = 4;
			sleep = false;
		}
		else
			mPageNr = pg;
		
		if (sleep)
		{			
			SendMsg((byte)26,(byte)1);
			if (mFBLedsOffWithDisplay)
			{
				// Any exception while reaching the parent interface is ignored, so the page change
				// still goes ahead.
				try
				{
					i = (Interface)parents.get(0);
					if (i != null)
						i.SetFBLedsNightMode(true);																																		
				}
				catch (Exception e)
				{
					
				}		
			}
		}
		else
		{
			if (mFBLedsOffWithDisplay)
			{
				try
				{
					i = (Interface)parents.get(0);
					if (i != null)
						i.SetFBLedsNightMode(false);																																		
				}
				catch (Exception e)
				{
					
				}		
			}
			SendMsg((byte)26,(byte)0);
		}
		
		// Button pages drop any message or menu as the active device.
		if (mPageNr < 4)
			setActiveDevice(null);
		
		int startbtn = pg*8;		
		Button btn;		
		if (parents.size() > 0)
		{
			if (mPageNr != 4)
			{
				i = (Interface)parents.get(0);
				if (i != null)
				{
					for(int cnt=startbtn;cnt<startbtn+8;cnt++)
					{
						btn = (Button)i.mButtons.get(new Byte((byte)cnt));
						if (btn != null)
						{
							TDSUpdateQueue.pushDirect(btn);
							// The first button on the page whose output is an LCD picks the first
							// listed sensor and audio zone when none is active; setupzone stops
							// later buttons from picking again.
							if (btn.mKort!=null && btn.mKort.mOutp!=null && btn.mKort.mOutp instanceof LCD && !setupzone)
							{
								if (mSensList.size()>0 && mActSens==null)
								{
									mActSens=(Sensor)mSensList.get(0);
									setActiveSensor(mActSens!=null?mActSens:null);		
								}
					
								if (mAudList.size()>0 && mActAud==null)
								{
									mActAud=(AudZone)mAudList.get(0);
									setActiveAudio(mActAud!=null?mActAud:null);		
								}
								setupzone = true;					
							}
						}
					}
				}
			}
		}
		// When the page has no LCD button, or is the message page, the active sensor is cleared.
		if (!setupzone)	
			setActiveSensor(null);
	}
}
